/*
 * Builds SQLite aggregate queries over transactions for charts and turns a tapped chart entry into
 * filters for a transaction list. setMode calls afterModeChanged, which picks the grouping table
 * alias, id and name columns and any extra join. getSelectQuery combines those columns with the
 * WHERE text from getCondition, the "Periods" and "GlobalPeriods" joins from the two
 * BZPeriodFormatter instances, and subclass hooks for aggregate columns and HAVING. Amounts are
 * converted into the currency set by setCurrencyId. The field strings stay null until setMode
 * picks a listed mode, so a mode must be set before a query is built. createTransactionsFilters
 * and createCustomConditions rebuild the same restrictions for one entry, and showTransactions
 * sends them in an Intent.
 */
package bme.database.basecharts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.chartsmp.BZBarEntry;
import bme.database.chartsmp.BZHideableEntry;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.TransactionTypes;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.Calendar;

public class BaseChartDataset {
    /**
     * mPeriodFormatter serves the additional periodical split (the "Periods" join).
     * mGlobalPeriodFormatter serves the main mode (the "GlobalPeriods" join).
     * createTransactionsFilters later looks up ranges by range ID in whichever formatter built
     * them.
     */
    private BZPeriodFormatter mPeriodFormatter = new BZPeriodFormatter();
    private BZPeriodFormatter mGlobalPeriodFormatter = new BZPeriodFormatter();
    private int mMode;
    /**
     * -1 means no additional periodical split. Otherwise it holds a MODE_* resource id, compared
     * against R.string.bz_transactions and tested with > 0.
     */
    private int mAdditionalPeriodicalMode = -1;
    private String mIdField;
    private String mNameField;
    private long mCurrencyId;
    private long mBudgetTypeId;
    private String mCurrenciesIdField = " CB.Currencies_ID";
    /**
     * Converts an account-currency amount into the target currency, treating a missing rate as 1.
     * Example: with value 100, C rate 2 and CB rate 4, the result is 100 * 2 / 4 = 50.
     */
    private String mCurrencyExpression = " * COALESCE(C.Currencies_Rate, 1)"
            +  " / COALESCE(CB.Currencies_Rate, 1)";
    /**
     * Gives the detail amount scaled by the transaction's own rate. Subclasses receive it,
     * together with mCurrencyExpression, to build aggregates and HAVING clauses.
     */
    private String mValueField = "TD.TransactionDetails_CurrencyValue"
            + " * T.Transactions_CurrencyRate";
    /**
     * mFieldsPrefix, mIdField, mNameField and mJoin are set only by afterModeChanged. The prefix
     * is a table alias with its dot, such as "B.".
     */
    private String mFieldsPrefix;
    private String mJoin;

    /**
     * Modes are string resource IDs, so a mode value is compared directly against R.string values
     * in afterModeChanged and in createTransactionsFilters.
     */
    public final static int  MODE_PER_DAY = R.string.tab_planfact_days;
    public final static int  MODE_PER_WEEK = R.string.tab_planfact_weeks;
    public final static int  MODE_PER_MONTH = R.string.tab_planfact_months;
    public final static int  MODE_PER_QUARTER = R.string.tab_planfact_quarters;
    public final static int  MODE_PER_HALFYEAR = R.string.tab_planfact_six_months;
    public final static int  MODE_PER_YEAR = R.string.tab_planfact_years;
    public final static int  MODE_TRANSACTIONS = R.string.bz_transactions;
    public final static int  MODE_ACCOUNTS = R.string.bz_accounts;
    public final static int  MODE_BUDGET_ITEMS = R.string.bz_budget_items;
    public final static int  MODE_PROJECTS = R.string.bz_projects;
    public final static int  MODE_CURRENCIES = R.string.bz_currencies;
    public final static int  MODE_BUDGETS = R.string.bz_budgets;
    public final static int  MODE_CONTRACTORS = R.string.bz_contractors;
    public final static int  MODE_BUDGET_TYPES = R.string.bz_budget_types;
    public final static int  MODE_UNITS = R.string.bz_units;

