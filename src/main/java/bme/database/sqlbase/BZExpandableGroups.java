/*
 * Abstract two-level tree list of groups, selected all at once with distinct ids and children mode
 * -1. Its query, export file name and titles all come from the dummy child object, so the group
 * list reads and labels the same data as its children. List view settings are turned off.
 */
package bme.database.sqlbase;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;

public abstract class BZExpandableGroups	extends BZExpandableItems {

	public BZExpandableGroups(String tableName) {

		this.setTableName(tableName);
		this.setTreeLevels(2);
		this.setChildrensMode(-1);
		this.setUseDistinctIds(true);
		this.setSelectTreeAtOnce(true);
		
	}

	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper
			, BZEditable filterList, String additionalCondition, String sortOrder) {
		return getDummyChildsObject().getSelectQuery(databaseHelper, filterList, additionalCondition, sortOrder);
	}

	@Override
	protected String getExportStableFileName() {
		return getDummyChildsObject().getExportStableFileName();
	}

	@Override
	public int getTitleId() {
		return getDummyChildsObject().getTitleId();
	}

	@Override
	public String getTitle(Context context) {
		return getDummyChildsObject().getTitle(context);
	}

	@Override
	public boolean isListViewSettingsSupported() {
		return false;
	}

}
