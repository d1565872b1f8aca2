/*
 * Edits a profile-backed date and time through a date pager and a time spinner in the preference
 * row. Both widgets are given the same mValue Calendar, read by getProfileCalendar. A date change
 * overwrites only year, month and day, a time change only hour and minute, and each change calls
 * saveProfile. Rebinding detaches the page listener from the previously bound pager before the new
 * views are wired up.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.TimeSpinner;
import bme.ui.viewpager.DateViewPager;

import java.util.Calendar;

public class DateTimeProfilePreference extends ProfilePreference {
    private DateViewPager mDateSpinner;
    private TimeSpinner mTimeSpinner;
    private Calendar mValue;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public DateTimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public DateTimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public DateTimeProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DateTimeProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_datetime);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Ignores restorePersistedValue and defaultValue; the value comes from getProfileCalendar.
        mValue = getProfileCalendar();
    }

    @Override
    public void performClick() {
        // Passes a row click to the spinner of the pager's current page; it does nothing before
        // binding or when the pager has no current spinner.
        if (mDateSpinner != null) {
            BaseDatesRangeSpinner currentSpinner = mDateSpinner.getCurrentSpinner();
            if (currentSpinner != null) currentSpinner.performClick();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Without this removal the previously bound pager would keep a listener that still writes
        // into this mValue and saves it.
        if (mDateSpinner != null && mPageChangeListener != null) {
            mDateSpinner.removeOnPageChangeListener(mPageChangeListener);
        }
        mDateSpinner = (DateViewPager)holder.findViewById(R.id.preference_item_date);
        mDateSpinner.setDate(mValue);
        mDateSpinner.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner spinner) {
                Calendar date = spinner.getRangeStart();

                // Only the date fields are copied from the range start, so the hour and minute
                // already in mValue survive a date change.
                mValue.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                saveProfile();
            }
        });
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes are acted on only while getNotifyDataSetChanged returns true;
                // otherwise the selected page is not saved.
                if (mDateSpinner.getNotifyDataSetChanged()) {
                    BaseDatesRangeSpinner spinner = mDateSpinner.getSpinner(position);

                    if (spinner != null) {
                        Calendar currentDate = spinner.getRangeStart();

                        mValue.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
                        saveProfile();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mDateSpinner.addOnPageChangeListener(mPageChangeListener);

        mTimeSpinner = (TimeSpinner)holder.findViewById(R.id.preference_item_time);
        mTimeSpinner.setDate(mValue);
        mTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, Calendar date, int pos_hh, int pos_mm) {
                // The selected positions are stored directly as hour and minute, so positions 14
                // and 30 give 14:30; seconds are left unchanged.
                mValue.set(Calendar.HOUR_OF_DAY, pos_hh);
                mValue.set(Calendar.MINUTE, pos_mm);

                saveProfile();
            }
        });
    }
}
