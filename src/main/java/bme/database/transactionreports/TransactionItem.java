/*
 * Shows one detail line of a transaction as a child row in an expandable report list, and opens
 * the owning transaction for editing when tapped. The nested ViewHolder fills its views from a
 * single SQL row looked up by this detail's ID. It picks text and bar colours from that row's
 * planned and eliminable columns. bindViewHolder then caps the value bar at the root transaction's
 * maximum, so every detail under one transaction is drawn to the same scale. A click reads the
 * parent transaction's ID with a second query, loads that transaction and shows it in an editor
 * dialog that saves it when confirmed.
 */
package bme.database.transactionreports;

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
import bme.database.sqlobjects.Transaction;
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

public class TransactionItem extends BaseTransaction<BZNamedObjects> {

    /**
     * The icon column holds one of four glyphs chosen by the income and outcome flags, plus a
     * space and another glyph for summary items. Hidden budget items, projects and units give an
     * empty name; the left joins keep a detail that lacks them, with those names null. The percent
     * column is the detail's share of its transaction, e.g. 25.0 of 100.0 gives 25, and is 0 when
     * the transaction value is 0 so nothing divides by zero. The text ends at the ID comparison
     * and is complete only once an ID follows it.
     */
    @BindableSQLQuery(query = "Select" +
            "  TD.TransactionDetails_Note," +
            " TD.TransactionDetails_CurrencyValue," +
            "\tCASE " +
            "\t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1" +
            "\t\tTHEN '\uf10c'" +
            "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0" +
            "\t\tTHEN '\uf0ad'" +
            "\t\tWHEN BI.BudgetItems_IsIncome = 1 " +
            "\t\tTHEN '\uf055'" +
            "\t\tWHEN BI.BudgetItems_IsOutcome = 1" +
            "\t\tTHEN '\uf056'" +
            "\tEND" +
            "    ||" +
            "\tCASE " +
            "\t\tWHEN BI.BudgetItems_IsSummary = 1" +
            "\t\tTHEN ' ' || '\uf012'" +
            "\t\tELSE '' " +
            "\tEND" +
            "    AS BudgetItems_Icon," +
            "  BI.BudgetItems_Eliminable," +
            "  CASE" +
            "\tWHEN BI.BudgetItems_IsHidden = 1" +
            "\tTHEN '' " +
            "\tELSE BI.BudgetItems_Name END AS BudgetItems_Name," +
            " CASE" +
            "\tWHEN P.Projects_IsHidden = 1" +
            "\tTHEN '' " +
            "\tELSE P.Projects_Name END AS Projects_Name," +
            " CASE" +
            "\tWHEN U.Units_IsHidden = 1" +
            "\tTHEN '' " +
            "\tELSE U.Units_Name END AS Units_Name," +
            " T.Transactions_Planned," +
            " CASE" +
            "\tWHEN T.Transactions_CurrencyValue <> 0" +
            "\tTHEN TD.TransactionDetails_CurrencyValue / T.Transactions_CurrencyValue * 100" +
            "\tELSE 0 END AS DetailsValuePercent" +
            " FROM TransactionDetails TD " +
            "\tJOIN Transactions T" +
            "\t\tON (T.Transactions_ID \t= TD.Transactions_ID) " +
            "\tLEFT JOIN Projects P " +
            "\t\tON (P.Projects_ID \t\t= TD.Projects_ID) " +
            "\tLEFT JOIN BudgetItems BI " +
            "\tON (BI.BudgetItems_ID \t= TD.BudgetItems_ID) " +
            "\tLEFT JOIN Units U " +
            "\t\t\tON (U.Units_ID \t\t\t= TD.Units_ID)" +
            " WHERE TD.TransactionDetails_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {
        // Each index is a column position in the query above: 0 note, 1 detail value, 2 icon, 3
        // eliminable flag, 4 budget item name, 5 project name, 6 unit name, 7 planned flag, 8
        // percent. The colour methods below read columns 3 and 7 by these same positions, so
        // reordering the select list breaks them as well.
        @ViewHolderSQLField(index = 0)
        public TextView mNote;

        @ViewHolderSQLField(index = 1,isMoney = true)
        public TextView mCurrencyValue;

        @ViewHolderSQLField(index = 8,isPercent = true)
        public TextView mPercent;

        // Text comes from column 4 and the icon from column 2, the glyph string computed in the
        // query.
        @ViewHolderSQLField(icon = 2,index = 4)
        public IconTextView mBudgetItem;

        // The glyph here is a constant rather than a value from the query; only the name text
        // comes from column 5.
        @ViewHolderSQLField(fixedIcon = "\uf097",index = 5)
        public IconTextView mProject;

        @ViewHolderSQLField(fixedIcon = "\uf2c0",index = 6)
        public IconTextView mPerson;

        // The bar length comes from column 1, the same detail value that is shown as text.
        @ViewHolderSQLField(index = 1,isScale = true)
        public BarsLinearLayout mBarsLayout;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            mBarsLayout = view.findViewById(R.id.bars_layout);
            // Turns the layout into a background bar, faded with the shared alpha; its ceiling is
            // set later in bindViewHolder.
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

            mNote = view.findViewById(R.id.item_note);

            mBudgetItem = view.findViewById(R.id.item_budgetitem);
            mProject = view.findViewById(R.id.item_project);
            mPerson = view.findViewById(R.id.item_person);

            mCurrencyValue = view.findViewById(R.id.item_value);
            mPercent = view.findViewById(R.id.item_percent);
        }

