/*
 * Maps SQL comparison operator codes to localized labels from the app's string resources and back
 * again. It also gives the text pieces that go around the value and the field for each operator:
 * quotes, abs( ), % wildcards and list brackets. It builds option lists of labels for each kind of
 * value, and case variants of a search string with its quotes escaped. Every lookup compares with
 * exact string equality. A code that no branch knows comes back unchanged or gets the default,
 * mostly empty, piece.
 */
package bme.database.filter;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.Locale;

public class BZConditions {

    /**
     * Each code is both the operator text and the key that the lookups below match on, so changing
     * a value changes every lookup that uses it.
     */
    public static String EQUAL = "=";
    public static String NOT_EQUAL = "<>";
    public static String GREATER = ">";
    public static String GREATER_OR_EQUAL = ">=";
    public static String LESS = "<";
    public static String LESS_OR_EQUAL = "<=";
    /**
     * The ABS_ codes differ from the plain ones only by a leading space, which keeps them distinct
     * under equals so the surround lookups can add abs( ) for them alone.
     */
    public static String ABS_GREATER_OR_EQUAL = " >=";
    public static String ABS_LESS_OR_EQUAL = " <=";
    public static String ABS_GREATER = " >";
    public static String ABS_LESS = " <";
    public static String LIKE = "LIKE";
    public static String NOT_LIKE = "NOT LIKE";
    public static String IN = "IN";
    public static String NOT_IN = "NOT IN";

    /**
     * Returns the localized label for a code, or the code itself when nothing matches, so text
     * that is already a label passes through unchanged.
     */
    public static String getPresentation(Context paContext, String paCode) {
        String lvRet = paCode;
        if (paCode.equals(EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_equal);
        } else if (paCode.equals(NOT_EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_not_equal);
        } else if (paCode.equals(GREATER)) {
            lvRet = paContext.getString(R.string.sql_condition_greater);
        } else if (paCode.equals(GREATER_OR_EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_greater_or_equal);
        } else if (paCode.equals(LESS)) {
            lvRet = paContext.getString(R.string.sql_condition_less);
        } else if (paCode.equals(LESS_OR_EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_less_or_equal);
        } else if (paCode.equals(ABS_GREATER)) {
            lvRet = paContext.getString(R.string.sql_condition_abs_greater);
        } else if (paCode.equals(ABS_GREATER_OR_EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_abs_greater_or_equal);
        } else if (paCode.equals(ABS_LESS)) {
            lvRet = paContext.getString(R.string.sql_condition_abs_less);
        } else if (paCode.equals(ABS_LESS_OR_EQUAL)) {
            lvRet = paContext.getString(R.string.sql_condition_abs_less_or_equal);
        } else if (paCode.equals(LIKE)) {
            lvRet = paContext.getString(R.string.sql_condition_like);
        } else if (paCode.equals(NOT_LIKE)) {
            lvRet = paContext.getString(R.string.sql_condition_not_like);
        } else if (paCode.equals(IN)) {
            lvRet = paContext.getString(R.string.sql_condition_in);
        } else if (paCode.equals(NOT_IN)) {
            lvRet = paContext.getString(R.string.sql_condition_not_in);
        }
        return lvRet;
    }

