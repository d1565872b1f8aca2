/*
 * Represents one selectable reporting period whose name comes from the Periods catalog. Static
 * helpers turn a period ID into the start and end calendars of that period through BZCalendar. IDs
 * 1 to 6 are the current day, week, month, quarter, half-year and year, and 11 to 16 are the
 * previous ones. Any other ID falls back to the current day.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Period extends BZNamedObject {

	@Override
	protected String getSelectQuery(long objectID) {
		return String.valueOf(objectID);
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String [] parArgs) { // Call to get cursor data object
		MatrixCursor objectsCursor = null;
		// A null key or exactly "-1" yields a null cursor. Otherwise the key must equal an ID's
		// text exactly, so at most one row is added: "3" finds the current month, while "3,4"
		// finds nothing.
		if (parSelectedKeys != null && !parSelectedKeys.equals("-1")) {	
			final String[] fsCols = {"Periods_ID",
									 "Periods_Name"};
			
			objectsCursor = new MatrixCursor(fsCols);
	
			HashMap<Long, String> periods = Periods.getPeriods(parDatabaseHelper.getContext());
			
			for (Map.Entry<Long, String> entry : periods.entrySet()) {
				if (parSelectedKeys.equals(String.valueOf(entry.getKey()))) {
					objectsCursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
				}
			}
		}
		return objectsCursor;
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
		return R.string.bz_dayofweek;
	}

	public Period() {
		super();

		setTableName("Periods");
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
	 * For example, ID 13 gives the start of the previous month, and an unknown 7 gives the start
	 * of today. Use the same ID with getPeriodEnd to get a matching interval.
	 */
	public static Calendar getPeriodStart(int periodID) {
		Calendar start;
		switch (periodID) {
			case 1:	start = BZCalendar.getStartOfCurrentDay(); break;
			case 2:	start = BZCalendar.getStartOfCurrentWeek(); break;
			case 3:	start = BZCalendar.getStartOfCurrentMonth(); break;
			case 4:	start = BZCalendar.getStartOfCurrentQuarter(); break;
			case 5:	start = BZCalendar.getStartOfCurrentHalfYear(); break;
			case 6:	start = BZCalendar.getStartOfCurrentYear(); break;
			case 11:	start = BZCalendar.getStartOfPreviousDay(); break;
			case 12:	start = BZCalendar.getStartOfPreviousWeek(); break;
			case 13:	start = BZCalendar.getStartOfPreviousMonth(); break;
			case 14:	start = BZCalendar.getStartOfPreviousQuarter(); break;
			case 15:	start = BZCalendar.getStartOfPreviousHalfYear(); break;
			case 16:	start = BZCalendar.getStartOfPreviousYear(); break;
			default:
				start = BZCalendar.getStartOfCurrentDay();
		}
		return start;
	}

	/**
	 * Mirrors getPeriodStart case for case, including the current-day fallback, so start and end
	 * always describe the same period.
	 */
	public static Calendar getPeriodEnd(int periodID) {
		Calendar end;
		switch (periodID) {
			case 1:	end = BZCalendar.getEndOfCurrentDay(); break;
			case 2:	end = BZCalendar.getEndOfCurrentWeek(); break;
			case 3:	end = BZCalendar.getEndOfCurrentMonth(); break;
			case 4:	end = BZCalendar.getEndOfCurrentQuarter(); break;
			case 5:	end = BZCalendar.getEndOfCurrentHalfYear(); break;
			case 6:	end = BZCalendar.getEndOfCurrentYear(); break;
			case 11:	end = BZCalendar.getEndOfPreviousDay(); break;
			case 12:	end = BZCalendar.getEndOfPreviousWeek(); break;
			case 13:	end = BZCalendar.getEndOfPreviousMonth(); break;
			case 14:	end = BZCalendar.getEndOfPreviousQuarter(); break;
			case 15:	end = BZCalendar.getEndOfPreviousHalfYear(); break;
			case 16:	end = BZCalendar.getEndOfPreviousYear(); break;
			default:
				end = BZCalendar.getEndOfCurrentDay();
		}
		return end;
	}
}
