/*
 * Builds SQL fragments for a grouped report: select columns, ORDER BY columns, a join, and the
 * value and currency expressions for the chosen grouping. setMode fills the table aliases and
 * column names for one grouping mode and must run before any generation, since generation reads
 * the fields it sets. An optional secondary builder, created by attachSecondaryLevel, adds a
 * second grouping level whose columns follow the first's. The table prefix must be set before
 * generating aliased select columns, because every alias is that prefix plus a suffix such as _ID.
 */
package bme.database.basereports;

import biz.velrilix.budgetlib.R;

public class ExpandableReportBuilder
{
    // prefix for column aliases, e.g. " AS " + prefix + "_Name"
    private String mTablePrefix;
    private String mFieldsPrefix;
    private String mJoinFieldsPrefix;
    private String mIconFieldsPrefix;
    private String mJoin;
    private String mIdField;
    private String mNameField;
    private String mIconField;
    private String mIconColorField;
    private String mValueField;
    private String mCurrenciesIdField;
    private String mCurrencyExpression;

    /**
     * Optional second grouping level; null until attachSecondaryLevel is called, and again after
     * detachSecondaryLevel.
     */
    private ExpandableReportBuilder mSecondaryLevelBuilder;

    public void setMode(int mode,final boolean isTo)
    {
        // Icon fields are reset first because only the budgets, accounts and transactions branches
        // set them. Other modes keep them empty, so addField skips the icon columns. A mode
        // matching no branch leaves the remaining fields as they were, which is null on a new
        // builder.
        mIconFieldsPrefix = "";
        mIconField = "";
        mIconColorField = "";
        if (mode == R.string.bz_budgets)
        {
            mCurrenciesIdField = " B.Currencies_ID";
            // Only budgets with isTo get a currency conversion: the value is multiplied by the
            // rate from C and divided by the rate from CB, each defaulting to 1 when NULL.
            // attachSecondaryLevel always passes true.
            if (isTo)
                mCurrencyExpression = " * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)";
            else
                mCurrencyExpression = "";
        }
        else
        {
            // Every mode other than budgets takes its currency column from the A alias.
            mCurrenciesIdField = " A.Currencies_ID";
            mCurrencyExpression = "";
        }
        if (mode == R.string.bz_budgets)
        {
            mFieldsPrefix = "B.";
            mIdField = "Budgets_ID";
            mNameField = "Budgets_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconField = "Budgets_Icon";
            mIconColorField = "Budgets_IconColor";
        }
        else if (mode == R.string.bz_budget_types)
        {
            mFieldsPrefix = "BT.";
            mIdField = "BudgetTypes_ID";
            mNameField = "BudgetTypes_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "B.";
            // Budget types have no icon columns and are reached by joining BudgetTypes onto the B
            // alias.
            mJoin = "\t\tJOIN BudgetTypes BT ON (B.BudgetTypes_ID = BT.BudgetTypes_ID) ";
        }
        else if (mode == R.string.bz_accounts)
        {
            mFieldsPrefix = "A.";
            mIdField = "Accounts_ID";
            mNameField = "Accounts_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconField = "Accounts_Icon";
            mIconColorField = "Accounts_IconColor";
        }
        else if (mode == R.string.bz_currencies)
        {
            mFieldsPrefix = "C.";
            mIdField = "Currencies_ID";
            mNameField = "Currencies_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
        }
        else if (mode == R.string.bz_budget_items)
        {
            mFieldsPrefix = "BI.";
            mIdField = "BudgetItems_ID";
            mNameField = "BudgetItems_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
        }
        else if (mode == R.string.bz_projects)
        {
            mFieldsPrefix = "P.";
            mIdField = "Projects_ID";
            mNameField = "Projects_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "TD.";
            mJoin = "  JOIN Projects P ON (TD.Projects_ID = P.Projects_ID)";
        }
        else if (mode == R.string.bz_contractors)
        {
            mFieldsPrefix = "CS.";
            mIdField = "Contractors_ID";
            mNameField = "Contractors_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "T.";
            mJoin = "  JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID)";
        }
        else if (mode == R.string.bz_units)
        {
            mFieldsPrefix = "U.";
            mIdField = "Units_ID";
            mNameField = "Units_Name";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "TD.";
            mJoin =	"\t\tJOIN Units U ON (TD.Units_ID = U.Units_ID)";
        }
        else if (mode == R.string.bz_transactions)
        {
            // Transactions group by period ranges, naming each by RangeStart, and take icons from
            // the A alias instead of the Periods prefix, which is what mIconFieldsPrefix switches.
            mFieldsPrefix = "Periods.";
            mIdField = "RangeID";
            mNameField = "RangeStart";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconFieldsPrefix="A.";
            mIconField="Accounts_Icon";
            mIconColorField="Accounts_IconColor";
        }
        else if ((mode == R.string.tab_planfact_days) || (mode == R.string.tab_planfact_weeks) || (mode == R.string.tab_planfact_months) || (mode == R.string.tab_planfact_quarters) || (mode == R.string.tab_planfact_six_months) || (mode == R.string.tab_planfact_years))
        {
            // The six period tab modes use RangeID as both the id and the name column, with no
            // icons.
            mFieldsPrefix = "Periods.";
            mIdField = "RangeID";
            mNameField = "RangeID";
            mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";
            mJoinFieldsPrefix = "";
            mJoin = "";
        }
    }

