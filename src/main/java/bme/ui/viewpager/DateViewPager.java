package bme.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.CalendarSpinner;

import java.util.Calendar;
import java.util.Date;

public class DateViewPager extends DatesRangeViewPager {

    public DateViewPager(Context context) {
        super(context);
    }

    public DateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pages here hold single dates, so each spinner is kept to one line of text.
     */
    protected BaseDatesRangeSpinner createSpinnerInstance(Context context, AttributeSet attrs){
        BaseDatesRangeSpinner spinner;
        try {
            spinner = new CalendarSpinner(context, attrs);
        } catch (Exception e) {
            // fall back to inflating the spinner from its layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinner = (CalendarSpinner)inflater.inflate(R.layout.spinner_calendar_spinner, null, false);
        }
        spinner.setMaxLines(1);
        return spinner;
    }

    /**
     * Changes only hour and minute of the current range; while a range is set no pages are rebuilt,
     * so pages already built keep their own copies.
     */
    public void setTime(Calendar time){
        setRangeTime(time);
    }

    public void setDate(Calendar date){
        setRange(date,date, false);
    }
    /**
     * Start and end are the same Calendar, giving a one-day range.
     */
    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        setRange(c,c,false);
    }
}
