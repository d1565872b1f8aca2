/*
 * Builds the recurring-transaction report as a tree loaded from one query. Each row is one
 * transaction detail. The row carries IDs for its section (active or inactive by end date), its
 * per-currency recurrence type, its currency, its transaction and the detail itself. Amounts are
 * split into own, eliminable and foreign values for totals. getSelectQuery produces the SQL,
 * getTableAliasForField and getVirtualField tell filters which columns to use, and
 * onReadyGetCondition adds the master budget type restriction.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefPermanentTransactions;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.virtualobjects.TransactionTypes;

public abstract class BasePermanentTransactions extends BZExpandableItems {

    public BasePermanentTransactions(){
        super();
        setTableName("PermanentTransactions");
        setTreeLevels(4);
        setChildrensMode(-1);
        setUseDistinctIds(true);
        setSelectTreeAtOnce(true);
    }

    @Override
    public String getVirtualField(String AFieldName, String AFieldAlias){
        // SQLite's || returns NULL when either side is NULL, so a missing header or detail note
        // makes the whole combined note NULL.
        if (AFieldName.equals("mNote")) {
            return "PermanentTransactions_Note || ' ' || PTD.PermanentTransactionDetails_Note";
        } else {
            return AFieldAlias;
        }
    }

    @Override
    protected String getTableAliasForField(String AFieldName){
        // Budget item, project and unit belong to a detail, so they resolve to PTD; all other
        // fields resolve to the header alias PT.
        return ((AFieldName.equals("BudgetItems_ID"))||
                (AFieldName.equals("Projects_ID"))||
                (AFieldName.equals("Units_ID")))?"PTD":"PT";
    }

    @Override
    public void onReadyGetCondition(StringBuilder ABuilder,
                                    BZFilters AFilters) {
        long lMasterID = getMasterId();
        // A master ID of zero or below adds no condition, so the report is not limited to one
        // budget type.
        if (!(lMasterID > 0)) return;
        // AND is added only when earlier conditions exist, so the builder never starts with a
        // dangling AND.
        if (ABuilder.length() > 0){
            ABuilder.append(" AND ");
        }
        // When the transaction-type filter includes own shared transactions, details whose budget
        // item belongs to the master type also match. A master ID of 3 gives (B.BudgetTypes_ID = 3
        // OR BI.BudgetTypes_ID = 3).
        if(TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(AFilters))){
            ABuilder.append("(");
            ABuilder.append("B.BudgetTypes_ID = ");
            ABuilder.append(lMasterID);
            ABuilder.append(" OR ");
            ABuilder.append("BI.BudgetTypes_ID = ");
            ABuilder.append(lMasterID);
            ABuilder.append(")");
        }else{
            ABuilder.append("B.BudgetTypes_ID = ");
            ABuilder.append(lMasterID);
        }

    }

    @Override
    protected String getSelectQuery(DatabaseHelper ADatabaseHelper,
                                    BZEditable AStartObject,
                                    String AQueryType,
                                    String AFilterCondition){
        Context lContext = ADatabaseHelper.getContext();
        // The localized section names are placed inside single quotes as SQL literals.
        CharSequence lPlan = lContext.getText(R.string.tab_permanent_transaction_active);
        CharSequence lFact = lContext.getText(R.string.tab_permanent_transaction_inactive);
        // The end date is compared as yyyymmdd text with today's local date, so an end date equal
        // to today still counts as active. A NULL end date fails the comparison and falls to the
        // inactive section. PermanentTypes_ID is built as currency ID times 10000 plus type ID, so
        // currency 2 with type 5 gives 20005 and each currency gets its own type group; this stays
        // unique only while type IDs stay below 10000. Each amount is the detail value times the
        // header rate. When the detail has no budget item, every CASE test is NULL and all three
        // amounts fall to 0. IsSplit is the max minus the min detail ID, so one detail gives 0 and
        // details 7 and 9 give 2. The inner joins leave out transactions that lack details, an
        // account, a currency, a budget or a recurrence type.
        String lQueryFields = "SELECT " +
                "\tCASE " +
                "\t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime') " +
                "\t\tTHEN " + BriefPermanentTransactions.MODE_ACTIVE +
                "\t\tELSE " + BriefPermanentTransactions.MODE_INACTIVE +
                "\tEND AS Sections_ID, " +
                "\tCASE " +
                "\t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime') " +
                "\t\tTHEN '"  + lPlan.toString() +"'" +
                "\t\tELSE '" + lFact.toString() + "'" +
                "\tEND AS Sections_Name, " +
                " " +
                "C.Currencies_ID * 10000 + PTS.PermanentTypes_ID AS PermanentTypes_ID," +
                " " +
                " PTS.PermanentTypes_Name," +
                "   C.Currencies_ID   AS CurrencyPermanentTransactions_ID," +
                " C.Currencies_Name AS CurrencyPermanentTransactions_Name," +
                "" +
                " PT.PermanentTransactions_ID, " +
                "A.Accounts_Name AS PermanentTransactions_Name, " +
                "A.Accounts_Icon AS PermanentTransactions_Icon, " +
                "A.Accounts_IconColor AS PermanentTransactions_IconColor," +
                "" +
                " PTD.PermanentTransactionDetails_ID, " +
                " A.Accounts_Name AS PermanentTransactionDetails_Name," +
                " A.Accounts_Icon AS PermanentTransactionDetails_Icon," +
                " A.Accounts_IconColor AS PermanentTransactionDetails_IconColor," +
                "" +
                "\tCASE " +
                "\t\tWHEN " +
                "             BI.BudgetItems_Eliminable = 0 " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate " +
                "\t\tELSE 0 " +
                "\tEND  AS PermanentTransactions_Value, " +
                "" +
                "\tCASE " +
                "\t\tWHEN " +
                "             BI.BudgetItems_Eliminable = 1 " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate " +
                "\t\tELSE 0 " +
                "\tEND  AS PermanentTransactions_EliminableValue, " +
                "" +
                "\tCASE " +
                "\t\tWHEN " +
                "             (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                "\t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate " +
                "\t\tELSE 0 " +
                "\tEND  AS PermanentTransactions_ForeignValue, " +
                "" +
                "\t  (SELECT MAX(PTD2.PermanentTransactionDetails_ID) FROM PermanentTransactionDetails PTD2 WHERE PTD2.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
                "\t- (SELECT MIN(PTD2.PermanentTransactionDetails_ID) FROM PermanentTransactionDetails PTD2 WHERE PTD2.PermanentTransactions_ID = PT.PermanentTransactions_ID) AS IsSplit," +
                "" +
                " PT.PermanentTransactions_Planned" +
                "" +
                " FROM PermanentTransactions PT " +
                "\tJOIN PermanentTypes PTS ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" +
                " JOIN Accounts A   ON (A.Accounts_ID = PT.Accounts_ID)" +
                " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
                " JOIN Budgets B " +
                "\t  ON (B.Budgets_ID = A.Budgets_ID)" +
                " JOIN PermanentTransactionDetails PTD " +
                "\t\tON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
                " LEFT JOIN Projects P " +
                "\t\tON (P.Projects_ID = PTD.Projects_ID)" +
                " LEFT JOIN BudgetItems BI " +
                "\t\tON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +
                " LEFT JOIN Units U " +
                "\t\tON (U.Units_ID = PTD.Units_ID)" +
                "\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                " LEFT JOIN Contractors CS" +
                "\tON (CS.Contractors_ID = PT.Contractors_ID)"
                ;

        // WHERE is added only for a non-empty condition. ORDER BY 1 sorts by Sections_ID first,
        // then puts longer periods first by months and days. Transaction and detail IDs come last,
        // so each detail follows its own transaction.
        return (AFilterCondition != null && !AFilterCondition.equals("")
                        ? lQueryFields + " WHERE " + AFilterCondition
                        : lQueryFields) +
                        " ORDER BY 1, " +
                        " PTS.PermanentTypes_Months DESC, " +
                        "  PTS.PermanentTypes_Days DESC," +
                        " PTS.PermanentTypes_ID, " +
                        " PT.PermanentTransactions_ID, PTD.PermanentTransactionDetails_ID";
    }

    @Override
    public BZObjects getDummyChildsObject() {
        // Returns a fresh PermanentTransactions list to stand for this report's child objects.
        return new PermanentTransactions();
    }

    @Override
    protected String getExportStableFileName(){
        // Exports use this fixed file name whatever the report's title.
        return "RecurringTransactions";
    }

}