        @Override
        protected int getScaleColor(Cursor cursor,BZObject object,double value){
            // An eliminable detail keeps its own colour whatever its sign. Otherwise a value below
            // ViewsHelper.ZERO, e.g. -50, gets the outcome colour, and anything not below it gets
            // the income colour.
            if (cursor.getInt(3) == 1){
                return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            }
            else if (value < ViewsHelper.ZERO){
                return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
            }
            else{
                return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
            }
        }

        @Override
        protected int getTextMainColor(Cursor cursor,BZObject object){
            // Planned rows (column 7 equal to 1) use the plan colour pair and the others use the
            // normal pair. Within each pair the eliminable flag picks secondary over primary, so a
            // planned eliminable detail gets SECONDARY_PLAN_TEXT_COLOR.
            int isEliminable = cursor.getInt(3);
            if (cursor.getInt(7) == 1) {
                if (isEliminable == 0) {
                    return BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
                } else{
                    return BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
                }
            } else {
                if (isEliminable == 0) {
                    return BZAppColors.PRIMARY_TEXT_COLOR;
                } else {
                    return BZAppColors.SECONDARY_TEXT_COLOR;
                }
            }

        }
    }

    public TransactionItem() {
        super();
        // With this table name, getID() is a detail ID, which both the view query and
        // getTransactionsId compare against.
        setTableName("TransactionDetails");
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String,String> fields){
        super.initDBReadOnlyFieldsMap(fields);
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new BZNamedObjects();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view,adapter);
        return new ViewHolder(view,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position,
                               List payloads) {
        // After the base binding, the holder's fields are filled from the annotated query. The
        // adapter must be a BZFlexibleExpandableAdapter and the root parent a CurrencyTransaction,
        // or these casts throw ClassCastException.
        super.bindViewHolder(adapter, holder, position, payloads);
        ((BZSQLBindableViewHolder)holder).bindFromQuery(((BZFlexibleExpandableAdapter)adapter).getDatabaseHelper(),this);
        // Taking the bar ceiling from the root transaction's maximum gives all its details one
        // shared scale.
        CurrencyTransaction parent = ((CurrencyTransaction)((BZFlexibleExpandableAdapter)adapter).getRootParent(this));
        ((ViewHolder)holder).mBarsLayout.setBarMaxValue(parent.mTotals.mMaximum);
    }

    @Override
    protected int getFlexChildLayoutResource(){
        return R.layout.flex_item_child_small;
    }

    @Override
    public int getFlexLayoutResource(){
        return R.layout.flex_transactions_item;
    }

    @Override
    public boolean isCheckable() {
        // Rows cannot be checked, and toggleActivation below does nothing, so a tap reaches
        // onClick instead.
        return false;
    }

    @Override
    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder holder,
                                    int position) {}

    private long getTransactionsId(DatabaseHelper db){
        // Returns -1 when the cursor is null or has no row. The cursor and the database are closed
        // only when a cursor came back.
        long result = -1L;
        Cursor cursor = getCursor(db,"SELECT TD.Transactions_ID  " +
                " FROM TransactionDetails TD " +
                " WHERE TD.TransactionDetails_ID = " + getID(), new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()){
                result = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(db);
        }
        return result;
    }

    @Override
    public boolean onClick(Activity activity, View view, DatabaseHelper db, BZFilters filters) {
        Transaction transaction = new Transaction();
        BZFieldPreferences preferences = new BZFieldPreferences();

        // The parent transaction is loaded, not the detail, so the dialog edits the whole
        // transaction.
        transaction.selectID(db,getTransactionsId(db));
        // Stored field preferences are used when present; otherwise preferences are set up from
        // the transaction itself.
        if (!preferences.readFromPreferences(activity,transaction)) {
            preferences.setObject(activity, transaction);
        }

        // The detail ID is passed along with the "transfer" context, and the listener saves the
        // transaction through the same helper when the dialog confirms.
        new ObjectEditorDialog(activity).show(transaction,filters,preferences, "transfer" , getID(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        transaction.save(db, false);
                    }
                });

        return true;
    }

    @Override
    public boolean onLongClick(Activity activity, View view, DatabaseHelper db, BZFilters filters) {
        // Long clicks are consumed without any action.
        return true;
    }

}
