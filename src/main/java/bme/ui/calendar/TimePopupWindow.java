/*
 * Wraps a TimePicker in a popup window. The constructor inflates popup_time, sets the picker's
 * 24-hour mode from the device setting, and installs the view as content of a popup built by
 * PopupWindowHelper. show() then places that popup either as a drop-down under an anchor or at the
 * bottom center of a root view. Callers read the chosen time through getTimePicker().
 */
package bme.ui.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.PopupWindowHelper;

/**
 * TimePopupWindow
 */

public class TimePopupWindow {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private TimePicker mTimePicker;

    /**
     * Constructor
     *
     * @param context - context
     */
    public TimePopupWindow(Context context) {
        mContext = context;

        LayoutInflater inflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.popup_time, null);

        // Follows the device's 12/24-hour preference so the picker matches how the system shows
        // time.
        boolean is24Hour = DateFormat.is24HourFormat(context);

        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(is24Hour);

        // The popup is built once here and reused by each later call to show().
        mPopupWindow = PopupWindowHelper.instaniatePopupWindow(mContext);
        mPopupWindow.setContentView(view);
    }

    /**
     * Show popup window.
     *
     * @param anchorView        - anchor view
     * @param rootView          - root view
     * @param heightInPixels    - first offset passed to the drop-down
     * @param topMarginInPixels - second offset passed to the drop-down
     */
    private void showPopup(
            View anchorView,
            View rootView,
            int heightInPixels,
            int topMarginInPixels) {

        // Focusable so the picker inside the popup can take input.
        mPopupWindow.setFocusable(true);

        // Without a root view the popup drops down under the anchor, with its height prepared from
        // the content first; with a root view it sits at the bottom center of that view and the
        // anchor and offsets are not used.
        if (rootView == null) {
            PopupWindowHelper.preparePopupHeight(
                    mPopupWindow,
                    mPopupWindow.getContentView());

            PopupWindowHelper.showAsDropDown(
                    mPopupWindow,
                    anchorView,
                    heightInPixels,
                    topMarginInPixels);
        } else {
            PopupWindowHelper.preparePopupLayout(mPopupWindow);

            PopupWindowHelper.showAtLocation(
                    mPopupWindow,
                    rootView,
                    0,
                    0,
                    Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
        }

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Show popup window.
     *
     * @param view       - view popup window
     * @param windowRoot - view
     */
    public void show(View view, View windowRoot) {
        // A null anchor shows nothing, even when a root view is given; both offsets are always 0.
        if (view != null) {
            showPopup(view, windowRoot, 0, 0);
        }
    }

    /**
     * Get time picker view.
     *
     * @return - time picker view
     */
    public TimePicker getTimePicker() {
        return mTimePicker;
    }
}
