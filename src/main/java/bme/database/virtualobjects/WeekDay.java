package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

/**
 * Selected days of the week, with rows built in memory rather than read from the database. The
 * IDs are the Calendar day constants, 1 (Sunday) to 7 (Saturday), as in WeekDays.
 */
public class WeekDay extends BZNamedObject {

	/**
	 * The "query" is the ID list itself, which getCursor reads back.
	 */
	@Override
	protected String getSelectQuery(String ids) {
		return ids;
	}

	@Override
	protected String getSelectQuery(long id) {
		return String.valueOf(id);
	}

	@Override
	protected void closeDatabase(DatabaseHelper db) {
	}

	/**
	 * A null, "-1" or "0" query yields no cursor. Entries that are not days 1 to 7 are skipped.
	 */
	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
		MatrixCursor cursor = null;
		if (query != null && !query.equals("-1") && !query.equals("0")) {
			cursor = new MatrixCursor(new String[] { "WeekDays_ID", "WeekDays_Name" });
			String[] days = db.getDateFormatSymbols().getWeekdays();
			for (String key : query.split(",")) {
				int index;
				try {
					index = Integer.parseInt(key.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				if (index >= 1 && index <= 7) {
					String dayStr = days[index];
					if (dayStr.length() > 0) dayStr = dayStr.substring(0, 1).toUpperCase().concat(dayStr.substring(1));
					cursor.addRow(new Object[] { index, dayStr });
				}
			}
		}
		return cursor;
	}

	public WeekDay() {
		super();
		setTableName("WeekDays");
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_dayofweek;
	}
}
