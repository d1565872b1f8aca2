/*
 * Finds money amounts, plain numbers and 4-to-8-digit codes in free text, and turns number text
 * into doubles by guessing the decimal point and thousands separators from the text itself. The
 * constructor builds the regular expressions. When a database helper is given, it also loads
 * currencies and joins them into one money pattern that accepts an amount with a currency after it
 * or a currency with an amount after it. parseMoney blanks out date and time tokens, scans for
 * money matches, and for each one takes the sign, the currency and the value through
 * getSignFromPostfix, parseCurrency and parseDouble. parseDouble runs detectDecimalPoint,
 * getNumericSpace, correctNumericString and getDecimalFormat in that order, each feeding the next.
 */
package bme.formats.csv;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.service.sms.TextParserHelper;
import bme.utils.strings.BZRegExp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleMoneyParser
{
    private DatabaseHelper         mDatabaseHelper;
    private boolean                mUseEventsLog;
    /**
     * Characters that may serve as a decimal point; detectDecimalPoint takes the last of these
     * found in a number.
     */
    private String                 mAvailableNumericPoints;
    /**
     * Thousands-separator candidates in regex form; they are only ever placed inside a character
     * class, so "\\s" acts as a class escape and "." is literal.
     */
    private String[]               mAvailableNumericSpaces;
    private Currencies             mCurrencies;
    /**
     * Optional minus, then either a digit run with inner separators that ends in a digit, or a
     * plain digit run.
     */
    private Pattern                mNumericGeneralPattern;
    /**
     * Stays null when no database helper is given or no currency yields a right-side pattern;
     * parseMoney then returns an empty result.
     */
    private Pattern                mMoneyPattern;
    private String                 mLeftCurrenciesPattern;
    private String                 mRightCurrenciesPattern;
    /**
     * Largest digit count a thousands group may have in correctNumericString; it comes from the
     * JVM default locale, not mDefaultLocale, so results can vary with that locale.
     */
    private int                    mGroupingSize;
    private Locale                 mDefaultLocale;
    /**
     * Single letters placed inside a character class; a number followed directly by the debit
     * letter becomes negative in parseMoney.
     */
    private String                 mDebitSymbols;
    private String                 mCreditSymbols;
    private Pattern                mPinCodePattern;


    public SimpleMoneyParser(DatabaseHelper aDatabaseHelper, boolean aUseEventsLog, boolean useOptionalSign,
            boolean useLeftCurrencySignOnly)
    {
        mDatabaseHelper = aDatabaseHelper;
        mUseEventsLog = aUseEventsLog;
        mAvailableNumericPoints = ",.";
        mAvailableNumericSpaces = new String[] { "\\s", ",", ".", "'" };
        mCurrencies = new Currencies();
        mDefaultLocale = Locale.US;
        mDebitSymbols = "d";
        mCreditSymbols = "c";
        // Optional credit or debit letter, possibly after whitespace, so that money matches
        // include it and getSignFromPostfix can inspect it.
        String debitCreditPattern = "(\\s*[" + mCreditSymbols + mDebitSymbols + "])?";
        // Same number pattern as lNumericGeneralPattern below, plus the debit/credit postfix.
        String lPricePattern = "(-?(\\d+[\\d\\s,\\.']*[,\\.]?\\d+|\\d+)" + debitCreditPattern + ")";
        String lNumericGeneralPattern = "(-?(\\d+[\\d\\s,\\.']*[,\\.]?\\d+|\\d+)";

        mNumericGeneralPattern = compilePattern(lNumericGeneralPattern + ")");
        mPinCodePattern = compilePattern("\\b[\\d]{4,8}\\b");
        // With a locale grouping size of 0 or 1, 4 is used.
        mGroupingSize = getGroupingSize(4);

        // Without a helper no currencies are loaded, so mMoneyPattern and both currency patterns
        // stay null.
        if (mDatabaseHelper != null)
            prepareSearchPatterns(lPricePattern, useOptionalSign, useLeftCurrencySignOnly);
    }

    /**
     * Loads currencies into mCurrencies, which detectCurrency later searches, and combines their
     * patterns with the number pattern into mMoneyPattern.
     */
    private void prepareSearchPatterns(String aNumericPattern, boolean aUseOptionalSign, boolean aUseLeftCurrencySignOnly)
    {
        mCurrencies.getObjects(mDatabaseHelper);
        mRightCurrenciesPattern = getCurrenciesPattern(mCurrencies, false, true);
        mLeftCurrenciesPattern = getCurrenciesPattern(mCurrencies, true, false);

        // An empty right-side pattern disables money matching in both modes.
        if (!mRightCurrenciesPattern.isEmpty())
        {
            // The amount-then-currency branch gets its word boundary from
            // BZRegExp.addLeftBoundaryAfter; the currency-then-amount branch instead ends the
            // number with \\b.
            String lNumericLeftPattern = BZRegExp.addLeftBoundaryAfter(aNumericPattern, "\\b", "-?");
            String lNumericLeftRightPattern = aNumericPattern + "\\b";
            String lPostfixOptionalSign = aUseOptionalSign ? "?" : "";
            String lPattern;

            // In this mode only a currency followed by an amount matches, with any run of
            // whitespace, brackets, colons, semicolons, equals signs, minus signs, commas or dots
            // between them.
            if (aUseLeftCurrencySignOnly)
                lPattern = "(" + mLeftCurrenciesPattern + ")[\\s:;\\(\\)\\[\\]=\\-,.]*" + lNumericLeftRightPattern;
            else
                lPattern = lNumericLeftPattern + "[\\s:;\\(\\)\\[\\]=\\-,.]*(" + mRightCurrenciesPattern + ")" + lPostfixOptionalSign + "|("
                        + mLeftCurrenciesPattern + ")[\\s:;\\(\\)\\[\\]=\\-,.]*" + lNumericLeftRightPattern;

            mMoneyPattern = compilePattern(lPattern);
        }
        else
            mMoneyPattern = null;
    }

    private String getCurrencyPattern(Currency aCurrency, boolean aAddLeft, boolean aAddRight)
    {
        return TextParserHelper.getPattern(aCurrency.getCode(), "[ ,;]", aAddLeft, aAddRight, mDefaultLocale);
    }

    /**
     * Joins each currency's non-empty pattern with "|"; the result is empty when there are no
     * currencies or every pattern is empty.
     */
    private String getCurrenciesPattern(Currencies aCurrencies, boolean aAddLeft, boolean aAddRight)
    {
        StringBuilder lResult = new StringBuilder();
        String lTempWord;

        for (BZObject lObject : aCurrencies.getObjects())
        {
            lTempWord = getCurrencyPattern((Currency) lObject, aAddLeft, aAddRight);
            if (lTempWord.isEmpty())
                continue;

            if (lResult.length() > 0)
                lResult.append("|");

            lResult.append(lTempWord);
        }

        return lResult.toString();
    }

    /**
     * Keeps the candidates whose text is not contained in aExclude; with "," excluded the result
     * is "\\s.'", and with "" excluded all four are kept.
     */
    private String getNumericSpacesExcept(String[] aSpaces, String aExclude)
    {
        StringBuilder lResult = new StringBuilder();

        for (int i = 0; i < aSpaces.length; i++)
            if (!aExclude.contains(aSpaces[i]))
                lResult.append(aSpaces[i]);

        return lResult.toString();
    }

    /**
     * Returns the last separator character that has at least two characters after it, or null if
     * there is none; for "1 234,56" with point "," it returns " ".
     */
    private String getNumericSpace(String aSource, String[] aAvailableNumericSpaces, String decimalPoint)
    {
        Pattern lPattern = Pattern.compile(getNumericSpacesPattern(aAvailableNumericSpaces, decimalPoint));
        Matcher lMatcher = lPattern.matcher(aSource);
        String lResult = null;
        int lLength = aSource.length();

        while (lMatcher.find())
            if (lMatcher.end() < lLength - 1)
                lResult = aSource.substring(lMatcher.start(), lMatcher.end());

        return lResult;
    }

    private String getNumericSpacesPattern(String[] aSpaces, String aExclude)
    {
        return "[".concat(getNumericSpacesExcept(aSpaces, aExclude)).concat("]");
    }

    private Pattern compilePattern(String aPattern)
    {
        return BZRegExp.compilePattern(aPattern, mDatabaseHelper, mUseEventsLog);
    }

    /**
     * A null currency counts as having fractions.
     */
    private boolean hasCurrencyDecimalFractions(Currency aCurrency)
    {
        return aCurrency == null ? true : aCurrency.hasFractionDigits();
    }

    /**
     * A null currency counts as two fraction digits.
     */
    private int getCurrencyDecimalFractions(Currency aCurrency)
    {
        return aCurrency == null ? 2 : aCurrency.getFractionDigits();
    }

    /**
     * Returns the decimal point character, or "" when the number should be read as an integer.
     */
    private String detectDecimalPoint(String aStr, Currency aCurrency)
    {
        String lDecimalPoint = null;
        int lPos = 0;
        int lLastPos = 0;
        String lItem;

        while (lPos < aStr.length())
        {
            lItem = aStr.substring(lPos, lPos + 1);

            if (mAvailableNumericPoints.contains(lItem))
            {
                lLastPos = lPos;
                lDecimalPoint = lItem;
            }

            lPos = lPos + 1;
        }

        // A point character that occurs more than once is probably a group separator, unless the
        // earlier groups are longer than the last one.
        if (lDecimalPoint != null)
        {
            // Check for part before decimal point. Part length in digits bigger than part after decimal point
            int lCount = 0;

            lPos = 0;
            while (lPos < aStr.length())
            {
                if (lDecimalPoint.equals(aStr.substring(lPos, lPos + 1)))
                    lCount = lCount + 1;

                lPos = lPos + 1;
            }

            // Example: in "1,234,567" no group is longer than the last one (3 digits), so the
            // count stays 2 and "" is returned, leaving the commas as grouping.
            if (lCount != 1)
            {
                String[] lParts = aStr.split(BZRegExp.preparePattern(lDecimalPoint));

                if (lParts.length > 1)
                {
                    int lCurrentPartLength = lParts[lParts.length - 1].length();

                    for (int i = 0; i < lParts.length - 1; i++)
                    {
                        // If not last items length > current decimal part
                        if (lParts[i].trim().length() > lCurrentPartLength)
                            lCount = lCount - 1;
                    }
                }

                if (lCount > 1)
                    lDecimalPoint = "";
            }
        }
        else
            lDecimalPoint = "";

        // Example: "1,234" with a two-digit currency has three digits after the comma, more than
        // 2, so the comma is read as grouping and the value is 1234; with a null currency this
        // check is skipped.
        if (lDecimalPoint != null && !lDecimalPoint.isEmpty())
        {
            if (!hasCurrencyDecimalFractions(aCurrency))
            {
                // For a currency without fractions, a point followed by three or more characters
                // is dropped.
                if ((aStr.length() - lLastPos) > 3)
                    lDecimalPoint = "";
            }
            else
            {
                if (aCurrency != null && (aStr.length() - lLastPos - 1) > getCurrencyDecimalFractions(aCurrency))
                    lDecimalPoint = "";
            }
        }

        return lDecimalPoint;
    }

    /**
     * Index of the decimal point, or the whole length when there is no point or it is absent.
     */
    private int getLengthOfIntegerPart(String aStr, String aDecimalPoint)
    {
        int lResult = -1;

        if (!aDecimalPoint.isEmpty())
            lResult = aStr.indexOf(aDecimalPoint);

        if (lResult < 0)
            lResult = aStr.length();

        return lResult;
    }

    /**
     * Text after the last space, comma, dot or apostrophe, or "" when the split yields no parts.
     */
    private String getLastPart(String aStr)
    {
        String[] lParts = aStr.split("[\\s,\\.']");

        if (lParts.length > 0)
            return lParts[lParts.length - 1];

        return "";
    }

    /**
     * Reads the grouping size of the default locale's DecimalFormat, falling back to
     * aDefaultValue.
     */
    private int getGroupingSize(int aDefaultValue)
    {
        NumberFormat lNumberFormat = DecimalFormat.getInstance(Locale.getDefault());
        int lResult = 0;

        if (lNumberFormat instanceof DecimalFormat)
            lResult = ((DecimalFormat) lNumberFormat).getGroupingSize();

        return lResult > 1 ? lResult : aDefaultValue;
    }

    // correct string without decimal point then remove all spaces into integer part
    private String correctNumericString(String aStr, String aDecimalPoint, String aSpace)
    {
        String lResult = aStr;
        String lTempResult = "";

        // A null or empty separator leaves the input unchanged.
        if (aSpace != null && !aSpace.isEmpty())
        {
            String[] lParts = aStr.split(BZRegExp.preparePattern(aSpace));

            if (lParts.length > 1)
            {
                // Length of the last group up to the decimal point; earlier groups are merged only
                // if it fits the grouping size, otherwise only the last part is kept.
                int lTheFirstPartLength = getLengthOfIntegerPart(lParts[lParts.length - 1], aDecimalPoint);

                if (lTheFirstPartLength <= mGroupingSize)
                {
                    boolean isPrice = false;

                    for (int i = 0; i < lParts.length - 1; i++)
                    {
                        // skip parts started with 0
                        if (lParts[i].startsWith("0") && lTempResult.isEmpty())
                            continue;

                        // Before any digits are collected, a signed group marks the number as
                        // signed and may be one character longer; any other non-digit group is cut
                        // to its text after the last separator. Once digits are collected, a
                        // non-digit group discards them.
                        if (!lParts[i].matches("\\d+"))
                        {
                            if (lTempResult.isEmpty())
                            {
                                if (lParts[i].matches("[+-]\\d+"))
                                    isPrice = true;
                                else
                                    lParts[i] = getLastPart(lParts[i]);
                            }
                            else
                            {
                                lTempResult = "";
                                continue;
                            }
                        }

                        // A group longer than the grouping size or the last group resets
                        // collecting, so only the unbroken run of groups just before the last one
                        // survives.
                        if (lParts[i].length() > mGroupingSize || lParts[i].length() > lTheFirstPartLength)
                            if (lTempResult.isEmpty())
                            {
                                if (!isPrice)
                                {
                                    lTempResult = "";
                                    continue;
                                }
                                else if (lParts[i].length() > mGroupingSize + 1 || lParts[i].length() > lTheFirstPartLength + 1)
                                {
                                    lTempResult = "";
                                    continue;
                                }
                            }
                            else
                            {
                                lTempResult = "";
                                continue;
                            }

                        lTempResult = lTempResult.concat(lParts[i]);
                    }
                }

                // Example with a grouping size of 3 or more: "1 234,56" splits into "1" and
                // "234,56", the integer length 3 fits, "1" is kept, and the result is "1234,56".
                lTempResult = lTempResult.concat(lParts[lParts.length - 1]);
            }
            else
                lTempResult = aStr;

            // If nothing was collected, the original string is returned.
            if (!lTempResult.isEmpty())
                lResult = lTempResult;
        }

        return lResult;
    }

    /**
     * Parses up to ten fraction digits; with an empty point the default locale's symbols are used.
     */
    private DecimalFormat getDecimalFormat(String aDecimalPoint)
    {
        DecimalFormatSymbols lDecimalFormatSymbols = new DecimalFormatSymbols();
        boolean isChangedDecimalSeparator = false;

        if (!aDecimalPoint.isEmpty())
        {
            lDecimalFormatSymbols.setDecimalSeparator(aDecimalPoint.charAt(0));
            isChangedDecimalSeparator = true;
        }

        return isChangedDecimalSeparator ? new DecimalFormat("#.##########", lDecimalFormatSymbols) : new DecimalFormat("#.##########");
    }

    /**
     * Collects every whole-word run of 4 to 8 digits in order; a horizon of 0 searches all
     * remaining input, and the scanner moves past each match. Dates are not removed here.
     */
    public ArrayList<BZMatchedItem> getPinCodeMatches(String aStr)
    {
        ArrayList<BZMatchedItem> lMatchedItems = new ArrayList<BZMatchedItem>();

        if (mPinCodePattern != null)
        {
            Scanner lScanner = new Scanner(aStr);
            lScanner.useLocale(mDefaultLocale);
            String lMatch;

            do
            {
                lMatch = lScanner.findWithinHorizon(mPinCodePattern, 0);

                if (lMatch != null)
                    lMatchedItems.add(new BZMatchedItem(lMatch));
            }
            while (lMatch != null);

            lScanner.close();
        }

        return lMatchedItems;
    }

    /**
     * Replaces date and time tokens with a word so their digits are not read as amounts; a longer
     * form comes before the shorter form with the same start, so that dd/mm/yy is replaced whole
     * rather than only its dd/mm.
     */
    private String removeDateTime(String aStr)
    {
        return aStr.replaceAll("(\\b\\d{2}\\/\\d{2}\\/\\d{2}\\b)|(\\b\\d{2}\\/\\d{2}\\b)|(\\b\\d{2}:\\d{2}:\\d{2}\\b)"
                + "|(\\b\\d{2}:\\d{2}\\b)|(\\b\\d{4}-\\d{2}\\-\\d{2}\\b)|(\\b\\d{2}-\\d{2}\\-\\d{4}\\b)|(\\b\\d{2}.\\d{2}\\.\\d{4}\\b)",
                "date_time_replaced");
    }

    /**
     * Replaces the ruble sign with the letters "rur" before currency matching.
     */
    private String replaceCurrencySymbols(String aSourceString)
    {
        return aSourceString.contains("₽") ? aSourceString.replace("₽", "rur") : aSourceString;
    }

    private String prepareStringForMoneyParser(String aSourceString)
    {
        return replaceCurrencySymbols(removeDateTime(aSourceString));
    }

    /**
     * Returns one item per money match in text order, each with a sign, a value and a currency.
     */
    public BZMoneyItems parseMoney(String aStr, Currency aDefaultCurrency)
    {
        BZMoneyItems lMoneyItems = new BZMoneyItems();

        if (mMoneyPattern != null)
        {
            aStr = prepareStringForMoneyParser(aStr);
            Scanner lScanner = new Scanner(aStr);
            lScanner.useLocale(mDefaultLocale);
            String lMatch;

            do
            {
                lMatch = lScanner.findWithinHorizon(mMoneyPattern, 0);

                if (lMatch != null)
                {
                    boolean isDefaultCurrencyUsed = false;
                    // Each step works on the matched text only, not the whole input.
                    int lSign = getSignFromPostfix(lMatch);
                    Currency lCurrency = parseCurrency(lMatch);

                    if (lCurrency == null)
                    {
                        // No currency found in the match: the caller's default is used and the
                        // item is flagged.
                        lCurrency = aDefaultCurrency;
                        isDefaultCurrencyUsed = true;
                    }

                    // parseDouble rescans the match for its first number, so currency letters and
                    // the debit/credit postfix do not affect the value.
                    double lValue = parseDouble(lMatch, lCurrency);
                    BZMoneyItem lMoneyItem = new BZMoneyItem(lMatch, lValue * lSign, lCurrency);
                    lMoneyItem.setIsDefaultCurrencyUsed(isDefaultCurrencyUsed);
                    lMoneyItems.add(lMoneyItem);
                }
            }
            while (lMatch != null);

            lScanner.close();
        }

        return lMoneyItems;
    }

    /**
     * Reads every number run with the given currency; unlike parseMoney it does not remove dates
     * or times and ignores the debit postfix.
     */
    public BZMoneyItems parseNumerics(String aStr, Currency aCurrency)
    {
        BZMoneyItems lMoneyItems = new BZMoneyItems();

        if (mNumericGeneralPattern != null)
        {
            Scanner lScanner = new Scanner(aStr);
            lScanner.useLocale(mDefaultLocale);
            String lMatch;

            do
            {
                lMatch = lScanner.findWithinHorizon(mNumericGeneralPattern, 0);

                if (lMatch != null)
                {
                    double lValue = parseDouble(lMatch, aCurrency);
                    BZMoneyItem lMoneyItem = new BZMoneyItem(lMatch, lValue, aCurrency);
                    lMoneyItems.add(lMoneyItem);
                }
            }
            while (lMatch != null);

            lScanner.close();
        }

        return lMoneyItems;
    }

    /**
     * Returns -1 only when a debit letter follows a digit directly and ends the word; "150d" gives
     * -1, but "150 d", which the money pattern also accepts, gives 1.
     */
    private int getSignFromPostfix(String lNumeric)
    {
        int lResult = 1;
        boolean lPositive = lNumeric.matches(".*\\d+[" + mDebitSymbols + "]\\b.*");

        if (lPositive)
            lResult = -1;
        else
            lPositive = lNumeric.matches(".*\\d+[" + mCreditSymbols + "]\\b.*");

        return lResult;
    }

    /**
     * Returns 0 for null or empty input, when no number is found, or when parsing fails.
     */
    public double parseDouble(String aStr, Currency aCurrency)
    {
        double lResult = 0;

        if (aStr != null && !aStr.isEmpty() && mNumericGeneralPattern != null)
        {
            Scanner lScanner = new Scanner(aStr);
            lScanner.useLocale(mDefaultLocale);
            // Only the first number run in aStr is used.
            String lNumeric = lScanner.findWithinHorizon(mNumericGeneralPattern, 0);

            if (lNumeric != null)
            {
                String lDecimalPoint = detectDecimalPoint(lNumeric, aCurrency);
                // Example with a null currency: "1 234,56" gets point ",", separator " ",
                // corrected text "1234,56", and parses to 1234.56.
                lNumeric = correctNumericString(lNumeric, lDecimalPoint, getNumericSpace(lNumeric, mAvailableNumericSpaces, lDecimalPoint));
                DecimalFormat lDecimalFormat = getDecimalFormat(lDecimalPoint);

                try
                {
                    // DecimalFormat.parse reads from the start and stops at the first character it
                    // cannot use.
                    lResult = lDecimalFormat.parse(lNumeric).doubleValue();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }

            lScanner.close();
        }

        return lResult;
    }

    /**
     * Finds the first pattern match in the lower-cased text and looks up the currency by that
     * matched phrase in mCurrencies.
     */
    private Currency detectCurrency(DatabaseHelper aDatabaseHelper, String aStr, String aPattern)
    {
        Currency lResult = null;

        if (aStr != null && !aStr.isEmpty() && aPattern != null)
        {
            Scanner lScanner = new Scanner(aStr);
            lScanner.useLocale(mDefaultLocale);
            String lMatch = lScanner.findWithinHorizon(aPattern, 0);

            if (lMatch != null)
                lResult = (Currency) mCurrencies.findByCodeLowerCaseKeyPhrase(lMatch, Locale.US, true);

            lScanner.close();
        }

        return lResult;
    }

    /**
     * Tries the currency-after-amount patterns first; both patterns are null without a database
     * helper, so the result is then null.
     */
    public Currency parseCurrency(String aStr)
    {
        Currency lResult = null;
        String lStrLowerCase = aStr.toLowerCase(mDefaultLocale);
        lResult = detectCurrency(mDatabaseHelper, lStrLowerCase, mRightCurrenciesPattern);

        // try to define other currencies by left finance punct symbol
        if (lResult == null)
            lResult = detectCurrency(mDatabaseHelper, lStrLowerCase, mLeftCurrenciesPattern);

        return lResult;
    }
}
