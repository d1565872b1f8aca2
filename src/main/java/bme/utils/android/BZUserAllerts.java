/*
 * Shows a long message on an activity. It uses a snackbar with an action that lists today's
 * events, or a centred toast when no content view is found.
 */
package bme.utils.android;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuDirectories;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

public class BZUserAllerts {

    public static void showSnackbarAlert(final Activity activity, int resId) {
        // A null root means no content view was found, and the toast branch is used instead.
        View root = activity.findViewById(android.R.id.content);
        if (root != null) {
            Snackbar snackbar = Snackbar.make(root, resId, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.bz_events, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The day's bounds are computed when the action is tapped, not when the
                    // snackbar is shown.
                    Calendar dateStart = BZCalendar.getStartOfCurrentDay();
                    Calendar dateEnd = BZCalendar.getEndOfCurrentDay();

                    MenuDirectories.listEvents(activity, dateStart, dateEnd);
                }
            });
            snackbar.show();
        } else {
            Toast myToast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
            myToast.setGravity(Gravity.CENTER, 0, 0);
            myToast.show();
        }
    }

}
