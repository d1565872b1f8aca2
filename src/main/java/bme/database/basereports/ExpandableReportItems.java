/*
 * Builds a two-level expandable report over transactions, where each level groups by a mode: an
 * entity such as budget, account or currency, or a time period. getSelectQuery turns the current
 * mode, the filters and the subclass hooks into one grouped SQL query. mExpandableReportBuilder
 * supplies the grouped fields, joins and ordering, and mPeriodFormatter supplies period joins,
 * date ranges and row names. On clicks, createTransactionsFilters turns a group/child pair into
 * filters for a transaction list, or getClass picks the class the object editor opens. The
 * builder's mode is set in afterModeChanged, and getSelectQuery reads that state when it builds
 * the query.
 */
package bme.database.basereports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.TransactionTypes;
import bme.ui.help.HelpPopupWindow;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

import java.util.Calendar;

/**
 * Мотор для заполнения таблиц.
 */

public class ExpandableReportItems extends BZExpandableItems
{
    // режимы отображения отчета
    public static final int MODE_BUDGET_TYPES         = R.string.bz_budget_types;
    public static final int MODE_BUDGETS              = R.string.bz_budgets;
    public static final int MODE_ACCOUNTS             = R.string.bz_accounts;
    public static final int MODE_CURRENCIES           = R.string.bz_currencies;
    public static final int MODE_BUDGET_ITEMS         = R.string.bz_budget_items;
    public static final int MODE_PROJECTS             = R.string.bz_projects;
    public static final int MODE_CONTRACTORS          = R.string.bz_contractors;
    public static final int MODE_UNITS                = R.string.bz_units;
    public static final int MODE_TRANSACTIONS         = R.string.bz_transactions;
    /**
     * MODE_TRANSACTIONS and the six MODE_PER_* values are the periodical modes of
     * isModePeriodical. Their row IDs are cast to int and handed to BZPeriodFormatter for date
     * ranges and names, not used as database row ids.
     */
    public static final int MODE_PER_DAY              = R.string.tab_planfact_days;
    public static final int MODE_PER_WEEK             = R.string.tab_planfact_weeks;
    public static final int MODE_PER_MONTH            = R.string.tab_planfact_months;
    public static final int MODE_PER_QUARTER          = R.string.tab_planfact_quarters;
    public static final int MODE_PER_HALFYEAR         = R.string.tab_planfact_six_months;
    public static final int MODE_PER_YEAR             = R.string.tab_planfact_years;

    /**
     * Produces the grouped SELECT list, GROUP BY, ORDER BY and extra joins. afterModeChanged sets
     * its mode, and every getSelectQuery call attaches or detaches its secondary level.
     */
    private ExpandableReportBuilder mExpandableReportBuilder;
    /**
     * Builds the period joins and turns period row IDs into date ranges and names.
     * getPeriodFormatter exposes it so a child level can read the parent level's period ranges.
     */
    private BZPeriodFormatter mPeriodFormatter = new BZPeriodFormatter();

    /**
     * Points the builder at the Transactions table and switches on distinct ids in the base class
     * before any query is built.
     */
    public ExpandableReportItems()
    {
        mExpandableReportBuilder = new ExpandableReportBuilder();

        mExpandableReportBuilder.setTablePrefix("Transactions");

        setUseDistinctIds(true);
    }

    /**
     * Maps an entity mode to the class the object editor opens. Periodical and transaction modes
     * give null, and the callers then skip editing or leave out the Edit menu item. This private
     * overload takes an int and is separate from Object.getClass().
     */
    private Class getClass(int mode)
    {
        Class result = mode == MODE_BUDGET_TYPES ? BudgetType.class
                : mode == MODE_BUDGETS           ? Budget.class
                : mode == MODE_ACCOUNTS          ? Account.class
                : mode == MODE_CURRENCIES        ? Currency.class
                : mode == MODE_BUDGET_ITEMS      ? BudgetItem.class
                : mode == MODE_PROJECTS          ? Project.class
                : mode == MODE_CONTRACTORS       ? Contractor.class
                : mode == MODE_UNITS             ? Unit.class
                : null;

        return result;
    }

