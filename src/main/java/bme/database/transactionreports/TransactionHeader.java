/*
 * Represents one transaction from the Transactions table as an expandable list row whose flat
 * children are its detail lines. Binding fills the row from the annotated query on the nested view
 * holder, then scales its bar against the maximum kept in the root currency node's totals.
 * Checking the row updates that same root node's checked totals and mirrors the check onto the
 * child rows that follow it. Export to checked-object lists, OFX documents and files, and transfer
 * linking, each act only when the row is checked or the onlyChecked flag is off.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.ViewHolderSQLField;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Transaction;
import bme.formats.ofx.OFXDocument;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.flexibleadapter.BZSQLBindableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class TransactionHeader extends BaseTransaction<TransactionItems> {

    public TransactionHeader() {
        setTableName("Transactions");
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> readOnlyFieldsMap) {
        super.initDBReadOnlyFieldsMap(readOnlyFieldsMap);
    }

    @Override
    protected TransactionItems instaniateChildren() {
        return new TransactionItems();
    }

    /**
     * A flat child is admitted only when column 17 of the supplied cursor is positive; the
     * onlyChecked flag does not affect the result.
     */
    @Override
    public boolean getIsFlatChildAdmitted(Cursor mCursor, boolean onlyChecked) {
        return mCursor.getInt(17) > 0;
    }

    /**
     * Builds the label from the transaction's time of day, then ", ", then either the connected
     * accounts caption when this transaction is part of a transfer or the base class's
     * single-argument long name.
     */
    @Override
    protected String getLongName(Context context, DatabaseHelper mDatabaseHelper, BZExpandableItems parent, int objectIdOwner) {
        String res = DateUtils.formatDateTime(context,
                getDateTime(mDatabaseHelper).getTime(),
                DateUtils.FORMAT_SHOW_TIME);

        String connection = getConnectedAccountsCaption(mDatabaseHelper);
        if (connection == null)
            res = res.concat(", ").concat(getLongName(context));
        else
            res = res.concat(", ").concat(connection);
        return res;
    }

    /**
     * Reads Transactions_Time for this ID and parses it with the database date-time format. When
     * no row is found or the text does not parse, the current date is returned, so callers always
     * get a non-null Date. The cursor and database are closed only when a cursor was returned.
     */
    public Date getDateTime(DatabaseHelper mDatabaseHelper) {
        Cursor mCursor = getCursor(mDatabaseHelper, "SELECT T.Transactions_Time "
                + "  FROM Transactions T "
                + " WHERE T.Transactions_ID = " + getID(), new String[]{});
        Date result = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                String dateTimeStr = mCursor.getString(0);
                try {
                    result = mDatabaseHelper.getDatabaseDateTimeFormat().parse(dateTimeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                    result = new Date();
                }
            }
            mCursor.close();
            closeDatabase(mDatabaseHelper);
        }
        if (result == null)
            result = new Date();
        return result;
    }

    /**
     * Finds the transfer this transaction belongs to, on either its start or end side, and joins
     * the two account names with a separator. Order follows the sign of the start transaction's
     * currency value: when it is negative the start account comes first, otherwise the end account
     * does. Only the first matching row is used; null means no connection exists.
     */
    public String getConnectedAccountsCaption(DatabaseHelper mDatabaseHelper) {
        Cursor mCursor = getCursor(mDatabaseHelper, "SELECT CASE "
                + "           WHEN TS.Transactions_CurrencyValue < 0 "
                + "           THEN ACS.Accounts_Name || ' \u2192 ' || ACE.Accounts_Name "
                + "           ELSE ACE.Accounts_Name || ' \u2192 ' || ACS.Accounts_Name "
                + "       END AS ConnectedTransactions_Name "
                + "  FROM ConnectedTransactions CT "
                + "  JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID "
                + "  JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID "
                + "  JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID "
                + "  JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID "
                + "WHERE CT.StartTransactions_ID = " + getID()
                + " \t\tOR CT.EndTransactions_ID = " + getID(), new String[]{});
        String result = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                result = mCursor.getString(0);
            }
            mCursor.close();
            closeDatabase(mDatabaseHelper);
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Fills the annotated fields from the class query, runs the base binding, then gives the
        // bar layout the maximum from the root node's totals so bars under one currency node share
        // a scale. The casts expect a BZFlexibleExpandableAdapter and a CurrencyTransaction root.
        BZFlexibleExpandableAdapter ea = (BZFlexibleExpandableAdapter) adapter;
        ((BZSQLBindableViewHolder) holder).bindFromQuery(ea.getDatabaseHelper(), this);
        super.bindViewHolder(adapter, holder, position, payloads);
        CurrencyTransaction currencyTransaction = (CurrencyTransaction) ea.getRootParent(this);
        ((ViewHolder) holder).mBarsLayout.setBarMaxValue(currencyTransaction.mTotals.mMaximum);
    }

    @Override
    protected void itemCheckChanged(BZFlexibleAdapter adapter) {
        // Выделение дочерних транзакций транзакции

        boolean selectionChanged = false;
        BZFlexibleExpandableAdapter ea = (BZFlexibleExpandableAdapter) adapter;
        CurrencyTransaction currencyTransaction = (CurrencyTransaction) ea.getRootParent(this);

        // The root currency node keeps checked totals over detail IDs, so the whole set of flat
        // child IDs is added or removed in one step.
        ArrayList<Long> items = getFlatChildrenIds();
        if (getChecked()) {
            currencyTransaction.mCheckedTotals.addSelection(items);
        } else {
            currencyTransaction.mCheckedTotals.removeSelection(items);
        }

        // Walks the adapter positions directly after this header, expecting the children there in
        // the same order as the ID list. A position is touched only when its item's ID matches the
        // expected detail ID, and is toggled only when its selection differs from this header's
        // check state. Example: a header at position 4 with two details checks positions 5 and 6.
        int itemPosition = ea.getGlobalPositionOf(TransactionHeader.this);
        int i = itemPosition;
        for (long detail : items) {
            i++;
            BZNamedObject object = (BZNamedObject) ea.getItem(i);
            if (object != null && object.getID() == detail) {
                if (ea.isSelected(i) != getChecked()) {
                    selectionChanged = true;
                    ea.toggleSelection(i);
                }
            }
        }

        // Activation is toggled on every bound holder only when at least one child selection
        // actually changed.
        if (selectionChanged) {
            for (Object vh: ea.getAllBoundViewHolders()) {
                ((FlexibleViewHolder) vh).toggleActivation();
            }
        }
    }

    @Override
    public void putToCheckedObjects(ArrayList<BZObject> outList) {
        // Only the ID is set, so the list receives a bare Transaction for this header rather than
        // its details.
        Transaction header = new Transaction();
        header.setID(getID());
        outList.add(header);
    }

    @Override
    public void putToOFXDocument(OFXDocument ofxDocument, DatabaseHelper mDatabaseHelper, BZObjectMappingListener mapping, boolean onlyChecked) {
        // The transaction and then its account are each prepared with the mapping before the
        // transaction is added to the OFX document.
        if (getChecked() || !onlyChecked) {
            Transaction header = new Transaction();
            header.setID(getID());
            header.prepareForSavingToFile(mDatabaseHelper, mapping);
            header.getAccount().prepareForSavingToFile(mDatabaseHelper, mapping);
            ofxDocument.putTransaction(header);
        }
    }

    @Override
    public int connectTransactions(DatabaseHelper mDatabaseHelper, boolean onlyChecked) {
        // Looks up a counterpart for this transaction and saves one ConnectedTransaction pair, so
        // the result is 1 when a link was made and 0 otherwise, including when the check filter
        // skips the row.
        int result = 0;

        int transactionsConnected = 0;
        if (getChecked() || !onlyChecked) {
            Transaction header = new Transaction();
            // Loaded, as the time window and the sign below read its time and amount.
            header.selectID(mDatabaseHelper, getID());

            long counterpartTransactionId = header.findConnectedTransactionsIdForUnconnected(mDatabaseHelper);
            if (counterpartTransactionId > 0) {
                ConnectedTransaction connected;
                // Argument order depends on the sign: a positive currency value puts the
                // counterpart first and this header second, while zero or negative puts this
                // header first, so an amount of -50 yields (header ID, counterpart ID).
                if (header.getCurrencyValue() > 0) {
                    connected = new ConnectedTransaction(counterpartTransactionId, header.getID());
                } else {
                    connected = new ConnectedTransaction(header.getID(), counterpartTransactionId);
                }
                connected.save(mDatabaseHelper);
                transactionsConnected += 1;
            }
        }
        result += transactionsConnected;

        return result;
    }

    @Override
    public void saveHeaderToFile(Context context, DatabaseHelper mDatabaseHelper,
            PrintWriter file) {
        // Delegates the column header line to a Transaction constructed with false.
        Transaction transaction = new Transaction(false);
        transaction.saveHeaderToFile(context, mDatabaseHelper, file);
    }

    @Override
    public void saveToFile(Context context, DatabaseHelper mDatabaseHelper,
                           BZObjectMappingListener mapping, PrintWriter file,
                           SimpleDateFormat dateFormat, boolean onlyChecked,
                           DecimalFormat moneyFormat) {
        // With flat children, one Transaction object is reused with selectDetail on and each
        // detail ID set in turn, writing one row per detail; with no children the header's own ID
        // is written. The inner calls pass false for onlyChecked because the check filter was
        // applied here.
        if (getChecked() || !onlyChecked) {
            Transaction transactionDetail = new Transaction();
            ArrayList<Long> items = getFlatChildrenIds();
            if (items.size() > 0) {
                transactionDetail.setSelectDetail(true);
                for (Long detail : items) {
                    transactionDetail.setID(detail);
                    transactionDetail.saveToFile(context, mDatabaseHelper, mapping, file, false, moneyFormat);
                }
            } else {
                transactionDetail.setID(getID());
                transactionDetail.saveToFile(context, mDatabaseHelper, mapping, file, false, moneyFormat);
            }
        }
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_transactions_header;
    }

    /**
     * Children are treated as a flat list of detail rows.
     */
    @Override
    public boolean getIsChildrensFlat() {
        return true;
    }

    /**
     * Selects one row per transaction and ends at the ID comparison, so an ID must be appended
     * before it runs. Fields and colour methods read by index: 0 note, 1 contractor, 2 value, 3
     * currency name, 4 rate, 5 currency value, 6 account currency ID minus transaction currency ID
     * (zero when they match), 7 node, 8 budget item icon, 9 budget item, 10 project, 11 unit, 12
     * ShowDimensions, 13 planned, 14 eliminable, 15 IsForeighn. Hidden contractors, budget items,
     * projects and units read as empty strings.
     */
    @BindableSQLQuery (query = "Select "+
        " T.Transactions_Note, "+
        " CASE"+
        "	WHEN CS.Contractors_IsHidden = 1"+
        "	THEN '' "+
        "	ELSE CS.Contractors_Name END AS Contractors_Name,"+
        " T.Transactions_Value, "+
        " C.Currencies_Name, "+
        " T.Transactions_CurrencyRate, "+
        " T.Transactions_CurrencyValue, "+
        " A.Currencies_ID - C.Currencies_ID AS IsForeignCurrency, "+
        " NDO.Nodes_Name," +
        "	CASE " +
        "		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1"+
        "		THEN '\uf10c'"+
        "		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0"+
        "		THEN '\uf0ad'"+
        "		WHEN BI.BudgetItems_IsIncome = 1 "+
        "		THEN '\uf055'"+
        "		WHEN BI.BudgetItems_IsOutcome = 1"+
        "		THEN '\uf056'" +
        "	END "+
        "   ||"+
        "	CASE " +
        "		WHEN BI.BudgetItems_IsSummary = 1"+
        "		THEN ' ' || '\uf012'"+
        "		ELSE '' " +
        "	END "+
        "   AS BudgetItems_Icon, "+
        " CASE"+
        "	WHEN BI.BudgetItems_IsHidden = 1"+
        "	THEN '' "+
        "	ELSE BI.BudgetItems_Name END AS BudgetItems_Name,"+
        " CASE"+
        "	WHEN P.Projects_IsHidden = 1"+
        "	THEN '' "+
        "	ELSE P.Projects_Name END AS Projects_Name,"+
        " CASE"+
        "	WHEN U.Units_IsHidden = 1"+
        "	THEN '' "+
        "	ELSE U.Units_Name END AS Units_Name,"+
        " CASE " +
        "	WHEN (SELECT COUNT(TD.TransactionDetails_ID) FROM TransactionDetails TD WHERE TD.Transactions_ID = T.Transactions_ID) <> 1"+
        "	THEN 0"+
        "	ELSE 1 END AS ShowDimensions,"+
        " T.Transactions_Planned,"+
        " BI.BudgetItems_Eliminable,"+
        " (BI.BudgetTypes_ID <> B.BudgetTypes_ID "+
        "   AND BTBI.BudgetTypes_MarkSharedTransactions = 1) AS IsForeighn"+
        " FROM Transactions T "+
        "	JOIN Accounts A  "+
        " 	  ON (A.Accounts_ID = T.Accounts_ID)"+
        "  JOIN Budgets B "+
        "	  ON (B.Budgets_ID = A.Budgets_ID) "+
        "  JOIN Currencies C ON (C.Currencies_ID = T.Currencies_ID)"+
        "	LEFT JOIN Contractors CS ON (CS.Contractors_ID = T.Contractors_ID) "+
        "	LEFT JOIN Projects P "+
        "		ON (P.Projects_ID 		= T.Projects_ID) "+
        "	LEFT JOIN BudgetItems BI "+
        "	ON (BI.BudgetItems_ID 	= T.BudgetItems_ID) "+
        "	LEFT JOIN Units U "+
        "			ON (U.Units_ID 			= T.Units_ID)"+
        " LEFT JOIN Nodes NDO "+
        "	ON (T.Nodes_ID = NDO.Nodes_ID"+
        "		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0   "+
        "    )"+
        "	LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)"+
        " WHERE T.Transactions_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {

        // The bar reads the same value column as mValue and is scaled against the maximum set in
        // bindViewHolder.
        @ViewHolderSQLField(index = 2, isScale = true)
        public BarsLinearLayout mBarsLayout;

        @ViewHolderSQLField(index = 0)
        public TextView mNote;
        @ViewHolderSQLField(index = 1)
        public IconTextView mContractor;
        @ViewHolderSQLField(index = 2, isMoney = true)
        public TextView mValue;

        // Shows column 5 as money, extended by formatComplexValue; column 6 is zero when account
        // and transaction currencies match.
        @ViewHolderSQLField(index = 5, emptyIndex = 6, isMoney = true, isComplex = true)
        public TextView mCurrency;

        // Column 12, ShowDimensions, is 1 only when the transaction has exactly one
        // TransactionDetails row; the budget item, project and unit fields all use it as their
        // empty index.
        @ViewHolderSQLField(index = 9, icon = 8, emptyIndex = 12)
        public IconTextView mBudgetItem;

        @ViewHolderSQLField(index = 10, fixedIcon = "\uf097", emptyIndex = 12)
        public IconTextView mProject;
        @ViewHolderSQLField(index = 11, fixedIcon = "\uf2c0", emptyIndex = 12)
        public IconTextView mPerson;
        @ViewHolderSQLField(index = 7, fixedIcon = "\uf1d9")
        public IconTextView mNode;

        // Computes a running balance for the account: the sum of its transactions timed at or
        // before this one, counting non-planned rows up to the current local time and planned rows
        // after it. CurrentTime is an integer in yyyyMMddHHmmss form compared directly with
        // Transactions_Time.
        @ViewHolderSQLField(isMoney = true, isBalance = true, query = " SELECT SUM(T2.Transactions_Value)"+
                "	FROM Transactions T2  "+
                "		JOIN     "+
                "		( SELECT       "+
                "			CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime   "+
                "			) AS Dates ON (1 = 1)        "+
                "		 JOIN Transactions T 			ON T2.Accounts_ID = T.Accounts_ID 				AND T2.Transactions_Time <= T.Transactions_Time			"+
                "				AND T2.Transactions_Planned = 					CASE WHEN T2.Transactions_Time <= Dates.CurrentTime						THEN 0 						ELSE 1 					END WHERE T.Transactions_ID = "
        )
        public TextView mTotal;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            mBarsLayout = (BarsLinearLayout) view.findViewById(R.id.bars_layout);
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

            mNote = (TextView) view.findViewById(R.id.item_note);
            mContractor = (IconTextView) view.findViewById(R.id.item_contractor);
            mBudgetItem = (IconTextView) view.findViewById(R.id.item_budgetitem);
            mProject = (IconTextView) view.findViewById(R.id.item_project);
            mPerson = (IconTextView) view.findViewById(R.id.item_person);
            mNode = (IconTextView) view.findViewById(R.id.item_node);
            mValue = (TextView) view.findViewById(R.id.item_value);
            mCurrency = (TextView) view.findViewById(R.id.item_currency);
            mTotal = (TextView) view.findViewById(R.id.item_total);
        }

        @Override
        protected int getScaleColor(Cursor mCursor, BZObject parent, double value) {
            // Eliminable budget items (column 14 equal to 1) take priority; otherwise the colour
            // follows the sign of the value against ViewsHelper.ZERO, so -20 gives the outcome
            // colour.
            if (mCursor.getInt(14) == 1) {
                return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            } else if (value < ViewsHelper.ZERO) {
                return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
            } else {
                return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
            }
        }

        @Override
        protected int getTextMainColor(final Cursor mCursor, BZObject parent) {
            // Column 15 is IsForeighn, so isReplanned is true when the budget item's type matches
            // the budget's or its type does not mark shared transactions. Planned rows get plan
            // colours and others normal ones, each secondary for eliminable items (any non-zero
            // column 14). A non-zero column 15 overrides all of this with the foreign colour.
            int result;
            boolean eliminableBudgetItem = mCursor.getInt(14) != 0;
            boolean isReplanned = mCursor.getInt(15) == 0;
            boolean isPlanned = mCursor.getInt(13) == 1;
            if (isPlanned && isReplanned)
                if (eliminableBudgetItem)
                    result = BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
                else
                    result = BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
            else if (eliminableBudgetItem)
                result = BZAppColors.SECONDARY_TEXT_COLOR;
            else
                result = BZAppColors.PRIMARY_TEXT_COLOR;
            if (!isReplanned) {
                 result = BZAppColors.FOREIGN_TEXT_COLOR;
            }
            return result;
        }

        @Override
        protected String formatComplexValue(DatabaseHelper mDatabaseHelper, Cursor mCursor, String result) {
            // Appends the currency name and the rate, formatted with the money format, to the
            // already formatted value, so "100.00" with name "USD" and rate 1.25 becomes "100.00
            // USD (1.25)".
            DecimalFormat moneyFormat = mDatabaseHelper.getMoneyFormat();
            String currencyName = mCursor.getString(3);
            String formattedRate = moneyFormat.format(mCursor.getDouble(4));
            result = result.concat(" ").concat(currencyName).concat(" (").concat(formattedRate).concat(")");
            return result;
        }

    }
}
