/*
 * Shows a "getting started" or "what's new" dialog once for each change of the app version.
 * showIfVersionChanged compares the installed versionName with the one saved in the ChangesLog
 * preferences, saves the new one, then calls showPopup. That picks the getting-started list when
 * no version was saved before and the changes list otherwise. A rate link and a positive button
 * appear only when the app was installed more than 30 days ago, and both open the store page
 * through BZMarkets.
 */
package bme.ui.changes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Transaction;
import bme.utils.android.BZMarkets;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Date;

/**
 * Popup window for activity.
 */
public class ChangesPopupWindow {

    /**
     * Package-private so OpenStorePageClickListener can use this context.
     */
    Context mContext;

    /**
     * Constructor
     *
     * @param context
     */
    public ChangesPopupWindow(Context context) {
        mContext = context;
    }

    /**
     * Need show rate message or not.
     *
     * @param minDaysInstall - min days since app installed
     * @return - true if it's good to show message, otherwise - false
     */
    private boolean showRateMessage(int minDaysInstall) {
        // Stays 0 when the package lookup fails, so the day count is then measured from the epoch
        // and comes out large enough to show the message.
        long firstInstallTime = 0;

        String appPackage = mContext.getPackageName();

        try {
            firstInstallTime
                    = mContext
                    .getPackageManager()
                    .getPackageInfo(appPackage, 0)
                    .firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long currentTime = new Date().getTime();
        // milliseconds in one day
        long installDaysCount = (currentTime - firstInstallTime) / 86400000L;

        // Integer division truncates and the test is strict: with minDaysInstall 30, 30.9 days
        // gives 30 and false, while 31 days gives true.
        return installDaysCount > minDaysInstall;
    }

    /**
     * Show popup window. Show always.
     *
     * @param first - first install or not
     */
    public void showPopup(boolean first) {
        BaseChangesAdapter arrayAdapter;

        if (first) {
            arrayAdapter = new GettingStartedAdapter(mContext);
        } else {
            arrayAdapter = new ChangesAdapter(mContext);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // Both branches set the same item layout; only the title differs.
        if (first) {
            alertDialogBuilder.setTitle(R.string.context_menu_getting_started);
            arrayAdapter.setLayoutId(R.layout.dialog_changes_getting_started_item_v2);
        } else {
            alertDialogBuilder.setTitle(R.string.context_menu_whats_new);
            arrayAdapter.setLayoutId(R.layout.dialog_changes_getting_started_item_v2);
        }

        final LayoutInflater inflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(
                R.layout.dialog_changes,
                null,
                false);

        TextView textView = (TextView) contentView.findViewById(R.id.textViewSpecialOffer);

        // The special offer text is always hidden in this dialog.
        textView.setVisibility(View.GONE);

        ListView listView = (ListView) contentView.findViewById(android.R.id.list);
        listView.setAdapter(arrayAdapter);

        TextView rateTextView = (TextView) contentView.findViewById(R.id.textViewRate);

        // Thirty days stands in for a month here.
        boolean wasInstalledMonthAgo = showRateMessage(30);

        if (!wasInstalledMonthAgo) {
            rateTextView.setVisibility(View.GONE);
        } else {
            rateTextView.setPaintFlags(
                    rateTextView.getPaintFlags() |
                            Paint.UNDERLINE_TEXT_FLAG);

            rateTextView.setClickable(true);
            rateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BZMarkets.openUrlWithInstalledMarket(
                            mContext,
                            mContext.getPackageName());
                }
            });

            // The positive button exists only in this branch, so recent installs see a dialog with
            // just the close button.
            alertDialogBuilder.setPositiveButton(
                    R.string.dialog_changes_positive_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BZMarkets.openUrlWithInstalledMarket(
                                    mContext,
                                    mContext.getPackageName());
                        }
                    });
        }

        // The listener does nothing extra; pressing the button only closes the dialog.
        alertDialogBuilder.setNegativeButton(
                R.string.dialog_changes_close_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialogBuilder.setView(contentView);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Preferences file and key holding the last version seen; when nothing is stored yet,
     * NO_VERSION is returned, and showIfVersionChanged treats an empty stored version as a first
     * install.
     */
    private static final String SETTINGS_KEY = "ChangesLog";
    private static final String NO_VERSION = "";
    private static final String VERSION_KEY = "Version";

    /**
     * Returns NO_VERSION if the package lookup fails.
     */
    private String getCurrentVersion() {
        String version = NO_VERSION;

        String appPackage = mContext.getPackageName();

        try {
            version
                    = mContext
                    .getPackageManager()
                    .getPackageInfo(appPackage, 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    private String getLastVersion() {
        SharedPreferences settings
                = mContext.getSharedPreferences(
                SETTINGS_KEY,
                Context.MODE_PRIVATE);

        return settings.getString(VERSION_KEY, NO_VERSION);
    }

    private void setLastVersion(String version) {
        SharedPreferences settings
                = mContext.getSharedPreferences(
                SETTINGS_KEY,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(VERSION_KEY, version);
        // commit() writes synchronously, so the stored version is in place before the dialog is
        // shown.
        editor.commit();
    }

    /**
     * Only the free package is checked; any other package gets false with no event. The window is
     * 90 days back from now, and the result is true when the count from getUsageDaysCount reaches
     * monthOfUsing. In either case an analytics event is sent, "Special offer" or "Usage",
     * labelled with the count.
     */
    private boolean isGoodToShowSpecialOffer(int monthOfUsing) {

        boolean result = false;

        if (mContext.getPackageName().equals("biz.velrilix.budgetfree")) {
            Transaction transaction = new Transaction();
            DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
            Date currentDate = new Date();
            // 90 days back
            long pastMillis = currentDate.getTime() - 7776000000L;
            Date pastDate = new Date(pastMillis);
            int usageCount = transaction.getUsageDaysCount(
                    databaseHelper,
                    pastDate,
                    currentDate);

            if (usageCount >= monthOfUsing) {
                result = true;
            }

            String value = String.valueOf(usageCount);
            if (result) {
                 trackEvent(
                         mContext,
                         "UI",
                         "Special offer",
                         value,
                         null);
            } else {
                trackEvent(
                        mContext,
                        "UI",
                        "Usage",
                        value,
                        null);
            }
        }

        return result;
    }

    /**
     * Show popup window n first time, when app was changed.
     */
    public void showIfVersionChanged() {
        // The version is saved before the dialog is shown, so it appears once per change even if
        // it is closed at once. Any difference counts, including a lower version.
        String version = getCurrentVersion();
        String lastVersion = getLastVersion();
        if (!lastVersion.equals(version)) {
            setLastVersion(version);
            showPopup(lastVersion.isEmpty());
        }
    }

    /**
     * Track event.
     *
     * @param category - category
     * @param action - action
     * @param label - label
     * @param value - value
     */
    private static void trackEvent(
            Context context,
            String category,
            String action,
            String label,
            Long value) {

        // The value argument may be null, as both callers pass it.
        MapBuilder mapBuilder =
                MapBuilder.createEvent(category, action, label, value);

        EasyTracker.getInstance(context).send(mapBuilder.build());
    }


}
