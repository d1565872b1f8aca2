/*
 * Represents a single report group whose cursor rows come from ReportGroups.addRow for each
 * selected ID rather than from a database query.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class ReportGroup extends BZNamedObject {

	@Override
	protected String getSelectQuery(long objectID) {
		return String.valueOf(objectID);
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String [] parArgs) { // Call to get cursor data object
		MatrixCursor cursor = null;
		// A null key or exactly "-1" yields a null cursor.
		if (parSelectedKeys != null && !parSelectedKeys.equals("-1")) {
			final String[] fsCols = new String[2];
			fsCols[0] = "ReportGroups_ID";
			fsCols[1] = "ReportGroups_Name";
			Context context = parDatabaseHelper.getContext();
			cursor = new MatrixCursor(fsCols);

			// Each comma-separated key is parsed as an integer. A failure prints and skips only
			// that key, so for "2,x,5" only 2 and 5 reach addRow, and " 5" with a space fails to
			// parse.
			String[] selectedKeys = parSelectedKeys.split(",");
			for (String selectedKey : selectedKeys) {
				try {
					ReportGroups.addRow(context, cursor, Integer.valueOf(selectedKey));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cursor;
	}

	@Override
	protected void closeDatabase(DatabaseHelper parDatabaseHelper) {
		
	}

	@Override
	protected String getSelectQuery(String objectID) {
		return objectID;
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_report_group;
	}

	public ReportGroup() {
		super();

		setTableName("ReportGroups");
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
}
