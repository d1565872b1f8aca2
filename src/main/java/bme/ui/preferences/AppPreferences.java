/*
 * Reads app settings from the default SharedPreferences, with each named getter pairing a fixed
 * key with a resource that holds its default. The getInt, getBoolean and getString helpers resolve
 * that resource id to a value and pass it to the matching ...Value reader, which returns it when
 * the key is absent. Two getters go further and turn stored settings into DecimalFormat objects,
 * one for CSV export and one for money display. setStringValue is the one writer here and commits
 * a single string under a key.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import biz.velrilix.budgetlib.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AppPreferences {
    public static String getExportCSVSeparator(Context context) {
        return getString(context, "settings_csv_export_separator", R.string.default_csv_export_separator);
    }

    public static DecimalFormat getExportCSVDoubleFormat(Context context) {
        // Only the first character of the stored separator is used, and an empty stored string
        // falls back to a dot, since charAt(0) on it would throw.
        String separator = getString(context, "settings_csv_export_decimal_point", R.string.default_csv_export_decimal_point);
        if (separator.isEmpty()) separator = ".";

        StringBuilder format = new StringBuilder("0.0");

        // не более девяти знаков после запятой
        for (int j = 1; j <= 8; j++) format.append("#");

        // The pattern is 0.0 followed by eight optional digits, giving at least one and at most
        // nine fraction digits: 3 prints as 3.0 and 0.125 as 0.125, or as 0,125 when the separator
        // is a comma.
        DecimalFormat dec_format = new DecimalFormat(format.toString());
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so an exact half at the last kept
        // digit rounds away from zero.
        dec_format.setRoundingMode(RoundingMode.HALF_UP);
        // Symbols start from the default locale and only the decimal separator is replaced; the
        // pattern has no grouping, so no grouping symbol appears.
        DecimalFormatSymbols decimal_format_symbols = new DecimalFormatSymbols();
        decimal_format_symbols.setDecimalSeparator(separator.charAt(0));
        dec_format.setDecimalFormatSymbols(decimal_format_symbols);

        return dec_format;
    }

    public static DecimalFormat getMoneyFormat(Context context) {
        int count = getInt(context, "settings_money_decimal_places", R.integer.default_money_decimal_places);

        String decimals = "";
        // The zeros come from a char array of NULs with each NUL replaced by 0: for count 2 this
        // gives .00 and the pattern ###,###,##0.00, so 1234.5 prints as 1,234.50 in default-locale
        // symbols. A count of zero or below adds no fraction, and 1234.5 then rounds HALF_UP to
        // 1,235.
        if (count > 0) {
            decimals += '.';

            char[] currency = new char[count];
            decimals += new String(currency).replace("\0", "0");
        }

        DecimalFormat dec_format = new DecimalFormat("###,###,##0" + decimals);
        dec_format.setRoundingMode(RoundingMode.HALF_UP);
        return dec_format;
    }

    public static int getGlobalFontScale(Context context) {
        return getInt(context, "settings_global_font_scale", R.integer.default_global_font_scale);
    }

    public static boolean getActionButtonShowOnScrollingUp(Context context) {
        return getBoolean(context, "settings_action_button_show_on_scrolling_up", R.bool.default_action_button_show_on_scrolling_up);
    }

    public static String getActionButtonAnimation(Context context) {
        return getString(context, "settings_action_button_animation", R.string.default_settings_action_button_animation);
    }

    public static String getInterface(Context context) {
        return getString(context, "settings_interface", R.string.default_settings_interface);
    }

    public static boolean getCalculatorVibration(Context context) {
        return getBoolean(context, "settings_calculator_vibration", R.bool.default_calculator_vibration);
    }

    public static boolean getReportSummaryExcludedVisible(Context context) {
        return getBoolean(context, "settings_report_summary_excluded_visible", R.bool.default_report_summary_excluded_visible);
    }

    public static boolean getReportSummaryTransfersVisible(Context context) {
        return getBoolean(context, "settings_report_summary_transfers_visible", R.bool.default_report_summary_transfers_visible);
    }

    public static boolean getTransactionsShowAccountName(Context context) {
        return getBoolean(context, "settings_transactions_show_account_name", R.bool.default_transactions_show_account_name);
    }

    public static boolean isRequiredBackButtonTappedTwice(Context context) {
        return getBoolean(context, "settings_taping_back_button_twice_for_exit", R.bool.default_taping_back_button_twice_for_exit);
    }

    /**
     * The primitive read is boxed, so the result is never null.
     */
    public static Boolean getHeadingsColored(Context context) {
        return getBoolean(context, "settings_global_headings_colored", R.bool.default_settings_global_headings_colored);
    }

    /**
     * Resources.getInteger throws if defaultResId names no integer resource, and the default is
     * looked up on every call, even when the key is stored.
     */
    public static int getInt(Context context, String key, int defaultResId) {
        return getIntValue(context, key, context.getResources().getInteger(defaultResId));
    }

    /**
     * The typed SharedPreferences getters throw ClassCastException when the key holds a value of
     * another type, so each key must be written with the type its getter reads.
     */
    public static int getIntValue(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, int defaultResId) {
        return getBooleanValue(context, key, context.getResources().getBoolean(defaultResId));
    }

    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, int defaultResId) {
        return getStringValue(context, key, context.getResources().getString(defaultResId));
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * commit writes synchronously and returns whether it succeeded; that result is not returned to
     * the caller.
     */
    public static void setStringValue(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