    /**
     * Narrows filters to the row with id groupId in the given mode. Budget types, budgets and
     * accounts pass a shell object carrying only the id. Budget items, projects, contractors and
     * units pass the bare id. Currencies use a virtual filter with EQUAL. Periodical modes add
     * nothing here; createTransactionsFilters handles their range as dates.
     */
    private void addFilter(Context context, BZFilters filters, int mode, long groupId)
    {
        if (mode == MODE_BUDGET_TYPES) {

            BudgetType budgetType = new BudgetType();
            budgetType.setID(groupId);

            filters.addFilter("mBudgetType",
                    true,
                    BZConditions.IN,
                    budgetType);

        } else if (mode == MODE_BUDGETS) {

            Budget budget = new Budget();
            budget.setID(groupId);

            filters.addFilter("mBudget",
                    true,
                    BZConditions.IN,
                    budget);

        } else if (mode == MODE_ACCOUNTS) {

            Account account = new Account();
            account.setID(groupId);

            filters.addFilter("mAccount",
                    true,
                    BZConditions.IN,
                    account);

        } else if (mode == MODE_CURRENCIES) {

            // Declares a virtual filter labelled with the currencies string and bound to
            // Currencies_ID under alias C, which getSelectQuery joins as the account's currency.
            filters.addFilter(
                    "#Virtual_mAccountsCurrency",
                    context.getString(R.string.bz_currencies),
                    "Currencies_ID",
                    "C",
                    true,
                    BZConditions.EQUAL,
                    groupId);

        } else if (mode == MODE_BUDGET_ITEMS) {

            filters.addFilter("mBudgetItem",
                    true,
                    BZConditions.IN,
                    groupId);

        } else if (mode == MODE_PROJECTS) {

            filters.addFilter("mProject",
                    true,
                    BZConditions.IN,
                    groupId);

        } else if (mode == MODE_CONTRACTORS) {

            filters.addFilter("mContractor",
                    true,
                    BZConditions.IN,
                    groupId);

        } else if (mode == MODE_UNITS) {

            filters.addFilter("mUnit",
                    true,
                    BZConditions.IN,
                    groupId);

        }
    }

