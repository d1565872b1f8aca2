/*
 * Shows one detail row of a permanent transaction under its header, with a bar scaled to the
 * parent PermanentType group's maximum and its percent share of the transaction's currency value.
 * Detail rows cannot be checked and do nothing on activation toggling. A click looks up the owning
 * transaction's ID, loads that PermanentTransaction and opens it in an editor dialog that saves it
 * on confirm, while a long click is consumed without action.
 */
package bme.database.transactionpermanentreports;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.ViewHolderSQLField;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.PermanentTransaction;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.flexibleadapter.BZSQLBindableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;

public class PermanentTransactionItem extends BasePermanentTransaction<BZNamedObjects> {


    public PermanentTransactionItem(){
        setTableName( "PermanentTransactionDetails" );
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBReadOnlyFieldsMap(map);
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new BZNamedObjects();
    }

    /**
     * Details are never checkable on their own; their selection is driven from the header's
     * itemCheckChanged.
     */
    @Override
    public boolean isCheckable() {
        return false;
    }

    /**
     * Empty override, so activating a detail row does nothing.
     */
    @Override
    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter){
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Here the base binding runs first and the query binding after it.
        super.bindViewHolder(adapter, holder, position, payloads);

        BZFlexibleExpandableAdapter bzFlexibleExpandableAdapter = (BZFlexibleExpandableAdapter) adapter;
        BZSQLBindableViewHolder bzsholder = (BZSQLBindableViewHolder) holder;
        bzsholder.bindFromQuery(bzFlexibleExpandableAdapter.getDatabaseHelper(), this);

        // The cast assumes the parent is a PermanentType, so details share the group's bar scale
        // with their headers.
        PermanentType parentTrPlan = (PermanentType) bzFlexibleExpandableAdapter.getExpandableParent(this);
        ViewHolder vholder = (ViewHolder) holder;
        vholder.mBarsLayout.setBarMaxValue(parentTrPlan.mTotals.mMaximum);
    }

    @Override
    protected int getFlexChildLayoutResource(){return R.layout.flex_item_child_small;}

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_transactions_item;
    }

    /**
     * Returns the owning transaction's ID for this detail, or -1 when the cursor is null or no row
     * matches.
     */
    private long getTransactionsId(DatabaseHelper dbHelper){
        Cursor c = getCursor(dbHelper, "SELECT PTD.PermanentTransactions_ID" +
                        "   FROM PermanentTransactionDetails PTD " +
                        " WHERE PTD.PermanentTransactionDetails_ID = " + getID(),
                new String[]{});
        long id = -1;
        if (c!=null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return id;
    }

    @Override
    public boolean onClick(Activity activity, View view, DatabaseHelper databaseHelper, BZFilters bzFilters){
        long transactionId = getTransactionsId(databaseHelper);
        final PermanentTransaction transaction = new PermanentTransaction();
        // The transaction is selected by the looked-up ID even when it is -1.
        transaction.selectID(databaseHelper, transactionId);
        BZFieldPreferences mFieldPreferences = new BZFieldPreferences();
        // Saved field preferences are used when they can be read; otherwise they are built from
        // the transaction itself.
        if (!mFieldPreferences.readFromPreferences(activity, transaction)){
            mFieldPreferences.setObject(activity, transaction);
        }
        // The dialog is shown for the whole transaction under the "transfer" key, with this
        // detail's ID passed along.
        new ObjectEditorDialog(activity)
                .show(transaction, bzFilters, mFieldPreferences, "transfer",
                        getID(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saving happens only from the dialog's confirm callback, on the
                                // same transaction instance the dialog edited.
                                transaction.save(databaseHelper, false);
                            }
                        });

        return true;
    }

    @Override
    public boolean onLongClick(Activity activity, View view, DatabaseHelper databaseHelper, BZFilters bzFilters){
        // Returns true so the long click is consumed without any action.
        return true;
    }

    /**
     * Query ends with an open detail-ID comparison; columns are note (0), detail currency value
     * (1), icon (2), eliminable (3), budget item (4), project (5), unit (6), planned (7) and
     * DetailsValuePercent (8), which is detail value over transaction value times 100, e.g. 25 of
     * 200 gives 12.5, and 0 when the transaction value is 0.
     */
    @BindableSQLQuery(query = "Select  PTD.PermanentTransactionDetails_Note, " +
            "PTD.PermanentTransactionDetails_CurrencyValue," +
            "\tCASE \t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf10c'" +
            "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0\t\tTHEN '\uf0ad'" +
            "\t\tWHEN BI.BudgetItems_IsIncome = 1 \t\tTHEN '\uf055'" +
            "\t\tWHEN BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf056'" +
            "\tEND    ||" +
            "\tCASE \t\tWHEN BI.BudgetItems_IsSummary = 1\t\tTHEN ' ' || '\uf012'" +
            "\t\tELSE '' \tEND    AS BudgetItems_Icon, " +
            " BI.BudgetItems_Eliminable, " +
            " CASE\tWHEN BI.BudgetItems_IsHidden = 1\tTHEN '' \tELSE BI.BudgetItems_Name END AS BudgetItems_Name, " +
            "CASE\tWHEN P.Projects_IsHidden = 1\tTHEN '' \tELSE P.Projects_Name END AS Projects_Name, " +
            "CASE\tWHEN U.Units_IsHidden = 1\tTHEN '' \tELSE U.Units_Name END AS Units_Name, " +
            "PT.PermanentTransactions_Planned, " +
            "CASE\tWHEN PT.PermanentTransactions_CurrencyValue <> 0" +
            "\tTHEN PTD.PermanentTransactionDetails_CurrencyValue / PT.PermanentTransactions_CurrencyValue * 100" +
            "\tELSE 0 END AS DetailsValuePercent " +
            "FROM PermanentTransactionDetails PTD " +
            "\tJOIN PermanentTransactions PT\t\tON (PT.PermanentTransactions_ID \t= PTD.PermanentTransactions_ID) " +
            "\tLEFT JOIN Projects P \t\tON (P.Projects_ID \t\t= PTD.Projects_ID) " +
            "\tLEFT JOIN BudgetItems BI \tON (BI.BudgetItems_ID \t= PTD.BudgetItems_ID) " +
            "\tLEFT JOIN Units U \t\t\tON (U.Units_ID \t\t\t= PTD.Units_ID) " +
            "WHERE PTD.PermanentTransactionDetails_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {

        // Bar and mCurrencyValue both read column 1, the detail's currency value.
        @ViewHolderSQLField(index = 1, isScale = true)
        public BarsLinearLayout mBarsLayout;

        @ViewHolderSQLField(index = 0)
        public TextView mNote;

        // Name from column 4 with icon text from column 2.
        @ViewHolderSQLField(index = 4, icon = 2)
        public IconTextView mBudgetItem;

        @ViewHolderSQLField(index = 5, fixedIcon = "\uf097")
        public IconTextView mProject;

        @ViewHolderSQLField(index = 6, fixedIcon = "\uf2c0")
        public IconTextView mPerson;

        @ViewHolderSQLField(index = 1, isMoney = true)
        public TextView mCurrencyValue;

        // Column 8 is the detail's percent of the whole transaction value.
        @ViewHolderSQLField(index = 8, isPercent = true)
        public TextView mPercent;

        public ViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter, true);

            mBarsLayout = (BarsLinearLayout) view.findViewById( R.id.bars_layout);
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

            mNote = (TextView) view.findViewById( R.id.item_note);
            mBudgetItem = (IconTextView) view.findViewById( R.id.item_budgetitem);
            mProject = (IconTextView) view.findViewById( R.id.item_project);
            mPerson = (IconTextView) view.findViewById( R.id.item_person);
            mCurrencyValue = (TextView) view.findViewById( R.id.item_value);
            mPercent = (TextView) view.findViewById( R.id.item_percent);
        }

        @Override
        protected int getScaleColor(Cursor rowCursor, BZObject object, double d_value) {
            // The eliminable flag here is column 3, not 14 as in the header query; it wins over
            // the sign check.
            if (rowCursor.getInt(3) == 1) return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            if (d_value < ViewsHelper.ZERO) return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
            return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
        }

        @Override
        protected int getTextMainColor(Cursor rowCursor, BZObject object) {
            // Planned (column 7) picks the plan palette and eliminable (column 3) picks secondary
            // over primary.
            int isEliminable = rowCursor.getInt(3);
            if (rowCursor.getInt(7)==1){
                if (isEliminable==0) return BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
                else              return BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
            } else {
                if (isEliminable == 0) return BZAppColors.PRIMARY_TEXT_COLOR;
                else return BZAppColors.SECONDARY_TEXT_COLOR;
            }
        }
    }
}
