/*
 * A single-day picker shown in a popup, with a month title and four tables built by
 * createRangeTable: years, months, weekday captions and a day grid. mYear and mMonth hold the
 * month on screen and are shared by the next and previous buttons, the year and month tables and
 * the day grid. Tapping a day that belongs to that month sets the range from the start to the end
 * of that day and closes the popup. The ranges are created in initialize, which runs from
 * instaniateContentView, so setMonth can only be called after the content view exists.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.datetime.BZCalendar;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarSpinner extends BaseDatesRangeSpinner {
    /**
     * Day grid, which also owns the MonthDisplayHelper that the weekday captions share.
     */
    private CalendarDaysRange   mDaysRange;
    private CalendarMonthRange  mMonthRange;
    private CalendarYearRange   mYearRange;
    private WeekCaptionsRange   mWeekCaptionsRange;
    /**
     * Created lazily; "LLLL yyyy" gives the stand-alone month name and the year in the default
     * locale.
     */
    private SimpleDateFormat    mMonthFormat;
    private int                 mYear;
    /**
     * Zero-based like Calendar.MONTH (0 to 11); the arrow handlers wrap it across year ends.
     */
    private int                 mMonth;

    public CalendarSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns any moment into a whole-day range: the start is moved to the start of its day and a
     * cloned copy is moved to the end of that day.
     */
    public void setDate(Date date) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        BZCalendar.setStartOfDay(startCalendar);

        Calendar endCalendar = (Calendar)startCalendar.clone();
        BZCalendar.setEndOfDay(endCalendar);

        setRange(startCalendar, endCalendar);
    }

    /**
     * Unlike the Date overload, this keeps the given calendar's time as the start; only the clone
     * used for the end is moved to the end of the day.
     */
    public void setDate(Calendar calendar) {
        Calendar endCalendar = (Calendar)calendar.clone();
        BZCalendar.setEndOfDay(endCalendar);

        setRange(calendar, endCalendar);
    }


    /**
     * Redraws the existing content view without an inflater and relies on mDaysRange already being
     * created.
     */
    public void setMonth(int year, int month) {
        setMonth(null, getContentView(), year, month);
    }

    /**
     * The month is stored first, so the day-click and arrow handlers see it; then the title is set
     * and the day table is rebuilt for the new month.
     */
    public void setMonth(LayoutInflater inflater, View view, int year, int month) {
        this.mYear = year;
        this.mMonth = month;
        this.mDaysRange.setMonth(year, month);

        initializeMonthFormat();
        TextView textView = (TextView) view.findViewById(R.id.month_name);
        // The title comes from the days range's own month calendar, so it always matches the grid
        // just set.
        textView.setText(this.mMonthFormat.format(this.mDaysRange.getMonthAsCalendar().getTime()));

        createRangeTable(inflater, view, R.id.table_days, R.layout.spinner_date_range_medium_no_bounds, -1, this.mDaysRange);
    }

    private void initializeMonthFormat() {
        if (this.mMonthFormat == null) {
            this.mMonthFormat = new java.text.SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        }
    }

    /**
     * The null checks let repeated view creation reuse the same range objects. The captions are
     * built last because they need the days range's helper.
     */
    private void initialize(){
        if (this.mYearRange == null) {
            this.mYearRange = new CalendarYearRange();
        }
        if (this.mMonthRange == null) {
            this.mMonthRange = new CalendarMonthRange();
        }
        if (this.mDaysRange == null) {
            this.mDaysRange = new CalendarDaysRange();
        }
        if (this.mWeekCaptionsRange == null) {
            this.mWeekCaptionsRange = new WeekCaptionsRange(this.mDaysRange.getMonthDisplayHelper());
        }
    }

    @Override
    protected View instaniateContentView(Context context, View parent, View view){
        // The view is rebuilt when there is none or when the root context differs from this view's
        // context; otherwise the existing view is returned unchanged.
        if ((view == null) || (getRootContext() != getContext())) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.spinner_calendar, null);

            initialize();
            createRangeTable(inflater, view, R.id.table_years, R.layout.spinner_date_range_medium_no_bounds, R.id.list_years, this.mYearRange);
            createRangeTable(inflater, view, R.id.table_months, R.layout.spinner_date_range_small_no_bounds, R.id.list_months, this.mMonthRange);
            createRangeTable(inflater, view, R.id.table_weeks, R.layout.spinner_date_range_small_no_selector, -1, this.mWeekCaptionsRange);

            ((TextView)view.findViewById(R.id.month_name)).setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
            // The first month shown is the year and month of the current range, taken from the
            // base class.
            setMonth(inflater, view, getRangeYear(), getRangeMonth());
            IconTextView iconTextView = (IconTextView) view.findViewById(R.id.bn_next_month);
            iconTextView.setIcon("\uf105", BZAppColors.SECTION_CAPTION_COLOR, 0);
            iconTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forward wrap: year Y, month 11 becomes year Y+1, month 0.
                    mMonth++;
                    if (mMonth > 11) {
                        mYear++;
                        mMonth = 0;
                    }
                    setMonth(mYear, mMonth);
                }
            });
            iconTextView = (IconTextView) view.findViewById(R.id.bn_prev_month);
            iconTextView.setIcon("\uf104", BZAppColors.SECTION_CAPTION_COLOR, 0);
            iconTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Backward wrap: year Y, month 0 becomes year Y-1, month 11.
                    mMonth--;
                    if (mMonth < 0) {
                        mYear--;
                        mMonth = 11;
                    }
                    setMonth(mYear, mMonth);
                }
            });
        }

        return view;
    }

    @Override
    protected boolean isRangeSupported() {
        // Only single days can be chosen, never a span.
        return false;
    }

    /**
     * Year table: the clicked value becomes the year, and the current month is kept.
     */
    protected class CalendarYearRange extends BaseDatesRangeSpinner.YearRange {
        @Override
        public void doOnClick(View view, int i) {
            setMonth(i, mMonth);
        }

        @Override
        public boolean supportLongClick() {
            return false;
        }

    }

    /**
     * Month table: twelve cells in one row starting at 0, matching zero-based Calendar months.
     */
    protected class CalendarMonthRange  extends BaseDatesRangeSpinner.MonthRange {
        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public int getDuration() {
            return 12;
        }

        @Override
        public int getRows() {
            return 1;
        }

        @Override
        public void doOnClick(View view, int i) {
            setMonth(mYear, i);
        }

        @Override
        public boolean supportLongClick() {
            return false;
        }

    }

    protected class CalendarDaysRange   extends BaseDatesRangeSpinner.DaysRange {
        @Override
        public void doOnClick(View view, int i) {
            // Turns the flat cell index into a 7-column grid position; for example, i = 16 gives
            // row 2 and col 2.
            int row = i  / 7;
            int col = i  - row * 7;
            // Cells for days of the next or previous month are ignored, and the popup stays open.
            if (mMonthHelper.isWithinCurrentMonth(row, col)) {
                int day = mMonthHelper.getDayAt(row, col);

                // Year, month and day are set on a calendar for the current time, and
                // setStartOfDay then clears the time of day.
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.YEAR, mYear);
                startCalendar.set(Calendar.MONTH, mMonth);
                startCalendar.set(Calendar.DAY_OF_MONTH, day);
                BZCalendar.setStartOfDay(startCalendar);

                Calendar endCalendar = (Calendar)startCalendar.clone();
                BZCalendar.setEndOfDay(endCalendar);

                setRange(startCalendar, endCalendar);
                // The tapped cell is marked as selected before the popup closes.
                setSelected(view);

                dismissPopupWindow();
            }
        }

        protected CalendarDaysRange() {
            super();
        }

        /**
         * Exposed so that WeekCaptionsRange uses the same week-start setting as the grid.
         */
        public MonthDisplayHelper getMonthDisplayHelper() {
            return this.mMonthHelper;
        }

        public int getWeekStartDay() {
            return this.mMonthHelper.getWeekStartDay();
        }
    }

    /**
     * A single non-clickable row of short weekday names, ordered from the helper's week start.
     */
    protected class WeekCaptionsRange extends BaseDatesRangeSpinner.Range {
        MonthDisplayHelper                  mMonthHelper;
        /**
         * Short weekday names indexed by the Calendar day constants, SUNDAY = 1 to SATURDAY = 7.
         */
        String []                           mDayNames;
        AlphaAnimation                      mAnimationHalf;

        WeekCaptionsRange(MonthDisplayHelper helper) {
            super();
            this.mMonthHelper = helper;

            DateFormatSymbols dfSymbols = new java.text.DateFormatSymbols(Locale.getDefault());
            this.mDayNames = dfSymbols.getShortWeekdays();

            // Fades each caption to 0.75 alpha within 50 ms and keeps that alpha afterwards, so
            // the captions look dimmer than the days.
            mAnimationHalf = new AlphaAnimation(0.0f, 0.75f);
            mAnimationHalf.setDuration(50);
            mAnimationHalf.setFillAfter(true);
        }

        @Override
        public int getStart() {
            return 1;
        }

        @Override
        public int getDuration() {
            return 7;
        }

        @Override
        public void doOnClick(View view, int i) {
        }

        @Override
        public CharSequence getName(int row, int col, int index) {
            // Shifts by the week start and wraps past 7; for example, with a week start of 2,
            // index 6 gives 8, which becomes 1.
            int day = index + this.mMonthHelper.getWeekStartDay();
            if (day > 7) day = day - 7;
            return this.mDayNames[day];
        }

        @Override
        public void applyStyle(TextView textView, int row, int col, int index) {
            // The helper decides which captions are weekend days and get the weekend color.
            if (mMonthHelper.isWeekendDay(index)) {
                textView.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR);
            } else {
                textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            }
            textView.startAnimation(mAnimationHalf);
            // Captions must not react to taps or show a selected state.
            textView.setClickable(false);
            textView.setSelected(false);
        }
    }
}
