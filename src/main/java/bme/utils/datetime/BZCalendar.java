package bme.utils.datetime;

import java.util.Calendar;

/**
 * Bounds of days, weeks, months, quarters, half-years and years. Every getter returns a new
 * Calendar: a start is 00:00:00.000 of the first day, an end is 23:59:59.999 of the last day.
 * Weeks start on the locale's first day of the week.
 */
public class BZCalendar {

	public static void setStartOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void setEndOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	// Day

	private static Calendar getStartOfDay(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		setStartOfDay(calendar);
		return calendar;
	}

	private static Calendar getEndOfDay(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		setEndOfDay(calendar);
		return calendar;
	}

	public static Calendar getStartOfCurrentDay() {
		return getStartOfDay(0);
	}

	public static Calendar getEndOfCurrentDay() {
		return getEndOfDay(0);
	}

	public static Calendar getStartOfPreviousDay() {
		return getStartOfDay(-1);
	}

	public static Calendar getEndOfPreviousDay() {
		return getEndOfDay(-1);
	}

	public static Calendar getStartOfNextDay() {
		return getStartOfDay(1);
	}

	public static Calendar getEndOfNextDay() {
		return getEndOfDay(1);
	}

	// Week

	private static Calendar getStartOfWeek(int weekOffset) {
		Calendar calendar = getStartOfCurrentDay();
		int days = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		calendar.add(Calendar.DAY_OF_MONTH, -days + 7 * weekOffset);
		return calendar;
	}

	private static Calendar getEndOfWeek(int weekOffset) {
		Calendar calendar = getStartOfWeek(weekOffset);
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		setEndOfDay(calendar);
		return calendar;
	}

	public static Calendar getStartOfCurrentWeek() {
		return getStartOfWeek(0);
	}

	public static Calendar getEndOfCurrentWeek() {
		return getEndOfWeek(0);
	}

	public static Calendar getStartOfPreviousWeek() {
		return getStartOfWeek(-1);
	}

	public static Calendar getEndOfPreviousWeek() {
		return getEndOfWeek(-1);
	}

	// Periods of whole months: month, quarter, half-year, year

	/**
	 * Start of the period of the given length in months that holds the base date, moved by
	 * periodOffset periods.
	 */
	private static Calendar getStartOfMonths(Calendar base, int months, int periodOffset) {
		Calendar calendar = (Calendar) base.clone();
		setStartOfDay(calendar);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int month = calendar.get(Calendar.MONTH);
		calendar.set(Calendar.MONTH, month - month % months);
		calendar.add(Calendar.MONTH, months * periodOffset);
		return calendar;
	}

	private static Calendar getEndOfMonths(Calendar base, int months, int periodOffset) {
		Calendar calendar = getStartOfMonths(base, months, periodOffset + 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	/**
	 * Start of the month monthOffset months away from the base date (now when base is null).
	 */
	public static Calendar getStartOfMonth(Calendar base, int monthOffset) {
		return getStartOfMonths(base != null ? base : Calendar.getInstance(), 1, monthOffset);
	}

	public static Calendar getStartOfCurrentMonth() {
		return getStartOfMonths(Calendar.getInstance(), 1, 0);
	}

	public static Calendar getEndOfCurrentMonth() {
		return getEndOfMonths(Calendar.getInstance(), 1, 0);
	}

	public static Calendar getStartOfPreviousMonth() {
		return getStartOfMonths(Calendar.getInstance(), 1, -1);
	}

	public static Calendar getEndOfPreviousMonth() {
		return getEndOfMonths(Calendar.getInstance(), 1, -1);
	}

	public static Calendar getStartOfCurrentQuarter() {
		return getStartOfMonths(Calendar.getInstance(), 3, 0);
	}

	public static Calendar getEndOfCurrentQuarter() {
		return getEndOfMonths(Calendar.getInstance(), 3, 0);
	}

	public static Calendar getStartOfPreviousQuarter() {
		return getStartOfMonths(Calendar.getInstance(), 3, -1);
	}

	public static Calendar getEndOfPreviousQuarter() {
		return getEndOfMonths(Calendar.getInstance(), 3, -1);
	}

	public static Calendar getStartOfCurrentHalfYear() {
		return getStartOfMonths(Calendar.getInstance(), 6, 0);
	}

	public static Calendar getEndOfCurrentHalfYear() {
		return getEndOfMonths(Calendar.getInstance(), 6, 0);
	}

	public static Calendar getStartOfPreviousHalfYear() {
		return getStartOfMonths(Calendar.getInstance(), 6, -1);
	}

	public static Calendar getEndOfPreviousHalfYear() {
		return getEndOfMonths(Calendar.getInstance(), 6, -1);
	}

	public static Calendar getStartOfCurrentYear() {
		return getStartOfMonths(Calendar.getInstance(), 12, 0);
	}

	public static Calendar getEndOfCurrentYear() {
		return getEndOfMonths(Calendar.getInstance(), 12, 0);
	}

	public static Calendar getStartOfPreviousYear() {
		return getStartOfMonths(Calendar.getInstance(), 12, -1);
	}

	public static Calendar getEndOfPreviousYear() {
		return getEndOfMonths(Calendar.getInstance(), 12, -1);
	}

	// Span used when there are no dates to take bounds from: the current year

	public static Calendar getStartOfMinimalYear() {
		return getStartOfCurrentYear();
	}

	public static Calendar getEndOfMaximalYear() {
		return getEndOfCurrentYear();
	}
}
