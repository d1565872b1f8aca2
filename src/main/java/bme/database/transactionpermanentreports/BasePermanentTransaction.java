/*
 * Base for group rows in the recurring-transaction report, stored against the
 * PermanentTransactions table. setupAdditionalFilter turns report filter keys into SQL columns or
 * expressions with the right table alias and a localized label. getChildrenCondition builds the
 * condition that selects a group's children by comparing a date column with the group's ID.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;

public abstract class BasePermanentTransaction<ChildrensClass extends BZNamedObjects> extends BZExpandableItem {

    public BasePermanentTransaction() {
        super();
        setTableName("PermanentTransactions");
    }

    @Override
    public boolean setupAdditionalFilter(Context AContext, BZFilter AFilter, BZFilters AMasterFilters){
        // Account currency maps to A.Currencies_ID, budget to B.Budgets_ID and budget type to
        // B.BudgetTypes_ID. Other keys are left unchanged, and the method returns true in every
        // case.
        if (AFilter.getKey().equals("mAccountsCurrency")){
            AFilter.setFieldName("Currencies_ID");
            AFilter.setTableAlias("A");
            AFilter.setName(AContext.getString(R.string.bz_currency));
        } else if(AFilter.getKey().equals("mBudget")){
            AFilter.setFieldName("Budgets_ID");
            AFilter.setTableAlias("B");
            AFilter.setName(AContext.getString(R.string.bz_budget));
        } else if(AFilter.getKey().equals("mBudgetType")){
            AFilter.setFieldName("BudgetTypes_ID");
            AFilter.setTableAlias("B");
            AFilter.setName(AContext.getString(R.string.bz_budget_type));
        } else if(AFilter.getKey().equals("mTransactionsType_virtual")){
            // With a master budget type, a detail whose budget item belongs to another type that
            // marks shared transactions gets 3 if the master type also differs from the account's
            // budget type, and 4 otherwise. Every other detail gets Eliminable + 1, so 0 becomes 1
            // and 1 becomes 2.
            BZFilter lMasterBudgetType = AMasterFilters.getDefaultValue("masterBudgetTypeId");
            if(lMasterBudgetType != null){
                AFilter.setFieldName( " CASE " +
                        "   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                        "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                        "        AND " + lMasterBudgetType.getValue() + " <> B.BudgetTypes_ID " +
                        "\tTHEN 3 " +
                        "  WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                        "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                        "\tTHEN 4" +
                        "\tELSE BI.BudgetItems_Eliminable + 1 END" );
            }else{
                AFilter.setFieldName("\tBI.BudgetItems_Eliminable + 1");
            }
            // The alias is empty because the expression already names its own tables, BI, B and
            // BTBI.
            AFilter.setTableAlias("");
            AFilter.setName(AContext.getString(R.string.bz_transaction_types));
        }
        return true;
    }

    @Override
    public int getItemViewType() {
        // The view type is the layout resource ID, so each distinct layout gets its own view type.
        return getFlexLayoutResource();
    }

    @Override
    public boolean getSelectAsNamedObjectOnTreeAtOnce() {
        return true;
    }

    @Override
    protected String getChildrenCondition(BZExpandableItems AExpandableItems, String AAddOrFilter) {
        String lResultCondition;
        // When an add or filter condition is given, it is joined with AND in front of a date
        // comparison against this item's ID; otherwise only the date comparison is returned.
        if (AAddOrFilter != null && !AAddOrFilter.equals("")) {
            lResultCondition = AAddOrFilter + " AND ";
            lResultCondition += "T.PermanentTransactions_Date = " + getID();
        } else {
            lResultCondition = "T.Transactions_Date = " + getID();
        }
        return lResultCondition;
    }

}