    /**
     * Builds the filter set for the transactions behind one report cell. It copies the parent
     * filters and sets a date range when either level is periodical. It then limits planned or
     * actual, matches the group row in the parent level's mode and the child row in this level's
     * mode, and limits to the child's currency. With a master budget type it may also limit to
     * that type.
     */
    protected BZFilters createTransactionsFilters(Context context, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group, BZExpandableItem child, boolean actual, boolean planned, boolean withDateRange)
    {
        BZFilters filters = new BZFilters();
        long groupId = group.getID();
        long childId = child.getID();
        Currency currency = ((ExpandableReportItem)child).getCurrency();

        int parentMode = parentExpandableItems.getMode();
        int mode = getMode();

        if (parentFilters != null)
            filters.copyFrom(parentFilters);

        // If either level is periodical, the child level's period is used when this mode is
        // periodical, otherwise the group's period from the parent level. With withDateRange false
        // nothing is set here, and the date filters are switched off at the end.
        if (isModePeriodical(mode) || isModePeriodical(parentMode))
        {
            if (withDateRange)
            {
                Calendar modeStart;
                Calendar modeEnd;

                if (isModePeriodical(mode)) {
                    // выбрали дочерний (периодичный) узел в дереве
                    modeStart = mPeriodFormatter.getStartDateOfRange((int) childId, mode);
                    modeEnd = mPeriodFormatter.getEndDateOfRange((int) childId, mode);
                } else {
                    // выбрали родительский (непериодичный) узел в дереве
                    modeStart = ((ExpandableReportItems)parentExpandableItems).getPeriodFormatter().getStartDateOfRange((int) groupId, parentMode);
                    modeEnd = ((ExpandableReportItems)parentExpandableItems).getPeriodFormatter().getEndDateOfRange((int) groupId, parentMode);
                }

                // сужаем еще и период на вынимаемые транзакции - по периоду дерева в репорте

                BZFilter parentDateStartFilter = parentFilters != null ? parentFilters.getFilter("mDateTime") : null;
                if (parentDateStartFilter != null && parentDateStartFilter.getActive()) {
                    // The parent's date filter values must be Calendar instances, or these casts
                    // throw.
                    Calendar modeStart_01 = (Calendar)parentDateStartFilter.getValue();
                    if (modeStart_01.after(modeStart))
                        modeStart = modeStart_01;
                }

                BZFilter parentDateEndFilter = parentFilters != null ? parentFilters.getFilter("mDateTime_01") : null;
                if (parentDateEndFilter != null && parentDateEndFilter.getActive()) {
                    Calendar modeEnd_01 = (Calendar)parentDateEndFilter.getValue();
                    if (modeEnd_01.before(modeEnd))
                        modeEnd = modeEnd_01;
                }

                // mDateTime holds the start with >= and mDateTime_01 holds the end with <=. The
                // parent branch below and the final switch-off read the same two names.
                filters.addFilter("mDateTime",
                        true,
                        BZConditions.GREATER_OR_EQUAL,
                        modeStart);

                filters.addFilter("mDateTime_01",
                        true,
                        BZConditions.LESS_OR_EQUAL,
                        modeEnd);
            }
        }
        else
        {
            // период берем из родительских фильтров

            if (withDateRange && parentFilters != null)
            {
                filters.addFilter(parentFilters.getFilter("mDateTime"));
                filters.addFilter(parentFilters.getFilter("mDateTime_01"));
            }

        }

        // Trace of the four cases: actual only gives mPlanned = false, planned only gives mPlanned
        // = true, both add no filter, and neither gives mPlanned = false.
        if (!actual || !planned)
        {
            filters.addFilter(
                    "mPlanned",
                    true,
                    BZConditions.EQUAL,
                    planned);
        }

        // For a budgets-by-month report, the group id becomes a budget filter. The month child
        // adds nothing here because its range was already set as dates above.
        addFilter(context, filters, parentMode, groupId);
        addFilter(context, filters, mode, childId);

        // Limits the list to transactions whose account currency is the child row's currency.
        filters.addFilter(
                "mAccountsCurrency",
                true,
                BZConditions.IN,
                currency);

        // A positive master id is recorded as the masterBudgetTypeId default. It also filters by
        // that budget type unless a level already groups by budget type or the virtual transaction
        // type filter includes own-shared. In the own-shared case the type limit is the OR
        // condition from createCustomConditions.
        long defaultBudgetTypeId = getMasterId();
        if (defaultBudgetTypeId > 0)
        {
            filters.addDefaultValue("masterBudgetTypeId", defaultBudgetTypeId);

            // если это не дерево по БТ, и не дважды общий, тогда фильтруем БТ
            if (                       mode != MODE_BUDGET_TYPES &&
                parentMode != MODE_BUDGET_TYPES &&
                !TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
            {
                BudgetType budgetType = new BudgetType();
                budgetType.setID(defaultBudgetTypeId);

                filters.addFilter("mBudgetType",
                        true,
                        BZConditions.IN,
                        budgetType);
            }
        }

        // Without a date range the date filters stay in the set but inactive. This also covers
        // date filters copied from the parent, so the permanent transactions list sees no period.
        if (!withDateRange) {
            filters.setActive("mDateTime", false);
            filters.setActive("mDateTime_01", false);
        }

        return filters;
    }

    /**
     * Opens the object editor for the given object using this level's mode. For periodical modes
     * getClass gives null and nothing is started.
     */
    @Override
    public void editObject(Activity activity, BZFilters parentFilters, BZObject object)
    {
        Class classOfObject = getClass(getMode());
        if (classOfObject != null) {
            Intent intent = new Intent(activity, ObjectEditorActivity.class);
            intent.putExtra("className", classOfObject.getName());
            intent.putExtra("objectID", object.getID());
            intent.putExtra("activityID", "edit");
            activity.startActivity(intent);
        }
    }

    /**
     * Gives null unless there is a master budget type and the virtual transaction type filter has
     * own-shared. In that case a row matches when the budget's or the budget item's budget type
     * is the master one.
     */
    protected String createCustomConditions(BZFilters filters)
    {
        // Example: with master id 5 the result is ( B.BudgetTypes_ID = 5   OR BI.BudgetTypes_ID =
        // 5), so either the budget or the budget item may carry the master type.
        String result = null;

        if (getMasterId() > 0 && TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
        {
            long budgetTypeId = getMasterId();
            result =
                    " ( "
                            + "B.BudgetTypes_ID = "  + budgetTypeId
                            + "   OR "
                            + "BI.BudgetTypes_ID = " + budgetTypeId
                            + ")";
        }

        return result;
    }

    /**
     * Starts activityClass for the list class listOfTransactions. It passes filters from
     * createTransactionsFilters and the own-shared budget-type condition, and waits for a result
     * under REQUEST_REFRESH_DATA. Here the flags come as withDateRange, actual, planned;
     * createTransactionsFilters takes them as actual, planned, withDateRange.
     */
    private void showTransactions(
            Class<?> activityClass,
            String listOfTransactions,
            Activity activity,
            BZFilters parentFilters,
            BZExpandableItems parentExpandableItems,
            BZExpandableItem group,
            BZExpandableItem child,
            boolean withDateRange,
            boolean actual,
            boolean planned)
    {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("className", listOfTransactions);
        intent.putExtra("parentFilters", createTransactionsFilters(activity,
                parentFilters,
                parentExpandableItems,
                group,
                child,
                actual,
                planned,
                withDateRange));
        intent.putExtra("sqlCondition", createCustomConditions(parentFilters));
        activity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Запускаем создание новой транзакции.
     */
    @Override
    public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters parentFilters)
    {
        // A missing filter set is replaced by an empty one so the default account has somewhere to
        // go.
        if (parentFilters == null) {
            parentFilters = new BZFilters();
        }

        // Looks up the frequently used account for the master id. Only a positive id is stored as
        // the default mAccount for the new transaction.
        long accountId = new Account(false).getFrequentlyUsedAccountId(databaseHelper, getMasterId());

        if (accountId > 0) {
            parentFilters.addDefaultValue("mAccount", accountId, true);
        }

        Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", Transaction.class.getName());
        // An objectID of -1 together with the edit activity id is how this method asks the editor
        // for a new transaction.
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");
        intent.putExtra("parentFilters", parentFilters);
        // Only an Activity can wait for a result, so any other context starts the editor without
        // the refresh request code.
        if (Activity.class.isAssignableFrom(context.getClass())) {
            ((Activity)context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Default tap action. An active mPlanned parent filter picks planned only or actual only,
     * otherwise both are shown. The two canShow hooks let subclasses change the choice, and the
     * list keeps the cell's date range.
     */
    private void showTransactions(Activity activity, View viewForPopupMenu, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group, BZExpandableItem child)
    {
        // предпочтения по выбору транзакций: из панелей предпочтения, и если не заданы, то по всем
        boolean actual = true;

        BZFilter plannedFilter;
        boolean planned = true;

        if (parentFilters != null)
        {
            plannedFilter = parentFilters.getFilter("mPlanned");
            // Example: an active mPlanned of true gives planned true and actual false. An inactive
            // or absent filter keeps both true.
            if (plannedFilter != null && plannedFilter.getActive())
            {
                planned = (Boolean)plannedFilter.getValue();
                actual = !planned;
            }
        }

        Class<?> activityClass = TransactionsActivity.class;
        boolean isActual = canShowActualTransactionsOnDefaultAction(actual, parentFilters);
        boolean isPlanned = canShowPlannedTransactionsOnDefaultAction(planned, parentFilters);
        showTransactions(activityClass, Transactions.class.getName(), activity, parentFilters, parentExpandableItems, group, child, true, isActual, isPlanned);
    }

    /**
     * A tap on a child row lists its transactions, and a long tap opens the choice menu.
     */
    @Override
    public void onChildClick(Activity activity, View viewForPopupMenu, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group, BZExpandableItem child)
    {
        showTransactions(activity, viewForPopupMenu, parentFilters, parentExpandableItems, group, child);
    }

    @Override
    public void onChildLongClick(Activity activity, View viewForPopupMenu, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group, BZExpandableItem child) {
        showPopupMenu(activity, viewForPopupMenu, parentFilters, parentExpandableItems, group, child);
    }

    /**
     * Group rows belong to the parent level, so the editor class comes from the parent's mode.
     * Periodical parents give null and nothing opens.
     */
    @Override
    public void onGroupLongClick(Activity activity, View viewForPopupMenu, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group) {

        int mode = parentExpandableItems.getMode();
        Class classOfObject = getClass(mode);
        if (classOfObject != null) {
            Intent intent = new Intent(activity, ObjectEditorActivity.class);
            intent.putExtra("className", classOfObject.getName());
            intent.putExtra("objectID", group.getID());
            intent.putExtra("activityID", "edit");
            activity.startActivity(intent);
        }

    }

    /**
     * Builds the long-tap menu for a child row. Actual appears only when actual is allowed,
     * Planned and Permanent only when planned is, and Edit only for entity modes; Help is always
     * added. Reading the flags repeats the logic of the default tap action.
     */
    private void showPopupMenu(Activity activity, View viewForPopupMenu, BZFilters parentFilters, BZExpandableItems parentExpandableItems, BZExpandableItem group, BZExpandableItem child)
    {
        // предпочтения по выбору транзакций: из панелей предпочтения, и если не заданы, то по всем
        boolean actual = true;

        BZFilter plannedFilter;
        boolean planned = true;

        if (parentFilters != null)
        {
            plannedFilter = parentFilters.getFilter("mPlanned");
            if (plannedFilter != null && plannedFilter.getActive())
            {
                planned = (Boolean)plannedFilter.getValue();
                actual = !planned;
            }
        }

        PopupMenu popup = new PopupMenu(activity, viewForPopupMenu);
        Menu menu = popup.getMenu();

        // Each item uses its string resource id as its menu id, and the listener below matches on
        // that id.
        if (actual) menu.add(Menu.NONE, R.string.context_menu_planned_transactions_actual, 1, R.string.context_menu_planned_transactions_actual);
        if (planned) menu.add(Menu.NONE, R.string.context_menu_planned_transactions_planned, 2, R.string.context_menu_planned_transactions_planned);
        if (planned) menu.add(Menu.NONE, R.string.context_menu_planned_transactions_permanent, 3, R.string.context_menu_planned_transactions_permanent);

        Class classOfObject = getClass(getMode());
        if (classOfObject != null) menu.add(Menu.NONE, R.string.menu_edit, 4, R.string.menu_edit);

        menu.add(Menu.NONE, R.string.context_menu_help, 5, R.string.context_menu_help);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == R.string.context_menu_planned_transactions_actual) {
                    showTransactions(TransactionsActivity.class, Transactions.class.getName(), activity, parentFilters, parentExpandableItems, group, child, true, true, false);
                } else if (id == R.string.context_menu_planned_transactions_planned) {
                    showTransactions(TransactionsActivity.class, Transactions.class.getName(), activity, parentFilters, parentExpandableItems, group, child, true, false, true);
                } else if (id == R.string.context_menu_planned_transactions_permanent) {
                    // The permanent list drops the date range and passes both flags true, so
                    // createTransactionsFilters adds no mPlanned filter and switches off the
                    // copied dates.
                    showTransactions(PermanentTransactionsActivity.class, PermanentTransactions.class.getName(), activity, parentFilters, parentExpandableItems, group, child, false, true, true);
                } else if (id == R.string.menu_edit) {
                    // Edits the child row with this level's mode, while onGroupLongClick edits the
                    // group row with the parent's mode.
                    editObject(activity, parentFilters, child);
                } else if (id == R.string.context_menu_help) {
                    // The anchor view is cast to ViewGroup for the help window, so it must be one.
                    new HelpPopupWindow(activity).show((ViewGroup)viewForPopupMenu);
                }

                // Returns true for every click, including ids that match no branch.
                return true;
            }
        });

        popup.show();
    }

    /**
     * This method and the hooks below are extension points. The base report adds no extra join,
     * aggregates, HAVING text or WHERE restrictions, and keeps the actual and planned choice as
     * read from the filters.
     */
    protected String getSQLQueryJoin()
    {
        return "";
    }

    protected String getPeriodicalJoinCondition()
    {
        // Joins each transaction to the period row whose range contains its time. Every mode
        // except MODE_TRANSACTIONS uses this join.
        return " AS Periods ON (T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd)";
    }

    protected String getTransactionsJoinCondition()
    {
        // For MODE_TRANSACTIONS a period row matches a transaction only when the row's start
        // equals the transaction time.
        return " AS Periods ON (T.Transactions_Time = Periods.RangeStart)";
    }

    protected boolean canShowActualTransactionsOnDefaultAction(boolean actual, BZFilters parentFilters)
    {
        return actual;
    }

    protected boolean canShowPlannedTransactionsOnDefaultAction(boolean planned, BZFilters parentFilters)
    {
        return planned;
    }

    protected String getSQLQueryAggregates(BZEditable filters, String field, String currencyExp)
    {
        return "";
    }

    protected String getSQLQueryAggregatesRestrictions(BZEditable filters, String field, String currencyExp)
    {
        return "";
    }

    protected String getSQLQueryRestrictions()
    {
        return "";
    }

    /**
     * Appends the master budget-type limit to a condition being built, with AND when text is
     * already there. With own-shared types either the budget or the budget item may carry the
     * master type; otherwise only the budget counts. Example: an empty condition and master id 5
     * without own-shared gives B.BudgetTypes_ID = 5.
     */
    @Override
    public void onReadyGetCondition(StringBuilder condition, BZFilters filters)
    {
        long masterId = getMasterId();

        if (masterId > 0)
        {
            if (condition.length() > 0) {
                condition.append(" AND ");
            }

            if (TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters))) {
                condition.append("(");
                condition.append("B.BudgetTypes_ID = ").append(masterId);
                condition.append(" OR ");
                condition.append("BI.BudgetTypes_ID = ").append(masterId);
                condition.append(")");
            } else {
                condition.append("B.BudgetTypes_ID = ").append(masterId);
            }
        }
    }

    /**
     * Budget item, project and unit ids are read from the transaction details alias TD, and every
     * other field from the transactions alias T.
     */
    @Override
    protected String getTableAliasForField(String field)
    {
        return !field.equals("BudgetItems_ID")
            && !field.equals("Projects_ID")
            && !field.equals("Units_ID")     ?
            "T" :
            "TD";
    }

    /**
     * Example: restrictions X and condition Y give "X AND  Y". Empty restrictions and condition Y
     * give " Y". A null or empty condition returns the restrictions alone.
     */
    private String getWhereCondition(String customCondition)
    {
        String additionalRestrictions = getSQLQueryRestrictions();
        String whereCondition = additionalRestrictions;

        if (customCondition != null && !customCondition.isEmpty())
        {
            if (!additionalRestrictions.isEmpty())
                whereCondition += " AND ";

            whereCondition += " " + customCondition;
        }

        return whereCondition;
    }

    /**
     * Assembles the report query. The SELECT holds the builder's grouped fields plus the
     * aggregates. FROM joins transactions to accounts, currencies, budgets, details, budget items
     * and their types, a one-row Masters table, the period join and the builder's joins. WHERE,
     * GROUP BY on the same grouped fields, HAVING and ORDER BY follow.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable filters, String customOrdering, String customCondition)
    {
        // WHERE
        String whereCondition = getWhereCondition(customCondition);

        // FROM
        String periodicalJoin;
        // MODE_TRANSACTIONS uses the equality join and also hands over the master id. Every other
        // mode, entity or periodical, uses the range join. Both period joins receive the filters
        // and the WHERE text.
        if (getMode() == MODE_TRANSACTIONS) {
            periodicalJoin = mPeriodFormatter.getTransactionsJoin(
                    databaseHelper.getContext(),
                    (BZFilters)filters,
                    whereCondition,
                    getTransactionsJoinCondition(),
                    true,
                    getMasterId());
        }
        else {
            periodicalJoin = mPeriodFormatter.getPeriodicalJoin(
                    databaseHelper.getContext(),
                    getMode(),
                    (BZFilters)filters,
                    whereCondition,
                    getPeriodicalJoinCondition());
        }

        // With select-tree-at-once, the children's mode is attached as a second level named
        // Secondary so one query returns both levels. Otherwise the builder covers only this
        // level.
        if (getSelectTreeAtOnce()) {
            mExpandableReportBuilder.attachSecondaryLevel(getChildrensMode(), "Secondary");
        } else {
            mExpandableReportBuilder.detachSecondaryLevel();
        }

        String tableExpression = "Transactions";
        String tablePrefix = "T";

        String valueField = mExpandableReportBuilder.getValueField();
        String currencyExp = mExpandableReportBuilder.getCurrencyExpression();

        String select = "SELECT " + mExpandableReportBuilder.getSelectQueryStatement(true) + ", " + getSQLQueryAggregates(filters, valueField, currencyExp);

        // The cross join with a one-row subquery exposes the master id as Masters.ID to the other
        // parts of the query.
        String from = " FROM " + tableExpression + " " + tablePrefix
                + "\t\tJOIN Accounts A ON (A.Accounts_ID = " + tablePrefix + ".Accounts_ID) "
                + "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
                + "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) "
                + "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) "
                + "\t\tJOIN TransactionDetails TD ON (" + tablePrefix + ".Transactions_ID = TD.Transactions_ID)"
                + "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)"
                + "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)     JOIN        ( SELECT " + getMasterId() + " AS ID        ) AS Masters ON (1 = 1) "
                + periodicalJoin
                + mExpandableReportBuilder.getJoin()
                + getSQLQueryJoin();

        String where = whereCondition;
        // Empty parts get no keyword, so WHERE and HAVING appear only when they have text.
        if(where.equals("") == false)
            where = " WHERE " + where;

        String groupBy = " GROUP BY " + mExpandableReportBuilder.getSelectQueryStatement(false);

        String having = getSQLQueryAggregatesRestrictions(filters, valueField, currencyExp);
        if(having.equals("") == false)
            having = " HAVING " + having;

        String orderBy = " ORDER BY " + mExpandableReportBuilder.getOrderByStatement();

        String query = select + from + where + groupBy + having + orderBy;

        return query;
    }

    /**
     * Keeps the builder's mode in step with this level. The second argument is true when the tree
     * is loaded one level at a time.
     */
    @Override
    protected void afterModeChanged(BZExpandableListAdapter adapter, int newMode)
    {
        mExpandableReportBuilder.setMode(newMode, !getSelectTreeAtOnce());
    }

    /**
     * Gives the prefix used to link this level to its children: the builder's join fields prefix,
     * or its plain fields prefix when that is empty.
     */
    public String getMasterChildJoinPrefix(){
        return mExpandableReportBuilder.getJoinFieldsPrefix().isEmpty() ?
                mExpandableReportBuilder.getFieldsPrefix() :
                mExpandableReportBuilder.getJoinFieldsPrefix();
    }

    public String getIdField() {
        return mExpandableReportBuilder.getIdField();
    }

    public String getCurrenciesIdField() {
        return mExpandableReportBuilder.getCurrenciesIdField();
    }

    public String getCurrencyExpression() {
        return mExpandableReportBuilder.getCurrencyExpression();
    }


    /**
     * Group rows are named in the adapter's mode, so a period group shows a period label instead
     * of an entity name.
     */
    @Override
    public void setupGroupViewItem(BZExpandableListAdapter adapter, int groupPosition, View view, BZNamedObject object, int mode)
    {
        String name = getLongName(adapter.getContext(), (ExpandableReportItem<?>)object, adapter.getMode());

        IconTextView itemNameView = (IconTextView) view.findViewById(R.id.item_name);
        itemNameView.setIconText(object.getIcon(), object.getIconColor(), 0, name);
        itemNameView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    /**
     * Child rows are named in the adapter's children mode. A checkbox, when the layout has one,
     * carries the object as its tag so the adapter's shared listener knows which row changed.
     */
    @Override
    public void setupChildViewItem(BZExpandableListAdapter adapter, int groupPosition, View view, BZNamedObject object, int childPosition, int mode)
    {
        String name = getLongName(adapter.getContext(), (ExpandableReportItem<?>)object, adapter.getChildrensMode());

        IconTextView itemNameView = (IconTextView) view.findViewById(R.id.item_name);
        itemNameView.setIconText(object.getIcon(), object.getIconColor(), 0, name);
        itemNameView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

        CheckBox itemCheckedView = (CheckBox) view.findViewById(R.id.item_checked);
        if (itemCheckedView != null){
            itemCheckedView.setTag(object);
            itemCheckedView.setChecked(object.getChecked());
            itemCheckedView.setOnCheckedChangeListener(adapter.getCheckBoxOnCheckedChangeListener());
        }
    }

    /**
     * Periodical and transaction modes name a row from its ID through the period formatter. Entity
     * rows supply their own long name.
     */
    protected String getLongName(Context context, ExpandableReportItem<?> item, int mode)
    {
        return (mode == MODE_PER_DAY ||
                mode == MODE_PER_WEEK ||
                mode == MODE_PER_MONTH ||
                mode == MODE_PER_QUARTER ||
                mode == MODE_PER_HALFYEAR ||
                mode == MODE_PER_YEAR ||
                mode == MODE_TRANSACTIONS) ?
                mPeriodFormatter.getLongName(context, (int)item.getID(), mode) :
                item.getLongName(context);
    }

    public String getPeriodRangeString(int periodType)
    {
        return mPeriodFormatter.getPeriodRangeString(periodType);
    }

    /**
     * A child level's createTransactionsFilters reads this to get the group's period range.
     */
    public BZPeriodFormatter getPeriodFormatter() {
        return mPeriodFormatter;
    }

    /**
     * MODE_TRANSACTIONS counts as periodical because its rows also stand for formatter time
     * ranges, not database records.
     */
    public static boolean isModePeriodical(int mode)
    {
        return mode == MODE_PER_DAY ||
                mode == MODE_PER_WEEK ||
                mode == MODE_PER_MONTH ||
                mode == MODE_PER_QUARTER ||
                mode == MODE_PER_HALFYEAR ||
                mode == MODE_PER_YEAR ||
                mode == MODE_TRANSACTIONS;
    }
}
