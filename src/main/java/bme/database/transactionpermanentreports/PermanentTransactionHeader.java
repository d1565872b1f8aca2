/*
 * Shows a permanent transaction as a header row in an expandable list whose flat children are its
 * detail rows, and exports it to a file. Binding fills the view holder from the annotated SQL
 * query for this row, then scales its bar to the parent PermanentType group's maximum. Checking
 * the header pushes its child IDs into the parent's checked totals and brings the selection of the
 * child rows that follow it in the adapter into line. Export writes either each detail or, when
 * there are none, the header itself through a PermanentTransaction.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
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
import bme.database.sqlobjects.PermanentTransaction;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.flexibleadapter.BZSQLBindableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.spinner.BaseDatesRangeSpinner;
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

/**
 * Header item whose children are PermanentTransactionItems, created by instaniateChildren.
 */
public class PermanentTransactionHeader extends BasePermanentTransaction<PermanentTransactionItems> {
    public PermanentTransactionHeader(){
        setTableName("PermanentTransactions");
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBReadOnlyFieldsMap(map);
    }

    @Override
    protected PermanentTransactionItems instaniateChildren() {
        return new PermanentTransactionItems();
    }

    @Override
    public boolean getIsFlatChildAdmitted(Cursor rowCursor, boolean onlyMainSelected) {
        // A row is admitted as a flat child only when column 17 of the row cursor is above zero,
        // whatever onlyMainSelected says.
        return rowCursor.getInt(17) > 0;
    }

    @Override
    protected String getLongName(Context context, DatabaseHelper dbHelper, BZExpandableItems allItems, int dimensionMask) {
        // Result is the formatted date range, then ", ", then the plain long name; allItems and
        // dimensionMask do not change the text.
        return getFormattedRange(context,dbHelper).concat(", ").concat(getLongName(context));
    }

    /**
     * Parses stored date text with the database's date format; on a ParseException it prints the
     * trace and returns the current moment instead, so a bad stored date shows as now rather than
     * stopping the range from being built.
     */
    public Date parseDate(DatabaseHelper dbHelper, String s){
        Date d;
        try {
            d = dbHelper.getDatabaseDateFormat().parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            d = new Date();
        }
        return d;
    }

