package bme.ui.spinner;

import java.util.Calendar;

/**
 * Lays out one month as a grid of 6 rows by 7 columns, starting on the given first day of the
 * week. Cells before the 1st and after the last day hold days of the neighbouring months. Unlike
 * android.util.MonthDisplayHelper, the month can be changed to any year and month, a week start of
 * -1 means the locale's first day, and it answers weekend, today and selection questions.
 */
public class MonthDisplayHelper {
    private int mWeekStartDay;
    private int mYear;
    private int mMonth;
    /**
     * Number of cells in the first row that belong to the previous month.
     */
    private int mOffset;
    private int mNumDaysInMonth;
    private int mNumDaysInPrevMonth;

    /**
     * @param weekStartDay Calendar.SUNDAY to Calendar.SATURDAY, or -1 for the locale's first day
     */
    public MonthDisplayHelper(int year, int month, int weekStartDay) {
        if (weekStartDay < Calendar.SUNDAY || weekStartDay > Calendar.SATURDAY) {
            weekStartDay = Calendar.getInstance().getFirstDayOfWeek();
        }
        mWeekStartDay = weekStartDay;
        setDaysRange(year, month);
    }

    public void setDaysRange(Calendar calendar) {
        setDaysRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    public void setDaysRange(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // Normalised, so a month outside 0..11 rolls into the next or previous year.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mNumDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mOffset = (calendar.get(Calendar.DAY_OF_WEEK) - mWeekStartDay + 7) % 7;

        calendar.add(Calendar.MONTH, -1);
        mNumDaysInPrevMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * First day of the shown month, at midnight.
     */
    public Calendar getDaysRangeAsCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth, 1);
        return calendar;
    }

    public int getWeekStartDay() {
        return mWeekStartDay;
    }

    /**
     * Day of month shown in the cell; for cells outside the month, the day of the neighbouring
     * month.
     */
    public int getDayAt(int row, int column) {
        int index = row * 7 + column - mOffset;
        if (index < 0) {
            return mNumDaysInPrevMonth + index + 1;
        }
        if (index >= mNumDaysInMonth) {
            return index - mNumDaysInMonth + 1;
        }
        return index + 1;
    }

    public boolean isWithinCurrentMonth(int row, int column) {
        int index = row * 7 + column - mOffset;
        return index >= 0 && index < mNumDaysInMonth;
    }

    /**
     * True for the Saturday and Sunday columns.
     */
    public boolean isWeekendDay(int column) {
        int dayOfWeek = (mWeekStartDay - 1 + column) % 7 + 1;
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    public boolean isCurrentDay(int row, int column) {
        return isSameDay(Calendar.getInstance(), row, column);
    }

    /**
     * True when the cell shows the selected date; a null selection matches no cell.
     */
    public boolean isSelectedDay(Calendar selected, int row, int column) {
        return selected != null && isSameDay(selected, row, column);
    }

    private boolean isSameDay(Calendar calendar, int row, int column) {
        return isWithinCurrentMonth(row, column)
                && calendar.get(Calendar.YEAR) == mYear
                && calendar.get(Calendar.MONTH) == mMonth
                && calendar.get(Calendar.DAY_OF_MONTH) == getDayAt(row, column);
    }
}