    /**
     * Reverse of getPresentation: compares the label with each localized string and returns the
     * code of the first match, or the label unchanged. If two labels were the same in some locale,
     * the earlier branch here would win.
     */
    public static String getCondition(Context paContext, String paPresentation) {
        String lvRet = paPresentation;
        if (paPresentation.equals(paContext.getString(R.string.sql_condition_equal))) {
            lvRet = EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_not_equal))) {
            lvRet = NOT_EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_greater_or_equal))) {
            lvRet = GREATER_OR_EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_less_or_equal))) {
            lvRet = LESS_OR_EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_greater))) {
            lvRet = GREATER;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_less))) {
            lvRet = LESS;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_abs_greater_or_equal))) {
            lvRet = ABS_GREATER_OR_EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_abs_less_or_equal))) {
            lvRet = ABS_LESS_OR_EQUAL;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_abs_greater))) {
            lvRet = ABS_GREATER;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_abs_less))) {
            lvRet = ABS_LESS;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_like))) {
            lvRet = LIKE;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_not_like))) {
            lvRet = NOT_LIKE;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_in))) {
            lvRet = IN;
        } else if (paPresentation.equals(paContext.getString(R.string.sql_condition_not_in))) {
            lvRet = NOT_IN;
        }
        return lvRet;
    }

    /**
     * Quote for the value side: empty for IN and NOT IN, whose values sit in a bracketed list, and
     * also empty for GREATER_OR_EQUAL and LESS_OR_EQUAL; every other code, GREATER, LESS and the
     * ABS_ codes included, gets a double quote.
     */
    public static String getConditionsQuote(String paCondition) {
        String lvRet = "";
        if (paCondition.equals(IN)) {
            lvRet = "";
        } else if (paCondition.equals(NOT_IN)) {
            lvRet = "";
        } else if (paCondition.equals(GREATER_OR_EQUAL)) {
            lvRet = "";
        } else if (paCondition.equals(LESS_OR_EQUAL)) {
            lvRet = "";
        } else {
            lvRet = "\"";
        }
        return lvRet;
    }

    /**
     * Opening text for the value side: abs( for the four ABS_ codes, ( for the IN pair, and % for
     * LIKE and NOT LIKE, so that with getConditionsLastSurround a value such as food becomes
     * %food% and matches anywhere in the text. Empty for the other codes.
     */
    public static String getConditionsFirstSurround(String paCondition) {
        String lvRet = "";
        if (paCondition.equals(ABS_GREATER_OR_EQUAL)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_LESS_OR_EQUAL)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_GREATER)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_LESS)) {
            lvRet = "abs(";
        } else if (paCondition.equals(LIKE)) {
            lvRet = "%";
        } else if (paCondition.equals(NOT_LIKE)) {
            lvRet = "%";
        } else if (paCondition.equals(IN)) {
            lvRet = "(";
        } else if (paCondition.equals(NOT_IN)) {
            lvRet = "(";
        } else {
            lvRet = "";
        }
        return lvRet;
    }

    /**
     * Closing counterpart of getConditionsFirstSurround; the two must stay in step, because an
     * abs( or ( opened there is closed only here.
     */
    public static String getConditionsLastSurround(String paCondition) {
        String lvRet = "";
        if (paCondition.equals(ABS_GREATER_OR_EQUAL)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_LESS_OR_EQUAL)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_GREATER)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_LESS)) {
            lvRet = ")";
        } else if (paCondition.equals(LIKE)) {
            lvRet = "%";
        } else if (paCondition.equals(NOT_LIKE)) {
            lvRet = "%";
        } else if (paCondition.equals(IN)) {
            lvRet = ")";
        } else if (paCondition.equals(NOT_IN)) {
            lvRet = ")";
        } else {
            lvRet = "";
        }
        return lvRet;
    }

    /**
     * Field-side wrapping: only the ABS_ codes put abs( ) around the column, so together with the
     * value-side wrapping both sides compare by magnitude; for example, a field of -150 under
     * ABS_GREATER with 100 compares 150 with 100 and passes.
     */
    public static String getFieldsFirstSurround(String paCondition) {
        String lvRet = "";
        if (paCondition.equals(ABS_GREATER_OR_EQUAL)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_LESS_OR_EQUAL)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_GREATER)) {
            lvRet = "abs(";
        } else if (paCondition.equals(ABS_LESS)) {
            lvRet = "abs(";
        } else {
            lvRet = "";
        }
        return lvRet;
    }

    /**
     * Closes what getFieldsFirstSurround opens; empty for each code that opens nothing.
     */
    public static String getFieldsLastSurround(String paCondition) {
        String lvRet = "";
        if (paCondition.equals(ABS_GREATER_OR_EQUAL)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_LESS_OR_EQUAL)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_GREATER)) {
            lvRet = ")";
        } else if (paCondition.equals(ABS_LESS)) {
            lvRet = ")";
        } else {
            lvRet = "";
        }
        return lvRet;
    }

    /**
     * These lists hold localized labels, not codes, so turning a chosen entry back into a code
     * needs getCondition. Dates get the six plain comparisons, with no LIKE and no abs.
     */
    public static String[] getDatesConditions(Context paContext) {
        String[] lvRet = new String[]{
                getPresentation(paContext, EQUAL),
                getPresentation(paContext, NOT_EQUAL),
                getPresentation(paContext, GREATER_OR_EQUAL),
                getPresentation(paContext, LESS_OR_EQUAL),
                getPresentation(paContext, GREATER),
                getPresentation(paContext, LESS)
        };
        return lvRet;
    }

    /**
     * Numbers get each plain comparison followed by its absolute-value twin, ten entries in all.
     */
    public static String[] getNumbersConditions(Context paContext) {
        String[] lvRet = new String[]{
                getPresentation(paContext, EQUAL),
                getPresentation(paContext, NOT_EQUAL),
                getPresentation(paContext, GREATER_OR_EQUAL),
                getPresentation(paContext, ABS_GREATER_OR_EQUAL),
                getPresentation(paContext, LESS_OR_EQUAL),
                getPresentation(paContext, ABS_LESS_OR_EQUAL),
                getPresentation(paContext, GREATER),
                getPresentation(paContext, ABS_GREATER),
                getPresentation(paContext, LESS),
                getPresentation(paContext, ABS_LESS)
        };
        return lvRet;
    }

    /**
     * Only equal and not equal; BZFilter also falls back to this pair for values of other types
     * and for a null value.
     */
    public static String[] getBooleansConditions(Context paContext) {
        String[] lvRet = new String[]{
                getPresentation(paContext, EQUAL),
                getPresentation(paContext, NOT_EQUAL)
        };
        return lvRet;
    }

    /**
     * Strings add substring matching with LIKE and NOT LIKE to the equality pair.
     */
    public static String[] getStringsConditions(Context paContext) {
        String[] lvRet = new String[]{
                getPresentation(paContext, EQUAL),
                getPresentation(paContext, NOT_EQUAL),
                getPresentation(paContext, LIKE),
                getPresentation(paContext, NOT_LIKE)
        };
        return lvRet;
    }

    /**
     * Object values are matched by membership, so only IN and NOT IN are offered.
     */
    public static String[] getObjectsConditions(Context paContext) {
        String[] lvRet = new String[]{
                getPresentation(paContext, IN),
                getPresentation(paContext, NOT_IN)
        };
        return lvRet;
    }

    /**
     * Doubles each single and double quote so the text can sit inside a quoted SQL literal; for
     * example, O'Neil becomes O''Neil. Empty text is returned as is.
     */
    private static String escapeQuotesInConstraint(String paConstraint) {
        if (paConstraint.length() > 0) {
            return paConstraint.replace("'", "''").replace("\"", "\"\"");
        }
        return paConstraint;
    }

    /**
     * Builds spellings of the escaped text for matching without regard to case: all upper, all
     * lower, then the original with its first character forced upper and forced lower. Returns
     * null for empty input, two entries for one character and four otherwise; aBc gives ABC, abc,
     * ABc, aBc, and abc gives abc twice. Locale.US keeps the case mapping the same whatever the
     * device locale.
     */
    public static String[] getCaseInsensitiveOptions(String paConstraint) {
        String[] lvRet = null;
        String lvConstraint = BZConditions.escapeQuotesInConstraint(paConstraint);
        int lvConstraintLength = lvConstraint.length();
        if (lvConstraintLength > 0) {
            String lvConstraintFirstUpper = lvConstraint.substring(0, 1).toUpperCase(Locale.US);
            String lvConstraintFirstLower = lvConstraint.substring(0, 1).toLowerCase(Locale.US);
            // A single character skips the first-letter variants, because they would only repeat
            // the first two entries.
            lvRet = new String[lvConstraintLength > 1 ? 4 : 2];
            lvRet[0] = lvConstraint.toUpperCase(Locale.US);
            lvRet[1] = lvConstraint.toLowerCase(Locale.US);
            if (lvConstraintLength > 1) {
                lvRet[2] = lvConstraintFirstUpper.concat(lvConstraint.substring(1, lvConstraintLength));
                lvRet[3] = lvConstraintFirstLower.concat(lvConstraint.substring(1, lvConstraintLength));
            }
        }
        return lvRet;
    }
}
