/*
 * Caches some AppPreferences values in static fields so that repeated reads skip
 * SharedPreferences. Each getter treats null as not loaded yet, fetches the value through
 * AppPreferences on the first call and then returns the stored value, so the Context argument
 * matters only on that first call. onSharedPreferenceChanged resets every cached field to null.
 * Until it runs, the getters keep returning the values first read, even after the settings change.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;

public class BZAppPreferences {
    private static Boolean REPORT_SUMMARY_EXCLUDED_VISIBLE = null;
    private static Boolean REPORT_SUMMARY_TRANSVERS_VISIBLE = null;
    private static Boolean TRANSACTIONS_SHOW_ACCOUNTS_NAME = null;
    /**
     * One DecimalFormat instance is handed to every caller, so a caller that changes it changes it
     * for all of them until the cache is cleared.
     */
    private static DecimalFormat MONEY_FORMAT = null;

    private static Boolean ACTION_BUTTON_SHOW_ON_SCROLLING_UP = null;
    private static String ACTION_BUTTON_ANIMATION = null;
    private static String INTERFACE = null;
    private static Boolean HEADINGS_COLORED = null;

    public static Boolean getReportSummaryExcludedVisible(Context context) {
        if (REPORT_SUMMARY_EXCLUDED_VISIBLE == null)
            REPORT_SUMMARY_EXCLUDED_VISIBLE = AppPreferences.getReportSummaryExcludedVisible(context);

        return REPORT_SUMMARY_EXCLUDED_VISIBLE;
    }

    public static Boolean getReportSummaryTransfersVisible(Context context) {
        if (REPORT_SUMMARY_TRANSVERS_VISIBLE == null)
            REPORT_SUMMARY_TRANSVERS_VISIBLE = AppPreferences.getReportSummaryTransfersVisible(context);

        return REPORT_SUMMARY_TRANSVERS_VISIBLE;
    }

    public static Boolean getTransactionsShowAccountsName(Context context) {
        if (TRANSACTIONS_SHOW_ACCOUNTS_NAME == null)
            TRANSACTIONS_SHOW_ACCOUNTS_NAME = AppPreferences.getTransactionsShowAccountName(context);

        return TRANSACTIONS_SHOW_ACCOUNTS_NAME;
    }

    public static DecimalFormat getMoneyFormat(Context context) {
        if (MONEY_FORMAT == null) MONEY_FORMAT = AppPreferences.getMoneyFormat(context);
        return MONEY_FORMAT;
    }

    public static Boolean getActionButtonShowOnScrollingUp(Context context) {
        if (ACTION_BUTTON_SHOW_ON_SCROLLING_UP == null)
            ACTION_BUTTON_SHOW_ON_SCROLLING_UP = AppPreferences.getActionButtonShowOnScrollingUp(context);
        return ACTION_BUTTON_SHOW_ON_SCROLLING_UP;
    }

    public static String getActionButtonAnimation(Context context) {
        if (ACTION_BUTTON_ANIMATION == null)
            ACTION_BUTTON_ANIMATION = AppPreferences.getActionButtonAnimation(context);
        return ACTION_BUTTON_ANIMATION;
    }

    public static String getInterface(Context context) {
        if (INTERFACE == null)
            INTERFACE = AppPreferences.getInterface(context);
        return INTERFACE;
    }

    public static Boolean getHeadingsColored(Context context) {
        if (HEADINGS_COLORED == null)
            HEADINGS_COLORED = AppPreferences.getHeadingsColored(context);
        return HEADINGS_COLORED;
    }

    /**
     * Clears all cached fields whatever the key, so any change, even to a setting that is not
     * cached, makes each getter reload on its next call; the parameters are not used.
     */
    public static void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        TRANSACTIONS_SHOW_ACCOUNTS_NAME = null;
        MONEY_FORMAT = null;
        REPORT_SUMMARY_TRANSVERS_VISIBLE = null;
        REPORT_SUMMARY_EXCLUDED_VISIBLE = null;
        ACTION_BUTTON_ANIMATION = null;
        ACTION_BUTTON_SHOW_ON_SCROLLING_UP = null;
        INTERFACE = null;
        HEADINGS_COLORED = null;
    }
}
