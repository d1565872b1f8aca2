/*
 * Lists the seven weekdays as an in-memory cursor. The list starts at the calendar's first day of
 * the week, row IDs match Calendar's day constants 1 to 7, and names come from the helper's
 * DateFormatSymbols with the first letter capitalized.
 */
package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

import java.util.Calendar;

public class WeekDays extends BZNamedObjects {

	@Override
	protected Cursor getCursor(
			DatabaseHelper db, String accessType, String[] foreignKeys) {
		String[] columns = new String[] { "WeekDays_ID", "WeekDays_Name" };
		MatrixCursor cr = new MatrixCursor(columns);
		// getWeekdays returns names indexed by Calendar.SUNDAY (1) through Calendar.SATURDAY (7),
		// with index 0 unused.
		String[] daysShort = db.getDateFormatSymbols().getWeekdays();
        Calendar mCalendar = Calendar.getInstance();
        int firstDayOfWeek = mCalendar.getFirstDayOfWeek();
        // With Monday first (2), i runs from 2 to 8 and 8 wraps to 1, so rows go Monday to Sunday
        // with IDs 2 through 7 and then 1.
        for (int i = firstDayOfWeek; i < firstDayOfWeek + 7; i++) {
            int index = i;
            if (index > 7) index -= 7;
            String dayStr = daysShort[index];
            // The length check keeps substring from failing on an empty name.
            if (dayStr.length() > 0) dayStr = dayStr.substring(0, 1).toUpperCase().concat(dayStr.substring(1));
            cr.addRow(new Object[] { index, dayStr });
        }
		return cr;
	}

	public WeekDays() {
		super();
		setTableName("WeekDays");
	}

	@Override
	protected void closeDatabase(DatabaseHelper db) {
	}

	@Override
	protected String getSelectQuery(
			DatabaseHelper db, BZEditable obj, String accessType,
			String filter) {
		String query = "SELECT * from WeekDays";
		return query;
	}
	
	@Override
	protected String getTableAliasForField(String pFieldName) {
		String result = "";
		return result;
	}

	@Override
	public int getTitleId() {
		return R.string.bz_dayofweek;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
