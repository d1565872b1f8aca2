package bme.database.reports;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.transactionpermanentreports.BasePermanentTransactions;

/**
 * Brief report of the recurring transactions: one group per account currency, holding the
 * recurring transactions of that currency. The groups are read by their own query, and each
 * group reads its children with the PermanentTransactions query.
 */
public class BriefPermanentTransactions extends BasePermanentTransactions {

    /**
     * Section ids of active (end date not before today) and inactive recurring transactions.
     */
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_INACTIVE = 2;

    public BriefPermanentTransactions() {
        super();
        setTableName("Currencies");
        setTreeLevels(2);
        setSelectTreeAtOnce(false);
        // The base installs the one-query tree mapper, which reads groups as named objects only;
        // the groups here also read their rate and maximum.
        setObjectMappingListener(null);
    }

    /**
     * The amount of a detail is its currency value times the transaction rate, as in the
     * PermanentTransactions query. PermanentTransactions_MaxValue is the largest absolute amount
     * converted by the currency rate, the scale of the children's bars. The condition uses the
     * same aliases as the base query.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper,
                                    BZEditable startObject,
                                    String fieldsList,
                                    String condition) {
        String query = "SELECT " +
                " C.Currencies_ID," +
                " C.Currencies_Name," +
                " C.Currencies_Rate," +
                " MAX(ABS(PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate))" +
                "   * C.Currencies_Rate AS PermanentTransactions_MaxValue" +
                " FROM PermanentTransactions PT " +
                " JOIN PermanentTypes PTS ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" +
                " JOIN Accounts A ON (A.Accounts_ID = PT.Accounts_ID)" +
                " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
                " JOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                " JOIN PermanentTransactionDetails PTD" +
                "   ON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
                " LEFT JOIN Projects P ON (P.Projects_ID = PTD.Projects_ID)" +
                " LEFT JOIN BudgetItems BI ON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +
                " LEFT JOIN Units U ON (U.Units_ID = PTD.Units_ID)" +
                " LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                " LEFT JOIN Contractors CS ON (CS.Contractors_ID = PT.Contractors_ID)";

        if (condition != null && !condition.equals("")) {
            query += " WHERE " + condition;
        }

        query += " GROUP BY C.Currencies_ID, C.Currencies_Name, C.Currencies_Rate" +
                " ORDER BY C.Currencies_Name";
        return query;
    }
}
