/*
 * Lists short messages, or text files, for one account within a date range so the user can check
 * and import them. setAccount and applyRange both store their inputs and rerun applyFilters.
 * applyFilters sets a custom condition on the adapter and, for message rows, installs a per-record
 * filter that keeps a message when its body matches the account's number pattern or its sender
 * equals one of the account numbers. After the refresh, every row is checked if the account has no
 * actual transactions yet.
 */
package bme.activity.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ListActionMode;
import bme.activity.viewslist.RangedListPagerView;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.virtualobjects.TextFiles;
import bme.ui.spinner.BaseDatesRangeSpinner;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class ImportSMSMessagesView extends RangedListPagerView {

    private ImportSMSMessagesViewListener mImportSMSMessagesViewListener;

    public ImportSMSMessagesView(Context context) {
        super(context);
    }

    /**
     * When the objects are TextFiles, a file is added only if its last-modified time lies strictly
     * between the range bounds, and a null bound is ignored. The bounds are read from the fields
     * at add time, so they follow later applyRange calls.
     */
    @Override
    public BZNamedObjectsAdapter instantiateAdapter(BZNamedObjects items, BZFilters defaultFilters,
                                                    String objectClassName, String frameClassName) {
        BZNamedObjectsAdapter adapter = super.instantiateAdapter(
                items, defaultFilters, objectClassName, frameClassName);
        BZObjects objects = adapter.getObjects();
        if (TextFiles.class.isAssignableFrom(objects.getClass())) {
            ((TextFiles) objects).setTextFilesListener(new TextFiles.TextFilesListener() {
                @Override
                public boolean beforeAddFile(File file) {
                    return (mRangeStart == null || file.lastModified() > mRangeStart.getTimeInMillis())
                            && (mRangeEnd == null || file.lastModified() < mRangeEnd.getTimeInMillis());
                }
            });
        }
        return adapter;
    }

    /**
     * An empty account number yields (1 = 0), which matches nothing. Otherwise the date column is
     * bounded in milliseconds, e.g. start 1000 and end 2000 give " date >= 1000 AND date <= 2000",
     * and with no bounds the result is empty.
     */
    private String createAccountCondition(
            String accountNumber,
            String regexpDelimiters,
            Calendar rangeStart,
            Calendar rangeEnd) {
        StringBuilder result = new StringBuilder();
        if (accountNumber.isEmpty()) {
            result.append("(");
            result.append("1 = 0");
            result.append(")");
        } else {
            if (rangeStart != null) {
                result.append(" date >= ")
                      .append(rangeStart.getTimeInMillis());
            }
            if (rangeEnd != null) {
                result.append(rangeStart != null ? " AND" : "")
                      .append(" date <= ")
                      .append(rangeEnd.getTimeInMillis());
            }
        }
        return result.toString();
    }

    private void applyFilters(
            Account account,
            Calendar rangeStart,
            Calendar rangeEnd
    ) {
        // A null account leaves the adapter's condition, filter and checks untouched.
        if (account != null) {
            BZNamedObjectsAdapter adapter = getAdapter();
            BZObjects objects = adapter.getObjects();
            if (TextFiles.class.isAssignableFrom(getAdapter().getObjects().getClass())) {
                adapter.setCustomCondition(account.getNumber());
            } else {
                adapter.setCustomCondition(
                        createAccountCondition(
                                account.getNumber(),
                                "[,;]", rangeStart, rangeEnd)
                );
                Accounts accs = new Accounts();
                accs.add(account);
                // Derives the regular expression the message body must match from the account
                // number, using comma and semicolon as delimiters.
                final String numberRegExp = account.getGroupedForRegexpItem(
                                account.getNumber(),
                                "[,;]",
                                true, true
                );
                // Line breaks and tabs become spaces before the number is split on commas, so each
                // piece may still carry spaces, which the sender check trims.
                final String[] accountNumbers = account.getNumber()
                        .replaceAll("(\\r\\n)+|\\n+|\\r+|\t+"," ")
                        .trim()
                        .split(",");

                // Column indexes are looked up once, on the first record that passes the query,
                // and reused for the rest of the cursor.
                final ShortMessageIndexes cursorColumnsIndexes = new ShortMessageIndexes();
                objects.setSQLQueryCustomFilterListener(new ISQLQueryCustomFilterListener() {
                    @Override
                    public boolean filterRecord(Cursor cursor, boolean filterResult) {
                        if (filterResult) {
                            if (!cursorColumnsIndexes.getInitialized()) {
                                cursorColumnsIndexes.Name = cursor.getColumnIndex("body");
                                cursorColumnsIndexes.Address = cursor.getColumnIndex("address");
                                cursorColumnsIndexes.setInitialized(true);
                            }
                            // An empty pattern rejects every record.
                            if (numberRegExp.isEmpty()) {
                                return false;
                            }
                            // Fall back to the sender address when the body doesn't mention the account
                            if (!isValid(cursor.getString(cursorColumnsIndexes.Name))) {
                                // The sender address is compared ignoring case against each
                                // trimmed number, e.g. numbers "900, Bank" accept the sender
                                // "bank".
                                String columnValue = cursor.getString(cursorColumnsIndexes.Address).toLowerCase(Locale.US);
                                boolean isValid = false;
                                for (String accountNumber : accountNumbers) {
                                    if (accountNumber != null && accountNumber.trim().equalsIgnoreCase(columnValue)) {
                                        isValid = true;
                                        break;
                                    }
                                }
                                filterResult = isValid;
                            }
                        }
                        return filterResult;
                    }

                    // Lowercases the body and flattens line breaks and tabs to spaces; matches
                    // then requires the whole text to fit the pattern, not just a part of it.
                    private boolean isValid(String value) {
                        return value
                                .toLowerCase(Locale.US)
                                .replaceAll("(\\r\\n)+|\\n+|\\r+|\t+"," ")
                                .matches(numberRegExp);
                    }

                });
            }
            adapter.refreshData();
            // Every row is checked only when the account has no actual transactions in the
            // database; otherwise the checks stay as they were.
            if (!account.hasActualTransactions(getAdapter().getDatabaseHelper())) {
                adapter.setObjectsChecked(true);
            }
        }
    }

    /**
     * Hold the latest account and range. Each setter reruns applyFilters with all three values, so
     * they can be set in either order.
     */
    private Account mAccount;
    private Calendar mRangeStart;
    private Calendar mRangeEnd;

    public void setAccount(Account account) {
        mAccount = account;
        applyFilters(mAccount, mRangeStart, mRangeEnd);
    }

    @Override
    protected void applyRange(BaseDatesRangeSpinner spinner, BZNamedObjectsAdapter adapter) {
        // The parent applies the range first; the bounds are then kept for the text file check and
        // the message condition.
        super.applyRange(spinner, adapter);
        mRangeStart = spinner.getRangeStart();
        mRangeEnd = spinner.getRangeEnd();
        applyFilters(mAccount, mRangeStart, mRangeEnd);
    }

    @Override
    protected void setupActionsMode(ListView listView) {
        super.setupActionsMode(listView);
        getCheckedActionMode().setActionModeListener(new ListActionMode.ActionModeListener() {
            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu) {
                MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_import, 40, R.string.menu_import), 2);
            }

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item) {
                int buttonId = item.getItemId();
                if (buttonId == R.string.menu_import) {
                    if (mImportSMSMessagesViewListener != null) {
                        mImportSMSMessagesViewListener.onImport(ImportSMSMessagesView.this);
                    }
                }
            }
        });
    }

    public ImportSMSMessagesViewListener getImportSMSMessagesViewListener() {
        return mImportSMSMessagesViewListener;
    }

    public void setImportSMSMessagesViewListener(ImportSMSMessagesViewListener importSMSMessagesViewListener) {
        mImportSMSMessagesViewListener = importSMSMessagesViewListener;
    }

    public interface ImportSMSMessagesViewListener {
        void onImport(ImportSMSMessagesView importSMSMessagesView);
    }
}