    /**
     * Reads this transaction's start and end dates by ID and formats them as one range; the result
     * stays empty when the cursor is null or finds no row.
     */
    public String getFormattedRange(Context context, DatabaseHelper dbHelper){
        String result = "";
        Cursor c = getCursor(dbHelper, "SELECT PT.PermanentTransactions_Date, " +
                "       PT.PermanentTransactions_EndDate " +
                " FROM PermanentTransactions PT" +
                " WHERE PT.PermanentTransactions_ID = " + getID(),new String[]{});
        if (c!=null) {
            if (c.moveToFirst()) {
                String s_from = c.getString(0);
                String s_to = c.getString(1);
                Date d_from =  parseDate(dbHelper, s_from);
                Date d_to =  parseDate(dbHelper, s_to);
                // The final true is passed straight to the spinner's shared range formatter.
                result = BaseDatesRangeSpinner.getFormattedRange(context, d_from, d_to, true );
            }
            // Cursor and database are closed only when a cursor was returned, after the row has
            // been read.
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter){
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        BZFlexibleExpandableAdapter bzFlexibleExpandableAdapter = (BZFlexibleExpandableAdapter) adapter;
        BZSQLBindableViewHolder bzsholder = (BZSQLBindableViewHolder) holder;
        // Annotated fields are filled from the class-level query before the base binding runs.
        bzsholder.bindFromQuery(bzFlexibleExpandableAdapter.getDatabaseHelper(), this);
        super.bindViewHolder(adapter, holder, position, payloads);
        // The cast assumes the expandable parent is always a PermanentType; every row of one group
        // is then scaled against the same group maximum.
        PermanentType parentTrPlan = (PermanentType) bzFlexibleExpandableAdapter.getExpandableParent(this);
        ViewHolder vholder = (ViewHolder) holder;
        vholder.mBarsLayout.setBarMaxValue(parentTrPlan.mTotals.mMaximum);
    }

    @Override
    protected void itemCheckChanged(BZFlexibleAdapter adapter) {
        BZFlexibleExpandableAdapter bzFlexibleExpandableAdapter = (BZFlexibleExpandableAdapter) adapter;
        PermanentType parentTrPlan = (PermanentType) bzFlexibleExpandableAdapter.getExpandableParent(this);
        // Child IDs are added to or removed from the parent's checked totals as a block, so group
        // sums follow the header check.
        ArrayList<Long> save_ids = getFlatChildrenIds();
        if (getChecked()) parentTrPlan.mCheckedTotals.addSelection(save_ids);
        else  parentTrPlan.mCheckedTotals.removeSelection(save_ids);
        // Walks the positions right after the header, assuming its children sit there in
        // getFlatChildrenIds order; e.g. a header at 5 with IDs [10, 11] checks positions 6 and 7,
        // and a position whose item is null or has another ID is skipped but still counted.
        int detailPosition = bzFlexibleExpandableAdapter.getGlobalPositionOf(this) ;
        boolean result_need_check = false;
        for (Long ln : save_ids){
            detailPosition++;
            BZNamedObject item = (BZNamedObject) bzFlexibleExpandableAdapter.getItem(detailPosition);
            if (item!=null && item.getID()== ln)
                if (bzFlexibleExpandableAdapter.isSelected(detailPosition)!= getChecked()) {
                    bzFlexibleExpandableAdapter.toggleSelection(detailPosition);
                    result_need_check = true;
                }
        }
        // Every bound holder's activation is refreshed only when at least one child selection
        // really changed.
        if (result_need_check){
            for (FlexibleViewHolder h : bzFlexibleExpandableAdapter.getAllBoundViewHolders()) h.toggleActivation();
        }
    }

    @Override
    public void saveHeaderToFile(final Context context, final DatabaseHelper dbHelper, final PrintWriter ptwExport) {
        // Column headings come from a PermanentTransaction built with false, so headers and detail
        // rows share one export layout.
        new PermanentTransaction(false).saveHeaderToFile(context, dbHelper, ptwExport);
    }

    @Override
    public void saveToFile(final Context context, final DatabaseHelper databaseHelper, final BZObjectMappingListener mappingListener, final PrintWriter ptwExport, SimpleDateFormat df, boolean onlySelected, DecimalFormat decimalFormat) {
        // With onlySelected set, an unchecked header exports nothing, not even its details.
        if (!getChecked() && onlySelected) return;
        // One PermanentTransaction is reused for every exported row, its ID reset before each
        // save.
        PermanentTransaction save_mt = new PermanentTransaction();
        ArrayList<Long> save_ids = getFlatChildrenIds();
        // With details present each detail ID is exported in detail mode; otherwise the header's
        // own ID is exported, so a transaction with no details still produces a line.
        if (save_ids.size() > 0){
            save_mt.setSelectDetail(true);
            for (Long ln : save_ids){
                save_mt.setID(ln);
                save_mt.saveToFile(context, databaseHelper, mappingListener, ptwExport,false, decimalFormat);
            }
        } else {
            save_mt.setID(getID());
            save_mt.saveToFile(context, databaseHelper, mappingListener, ptwExport,false, decimalFormat);
        }


    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_transactions_header;
    }

    @Override
    public boolean getIsChildrensFlat() {
        return true;
    }

    /**
     * The query ends with an open "WHERE PT.PermanentTransactions_ID =" comparison; its columns 0
     * to 14 (note, contractor, value, currency name, rate, currency value, IsForeign, node, icon,
     * budget item, project, unit, ShowDimensions, planned, eliminable) are the indexes the field
     * annotations and color methods read.
     */
    @BindableSQLQuery(
            query = "Select  PT.PermanentTransactions_Note, " +
                    "CASE\tWHEN CS.Contractors_IsHidden = 1\tTHEN '' \tELSE CS.Contractors_Name END AS Contractors_Name, " +
                    "PT.PermanentTransactions_Value, " +
                    "C.Currencies_Name, " +
                    "PT.PermanentTransactions_CurrencyRate, " +
                    "PT.PermanentTransactions_CurrencyValue, " +
                    "A.Currencies_ID - C.Currencies_ID AS IsForeign, " +
                    "NDO.Nodes_Name," +
                    "\tCASE \t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf10c'" +
                    "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0\t\tTHEN '\uf0ad'" +
                    "\t\tWHEN BI.BudgetItems_IsIncome = 1 \t\tTHEN '\uf055'" +
                    "\t\tWHEN BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf056'" +
                    "\tEND    ||" +
                    "\tCASE \t\tWHEN BI.BudgetItems_IsSummary = 1\t\tTHEN ' ' || '\uf012'" +
                    "\t\tELSE '' \tEND    AS BudgetItems_Icon, " +
                    " CASE\tWHEN BI.BudgetItems_IsHidden = 1\tTHEN '' \tELSE BI.BudgetItems_Name END AS BudgetItems_Name, " +
                    "CASE\tWHEN P.Projects_IsHidden = 1\tTHEN '' \tELSE P.Projects_Name END AS Projects_Name, " +
                    "CASE\tWHEN U.Units_IsHidden = 1\tTHEN '' \tELSE U.Units_Name END AS Units_Name, " +
                    "CASE \tWHEN (SELECT COUNT(PTD.PermanentTransactionDetails_ID) FROM PermanentTransactionDetails PTD WHERE PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID) <> 1" +
                    "\tTHEN 0\tELSE 1 END AS ShowDimensions, " +
                    "PT.PermanentTransactions_Planned, " +
                    "BI.BudgetItems_Eliminable " +
                    "FROM PermanentTransactions PT " +
                    "\tJOIN Accounts A   ON (A.Accounts_ID = PT.Accounts_ID)   " +
                    "JOIN Currencies C ON (C.Currencies_ID = PT.Currencies_ID) " +
                    "\tLEFT JOIN Contractors CS ON (CS.Contractors_ID = PT.Contractors_ID) " +
                    "\tLEFT JOIN Projects P \t\tON (P.Projects_ID \t\t= PT.Projects_ID) " +
                    "\tLEFT JOIN BudgetItems BI \tON (BI.BudgetItems_ID \t= PT.BudgetItems_ID) " +
                    "\tLEFT JOIN Units U \t\t\tON (U.Units_ID \t\t\t= PT.Units_ID) " +
                    "LEFT JOIN Nodes NDO \tON (PT.Nodes_ID = NDO.Nodes_ID \t\tAND COALESCE(NDO.Nodes_IsLocal, 0) = 0     ) " +
                    "WHERE PT.PermanentTransactions_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {

        // Bar and mValue both read column 2, the transaction value; the bar is drawn against the
        // maximum set in bindViewHolder.
        @ViewHolderSQLField(index = 2, isScale = true)
        public BarsLinearLayout mBarsLayout;

        @ViewHolderSQLField(index = 0)
        public TextView mNote;

        @ViewHolderSQLField(index = 1)
        public IconTextView mContractor;

        // Name from column 9 with icon text from column 8; this and the next two fields use column
        // 12, ShowDimensions, as emptyIndex, which is 1 only when the transaction has exactly one
        // detail row.
        @ViewHolderSQLField(index = 9, icon = 8,emptyIndex = 12)
        public IconTextView mBudgetItem;

        @ViewHolderSQLField(index = 10, fixedIcon = "\uf097", emptyIndex = 12 )
        public IconTextView mProject;

        // Reads column 11, Units_Name.
        @ViewHolderSQLField(index = 11, fixedIcon = "\uf2c0", emptyIndex = 12)
        public IconTextView mPerson;

        @ViewHolderSQLField(index = 7, fixedIcon = "\uf1d9")
        public IconTextView mNode;

        @ViewHolderSQLField(index = 2, isMoney = true)
        public TextView mValue;

        // Currency value from column 5 rendered through formatComplexValue; emptyIndex 6 is
        // IsForeign, account currency ID minus transaction currency ID, which is 0 when the two
        // currencies are the same.
        @ViewHolderSQLField(index = 5, isComplex = true, isMoney = true, emptyIndex = 6)
        public TextView mCurrency;

        // Index -1 ties this total field to no query column.
        @ViewHolderSQLField(index = -1)
        public TextView mTotal;

        public ViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter, true);

            // The bar layout is switched to bar mode with the shared background alpha once, when
            // the holder is created.
            mBarsLayout = (BarsLinearLayout) view.findViewById( R.id.bars_layout);
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

            mNote = (TextView) view.findViewById( R.id.item_note);
            mContractor = (IconTextView) view.findViewById( R.id.item_contractor);
            mBudgetItem = (IconTextView) view.findViewById( R.id.item_budgetitem);
            mProject = (IconTextView) view.findViewById( R.id.item_project);
            mPerson = (IconTextView) view.findViewById( R.id.item_person);
            mNode = (IconTextView) view.findViewById( R.id.item_node);
            mValue = (TextView) view.findViewById( R.id.item_value);
            mCurrency = (TextView) view.findViewById( R.id.item_currency);
            mTotal = (TextView) view.findViewById( R.id.item_total);
        }

