/*
 * Holds one statement's date range and transaction list, bound by Simple XML to DTSTART, DTEND and
 * inline STMTTRN entries. For import, saveToDatabase saves only the checked entries, sharing one
 * AnalyticsParser so its patterns are prepared once. putTransactions hands the entries to a
 * sectioned list for display. For export, loadFromDatabase or putTransaction fills the list from
 * stored Transaction objects through OFXTransaction's converting constructor.
 */
package bme.formats.ofx;

import android.database.Cursor;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.service.sms.AnalyticsParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class OFXTransactions {

    @Element(name = "DTSTART", required = false)
    private Date mStartDate;

    @Element(name = "DTEND", required = false)
    private Date mEndDate;

    @ElementList(inline = true, entry = "STMTTRN", required = false)
    private List<OFXTransaction> mTransactions;

    /**
     * Returns true at the first checked entry, and false for a null or empty list.
     */
    public boolean hasChecked() {
        if (mTransactions != null){
            for (OFXTransaction t : mTransactions) {
                if (t.getChecked()) return true;
            }
        }

        return false;
    }

    public OFXTransactions() {
        super();
    }

    /**
     * Does nothing when no transactions were parsed. Unchecked entries are skipped without a
     * progress message.
     */
    public void saveToDatabase(DatabaseHelper helper, Account account, ProgressDialogHandler progressDialogHandler, boolean sms, ImportFileSettingsView.ImportOptions options) {
        if (mTransactions != null){
            AnalyticsParser analyticsParser = new AnalyticsParser(helper, sms);
            analyticsParser.preparePatterns();

            for (OFXTransaction t : mTransactions) {
                if (t.getChecked()){
                    // Giving every entry the same prepared parser stops each OFXTransaction from
                    // building and preparing its own.
                    t.setAnalyticsParser(analyticsParser);
                    t.saveToDatabase(helper, account, sms, options);

                    if (progressDialogHandler != null) {
                        // Sent once per saved entry, after the save. A null handler means no
                        // progress is reported.
                        progressDialogHandler.obtainMessage(8, 1).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Adds the entries themselves, not copies, and stamps each with groupName, so a whole
     * statement falls under one section. A null list adds nothing.
     */
    public void putTransactions(ArrayList<OFXTransaction> groupedItems, String groupName) {
        if (mTransactions != null) {
            for(OFXTransaction t: mTransactions){
                t.setSectionName(groupName);
                groupedItems.add(t);
            }
        }
    }

    /**
     * Replaces any existing list with non-planned transactions of the account that fall within the
     * given bounds. The bounds are also kept for DTSTART and DTEND.
     */
    public void loadFromDatabase(DatabaseHelper databaseHelper, Account account, Date dateStart, Date dateEnd, boolean multicurrency) {
        mStartDate = dateStart;
        mEndDate = dateEnd;

        mTransactions = new ArrayList<OFXTransaction>();

        BZFilters filters = createAccountFilter(account, false, mStartDate, mEndDate);

        // Maps a referenced object only when it is a BZNamedObject, through
        // setAsNamedObjectFromResultSet. Its onMapNested is empty, so loading stops one level
        // below the transaction.
        BZObjectMappingListener nestedObjectMappingListener = new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject sourceObject, DatabaseHelper databaseHelper, String fieldOrProperty, BZObject itemObject, long itemKey, boolean isIndependent) {

            }

            @Override
            public void onMap(BZObject targetObject, Cursor cursor, DatabaseHelper databaseHelper, boolean updateChangedFields) {
                if (BZNamedObject.class.isAssignableFrom(targetObject.getClass())) {
                    ((BZNamedObject)targetObject).setAsNamedObjectFromResultSet(cursor);
                }
            }
        };

        // Maps each transaction row fully. For each referenced object it loads the row by key,
        // using the shallower nested listener.
        BZObjectMappingListener baseObjectMappingListener = new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject sourceObject, DatabaseHelper databaseHelper, String fieldOrProperty, BZObject itemObject, long itemKey, boolean isIndependent) {
                itemObject.setObjectMappingListener(nestedObjectMappingListener);
                itemObject.selectID(databaseHelper, itemKey, false);
            }

            @Override
            public void onMap(BZObject targetObject, Cursor cursor, DatabaseHelper databaseHelper, boolean updateChangedFields) {
                targetObject.setAsObjectFromResultSet(cursor, databaseHelper, updateChangedFields);
            }
        };

        Transactions baseTransactions = new Transactions();
        baseTransactions.setObjectMappingListener(baseObjectMappingListener);
        baseTransactions.getObjects(databaseHelper, filters.getConditions(databaseHelper.getContext(), true));

        // Each stored transaction is converted with the caller's multicurrency choice.
        for (int i = 0; i < baseTransactions.getCount(); ++i) {
            OFXTransaction ofxTransaction = new OFXTransaction((Transaction)baseTransactions.getObject(i), multicurrency, account.getCurrency());
            mTransactions.add(ofxTransaction);
        }
    }

    /**
     * Always filters by account and planned flag. Each date bound is added only when not null, as
     * an inclusive limit on Transactions_Time. The end bound uses its own key, mDateTime_01, next
     * to mDateTime.
     */
    public BZFilters createAccountFilter(Account account, Boolean isPlanned, Date dateStart, Date dateEnd) {
        BZFilters filters = new BZFilters();
        filters.addFilter("mAccount", "", "Accounts_ID", "T", true, BZConditions.EQUAL, account);
        filters.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, isPlanned);
        if (dateStart != null) {
            filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, dateStart);
        }
        if (dateEnd != null) {
            filters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, dateEnd);
        }
        return filters;
    }

    /**
     * Creates the list on first use. It always uses the multicurrency form and reads the currency
     * from the transaction's own account.
     */
    public void putTransaction(Transaction transaction) {
        if (mTransactions == null)
            mTransactions = new ArrayList<OFXTransaction>();

        OFXTransaction newTransaction = new OFXTransaction(transaction, true, transaction.getAccount().getCurrency());
        mTransactions.add(newTransaction);
    }
}