    /**
     * Joins the non-empty parts with " AND " in this order: raw condition, restrictions, filter
     * conditions, budget-type clause. Example: raw "A.x=1", empty restrictions and filters "T.y=2"
     * give "A.x=1 AND T.y=2". When every part is empty the result is "". The before/after hooks
     * run around the build.
     */
    protected String getCondition( BZFilters _filters, String _conditionRaw, String _conditionRestrictions)
    {
        String selectCondition;
        StringBuilder builderCondition = new StringBuilder("");

        beforeGetCondition(_filters);

        if(_conditionRaw != null && !_conditionRaw.equals("")) {
            builderCondition.append(_conditionRaw);
        }
        if( _conditionRestrictions != null && !_conditionRestrictions.equals("")) {
            if(builderCondition.length() > 0)
                builderCondition.append(" AND ");
            builderCondition.append(_conditionRestrictions);
        }

        if(_filters != null) {
            selectCondition = _filters.getConditions(true);

            if(!selectCondition.equals("")) {
                if(builderCondition.length() > 0)
                    builderCondition.append(" AND ");

                builderCondition.append(selectCondition);
            }
        }

        // The budget-type clause is added only for a positive id. When the virtual
        // transaction-type filter contains own/shared entries, a row also matches through its
        // budget item's type, hence the OR over B and BI.
        if(mBudgetTypeId > 0) {
            if(builderCondition.length() > 0)
                builderCondition.append(" AND ");

            if(TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(_filters))) {
                builderCondition
                        .append("(")
                        .append("B.BudgetTypes_ID = ").append(mBudgetTypeId)
                        .append(" OR ")
                        .append("BI.BudgetTypes_ID = ").append(mBudgetTypeId)
                        .append(")");
            } else
                builderCondition.append("B.BudgetTypes_ID = ").append(mBudgetTypeId);
        }

        afterGetCondition(_filters);

