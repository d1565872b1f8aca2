package bme.database.sqlobjects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.virtualobjects.WeekDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fills the table PermanentValues with the dates of a recurring transaction, from its start to
 * its end date. The triggers of PermanentTransactions make one transaction of each row and then
 * empty the table. PermanentValues_Date is yyyyMMdd and PermanentValues_Time yyyyMMddHHmmss,
 * with the start's time of day.
 */
public class PermanentValues {

	private static final String TABLE_NAME = "PermanentValues";

	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	private ContentValues getValues(Calendar date) {
		ContentValues values = new ContentValues();
		values.put("PermanentValues_Date", mDateFormat.format(date.getTime()));
		values.put("PermanentValues_Time", mDateTimeFormat.format(date.getTime()));
		return values;
	}

	private boolean isAfterEnd(Calendar date, Calendar end) {
		return mDateFormat.format(date.getTime()).compareTo(mDateFormat.format(end.getTime())) > 0;
	}

	/**
	 * The start moved on by step times the days and the months; counting each date from the start
	 * keeps the day of the month (31 Jan, 28 Feb, 31 Mar). With neither days nor months only the
	 * start date is listed.
	 */
	private ArrayList<ContentValues> getDates(Calendar start, Calendar end, int days, int months) {
		ArrayList<ContentValues> dates = new ArrayList<ContentValues>();
		int step = 0;
		while (true) {
			Calendar date = (Calendar) start.clone();
			date.add(Calendar.MONTH, step * months);
			date.add(Calendar.DAY_OF_MONTH, step * days);
			if (isAfterEnd(date, end))
				break;
			dates.add(getValues(date));
			if (days <= 0 && months <= 0)
				break;
			step++;
		}
		return dates;
	}

	/**
	 * The chosen weekdays (Calendar day constants) of every week that is a multiple of days / 7
	 * weeks away from the start's week (every week when days is under 8).
	 */
	private ArrayList<ContentValues> getWeekDates(Calendar start, Calendar end, int days, ArrayList<Long> weekDays) {
		ArrayList<ContentValues> dates = new ArrayList<ContentValues>();
		int weeks = Math.max(1, (days + 6) / 7);
		int startOffset = (start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7;
		Calendar date = (Calendar) start.clone();
		for (int day = 0; !isAfterEnd(date, end); day++) {
			int week = (day + startOffset) / 7;
			if (week % weeks == 0 && weekDays.contains((long) date.get(Calendar.DAY_OF_WEEK)))
				dates.add(getValues(date));
			date = (Calendar) start.clone();
			date.add(Calendar.DAY_OF_MONTH, day + 1);
		}
		return dates;
	}

	public void generate(SQLiteDatabase database, Calendar start, Calendar end, int days, int months) {
		database.delete(TABLE_NAME, null, null);
		for (ContentValues values : getDates(start, end, days, months)) {
			database.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * With weekdays chosen the dates fall on those days; months are not used then.
	 */
	public void generate(ContentResolver resolver, Calendar start, Calendar end, int days, WeekDay weekDays, int months) {
		Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), TABLE_NAME);
		ArrayList<Long> weekDayIDs = weekDays != null ? weekDays.getIDsAsArrayList() : new ArrayList<Long>();
		ArrayList<ContentValues> dates = weekDayIDs.isEmpty()
				? getDates(start, end, days, months)
				: getWeekDates(start, end, days, weekDayIDs);
		resolver.delete(uri, null, null);
		resolver.bulkInsert(uri, dates.toArray(new ContentValues[dates.size()]));
	}
}