        @Override
        protected String formatComplexValue(DatabaseHelper dbHelper, Cursor c, String s_money) {
            DecimalFormat d_format = dbHelper.getMoneyFormat();
            String currency_name = c.getString(3);
            String formatted_rate = d_format.format(c.getDouble(4));
            return s_money.concat(" ").concat(currency_name).concat(" (").concat(formatted_rate).concat(")");
        }

        @Override
        protected int getScaleColor(Cursor rowCursor, BZObject object, double d_value) {
            // Eliminable budget items (column 14 equal to 1) take their own color before the sign
            // is checked, so an eliminable outcome of -50 is not drawn as an outcome.
            if (rowCursor.getInt(14) == 1) return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            if (d_value < ViewsHelper.ZERO) return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
            return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
        }

        @Override
        protected int getTextMainColor(Cursor rowCursor, BZObject object) {
            // Planned flag (column 13) picks the plan palette and the eliminable flag picks
            // secondary over primary, giving four possible colors.
            int isEliminable = rowCursor.getInt(14);
            if (rowCursor.getInt(13)==1){
                if (isEliminable==0) return BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
                else              return BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
            } else {
                if (isEliminable == 0) return BZAppColors.PRIMARY_TEXT_COLOR;
                else return BZAppColors.SECONDARY_TEXT_COLOR;
            }
        }
    }
}