        return builderCondition.toString();
    }

    /**
     * Returns the same WHERE text that getSelectQuery uses, without building the SELECT.
     */
    public String exportRestrictions(BZFilters _filters, String _conditionRaw) {
        return getCondition(_filters, _conditionRaw,  getSQLQueryRestrictions());
    }

    protected String getSelectQuery(Context _source, BZFilters _filters, String _conditionRaw)
    {
        String periodicalJoin;

        // The condition is built once and also handed to the period joins, so their period
        // subqueries see the same restrictions as the main query.
        String whereCondition = getCondition(_filters, _conditionRaw,  getSQLQueryRestrictions());

        // When the split is by transactions, periods are matched on the exact transaction time
        // (getTransactionsJoinCondition). Otherwise they are matched by the time range in
        // getPeriodicalJoinCondition.
        if(mAdditionalPeriodicalMode == R.string.bz_transactions) {
            periodicalJoin = mPeriodFormatter.getTransactionsJoin(_source, _filters, whereCondition, getTransactionsJoinCondition(), false, mBudgetTypeId);
        } else {
            periodicalJoin = mPeriodFormatter.getPeriodicalJoin(_source, mAdditionalPeriodicalMode, _filters, whereCondition, getPeriodicalJoinCondition());
        }

        //Main query
        String selectQuery = "SELECT "
                + mFieldsPrefix + mIdField + " AS Transactions_ID, "
                + mFieldsPrefix + mNameField + " AS Transactions_Name, "
                + mCurrenciesIdField + " AS Currencies_ID, "
                + getSQLQueryAggregates(_filters, mValueField, mCurrencyExpression)
                + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, _filters, "Periods")
                + " FROM Transactions T"
                + "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) "
                + "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
                + "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) "
                + "\t\tJOIN Currencies CB ON (CB.Currencies_ID = " + mCurrencyId + ") "
                + "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)"
                + "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)"
                + "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)     JOIN "
                        + "       ( SELECT " + mBudgetTypeId + " AS ID"
                        + "        ) AS Masters ON (1 = 1) "
                + "\t\t" + periodicalJoin
                + getGlobalPeriodJoin(_source, _filters, whereCondition)
                + mJoin;

        //Where
        if(whereCondition != null && !whereCondition.isEmpty()) {
            // WHERE is appended only when some condition exists. Otherwise every joined row is
            // aggregated.
            selectQuery += " WHERE " + whereCondition;
        }

        //Group by
        selectQuery += " GROUP BY " + mFieldsPrefix + mIdField + "  "
                + ", " + mFieldsPrefix + mNameField +"  "
                + ", " + mCurrenciesIdField
                + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, _filters, "Periods");

        //Having
        String resultsCondition = getSQLQueryAggregatesRestrictions(_filters, mValueField, mCurrencyExpression);
        // The HAVING clause comes from the subclass hook. The empty default adds nothing.
        if( !resultsCondition.equals("")) {
            selectQuery += " HAVING " + resultsCondition;
        }

        //Order by
        selectQuery += " ORDER BY " + mFieldsPrefix + mNameField +"  "
                + ", " + mFieldsPrefix + mIdField
                + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, _filters, "Periods");

        // The column order is id, name, currency id, then aggregates, then period fields.
        // getLongIdIndex, getStringNameIndex, getFloatValueIndex and getLongPeriodStartIndex read
        // the cursor by these positions (0, 1, 3, 4). Subclasses that change the layout must
        // override them.
        return selectQuery;
    }

    /**
     * Without an additional split (-1), GlobalPeriods are range-joined on transaction time, so the
     * main periods bucket the rows. With a split, the Periods join does the bucketing and
     * GlobalPeriods joins with ON (1 = 1). Transactions mode builds its join with
     * getTransactionsJoin; other modes use getPeriodicalJoin with the current mode.
     */
    private String getGlobalPeriodJoin(Context _source, BZFilters _filters, String _conditionRaw) {
        String rangeJoinCondition = mAdditionalPeriodicalMode == -1
                ? "AS GlobalPeriods ON (T.Transactions_Time"
                + " BETWEEN GlobalPeriods.RangeStart"
                + " AND GlobalPeriods.RangeEnd"
                + ")"
                : "AS GlobalPeriods ON (1 = 1)";

        return getMode() == R.string.bz_transactions
                ? mGlobalPeriodFormatter.getTransactionsJoin(_source, _filters, _conditionRaw, rangeJoinCondition, false, mBudgetTypeId)
                : mGlobalPeriodFormatter.getPeriodicalJoin(_source, getMode(), _filters, _conditionRaw, rangeJoinCondition);
    }

    /**
     * The three hooks default to "": no extra restriction, no HAVING and no aggregate columns.
     */
    protected String getSQLQueryRestrictions() {
        return "";
    }

    protected String getSQLQueryAggregatesRestrictions(BZFilters _filters, String valueField, String currencyExpression) {
        return "";
    }

    protected String getSQLQueryAggregates(BZFilters _filters, String valueField, String currencyExpression) {
        return "";
    }

    public BZPeriodFormatter getPeriodFormatter() {
        return mPeriodFormatter;
    }

    public BZPeriodFormatter getGlobalPeriodFormatter() {
        return mGlobalPeriodFormatter;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Fields are recomputed only when the mode actually changes. Setting the same mode again keeps
     * the current field strings.
     */
    public void setMode(int _mode) {
        if(mMode != _mode) {
            mMode = _mode;
            afterModeChanged(mMode);
        }
    }

    public void setAdditionalPeriodicalMode(int _mode) {
        mAdditionalPeriodicalMode = _mode;
    }

    public int getAdditionalPeriodicalMode() {
        return mAdditionalPeriodicalMode;
    }

    /**
     * Budgets, accounts, currencies and budget items use aliases the main query already joins, so
     * mJoin is empty for them. Budget types, projects, contractors and units add their own join.
     * Transactions mode names rows by RangeStart, while the period modes use RangeID for both id
     * and name. A mode not listed here leaves the previous values in place.
     */
    protected void afterModeChanged(int _mode)
    {
        if(_mode == R.string.bz_budgets) {
            mFieldsPrefix = "B.";
            mIdField = "Budgets_ID";
            mNameField = "Budgets_Name";
            mJoin = "";
        }
        else if(_mode == R.string.bz_budget_types) {
            mFieldsPrefix = "BT.";
            mIdField = "BudgetTypes_ID";
            mNameField = "BudgetTypes_Name";
            mJoin = "\t\tJOIN BudgetTypes BT ON (B.BudgetTypes_ID = BT.BudgetTypes_ID) ";
        }
        else if(_mode == R.string.bz_accounts) {
            mFieldsPrefix = "A.";
            mIdField = "Accounts_ID";
            mNameField = "Accounts_Name";
            mJoin = "";
        }
        else if(_mode == R.string.bz_currencies) {
            mFieldsPrefix = "C.";
            mIdField = "Currencies_ID";
            mNameField = "Currencies_Name";
            mJoin = "";
        }
        else if(_mode == R.string.bz_budget_items) {
            mFieldsPrefix = "BI.";
            mIdField = "BudgetItems_ID";
            mNameField = "BudgetItems_Name";
            mJoin = "";
        }
        else if(_mode == R.string.bz_projects){
            mFieldsPrefix = "P.";
            mIdField = "Projects_ID";
            mNameField = "Projects_Name";
            mJoin = "  JOIN Projects P ON (TD.Projects_ID = P.Projects_ID)";
        }
        else if(_mode == R.string.bz_contractors){
            mFieldsPrefix = "CS.";
            mIdField = "Contractors_ID";
            mNameField = "Contractors_Name";
            mJoin = "  JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID)";
        }
        else if(_mode == R.string.bz_units){
            mFieldsPrefix = "U.";
            mIdField = "Units_ID";
            mNameField = "Units_Name";
            mJoin = "\t\tJOIN Units U ON (TD.Units_ID = U.Units_ID)";
        }
        else if(_mode == R.string.bz_transactions){
            mFieldsPrefix = "GlobalPeriods.";
            mIdField = "RangeID";
            mNameField = "RangeStart";
            mJoin = "";
        }
        else if(_mode == R.string.tab_planfact_days || _mode == R.string.tab_planfact_weeks
                || _mode == R.string.tab_planfact_months || _mode == R.string.tab_planfact_quarters
                || _mode == R.string.tab_planfact_six_months || _mode == R.string.tab_planfact_years){
            mFieldsPrefix = "GlobalPeriods.";
            mIdField = "RangeID";
            mNameField = "RangeID";
            mJoin = "";
        }
    }

    public String getIdField() {
        return mIdField;
    }

    public String getCurrenciesIdField() {
        return mCurrenciesIdField;
    }

    public String getCurrencyExpression() {
        return mCurrencyExpression;
    }

    public void setCurrencyId(long _id) {
        mCurrencyId = _id;
    }

    public long getCurrencyId() {
        return mCurrencyId;
    }

    public void setBudgetTypeId(long _id) {
        mBudgetTypeId = _id;
    }

    /**
     * These indices match the column order produced by getSelectQuery.
     */
    protected int getStringNameIndex() {
        return 1;
    }

    protected int getLongIdIndex() {
        return 0;
    }

    protected int getFloatValueIndex() {
        return 3;
    }

    protected int getLongPeriodStartIndex() {
        return 4;
    }

    /**
     * A transaction falls into a period when its time lies within RangeStart and RangeEnd, both
     * ends included, since SQL BETWEEN is inclusive.
     */
    protected String getPeriodicalJoinCondition()
    {
        return " AS Periods"
                + " ON (T.Transactions_Time"
                + " BETWEEN Periods.RangeStart"
                + " AND Periods.RangeEnd"
                + ")";
    }

    /**
     * This join matches a period only when its start equals the transaction time exactly.
     */
    protected String getTransactionsJoinCondition() {
        return " AS Periods"
                + " ON (T.Transactions_Time"
                + " = Periods.RangeStart"
                + ")";
    }

    /**
     * Works on a copy of orientFilters, then adds date, planned, dimension, budget-type and sign
     * filters. The entry's data must be a String id. For period and transactions modes it is
     * parsed as an int range ID, so a non-numeric value throws NumberFormatException.
     */
    protected BZFilters createTransactionsFilters(Context _source, BZFilters orientFilters, Entry _entry, boolean plannedValue, boolean filterByDatetime, int _valueSign) {
        BZFilters bzFilters = new BZFilters();
        if(orientFilters != null)
        {
            bzFilters.copyFrom(orientFilters);
        }
        
        String zoneID = (String)_entry.getData();

        if(mMode == MODE_PER_DAY || mMode == MODE_PER_WEEK
                || mMode == MODE_PER_MONTH || mMode == MODE_PER_QUARTER
                || mMode == MODE_PER_HALFYEAR || mMode == MODE_PER_YEAR
                || mMode == MODE_TRANSACTIONS)
        {
            if(filterByDatetime) {
                int rangeIDInt = Integer.valueOf(zoneID);

                // Reads the range from the formatter that built it: the global one when there is
                // no additional split.
                BZPeriodFormatter.BZRange range = mAdditionalPeriodicalMode == -1 ? mGlobalPeriodFormatter.getRange(rangeIDInt) : mPeriodFormatter.getRange(rangeIDInt);
                if(range != null) {
                    Calendar start = range.getStart();
                    Calendar end = range.getEnd();

                    Calendar filterStart = bzFilters.getActiveCalendarValue("mDateTime", null);
                    Calendar filterEnd = bzFilters.getActiveCalendarValue("mDateTime_01", null);

                    // Narrows to the overlap of the existing date filter and the range by keeping
                    // the later start and the earlier end. Example: a filter of Jan 10–Mar 31 and
                    // a range of Jan 1–Jan 31 give Jan 10–Jan 31.
                    if(filterStart == null || !filterStart.after(start))
                        filterStart = start;
                    if(filterEnd == null || !filterEnd.before(end))
                        filterEnd = end;

                    bzFilters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, filterStart);
                    bzFilters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, filterEnd);
                }
            }
        }
        else {
            if( filterByDatetime ) {
                if(mAdditionalPeriodicalMode > 0) {
                    // For dimension modes, the range comes from the additional split. The range ID
                    // defaults to the entry's X value, and BZBarEntry and BZHideableEntry supply
                    // their own getRangeID.
                    int rangeIDInt = (int)_entry.getX();
                    if(BZBarEntry.class.isAssignableFrom(_entry.getClass())) {
                        rangeIDInt = ((BZBarEntry)_entry).getRangeID();
                    }
                    else if(BZHideableEntry.class.isAssignableFrom(_entry.getClass())) {
                        rangeIDInt = ((BZHideableEntry)_entry).getRangeID();
                    }
                    BZPeriodFormatter.BZRange range = mPeriodFormatter.getRange(rangeIDInt );
                    if(range != null) {
                        Calendar start = range.getStart();
                        Calendar end = range.getEnd();

                        Calendar filterStart = bzFilters.getActiveCalendarValue("mDateTime", null);
                        Calendar filterEnd = bzFilters.getActiveCalendarValue("mDateTime_01", null);

                        if(filterStart == null || !filterStart.after(start))
                            filterStart = start;
                        if(filterEnd == null || !filterEnd.before(end))
                            filterEnd = end;

                        bzFilters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, filterStart);
                        bzFilters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, filterEnd);
                    }
                }
                else if(orientFilters != null) {
                    // With no split, the original date filters are carried over unchanged.
                    bzFilters.addFilter(orientFilters.getFilter("mDateTime"));
                    bzFilters.addFilter(orientFilters.getFilter("mDateTime_01"));
                }
            }
        }
        bzFilters.addFilter("mPlanned", true, BZConditions.EQUAL, plannedValue);
        // The entry id string is set on a wrapper object and filtered with IN for the chosen
        // dimension. Currencies instead use a virtual EQUAL filter on the account currency column
        // C.Currencies_ID.
        if(mMode == MODE_BUDGET_ITEMS){
            BudgetItem budgetItem = new BudgetItem();
            budgetItem.setIDs(zoneID);

            bzFilters.addFilter("mBudgetItem", true, BZConditions.IN, budgetItem);
        }
        else if(mMode == MODE_PROJECTS){
            Project project = new Project();
            project.setIDs(zoneID);

            bzFilters.addFilter("mProject", true, BZConditions.IN, project);
        }
        else if(mMode == MODE_CONTRACTORS){
            Contractor contractor = new Contractor();
            contractor.setIDs(zoneID);

            bzFilters.addFilter("mContractor", true, BZConditions.IN, contractor);
        }
        else if(mMode == MODE_UNITS){
            Unit unit = new Unit();
            unit.setIDs(zoneID);

            bzFilters.addFilter("mUnit", true, BZConditions.IN, unit);
        }
        else if(mMode == MODE_ACCOUNTS){
            Account account = new Account();
            account.setIDs(zoneID);

            bzFilters.addFilter("mAccount", true, BZConditions.IN, account);
        }
        else if(mMode == MODE_CURRENCIES){
            Currency currency = new Currency();
            currency.setIDs(zoneID);

            bzFilters.addFilter("#Virtual_mAccountsCurrency", _source.getString(R.string.bz_currencies),
                                "Currencies_ID", "C", true, BZConditions.EQUAL, currency);
        }
        else if(mMode == MODE_BUDGETS){
            Budget budget = new Budget();
            budget.setIDs(zoneID);

            bzFilters.addFilter("mBudget", true, BZConditions.IN, budget);
        }
        else if(mMode == MODE_BUDGET_TYPES){
            BudgetType budgetType = new BudgetType();
            budgetType.setIDs(zoneID);

            bzFilters.addFilter("mBudgetType", true, BZConditions.IN, budgetType);
        }
        // The master budget type always goes in as a default value. A mBudgetType filter is added
        // only outside budget-types mode and when own/shared types are absent. In that other case
        // createCustomConditions adds the OR clause instead.
        if(mBudgetTypeId > 0) {
            bzFilters.addDefaultValue("masterBudgetTypeId", Long.valueOf(mBudgetTypeId));
            if(mMode != MODE_BUDGET_TYPES && !TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(bzFilters))) {
                BudgetType wrapper = new BudgetType();
                wrapper.setID(mBudgetTypeId);

                bzFilters.addFilter("mBudgetType", true, BZConditions.IN, wrapper);
            }
        }
        // Turning off date filtering also deactivates any date filters copied from orientFilters.
        if (!filterByDatetime) {
            bzFilters.setActive("mDateTime", false);
            bzFilters.setActive("mDateTime_01", false);
        }
        // A negative sign keeps detail amounts below 0 and a positive sign keeps those above 0.
        // Zero adds no amount filter.
        if(_valueSign < 0 ) {
                bzFilters.addFilter("mCurrencyValue", _source.getString(R.string.transaction_currency_value),
                        "TransactionDetails_CurrencyValue", "TD", true, BZConditions.LESS, Integer.valueOf(0));
        }
        else if(_valueSign > 0) {
            bzFilters.addFilter("mCurrencyValue", _source.getString(R.string.transaction_currency_value),
                    "TransactionDetails_CurrencyValue", "TD", true, BZConditions.GREATER, Integer.valueOf(0));
        }
        return bzFilters;
    }

    /**
     * Adds the same B-or-BI budget-type OR clause as getCondition when own/shared types are
     * selected. Otherwise it returns the input unchanged, which may be null.
     */
    protected String createCustomConditions(String _existingConditions, BZFilters _filters) {
        if(mBudgetTypeId > 0 && TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(_filters))) {
            if(_existingConditions != null && !_existingConditions.isEmpty())
                _existingConditions += " AND ";
            _existingConditions = (_existingConditions == null ? "" : _existingConditions)
                    + " (B.BudgetTypes_ID = " + mBudgetTypeId + " OR BI.BudgetTypes_ID = " + mBudgetTypeId + ")";
        }
        return _existingConditions;
    }

    /**
     * An Activity source starts the list with startActivityForResult under REQUEST_REFRESH_DATA,
     * so the result comes back to it. Any other Context starts the list without a result.
     */
    public void showTransactions(Class<?> _class, String className, Context _source, BZFilters orientFilters, String conditions, Entry _entry,
                                 Highlight h, boolean filterByDatetime, boolean plannedValue, int _valueSign) {
        Intent intent = new Intent(_source, _class);
        intent.putExtra("className", className);

        intent.putExtra("parentFilters", createTransactionsFilters(_source, orientFilters, _entry, plannedValue, filterByDatetime, _valueSign));
        // The SQL condition is derived from orientFilters, not from the filters just built for the
        // entry.
        intent.putExtra("sqlCondition", createCustomConditions(conditions, orientFilters));

        if(Activity.class.isAssignableFrom(_source.getClass()))
            ((Activity)_source).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        else
            _source.startActivity(intent);
    }


    /**
     * These hooks run after and before getCondition builds its text. By default they do nothing.
     */
    protected void afterGetCondition(BZFilters _filters) {

    }

    protected void beforeGetCondition(BZFilters _filters) {
    }
}