    /**
     * Appends the alias as the table prefix plus the suffix; for example, table prefix "L1" and
     * name "_ID" give " AS L1_ID".
     */
    private void addAsName(StringBuilder mSelectQuery, final String field, final String name)
    {
        mSelectQuery.append(" AS ");
        mSelectQuery.append(mTablePrefix);
        mSelectQuery.append(name);
    }

    /**
     * Skips null or empty fields, so modes without icons add no column, and writes a comma before
     * a field whenever the builder already has text. For example, prefix "B." with field
     * "Budgets_ID" and aliasing on appends "B.Budgets_ID AS L1_ID".
     */
    private void addField(StringBuilder mSelectQuery,final String prefix, final String field,final boolean useName,final String name)
    {
        if (field != null && !field.isEmpty())
        {
            if (mSelectQuery.length() > 0)
                mSelectQuery.append(",");

            mSelectQuery.append(prefix);
            mSelectQuery.append(field);
            if (useName)
                addAsName(mSelectQuery,mTablePrefix,name);
        }
    }

    /**
     * The secondary level writes into the same builder, so its columns follow the primary columns,
     * separated by a comma.
     */
    public String getSelectQueryStatement(final boolean name)
    {
        StringBuilder mSelectQuery = new StringBuilder();
        generateSelectQueryStatement(mSelectQuery,name);
        if (mSecondaryLevelBuilder != null)
            mSecondaryLevelBuilder.generateSelectQueryStatement(mSelectQuery,name);
        return mSelectQuery.toString();
    }

    private void generateSelectQueryStatement(StringBuilder mSelectQuery,final boolean name)
    {
        addField(mSelectQuery, mFieldsPrefix, mIdField, name, "_ID");
        addField(mSelectQuery,mFieldsPrefix,mNameField,name,"_Name");
        // When mIconFieldsPrefix is set (transactions mode), icon columns come from that alias;
        // otherwise they come from the mode's own prefix.
        if (mIconFieldsPrefix.isEmpty())
        {
            addField(mSelectQuery, mFieldsPrefix, mIconField, name, "_Icon");
            addField(mSelectQuery, mFieldsPrefix, mIconColorField, name, "_IconColor");
        }
        else
        {
            addField(mSelectQuery,mIconFieldsPrefix,mIconField,name,"_Icon");
            addField(mSelectQuery,mIconFieldsPrefix,mIconColorField,name,"_IconColor");
        }
        // The currency field already includes its table alias, so an empty prefix is passed; when
        // aliased it becomes the table prefix plus _Currencies_ID.
        addField(mSelectQuery, "", mCurrenciesIdField,name, "_Currencies_ID");
    }

    /**
     * Adds this level's name and currency columns without aliases, then recurses into the
     * secondary level.
     */
    private void generateOrderByStatement(StringBuilder mSelectQuery)
    {
        addField(mSelectQuery, mFieldsPrefix, mNameField,false, "");
        addField(mSelectQuery, "", mCurrenciesIdField,false, "");
        if (mSecondaryLevelBuilder != null)
            mSecondaryLevelBuilder.generateOrderByStatement(mSelectQuery);
    }

    /**
     * Returns a comma-separated ORDER BY column list without aliases, starting with this level's
     * name and currency columns.
     */
    public String getOrderByStatement()
    {
        StringBuilder mSelectQuery = new StringBuilder();
        generateOrderByStatement(mSelectQuery);
        if (mSecondaryLevelBuilder != null)
            mSecondaryLevelBuilder.generateOrderByStatement(mSelectQuery);
        return mSelectQuery.toString();
    }

    public String getTablePrefix()
    {
        return mTablePrefix;
    }

    public void setTablePrefix(final String tablePrefix)
    {
        mTablePrefix = tablePrefix;
    }

    public String getValueField()
    {
        // When a secondary level is attached, its value field and currency expression are returned
        // instead of this level's.
        if (mSecondaryLevelBuilder != null)
            return mSecondaryLevelBuilder.mValueField;
        return mValueField;
    }

    public String getCurrencyExpression()
    {
        if (mSecondaryLevelBuilder != null)
            return mSecondaryLevelBuilder.mCurrencyExpression;
        return mCurrencyExpression;
    }

    public String getJoin()
    {
        return  mJoin;
    }

    public String getJoinFieldsPrefix()
    {
        return  mJoinFieldsPrefix;
    }

    public String getFieldsPrefix()
    {
        return mFieldsPrefix;
    }

    public String getIdField()
    {
        return mIdField;
    }

    public String getCurrenciesIdField()
    {
        return mCurrenciesIdField;
    }

    /**
     * Reuses an existing secondary builder and only resets its prefix and mode, so repeated calls
     * replace the second level rather than nesting a third. The secondary level is always set up
     * with isTo true.
     */
    public void attachSecondaryLevel(int mode,final String prefix)
    {
        if (mSecondaryLevelBuilder == null)
            mSecondaryLevelBuilder = new ExpandableReportBuilder();
        mSecondaryLevelBuilder.setTablePrefix(prefix);
        mSecondaryLevelBuilder.setMode(mode,true);
    }

    public void detachSecondaryLevel()
    {
        // After detaching, the value field, the currency expression and the generated statements
        // use this level alone.
        mSecondaryLevelBuilder = null;
    }
}
