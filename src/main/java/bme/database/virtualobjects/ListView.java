/*
 * Represents one entry of the report and list-view catalog kept by ListViews. Its cursor is built
 * from the catalog's names rather than read from a table. The numeric ID range of the entry
 * decides which activity class opens it.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.ExpandableReportActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListView extends BZNamedObject {

	@Override
	protected String getSelectQuery(long objectID) {
		return String.valueOf(objectID);
	}

	public String getNameByID(Context context, long object) {
		return ListViews.getListViewNames(context).get(object);
	}

	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String [] parArgs) { // Call to get cursor data object
		MatrixCursor objectsCursor = null;
		// A null key or exactly "-1" means nothing is selected, and a null cursor is returned.
		if (parSelectedKeys != null && !parSelectedKeys.equals("-1")) {	
			final String[] fsCols = {"ListViews_ID",
									 "ListViews_Name"};

			objectsCursor = new MatrixCursor(fsCols);

			HashMap<Long, String> listViewNames = ListViews.getListViewNames(parDatabaseHelper.getContext());

			for (Map.Entry<Long, String> entry : listViewNames.entrySet()) {
				// Each whole number in the key is compared for equality. For example, the key "1001"
				// matches only ID 1001.
				if (containsID(parSelectedKeys, entry.getKey())) {
					objectsCursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
				}
			}
		}
		return objectsCursor;
	}

	/**
	 * Splits on runs of non-digits, so "5,1001" yields the tokens "5" and "1001", and ID 1 matches
	 * neither. A leading separator produces an empty first token, which never matches. Minus signs
	 * count as separators.
	 */
	private static boolean containsID(String keys, long id) {
		String idText = String.valueOf(id);
		for (String token : keys.split("[^0-9]+")) {
			if (token.equals(idText)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void closeDatabase(DatabaseHelper parDatabaseHelper) {
		
	}

	@Override
	protected String getSelectQuery(String query) {
		return query;
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.menu_reports;
	}

	public ListView() {
		super();
		setTableName("ListViews");
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> parFieldsMap) {
		super.initDBFieldsMap(parFieldsMap);
	}

	/**
	 * Only the "edit" form shows a field, the name. Every other form type gets an empty map.
	 */
	@Override
	protected void initFields(Context context, String formType, LinkedHashMap<String, String> fieldsMap) {
		fieldsMap.clear();
		if (formType.equals("edit")) {
			fieldsMap.put("mName", context.getString(R.string.name));
		} else if (formType.equals("editObjects")) {
		}
	}

	/**
	 * For example, ID 7 gives ExpandableReportActivity and 1002 gives ChartActivity. IDs 10000 and
	 * anything above 10002 give null. These ranges line up with ListViews.getListViewMinId and
	 * getListViewMaxId.
	 */
	public Class<?> getActivityClass() {
		Class<?> activityClass = null;
		long id = this.getID();
		if (id < 1000) {
			activityClass = ExpandableReportActivity.class;
		} else if (id < 10000) {
			activityClass = ChartActivity.class;
		} else if (id == 10001){
			activityClass = TransactionsActivity.class;
		} else if (id == 10002){
				activityClass = PermanentTransactionsActivity.class;
		}
		return activityClass;
	}
}
