/*
 * Shows a time of day as text and, when tapped, lets the user pick a new hour and minute. The
 * chosen moment is kept in mDate, and setDate stores it and redraws the text in the device's time
 * format through DateUtils. A click goes through showPopup. On API level 21 exactly it opens a
 * TimePickerDialog, and on every other level it uses a TimePopupWindow that initialize builds
 * lazily. Both paths put the picked hour and minute into mDate's day, call setDate, then tell the
 * optional listener.
 */
package bme.ui.spinner;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import bme.ui.calendar.TimePopupWindow;

import java.util.Calendar;
import java.util.Date;

public class TimeSpinner extends TextViewSpinner {

    public interface TimeSpinnerOnItemSelectedListener {
        void onItemSelected(View view, Calendar calendar, int hour, int minute);
    }

    private TimePopupWindow mPopupWindow;
    private Date mDate;
    private TimeSpinnerOnItemSelectedListener mOnItemSelectedListener;

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts from the current moment so mDate is set before setText first reads it.
        setDate(new Date());
        setSingleLine();
        // The layout editor's preview reports isInEditMode as true, so it gets no click listener.
        if (!isInEditMode()) {
            initializeListeners();
        }
    }

    private void initialize() {
        // A popup is also rebuilt whenever the root context differs from the view's own context,
        // so in that case every click creates a new one.
        if (mPopupWindow == null || getRootContext() != getContext()) {
            mPopupWindow = new TimePopupWindow(getRootContext());
        }
    }

    private void setText() {
        setText(DateUtils.formatDateTime(getRootContext(), mDate.getTime(), DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * A null calendar keeps the previous date but still redraws the text.
     */
    public void setDate(Calendar calendar) {
        if (calendar != null) {
            mDate = calendar.getTime();
        }
        setText();
    }

    /**
     * The date must not be null, because setText reads its time at once.
     */
    public void setDate(Date date) {
        mDate = date;
        setText();
    }

    public Date getDate() {
        return mDate;
    }

    private void initializeListeners() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
    }

    private void showPopup(View v, int px, int py) {
        hideKeyboard(getRootContext(), v);

        // Must run before the else branch below, which reads mPopupWindow.
        initialize();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        final TimeSpinner curSpinner = this;
        // HOUR_OF_DAY gives the 24-hour value, so 2:05 PM seeds the picker with 14 and 5.
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        // Only API level 21 exactly takes the dialog path.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The trailing true argument puts the dialog in 24-hour mode.
            TimePickerDialog timePicker = new TimePickerDialog(getRootContext(), new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Only hour and minute change, so the day, seconds and milliseconds of mDate
                    // are kept; 09:30 with 14:05 picked becomes 14:05 on the same day.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mDate);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    setDate(calendar.getTime());
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(curSpinner, calendar, hour, minute);
                    }
                }

            }, hour, minute, true);
            timePicker.setTitle("Select Time");
            timePicker.show();
        } else {
            // The picker is reseeded on each show because the same popup can be reused between
            // clicks.
            mPopupWindow.getTimePicker().setCurrentHour(hour);
            mPopupWindow.getTimePicker().setCurrentMinute(minute);

            // This replaces any earlier listener, and unlike the dialog it fires on every change,
            // so mDate, the text and the listener all update while the popup stays open.
            mPopupWindow.getTimePicker().setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mDate);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    setDate(calendar.getTime());

                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(curSpinner, calendar, hour, minute);
                    }
                }

            });
            mPopupWindow.show(v, getRootParent());
        }

    }

    public TimeSpinnerOnItemSelectedListener getOnItemsSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void setOnItemsSelectedListener(TimeSpinnerOnItemSelectedListener onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

}
