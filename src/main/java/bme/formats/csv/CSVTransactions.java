/*
 * Turns lines of delimited text into CSVTransaction objects and saves the checked ones. Each line
 * goes through add: a line that yields every required value becomes a transaction whose annotated
 * fields are filled by reflection, and any other line is read as a header that maps those fields
 * to column positions. The header maps, the separator and the optional money and date parsers are
 * shared state. The separator and parsers should therefore be set, and a header line added, before
 * data lines. saveToDatabase then writes the checked transactions and reports progress through the
 * optional handler.
 */
package bme.formats.csv;

import android.content.Context;
import android.util.Log;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Currency;
import bme.service.sms.AnalyticsParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CSVTransactions {

    /**
     * Filled only by add and emptied by loadFromDatabase; getTransactions returns this same list,
     * so callers see later additions.
     */
    private List<CSVTransaction> mTransactions = new ArrayList<CSVTransaction>();

    /**
     * Column index of each required field, or -1 when the header held none of its names; a -1
     * makes every data row fail the required check.
     */
    private Map<Field, Integer> mRequiredFieldsMap = new HashMap<Field, Integer>();
    private Map<Field, Integer> mFieldsMap = new HashMap<Field, Integer>();
    /**
     * Values parsed by the last containsRequiredColumns call, reused by add so required cells are
     * not parsed twice.
     */
    private Map<Field, Object> mRequiredValues = new HashMap<Field, Object>();

    /**
     * Holds regex text, not a raw character, because setColumnsSeparator quotes its argument.
     */
    private String mColumnsSeparator = ";";
    private SimpleMoneyParser mMoneyParser;
    private SimpleDateParser mDateParser;
    private ProgressDialogHandler mProgressHandler;

    /**
     * Counts only checked rows, so the total sent first equals the number of progress messages
     * that follow.
     */
    private int getCheckedCount() {
        int count = 0;
        for (CSVTransaction transaction : mTransactions) {
            if (transaction.getChecked()) {
                count++;
            }
        }
        return count;
    }

    public void saveToDatabase(Context context, boolean useEventsLog, ImportFileSettingsView.ImportOptions importOptions) {
        if (mTransactions != null) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);

            AnalyticsParser ap = new AnalyticsParser(dbHelper, useEventsLog);
            // Patterns are prepared once here, and the same parser objects are handed to every
            // checked transaction instead of being rebuilt per row.
            ap.preparePatterns();

            AccountParser accountParser = new AccountParser(dbHelper, useEventsLog);

            int i = 0;
            // 1: start with the total count
            if (mProgressHandler != null) {
                mProgressHandler.obtainMessage(1,
                        getCheckedCount()).sendToTarget();
            }

            for (CSVTransaction mTransaction : mTransactions) {
                if (mTransaction.getChecked()) {
                    mTransaction.setAnalyticsParser(ap);
                    mTransaction.setAccountParser(accountParser);
                    mTransaction.setUseEventsLog(useEventsLog);
                    mTransaction.saveToDatabase(dbHelper, importOptions);

                    // 2: progress with the number saved so far
                    if (mProgressHandler != null) {
                        // i is advanced only when a handler exists, since nothing else reads it.
                        i++;
                        mProgressHandler.obtainMessage(2,
                                i).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Only clears the list; none of the arguments are read.
     */
    public void loadFromDatabase(DatabaseHelper dbHelper, Account account, Date startDate, Date endDate, boolean useEventsLog) {
        mTransactions.clear();
    }

    /**
     * Names are tried in annotation order and the first one present wins; -1 when none is present.
     * Header cells are lower-cased before this, so only lower-case names can match.
     */
    private int getColumnNumber(List<String> header, String[] names) {
        int index = -1;
        for (String name : names) {
            index = header.indexOf(name);
            if (index >= 0) {
                break;
            }
        }
        return index;
    }

    private void setHeader(String[] columns) {
        Map<Field, Integer> requiredFieldsMap = new HashMap<Field, Integer>();
        Map<Field, Integer> fieldsMap = new HashMap<Field, Integer>();

        List<String> header = Arrays.asList(columns);
        Field[] fields = CSVTransaction.class.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                CSVAvailableColumns csvAvailableColumns = field.getAnnotation(CSVAvailableColumns.class);
                if (csvAvailableColumns != null) {
                    // Example: names {"date","day"} against header [amount, day] give 1.
                    int i = getColumnNumber(header, csvAvailableColumns.names());

                    if (i >= 0) {
                        fieldsMap.put(field, i);
                    }
                    // Required fields are recorded even with index -1, so a header lacking one
                    // makes every later row fail the required check.
                    if (csvAvailableColumns.required()) {
                        requiredFieldsMap.put(field, i);
                    }
                }
            }
        }
        // When no annotated name appears in the line, the old maps stay, so a data row that failed
        // the required check and fell through to setHeader does not wipe the real header.
        if (fieldsMap.size() > 0 && requiredFieldsMap.size() > 0) {
            mRequiredFieldsMap.clear();
            mRequiredFieldsMap.putAll(requiredFieldsMap);
        }
        if (fieldsMap.size() > 0) {
            mFieldsMap.clear();
            mFieldsMap.putAll(fieldsMap);
        }
    }

    /**
     * Gives null for unknown types and when the needed parser is unset; Integer, Long and, without
     * a money parser, Double throw NumberFormatException on bad text, which the three-argument
     * overload turns into errorValue.
     */
    private Object castTo(String value, Class<?> type) {
        Object result = null;
        if (type.equals(String.class)) {
            result = value.trim();
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            result = Integer.valueOf(value);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            result = Long.valueOf(value);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            if (mMoneyParser != null) {
                Double d = mMoneyParser.parseDouble(value, null);
                // With a money parser a parsed zero becomes null, so a zero amount counts as
                // missing and rejects the row if that field is required.
                if (d != 0) {
                    result = d;
                }
            } else {
                result = Double.valueOf(value);
            }
        } else if (type.equals(Currency.class)) {
            if (mMoneyParser != null) {
                result = mMoneyParser.parseCurrency(value);
            }
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            // Any text other than "true", in any letter case, gives false.
            result = Boolean.valueOf(value);
        } else if (Calendar.class.isAssignableFrom(type)) {
            if (mDateParser != null) {
                // The date parser returns a Calendar even for unreadable text, so an in-range
                // Calendar column never counts as missing.
                result = mDateParser.parseDateStringAsCalendar(value);
            }
        } else if (Date.class.isAssignableFrom(type)) {
            if (mDateParser != null) {
                result = mDateParser.parseDateString(value);
            }
        } else {
            Log.d("castTo", "CSV casting failed: " + value);
        }
        return result;
    }

    private Object castTo(String value, Class<?> type, Object errorValue) {
        Object result;
        try {
            result = castTo(value, type);
        } catch (NumberFormatException e) {
            result = errorValue;
        }
        return result;
    }

    /**
     * Returns false while no required fields are known, so every line is treated as a header until
     * one defines them. Stops at the first missing or unparsable value, leaving mRequiredValues
     * partly filled; add reads it only after a true result.
     */
    private boolean containsRequiredColumns(String[] columns) {
        boolean result = false;
        if (mRequiredFieldsMap.size() > 0) {
            mRequiredValues.clear();
            for (Map.Entry<Field, Integer> entry : mRequiredFieldsMap.entrySet()) {
                int index = entry.getValue();
                Object value = null;
                if (index >= 0 && index < columns.length) {
                    value = castTo(columns[index], entry.getKey().getType(), null);
                }
                if (value != null) {
                    mRequiredValues.put(entry.getKey(), value);
                } else {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Strips at most one quote at each end; quotes inside the value stay.
     */
    private void removeQoutes(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columns[i].replaceAll("^\"|\"$", "");
        }
    }

    /**
     * Example with separator ";": the line a;"b;c";d splits into a, "b;c" and d, because the
     * lookahead allows a cut only where an even number of quotes follows. The -1 limit keeps
     * trailing empty cells so indexes stay aligned with the header.
     */
    public void add(String str) {
        // split on the separator only outside quoted values
        String[] columns = str.split(mColumnsSeparator + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        removeQoutes(columns);
        if (containsRequiredColumns(columns)) {
            CSVTransaction transaction = new CSVTransaction();
            for (Map.Entry<Field, Integer> entry : mFieldsMap.entrySet()) {
                int index = entry.getValue();
                if (index >= 0 && index < columns.length) {
                    String value = columns[index];
                    // Required fields reuse the value parsed during the check; other fields are
                    // parsed here, and a null result leaves the field at its default.
                    Object val = mRequiredValues.get(entry.getKey());
                    if (val == null) {
                        val = castTo(value, entry.getKey().getType(), null);
                    }
                    if (val != null) {
                        try {
                            // A failed set is printed and only that field is skipped; the row is
                            // still added.
                            entry.getKey().set(transaction, val);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The raw line, quotes included, is kept with the transaction.
            transaction.setSource(str);
            mTransactions.add(transaction);
        } else {
            // Header cells are split like data rows, unquoted and lower-cased without locale rules.
            String[] header = str.toLowerCase(Locale.ROOT).split(mColumnsSeparator + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            removeQoutes(header);
            // Unlike data rows this split has no -1 limit, so trailing empty header cells are
            // dropped.
            setHeader(header);
        }
    }

    public void setColumnsSeparator(String columnsSeparator) {
        // The separator goes into split patterns, where "|" and "\\" would be regex syntax.
        mColumnsSeparator = Pattern.quote(columnsSeparator);
    }

    public void setMoneyParser(SimpleMoneyParser moneyParser) {
        mMoneyParser = moneyParser;
    }

    public void setDateParser(SimpleDateParser dateParser) {
        mDateParser = dateParser;
    }

    /**
     * The handler gets message 1 with the checked total, then message 2 after each save with the
     * running count.
     */
    public void setHandler(ProgressDialogHandler handler) {
        mProgressHandler = handler;
    }

    public List<CSVTransaction> getTransactions() {
        return mTransactions;
    }
}
