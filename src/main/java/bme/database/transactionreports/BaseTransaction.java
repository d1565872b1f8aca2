/*
 * Report rows read from the Transactions table and grouped by transaction date. The class maps
 * report filter keys to SQL columns and table aliases. Each row restricts its children's query to
 * its own date, taken from getID. Subclasses override the OFX export and the linking of
 * transactions, which do nothing at this level.
 */
package bme.database.transactionreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.formats.ofx.OFXDocument;

/***********
 * Транзакция
 */
@SuppressWarnings("SameParameterValue")
public abstract class BaseTransaction<ChildsClass extends BZNamedObjects> extends BZExpandableItem {

    /**
     * Subclasses may replace this table name, as PermanentType does.
     */
    public BaseTransaction() {
        setTableName("Transactions");
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters filters) {
        // Unknown keys fall through unchanged, yet the method still returns true.
        if (filter.getKey().equals("mAccountsCurrency")) {
            filter.setFieldName("Currencies_ID");
            filter.setTableAlias("A");
            filter.setName(context.getString(R.string.bz_currency));
        } else if (filter.getKey().equals("mBudget")) {
            filter.setFieldName("Budgets_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget));
        } else if (filter.getKey().equals("mBudgetType")) {
            filter.setFieldName("BudgetTypes_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget_type));
        } else if (filter.getKey().equals("mTransactionsType_virtual")) {
            // When a master budget type default exists, shared transactions are marked 3 if the
            // master type differs from the row's budget type, and 4 otherwise. All other
            // transactions get BudgetItems_Eliminable + 1.
            BZFilter masterBudgetTypeFilter = filters.getDefaultValue("masterBudgetTypeId");
            String fieldName = "\tBI.BudgetItems_Eliminable + 1";
            if (masterBudgetTypeFilter != null) {
                fieldName = " CASE    WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID         AND BTBI.BudgetTypes_MarkSharedTransactions = 1        AND " + masterBudgetTypeFilter.getValue() + " <> B.BudgetTypes_ID \tTHEN 3   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID         AND BTBI.BudgetTypes_MarkSharedTransactions = 1 \tTHEN 4\tELSE BI.BudgetItems_Eliminable + 1 END";
            }
            filter.setFieldName(fieldName);
            // The alias is empty because the expression already names its own aliases.
            filter.setTableAlias("");
            filter.setName(context.getString(R.string.bz_transaction_types));
        }
        return true;
    }

    @Override
    protected String getChildrenCondition(BZExpandableItems master, String filterCondition) {
        // An existing condition is kept and joined with AND. For example, "A.X = 1" with ID 20
        // becomes "A.X = 1 AND T.Transactions_Date = 20", while a null or empty condition becomes
        // "T.Transactions_Date = 20".
        if ((filterCondition != null) && (!filterCondition.equals(""))) {
            filterCondition = filterCondition + " AND ";
            filterCondition = filterCondition + "T.Transactions_Date = " + getID();
        } else {
            filterCondition = "T.Transactions_Date = " + getID();
        }
        return filterCondition;

    }

    /**
     * Returns 0 at this level; subclasses may override it.
     */
    public int connectTransactions(DatabaseHelper databaseHelper, boolean isFlaged) {
        //do nothing
        return 0;
    }

    @Override
    public boolean getSelectAsNamedObjectOnTreeAtOnce() {
        return true;
    }

    @SuppressWarnings("EmptyMethod")
    public void putToOFXDocument(OFXDocument ofxDocument, DatabaseHelper databaseHelper, BZObjectMappingListener mappingListener, boolean doSkipConnectedTransactions) {
        //do nothing
    }

    @Override
    public int getItemViewType() {
        return getFlexLayoutResource();
    }
}
