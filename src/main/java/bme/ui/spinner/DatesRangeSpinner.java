/*
 * Presents a popup for picking a date-time range, either from ready-made range tables (history,
 * presets, years, half-years, quarters, months) or from two date pagers and two time spinners.
 * Each pager change takes the page's range start, overwrites its hour and minute with the matching
 * time spinner's value, and stores it as the new start or end through updateRange. The other end
 * of the range is kept as it is. Calls from outside go through setRange instead, which stores the
 * range and then pushes it back into all four child views, so the widgets and the stored range
 * stay in step both ways.
 */
package bme.ui.spinner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.ui.viewpager.DateViewPager;
import bme.utils.android.BZTheme;

import java.util.Calendar;
import java.util.Date;

public class DatesRangeSpinner extends BaseDatesRangeSpinner {
    private DateViewPager mStartDateSpinner;
    private DateViewPager mEndDateSpinner;
    private TimeSpinner mStartTimeSpinner;
    private TimeSpinner mEndTimeSpinner;
    private BaseDatesRangeSpinner.PresetRange mPresetRange = new BaseDatesRangeSpinner.PresetRange();
    private YearRange mYearRange = new YearRange();
    private HalfYearRange mHalfYearRange = new HalfYearRange();
    private QuarterRange mQuarterRange = new QuarterRange();
    private MonthRange mMonthRange = new MonthRange();

    public DatesRangeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View instaniateContentView(final Context context, final View rootParent, View curContentView) {

        // The popup content is built once and then reused; it is rebuilt only when nothing exists
        // yet or the root context is no longer the view's own context.
        if (curContentView == null || getRootContext() != getContext()) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            curContentView = layoutInflater.inflate(R.layout.spinner_date_range, null);

            // The history table is added only when a history range exists and has a positive
            // duration.
            if (getHistoryRange() != null && getHistoryRange().getDuration() > 0)
                createRangeTable(layoutInflater, curContentView, R.id.table_history, R.layout.spinner_date_range_small_bounds, R.id.list_history, getHistoryRange(), false);

            createRangeTable(layoutInflater, curContentView, R.id.table_presets, R.layout.spinner_date_range_small_bounds, R.id.list_presets, mPresetRange);
            createRangeTable(layoutInflater, curContentView, R.id.table_years, R.layout.spinner_date_range_large_bounds, R.id.list_years, mYearRange);
            createRangeTable(layoutInflater, curContentView, R.id.table_halfyears, R.layout.spinner_date_range_large_bounds_equal_sizes, -1   , mHalfYearRange);
            createRangeTable(layoutInflater, curContentView, R.id.table_quarters, R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mQuarterRange);
            createRangeTable(layoutInflater, curContentView, R.id.table_months, R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mMonthRange);

            mStartDateSpinner = (DateViewPager) curContentView.findViewById(R.id.start_date);
            mStartDateSpinner.setRootParent(rootParent);
            // Fired when a page of the start pager has its range ready: that page's start gets the
            // start time spinner's hour and minute, and the current end is kept.
            mStartDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    Calendar cal = spinner.getRangeStart();
                    copyTime(cal, mStartTimeSpinner.getDate());
                    updateRange(cal, getRangeEnd());
                }
            });

            mStartDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page selection is acted on only while getNotifyDataSetChanged() reports
                    // true, and a page with no spinner is skipped, so the range is left unchanged
                    // in those cases.
                    if (mStartDateSpinner.getNotifyDataSetChanged()) {
                        BaseDatesRangeSpinner spinner = mStartDateSpinner.getSpinner(position);
                        if (spinner != null) {
                            Calendar cal = spinner.getRangeStart();
                            copyTime(cal, mStartTimeSpinner.getDate());
                            updateRange(cal, getRangeEnd());
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mEndDateSpinner = (DateViewPager) curContentView.findViewById(R.id.end_date);
            mEndDateSpinner.setRootParent(rootParent);
            // Mirror of the start pager: the ready page's start, with the end time spinner's hour
            // and minute, becomes the new range end, and the current start is kept.
            mEndDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    Calendar cal = spinner.getRangeStart();
                    copyTime(cal, mEndTimeSpinner.getDate());
                    updateRange(getRangeStart(), cal);
                }
            });

            mEndDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (mEndDateSpinner.getNotifyDataSetChanged()) {
                        BaseDatesRangeSpinner spinner = mEndDateSpinner.getSpinner(position);
                        if (spinner != null) {
                            Calendar cal = spinner.getRangeStart();
                            copyTime(cal, mEndTimeSpinner.getDate());
                            updateRange(getRangeStart(), cal);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mStartTimeSpinner = (TimeSpinner) curContentView.findViewById(R.id.start_time);
            mStartTimeSpinner.setRootParent(rootParent);
            mStartTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(View view, Calendar date, int position, int id) {
                    // The start time is stored on the start date pager too, so later page changes
                    // keep it, and the range start takes the new time.
                    mStartDateSpinner.setTime(date);
                    setRangeStartTime(date);
                }
            });

            mEndTimeSpinner = (TimeSpinner) curContentView.findViewById(R.id.end_time);
            mEndTimeSpinner.setRootParent(rootParent);
            mEndTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(View view, Calendar date, int position, int id) {
                    // The new end time goes to the end date pager as well as to the range, so
                    // later page changes carry it over.
                    mEndDateSpinner.setTime(date);
                    setRangeEndTime(date);
                }
            });

            // Seeds all four child views from the current range once they have been found.
            setDateTimeRange();

            ImageButton bnOk = (ImageButton) curContentView.findViewById(R.id.bn_done);
            BZTheme.setImage(bnOk, getRootContext(), R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
            bnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done only closes the popup; every change has already been stored in the
                    // range while the user made it.
                    getPopupWindow().dismiss();
                }
            });
        }

        return curContentView;
    }

    /**
     * Each view is null-checked because setRange can run before the content view has been built;
     * the views are filled in later by the call in instaniateContentView.
     */
    private void setDateTimeRange() {

        if (mStartDateSpinner != null)
            mStartDateSpinner.setDate(getRangeStart());

        if (mEndDateSpinner != null)
            mEndDateSpinner.setDate(getRangeEnd());

        if (mStartTimeSpinner != null)
            mStartTimeSpinner.setDate(getRangeStart());

        if (mEndTimeSpinner != null)
            mEndTimeSpinner.setDate(getRangeEnd());
    }

    /**
     * Only hour and minute are copied, in the default time zone; the calendar's date, seconds and
     * milliseconds stay as they are. Example: a calendar at 00:00 and a time of 14:30 give the
     * same day at 14:30.
     */
    private void copyTime(Calendar calendar, Date time) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(time);

        calendar.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
    }

    /**
     * Calls the base setRange directly, bypassing this class's override, so the pagers and time
     * spinners are not reset from the range they have just produced.
     */
    private void updateRange(Calendar start, Calendar end) {
        super.setRange(start, end);
    }


    /**
     * The entry point for outside callers: it stores the range and then refreshes every child
     * widget that exists.
     */
    @Override
    public void setRange(Calendar startCalendar, Calendar endCalendar) {
        super.setRange(startCalendar, endCalendar);
        setDateTimeRange();
    }


}
