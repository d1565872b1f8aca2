/*
 * Models a budget account both as a database row and as an XML element, and drives its editor
 * screen, its list display and its SQL lookups. Nested references (budget, currency, SMS tune,
 * default budget items, contractors, units, project and financial institution) are held as objects
 * whose IDs map to foreign-key columns through initDBFieldsMap. initNestedObjectsOnDemand makes
 * sure each of these objects exists, and setDefaultValues gives each one a usable ID before it is
 * used. Editor hooks such as initFields, afterFieldChanged, improveParentFilters and
 * setDependendDefaultValues react to field keys, and those keys must match the field names
 * exactly. Query helpers build SQL by string concatenation, read one row through getCursor, and
 * call closeDatabase only after a non-null cursor has been closed.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AccountIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.spinner.IconSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.appwidgets.Messages;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class Account extends BZCodedObject {

    // переменные класса
    @Element(required = false, type = XMLNamedObject.class)
    private Budget mBudget;
    /**
     * Each Element is marked not required, so an XML record may omit any of these values.
     */
    @Element(required = false, type = XMLCodedObject.class)
    private Currency mCurrency;
    @Element(required = false)
    private double mCreditLimit;
    @Element(required = false)
    private String mNumber;
    @Element(required = false, type = XMLNamedObject.class)
    private SMSTune mSMSTune;
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultIncomeBudgetItem;
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultOutcomeBudgetItem;
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultTransferBudgetItem;
    @Element(required = false, type = XMLCodedObject.class)
    private Project mDefaultProject;
    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mDefaultIncomeContractor;
    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mDefaultOutcomeContractor;
    @Element(required = false, type = XMLCodedObject.class)
    private Unit mDefaultIncomeUnit;
    @Element(required = false, type = XMLCodedObject.class)
    private Unit mDefaultOutcomeUnit;
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mCommissionBudgetItem;
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mCorrectionBudgetItem;
    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mFinancialInstitution;
    /**
     * Boxed Boolean so it can be an optional XML element; every constructor starts it as false,
     * and isFlexArchived unboxes it.
     */
    @Element(required = false)
    private Boolean mClosed;

    // Конструкторы
    public Account(final String code,
                   final String name,
                   final Budget budget,
                   final Currency currency,
                   final SMSTune smsTune,
                   final Project defProject,
                   final BudgetItem defIncomeBudgetItem,
                   final BudgetItem defOutcomeBudgetItem,
                   final BudgetItem defTransferBudgetItem,
                   final Contractor defOutcomeContractor) {
        // This form sets only the outcome default contractor. It leaves the income contractor,
        // both units, the commission and correction items and the financial institution null until
        // initNestedObjectsOnDemand fills them with empty objects.
        super(code, name);
        mSMSTune = smsTune;
        mBudget = budget;
        mCurrency = currency;
        mDefaultProject = defProject;
        mDefaultOutcomeContractor = defOutcomeContractor;
        mDefaultIncomeBudgetItem = defIncomeBudgetItem;
        mDefaultOutcomeBudgetItem = defOutcomeBudgetItem;
        mDefaultTransferBudgetItem = defTransferBudgetItem;
        mCreditLimit = 0;
        // getFirstNumber calls isEmpty on mNumber, so it starts as an empty string rather than
        // null.
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * This form uses the single defBudgetItem for all five budget-item roles. It uses
     * defContractor for the income contractor, the outcome contractor and the financial
     * institution, and defUnit for both units.
     */
    public Account(final String code,
                   final String name,
                   final Budget budget,
                   final Currency currency,
                   final SMSTune smsTune,
                   final Project defProject,
                   final BudgetItem defBudgetItem,
                   final Contractor defContractor,
                   final Unit defUnit) {
        super(code, name);
        mSMSTune = smsTune;
        mBudget = budget;
        mCurrency = currency;
        mDefaultProject = defProject;
        mDefaultOutcomeContractor = defContractor;
        mDefaultIncomeContractor = defContractor;
        mDefaultIncomeBudgetItem = defBudgetItem;
        mDefaultOutcomeBudgetItem = defBudgetItem;
        mDefaultTransferBudgetItem = defBudgetItem;
        mCorrectionBudgetItem = defBudgetItem;
        mCommissionBudgetItem = defBudgetItem;
        mFinancialInstitution = defContractor;
        mDefaultIncomeUnit = defUnit;
        mDefaultOutcomeUnit = defUnit;
        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * Builds every nested reference as a fresh empty object, so editor hooks and setDefaultValues
     * can dereference them straight away.
     */
    public Account() {
        mSMSTune = new SMSTune();
        mBudget = new Budget();
        mCurrency = new Currency();
        mDefaultIncomeContractor = new Contractor();
        mDefaultOutcomeContractor = new Contractor();
        mDefaultProject = new Project();
        mDefaultIncomeBudgetItem = new BudgetItem();
        mDefaultOutcomeBudgetItem = new BudgetItem();
        mDefaultTransferBudgetItem = new BudgetItem();
        mDefaultIncomeUnit = new Unit();
        mDefaultOutcomeUnit = new Unit();
        mCommissionBudgetItem = new BudgetItem();
        mCorrectionBudgetItem = new BudgetItem();
        mFinancialInstitution = new Contractor();
        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * Only replaces references that are null and keeps any already present; it is the counterpart
     * of Account(false), which leaves every nested field null.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
        if (null == mSMSTune) mSMSTune = new SMSTune();
        if (null == mBudget) mBudget = new Budget();
        if (null == mCurrency) mCurrency = new Currency();
        if (null == mDefaultIncomeContractor) mDefaultIncomeContractor = new Contractor();
        if (null == mDefaultOutcomeContractor) mDefaultOutcomeContractor = new Contractor();
        if (null == mDefaultProject) mDefaultProject = new Project();

        if (null == mDefaultIncomeBudgetItem) mDefaultIncomeBudgetItem = new BudgetItem();
        if (null == mDefaultOutcomeBudgetItem) mDefaultOutcomeBudgetItem = new BudgetItem();
        if (null == mDefaultTransferBudgetItem) mDefaultTransferBudgetItem = new BudgetItem();
        if (null == mDefaultIncomeUnit) mDefaultIncomeUnit = new Unit();
        if (null == mDefaultOutcomeUnit) mDefaultOutcomeUnit = new Unit();
        if (null == mCommissionBudgetItem) mCommissionBudgetItem = new BudgetItem();
        if (null == mCorrectionBudgetItem) mCorrectionBudgetItem = new BudgetItem();
        if (null == mFinancialInstitution) mFinancialInstitution = new Contractor();
    }

    /**
     * With fillNested false, all nested references stay null. Either they are set or
     * initNestedObjectsOnDemand runs before any method that dereferences them, such as
     * setDefaultValues, afterViewCreate or improveParentFilters.
     */
    public Account(final boolean fillNested) {
        if (fillNested) {
            mSMSTune = new SMSTune();
            mBudget = new Budget();
            mCurrency = new Currency();
            mDefaultIncomeContractor = new Contractor();
            mDefaultOutcomeContractor = new Contractor();
            mDefaultProject = new Project();
            mDefaultIncomeBudgetItem = new BudgetItem();
            mDefaultOutcomeBudgetItem = new BudgetItem();
            mDefaultTransferBudgetItem = new BudgetItem();
            mDefaultIncomeUnit = new Unit();
            mDefaultOutcomeUnit = new Unit();
            mCommissionBudgetItem = new BudgetItem();
            mCorrectionBudgetItem = new BudgetItem();
            mFinancialInstitution = new Contractor();
        }
        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;
        setTableName("Accounts");
    }

    /**
     * Maps each field name to its column in Accounts, using the same keys as the editor hooks
     * below. mDefaultOutcomeContractor maps to DefaultContractors_ID, the column getSelectQuery
     * reads, so the two must change together.
     */
    protected void initDBFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBFieldsMap(map);

        map.put("mBudget", "Budgets_ID");
        map.put("mCurrency", "Currencies_ID");
        map.put("mCreditLimit", "Accounts_CreditLimit");
        map.put("mNumber", "Accounts_Number");
        map.put("mSMSTune", "SMSTunes_ID");
        map.put("mDefaultIncomeBudgetItem", "DefaultIncomeBudgetItems_ID");
        map.put("mDefaultOutcomeBudgetItem", "DefaultOutcomeBudgetItems_ID");
        map.put("mDefaultTransferBudgetItem", "DefaultTransferBudgetItems_ID");
        map.put("mDefaultProject", "DefaultProjects_ID");
        map.put("mDefaultIncomeContractor", "DefaultIncomeContractors_ID");
        map.put("mDefaultOutcomeContractor", "DefaultContractors_ID");
        map.put("mDefaultIncomeUnit", "DefaultIncomeUnits_ID");
        map.put("mDefaultOutcomeUnit", "DefaultOutcomeUnits_ID");
        map.put("mCommissionBudgetItem", "CommissionBudgetItems_ID");
        map.put("mCorrectionBudgetItem", "CorrectionBudgetItems_ID");
        map.put("mFinancialInstitution", "FinancialInstitutions_ID");
        map.put("mClosed", "Accounts_Closed");
    }

    /**
     * Rebuilds the editable field list from scratch for the given mode. 'edit' lists every field,
     * including name, icon, credit limit, number and code, while 'editObjects' lists only the
     * reference fields and the closed flag. Any other mode leaves the map empty because of the
     * clear call. LinkedHashMap keeps insertion order, so anything iterating the map sees the
     * fields in the order written here.
     */
    protected void initFields(final Context context, final String mode, LinkedHashMap<String, String> map) {
        map.clear();

        if (mode.equals("edit")) {
            map.put("mName", context.getString(R.string.name));
            map.put("mIcon", context.getString(R.string.icon));
            map.put("mBudget", context.getString(R.string.bz_budget));
            map.put("mCurrency", context.getString(R.string.bz_currency));
            map.put("mClosed", context.getString(R.string.bz_account_closed));
            map.put("mCreditLimit", context.getString(R.string.bz_account_creditlimit));
            map.put("mNumber", context.getString(R.string.bz_account_number));
            map.put("mCode", context.getString(R.string.code_sms_account_key));
            map.put("mSMSTune", context.getString(R.string.bz_sms_tune));
            map.put("mDefaultProject", context.getString(R.string.bz_project));
            map.put("mFinancialInstitution", context.getString(R.string.bz_account_financial_institution));
            map.put("mCommissionBudgetItem", context.getString(R.string.bz_account_commission_budget_item));
            map.put("mCorrectionBudgetItem", context.getString(R.string.bz_account_correction_budget_item));

            // The outcome, income and transfer groups reuse the same label resources; initSections
            // keys a section title on the first field of each group.
            map.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            map.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            map.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));

            map.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            map.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            map.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));

            map.put("mDefaultTransferBudgetItem", context.getString(R.string.bz_budget_item));
        } else if (mode.equals("editObjects")) {
            map.put("mBudget", context.getString(R.string.bz_budget));
            map.put("mCurrency", context.getString(R.string.bz_currency));
            map.put("mClosed", context.getString(R.string.bz_account_closed));
            map.put("mDefaultProject", context.getString(R.string.bz_project));
            map.put("mFinancialInstitution", context.getString(R.string.bz_account_financial_institution));
            map.put("mCommissionBudgetItem", context.getString(R.string.bz_account_commission_budget_item));
            map.put("mCorrectionBudgetItem", context.getString(R.string.bz_account_correction_budget_item));

            map.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            map.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            map.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));

            map.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            map.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            map.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));

            map.put("mDefaultTransferBudgetItem", context.getString(R.string.bz_budget_item));
        }
    }

    /**
     * Does not clear the map and ignores mode, so the same four section titles are added in every
     * mode. Each title is keyed by the field that opens its section; mDefaultProject starts the
     * general defaults block.
     */
    protected void initSections(final Context context, final String mode, LinkedHashMap<String, String> map) {
        map.put("mDefaultProject", context.getString(R.string.section_default_values));
        map.put("mDefaultOutcomeBudgetItem", context.getString(R.string.section_default_values_outcome));
        map.put("mDefaultIncomeBudgetItem", context.getString(R.string.section_default_values_income));
        map.put("mDefaultTransferBudgetItem", context.getString(R.string.section_default_values_transfer));
    }

    /**
     * Reads one account row by ID, with every foreign-key column named in initDBFieldsMap plus a
     * constant 0 as Accounts_Value, so that column is always zero here; the balance comes from
     * getValue instead. Returns null when the table-name check fails.
     */
    @Override
    protected String getSelectQuery(long selectedId) {
        String query = null;

        if (mTableName != "") {
            query = "SELECT " +
                    "A.Accounts_ID, " +
                    "\t\tA.Accounts_UUID, " +
                    "       A.Accounts_Code, " +
                    "       A.Accounts_Name, " +
                    "       A.Accounts_Icon, " +
                    "       A.Accounts_IconColor, " +
                    "\t\tA.Accounts_CreditLimit, " +
                    "       A.Accounts_Number, " +
                    "\t\tA.Budgets_ID, " +
                    "       A.Currencies_ID, " +
                    "\t\tA.SMSTunes_ID, " +
                    "\t\tA.DefaultProjects_ID, " +
                    "\t\tA.DefaultIncomeContractors_ID, " +
                    "\t\tA.DefaultContractors_ID, " +
                    "\t\tA.DefaultIncomeBudgetItems_ID, " +
                    "\t\tA.DefaultOutcomeBudgetItems_ID, " +
                    "\t\tA.DefaultTransferBudgetItems_ID, " +
                    "\t\tA.DefaultIncomeUnits_ID, " +
                    "\t\tA.DefaultOutcomeUnits_ID, " +
                    "\t\tA.CommissionBudgetItems_ID, " +
                    "\t\tA.CorrectionBudgetItems_ID, " +
                    "\t\tA.FinancialInstitutions_ID, " +
                    "\t\tA.Accounts_Closed, " +
                    "\t\t0 AS Accounts_Value " +
                    "FROM Accounts A " +
                    " WHERE A.Accounts_ID = " +
                    String.valueOf(selectedId);
        }

        return query;
    }

    /**
     * ids is a comma-separated list placed verbatim inside IN (...), e.g. "3,7" gives Accounts_ID
     * IN (3,7). The name column comes back as 'Account (Budget)'. Because of the inner join, an
     * account whose Budgets_ID has no Budgets row is left out. Only the ID, name, icon and icon
     * colour are returned, so Accounts_Closed is absent from this cursor.
     */
    @Override
    protected String getSelectQuery(final String ids) {
        return "SELECT A.Accounts_ID, " +
                "      A.Accounts_Name || ' (' || B.Budgets_Name || ')' AS Accounts_Name, " +
                "      A.Accounts_Icon, " +
                "      A.Accounts_IconColor FROM Accounts A" +
                "\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                " WHERE Accounts_ID IN (" + ids + ") ORDER BY A.Accounts_Name";
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * Loads the currency lazily. A null field becomes an empty Currency, and selectID is called
     * with the currency's current ID only while getSelectedFromDB is false.
     */
    public Currency getCurrency(DatabaseHelper dbHelper) {
        if (mCurrency == null) mCurrency = new Currency();
        if (!mCurrency.getSelectedFromDB())
            mCurrency.selectID(dbHelper, mCurrency.getID());
        return mCurrency;
    }

    public Budget getBudget() {
        return mBudget;
    }

    /**
     * Sums the values of actual (Transactions_Planned = 0) transactions on this account strictly
     * before time. The time is formatted as a 14-digit yyyyMMddHHmmss number, with fields ordered
     * from year down to second, so numeric comparison with Transactions_Time follows chronological
     * order. Locale.US keeps the digits ASCII whatever the device locale is. If there is no row or
     * the cursor is null, the result is 0.
     */
    public double getValue(final DatabaseHelper dbHelper, final long time) {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        double value = 0;
        Cursor c = getCursor(dbHelper, " " +
                "SELECT SUM(T.Transactions_Value) AS Accounts_Value " +
                "  FROM Transactions T " +
                "  WHERE T.Transactions_Planned = 0 " +
                "   AND T.Accounts_ID = " + String.valueOf(getID()) +
                "   AND T.Transactions_Time < " + timeFormatter.format(time), new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                value = c.getDouble(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return value;
    }

    /**
     * Looks for an actual transaction on this account between two days before and four hours after
     * time whose stored short message matches message in either direction. Either the stored text
     * contains the incoming message, or the incoming text contains the stored text with at least
     * one character before it. For example, an incoming 'Card 1234 payment' matches a stored
     * 'payment' through the second test, since the pattern becomes '%_payment%'.
     */
    public boolean transactionExists(final DatabaseHelper dbHelper,
                                     final long time,
                                     final String message) {
        // Evaluated in int: 1000*60*60*24*2 = 172,800,000, which is below Integer.MAX_VALUE, so
        // the value is exact. fourHoursMillis is 14,400,000.
        long twoDaysMillis = 1000 * 60 * 60 * 24 * 2;
        long fourHoursMillis = 1000 * 60 * 60 * 4;
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // экранируем одинарные кавычки для SQL
        String safeMessage = null == message ? null : message.replace("'", "''");

        boolean found = false;
        // The length check stops an empty stored message from matching. Without it, the pattern
        // would reduce to '%_%', which is true for any non-empty incoming text. Doubling single
        // quotes keeps an apostrophe in the message from ending the SQL string literal.
        Cursor c = getCursor(dbHelper, " " +
                "SELECT T.Transactions_ID " +
                "  FROM Transactions T " +
                "  WHERE T.Transactions_Planned = 0  " +
                "   AND T.Accounts_ID = " + String.valueOf(getID()) + " " +
                "   AND T.Transactions_Time " +
                "BETWEEN " + timeFormatter.format(time - twoDaysMillis) +
                " AND " + timeFormatter.format(time + fourHoursMillis) + " " +
                "   AND (T.Transactions_ShortMessage LIKE '%" + safeMessage + "%' " +
                "  \t\tOR ('" + safeMessage + "' LIKE '%_'" +
                "|| T.Transactions_ShortMessage || '%' " +
                "AND length(Transactions_ShortMessage) > 0)" +
                "\t\t)", new String[0]);
        if (null != c) {
            // The result depends only on whether at least one row came back, which moveToFirst
            // reports.
            found = c.moveToFirst();
            c.close();
            closeDatabase(dbHelper);
        }
        return found;
    }

    public double getCreditLimit() {
        return mCreditLimit;
    }

    public Boolean getClosed() {
        return mClosed;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public SMSTune getSMSTune() {
        return mSMSTune;
    }

    public Project getDefaultProject() {
        return mDefaultProject;
    }

    public BudgetItem getDefaultIncomeBudgetItem() {
        return mDefaultIncomeBudgetItem;
    }

    public BudgetItem getDefaultOutcomeBudgetItem() {
        return mDefaultOutcomeBudgetItem;
    }

    public BudgetItem getDefaultTransferBudgetItem() {
        return mDefaultTransferBudgetItem;
    }

    public Contractor getDefaultIncomeContractor() {
        return mDefaultIncomeContractor;
    }

    public Contractor getDefaultOutcomeContractor() {
        return mDefaultOutcomeContractor;
    }

    /**
     * LIMIT 1 keeps the query to a single row because only existence matters. Any exception is
     * printed and reported as false, the same as finding no rows.
     */
    public boolean hasActualTransactions(DatabaseHelper dbHelper) {
        String query = "SELECT T.Transactions_ID " +
                "FROM Transactions T Where T.Transactions_Planned = 0 " +
                "AND T.Accounts_ID = " + getID() + " LIMIT 1";
        boolean result = false;
        try {
            Cursor c = getCursor(dbHelper, query, new String[0]);
            if (null != c) {
                result = c.moveToFirst();
                c.close();
                closeDatabase(dbHelper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes through the content provider at the Transactions path. Only actual rows with no
     * PermanentTransactions_ID are removed, so planned rows and rows linked to a recurring
     * definition stay. Failures are printed and swallowed.
     */
    public void deleteActualTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(
                            DatabaseProvider.getContentUri(),
                            "Transactions"),
                    "Transactions_Planned = 0 AND PermanentTransactions_ID IS NULL " +
                            "AND Accounts_ID = " + getID(),
                    null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every PermanentTransactions row of this account through the content provider;
     * failures are printed, and the caller gets no signal.
     */
    public void deleteRecurringTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(
                            DatabaseProvider.getContentUri(),
                            "PermanentTransactions"),
                    " Accounts_ID = " + getID(),
                    null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike deleteActualTransactions, this removes every Transactions row of the account,
     * including planned rows and rows linked to recurring definitions.
     */
    public void deleteTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(
                            DatabaseProvider.getContentUri(),
                            "Transactions"),
                    " Accounts_ID = " + getID(),
                    null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When hasIDs() is false and the budget ID is negative, flags the mBudget field with the
     * 'empty object' message filled with the budget's type title, so the editor opens with the
     * missing budget marked.
     */
    @Override
    public void afterViewCreate(BZEditableAdapter adapter) {
        if (!hasIDs() && mBudget.getID() < 0) {
            Resources res = adapter.getContext().getResources();
            adapter.setErrorForFieldsView("mBudget",
                    res.getString(R.string.bz_object_error_empty,
                            res.getString(mBudget.getTypeTitleId())),
                    -1);
        }
    }

    /**
     * Re-checks the budget under the same hasIDs() condition each time mBudget changes. A negative
     * ID sets the error, and any other ID clears it through the shorter setErrorForFieldsView
     * overload. Other keys are ignored.
     */
    @Override
    public void afterFieldChanged(BZEditableAdapter adapter, String key) {
        if (!hasIDs() &&
                key.equals("mBudget")) {
            if (mBudget.getID() < 0) {
                Resources res = adapter.getContext().getResources();
                adapter.setErrorForFieldsView(
                        key,
                        res.getString(R.string.bz_object_error_empty,
                                res.getString(mBudget.getTypeTitleId())),
                        -1
                );
            } else {
                adapter.setErrorForFieldsView(key, -1);
            }
        }
    }

    /**
     * Builds the filters used when choosing a value for the field named by key, and always returns
     * a new BZFilters, which may be empty. For mBudget it only carries over an existing
     * mBudgetType filter, and only when hasIDs() is false. For the default and auxiliary reference
     * fields, it loads the budget if needed and limits choices to budget type 1 plus the account's
     * own budget type.
     */
    @Override
    protected BZFilters improveParentFilters(DatabaseHelper dbHelper, String key, BZFilters filters) {
        BZFilters resultFilters = new BZFilters();

        if (key.equals("mBudget")) {
            if (!hasIDs() && filters != null) {
                BZFilter filter = filters.getFilter("mBudgetType");
                if (filter != null) resultFilters.addFilter(filter);
            }
        } else if (key.equals("mDefaultIncomeContractor")
                || key.equals("mDefaultOutcomeContractor")
                || key.equals("mDefaultIncomeBudgetItem")
                || key.equals("mDefaultOutcomeBudgetItem")
                || key.equals("mDefaultTransferBudgetItem")
                || key.equals("mDefaultIncomeUnit")
                || key.equals("mDefaultOutcomeUnit")
                || key.equals("mDefaultProject")
                || key.equals("mCommissionBudgetItem")
                || key.equals("mCorrectionBudgetItem")
                || key.equals("mFinancialInstitution")) {
            if (!mBudget.getSelectedFromDB())
                mBudget.selectID(dbHelper, mBudget.getID());
            // With a budget of type 3 this gives "1,3", an IN list covering type 1 and the
            // account's type. If the account's type is 1, the list is "1,1", which still matches
            // only type 1.
            String ids = "1,"
                    + String.valueOf(mBudget.getBudgetType().getID());
            resultFilters.addFilter("mBudgetType",
                    "",
                    "BudgetTypes_ID",
                    "",
                    true,
                    BZConditions.IN,
                    ids
            );
            // Sorts by IsIncome*2 - IsOutcome, descending. Income-only items score 2, items with
            // both flags score 1, items with neither score 0, and outcome-only items score -1, so
            // income items lead for the income and transfer defaults.
            if (key.equals("mDefaultIncomeBudgetItem") || key.equals("mDefaultTransferBudgetItem")) {
                resultFilters.setCustomOrder(
                        "BudgetItems_IsIncome * 2 - " +
                        "BI.BudgetItems_IsOutcome DESC");
            }
            // Mirror ordering: -IsIncome + IsOutcome*2 gives outcome-only items 2, both flags 1,
            // neither 0 and income-only items -1, putting outcome items first for the outcome and
            // commission choices.
            if (key.equals("mDefaultOutcomeBudgetItem") || key.equals("mCommissionBudgetItem")) {

                resultFilters.setCustomOrder(
                        "- BudgetItems_IsIncome + " +
                        "BI.BudgetItems_IsOutcome * 2 DESC");
            }
            // A correction item must carry both flags. Together, the two EQUAL 1 filters exclude
            // items that have only one flag or none.
            if (key.equals("mCorrectionBudgetItem")) {
                resultFilters.addFilter("mIsIncome",
                        "",
                        "BudgetItems_IsIncome",
                        "",
                        true,
                        BZConditions.EQUAL,
                        1
                );
                resultFilters.addFilter("mIsOutcome",
                        "",
                        "BudgetItems_IsOutcome",
                        "",
                        true,
                        BZConditions.EQUAL,
                        1
                );
            }
        }
        return resultFilters;
    }

    /**
     * Once the budget is set to a positive ID, loads the budget if needed, then calls selectID on
     * the existing mCurrency with that budget's currency ID. A zero or negative budget ID leaves
     * the currency unchanged.
     */
    @Override
    protected void setDependendDefaultValues(DatabaseHelper dbHelper, String key) {
        if (key.equals("mBudget") && mBudget.getID() > 0) {
            if (!mBudget.getSelectedFromDB())
                mBudget.selectID(dbHelper, mBudget.getID());
            mCurrency.selectID(dbHelper, mBudget.getCurrency().getID());
        }
    }

    public Unit getDefaultIncomeUnit() {
        return mDefaultIncomeUnit;
    }

    public Unit getDefaultOutcomeUnit() {
        return mDefaultOutcomeUnit;
    }

    /**
     * Fills each reference whose ID is negative from the local node's defaults and leaves IDs
     * already chosen untouched; every nested object must be non-null before this runs. The
     * transfer item falls back to the node's default outcome budget item. The commission item,
     * correction item and financial institution fall back to the fixed ID 1.
     */
    @Override
    protected void setDefaultValues(DatabaseHelper dbHelper, Node localNode) {
        if (mBudget.getID() < 0) {
            mBudget.setID(localNode.getDefaultBudget().getID());
        }
        if (mCurrency.getID() < 0) {
            mCurrency.setID(localNode.getDefaultCurrency().getID());
        }
        if (mDefaultIncomeContractor.getID() < 0) {
            mDefaultIncomeContractor.setID(localNode.getDefaultIncomeContractor().getID());
        }
        if (mDefaultOutcomeContractor.getID() < 0) {
            mDefaultOutcomeContractor.setID(localNode.getDefaultOutcomeContractor().getID());
        }
        if (mDefaultIncomeBudgetItem.getID() < 0) {
            mDefaultIncomeBudgetItem.setID(localNode.getDefaultIncomeBudgetItem().getID());
        }
        if (mDefaultOutcomeBudgetItem.getID() < 0) {
            mDefaultOutcomeBudgetItem.setID(localNode.getDefaultOutcomeBudgetItem().getID());
        }
        if (mDefaultTransferBudgetItem.getID() < 0) {
            mDefaultTransferBudgetItem.setID(localNode.getDefaultOutcomeBudgetItem().getID());
        }
        if (mDefaultIncomeUnit.getID() < 0) {
            mDefaultIncomeUnit.setID(localNode.getDefaultIncomeUnit().getID());
        }
        if (mDefaultOutcomeUnit.getID() < 0) {
            mDefaultOutcomeUnit.setID(localNode.getDefaultOutcomeUnit().getID());
        }
        if (mDefaultProject.getID() < 0) {
            mDefaultProject.setID(localNode.getDefaultProject().getID());
        }
        if (mSMSTune.getID() < 0) {
            mSMSTune.setID(localNode.getDefaultSMSTune().getID());
        }
        if (mCommissionBudgetItem.getID() < 0) {
            mCommissionBudgetItem.setID(1L);
        }
        if (mCorrectionBudgetItem.getID() < 0) {
            mCorrectionBudgetItem.setID(1L);
        }
        if (mFinancialInstitution.getID() < 0) {
            mFinancialInstitution.setID(1L);
        }
    }

    /**
     * Returns the text before the first splitter match in mNumber, e.g. "1234;5678" with ";" gives
     * "1234". String.split treats splitter as a regular expression, so characters such as "|" or
     * "." have regex meaning. split drops trailing empty strings, so a number made only of
     * splitters, such as ";" (split as ";;"), yields no parts, and the length check turns that
     * into "".
     */
    public String getFirstNumber(String splitter) {
        String result = "";
        if (!mNumber.isEmpty()) {
            String[] parts = (mNumber + splitter).split(splitter);
            if (parts.length > 0) {
                result = parts[0];
            }
        }
        return result;
    }

    /**
     * Falls back to mName when no number part is found, e.g. when mNumber is empty or starts with
     * the splitter, which makes parts[0] "".
     */
    public String getFirstNumberOrName(String splitter) {
        String result = getFirstNumber(splitter);

        if (null == result || result.isEmpty()) {
            result = mName;
        }
        return result;
    }

    /**
     * Adds the payment, currency and account icon categories to the picker, in that order.
     */
    @Override
    public void prepareIconSet(IconSpinner.CharactersAdapter adapter) {
        adapter.addCategoryResource(R.array.fa_category_payment);
        adapter.addCategoryResource(R.array.fa_category_currency);
        adapter.addCategoryResource(R.array.fa_category_account);
    }

    /**
     * Only mNumber and mCode are tagged; every other key returns false.
     */
    @Override
    public boolean isTaggedField(String key) {
        return key.equals("mNumber") ||
                key.equals("mCode");
    }

    /**
     * -1 means no help link; only mCreditLimit has one.
     */
    @Override
    protected int getFieldsHelpResourceId(String key) {
        if (key.equals("mCreditLimit")) {
            return R.string.helplink_creditlimit;
        } else {
            return -1;
        }
    }
    /**
     * mCreditLimit is the only virtual field, and setupVirtualValue renders it.
     */
    @Override
    public boolean isVirtualField(String key) {
        return key.equals("mCreditLimit");
    }

    /**
     * Shows the limit computed by getCreditLimit(dbHelper) from transactions. When that sum is 0
     * but the stored mCreditLimit is nonzero, the stored limit is shown instead, with an icon
     * character in the negative-amount colour. For example, a stored 50000 with no matching
     * transactions shows 50000 with the icon. Otherwise, the computed sum is shown whatever the
     * stored value is.
     */
    @Override
    public void setupVirtualValue(DatabaseHelper dbHelper, Context context, IconTextView view) {
        Double curLimit = getCreditLimit(dbHelper);
        if (curLimit == 0 && mCreditLimit != 0) {
            view.setIconText("\uf071", BZAppColors.NEGATIVE_AMOUNT_COLOR,
                    0, dbHelper.getMoneyFormat().format(mCreditLimit));
        } else {
            view.setText(dbHelper.getMoneyFormat().format(curLimit));
        }
    }

    public BudgetItem getCommissionBudgetItem() {
        return mCommissionBudgetItem;
    }

    public BudgetItem getCorrectionBudgetItem() {
        return mCorrectionBudgetItem;
    }

    public Contractor getFinancialInstitution() {
        return mFinancialInstitution;
    }

    /**
     * Supplies AccountIndexes, so the casts in setCacheForColumnsIndexes and
     * setAsNamedObjectFromResultSet succeed; changing this type breaks both.
     */
    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new AccountIndexes();
    }

    /**
     * Adds the Accounts_Closed index only while the cache is not yet initialized.
     * Cursor.getColumnIndex returns -1 when the column is missing, as with the cursor from
     * getSelectQuery(ids).
     */
    @Override
    protected void setCacheForColumnsIndexes(Cursor c, BZCursorColumnsIndexes indexes) {
        super.setCacheForColumnsIndexes(c, indexes);
        if (!indexes.getInitialized()) {
            AccountIndexes idx = (AccountIndexes) indexes;
            idx.Closed = c.getColumnIndex("Accounts_Closed");
        }
    }

    /**
     * Reads Accounts_Closed only when its index is 0 or more, treating any nonzero integer as
     * closed. A cursor without the column leaves mClosed as it was.
     */
    public void setAsNamedObjectFromResultSet(final Cursor c) {
        super.setAsNamedObjectFromResultSet(c);

        AccountIndexes idx = (AccountIndexes) getCursorColumnsIndexes();
        if (idx.Closed >= 0)
            mClosed = 0L != c.getLong(idx.Closed);
    }

    /**
     * Reads the saved SMSTunes_ID from the table rather than from mSMSTune; returns 0 when the
     * account row is absent or the cursor is null.
     */
    public long getSMSTuneId(DatabaseHelper dbHelper) {
        String query = "SELECT A.SMSTunes_ID FROM Accounts A" +
                " WHERE Accounts_ID = " + String.valueOf(getID());
        long result = 0;
        Cursor c = getCursor(dbHelper, query, new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }

    /**
     * The inner join means an account with no matching SMSTunes row returns no row, and the result
     * stays an empty string.
     */
    public String getSMSTuneName(final DatabaseHelper dbHelper) {
        String query = "SELECT S.SMSTunes_Name FROM Accounts A " +
                "\tJOIN SMSTunes S ON (S.SMSTunes_ID = A.SMSTunes_ID)" +
                " WHERE Accounts_ID = " + String.valueOf(getID());
        String result = "";
        Cursor c = getCursor(dbHelper, query, new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }

    /**
     * Resolves the budget type through the saved Budgets_ID; returns 0 when no joined row exists.
     */
    public long getBudgetTypeId(final DatabaseHelper dbHelper) {
        String query = "SELECT B.BudgetTypes_ID FROM Accounts A " +
                "\t   JOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                "\t WHERE Accounts_ID = " + String.valueOf(getID());
        long result = 0;
        Cursor c = getCursor(dbHelper, query, new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }

    /**
     * Returns 0 when the account row is absent or the cursor is null.
     */
    public long getBudgetId(final DatabaseHelper dbHelper) {
        String query = "SELECT A.Budgets_ID FROM Accounts A" +
                "\t WHERE Accounts_ID = " + String.valueOf(getID());
        long result = 0;
        Cursor c = getCursor(dbHelper, query, new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }

    /**
     * Picks the account used most often in the last 28 days by counting transactions per account
     * and taking the top row; returns -1 when none qualify. Only transactions without a recurring
     * link and with an empty short message, on open accounts, are counted. When budgetTypeId is
     * positive, the count is further limited to that budget type.
     */
    public long getFrequentlyUsedAccountId(final DatabaseHelper dbHelper, final long budgetTypeId) {
        Date date = new Date();
        // The 1000L makes the product a long. 28 days is 2,419,200,000 ms, above Integer.MAX_VALUE
        // (2,147,483,647), so int arithmetic would overflow to a negative value.
        long timeOneMonth = 1000L * 60 * 60 * 24 * 28;
        long from = date.getTime() - timeOneMonth;
        long nodeId = new Node(-11, -1).getLocalNodeId(dbHelper);
        String budgetWhere = "";
        if (budgetTypeId > 0) {
            budgetWhere = " AND B.BudgetTypes_ID = " + String.valueOf(budgetTypeId);
        }
        SimpleDateFormat transTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String where = "T.PermanentTransactions_ID IS NULL " +
                " AND T.Transactions_Time > "
                + transTimeFormat.format(from) +
                " AND T.Transactions_Time <= "
                + transTimeFormat.format(date) + budgetWhere +
                " AND T.Transactions_ShortMessage = ''" +
                "  AND A.Accounts_Closed = 0 ";
        // Only when the local node ID is positive are the counted transactions limited to that
        // node.
        if (nodeId > 0) {
            where = where + " AND T.Nodes_ID = " + String.valueOf(nodeId);
        }

        long accountId = -1;
        // ORDER BY 2 DESC sorts by the count column. Accounts with equal counts come back in
        // whatever order SQLite returns them, so the choice among them is not fixed.
        Cursor c = getCursor(dbHelper, " " +
                "SELECT \t" +
                "T.Accounts_ID, " +
                "\t\t\tCOUNT(T.Accounts_ID) AS count " +
                "  FROM Transactions T " +
                " \t   \t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                "\t   \t\tJOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID) " +
                " WHERE " + where +
                " GROUP BY    " +
                "T.Accounts_ID" +
                "  ORDER BY 2 DESC", new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                accountId = c.getLong(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return accountId;
    }

    /**
     * Sums detail amounts converted by each transaction's currency rate over actual transactions
     * whose budget item is neither income nor outcome; for example, 100 at rate 1.5 adds 150.
     * setupVirtualValue compares this figure with the stored mCreditLimit. If there is no row or
     * the cursor is null, the result is 0.
     */
    public double getCreditLimit(final DatabaseHelper dbHelper) {
        double all = 0;
        Cursor c = getCursor(dbHelper, "" +
                "SELECT SUM(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate) " +
                "FROM Transactions T " +
                "\t\tJOIN TransactionDetails TD ON TD.Transactions_ID = T.Transactions_ID " +
                " \t\tJOIN BudgetItems BI ON BI.BudgetItems_ID = TD.BudgetItems_ID " +
                " WHERE T.Accounts_ID = " + String.valueOf(getID()) +
                "\t\tAND T.Transactions_Planned = 0  " +
                " \t\tAND BI.BudgetItems_IsIncome = 0 " +
                " \t\tAND BI.BudgetItems_IsOutcome = 0 ", new String[0]);
        if (null != c) {
            if (c.moveToFirst()) {
                all = c.getDouble(0);
            }
            c.close();
            closeDatabase(dbHelper);
        }
        return all;
    }

    /**
     * Adds the delete-transactions item only when hasIDs() is false. The string resource ID
     * doubles as the item ID that onOptionsItemSelected matches, and 65 is the item's order.
     */
    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int mode) {
        if (!hasIDs()) {
            MenuItem menuItem = menu.add(
                    0,
                    R.string.menu_object_editor_account_delete_transactions,
                    65,
                    R.string.menu_object_editor_account_delete_transactions
            );
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Returns true only for the delete-transactions item and false for every other item.
     */
    @Override
    public boolean onOptionsItemSelected(Activity context, MenuItem item, BZEditableAdapter adapter) {
        boolean result = false;

        if (item.getItemId() == R.string.menu_object_editor_account_delete_transactions) {
            deleteTransactionsDialog(context);
            result = true;
        }

        return result;
    }

    /**
     * Counts the recurring definitions and transactions of the account first. If both counts are
     * zero, it only shows a toast. Otherwise it asks for confirmation, passing the transaction
     * count and then the recurring count as format arguments.
     */
    private void deleteTransactionsDialog(Activity context) {
        PermanentTransactions recurList = new PermanentTransactions();
        int recurCount = recurList.getRecordsCount(context, getID());

        Transactions transactions = new Transactions();
        int count = transactions.getRecordsCount(context, getID());
        if (recurCount + count > 0) {
            String strConfirm = context.getResources().getString(
                    R.string.dialog_confirm_delete_transactions,
                    count,
                    recurCount);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.dialog_confirm);
            alertDialogBuilder.setMessage(strConfirm);
            alertDialogBuilder.setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Recurring definitions are deleted before the transactions, and then
                            // the widget and report refresh messages are sent.
                            deleteRecurringTransactions(context);
                            deleteTransactions(context);
                            Messages.sendWidgetsUpdate(context);
                            Messages.sendReportsRefresh(context);

                            Toast toast = Toast.makeText(
                                    context,
                                    R.string.successfully_done,
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
            );
            alertDialogBuilder.setNegativeButton(
                    R.string.no,
                    new DialogInterface.OnClickListener() {
                        // No action; the dialog closes through the standard button handling.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            Toast toast = Toast.makeText(
                    context,
                    R.string.dialog_confirm_delete_no_transactions,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Gives the mBudgetType filter, which improveParentFilters may pass along, its display name;
     * returns true only for that key.
     */
    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters filters) {
        boolean result = false;
        if (filter.getKey().equals("mBudgetType")) {
            filter.setName(context.getString(R.string.bz_budget_types));
            result = true;
        }
        return result;
    }

    /**
     * Sends the widget and report refresh messages only when an existing account was updated; a
     * newly inserted account triggers nothing here.
     */
    @Override
    protected void afterSave(DatabaseHelper dbHelper, boolean isNew) {
        if (!isNew) {
            Messages.sendWidgetsUpdate(dbHelper);
            Messages.sendReportsRefresh(dbHelper);
        }
    }

    /**
     * A closed account is reported to the flexible list as archived.
     */
    @Override
    protected boolean isFlexArchived() {
        return mClosed;
    }

    /**
     * Joins the number, code and SMS tune name with '; ', e.g. number 1234, code ABC and tune Bank
     * give "1234; ABC; Bank". A separator is added only when the text before it and the next part
     * are both non-empty. The SMS tune is looked up only when mNumber is non-empty, and that
     * lookup casts adapter to BZFlexibleListAdapter.
     */
    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter adapter) {
        StringBuilder result = new StringBuilder();
        result.append(mNumber);
        if (result.length() > 0) {
            if (null != this.getCode() && !this.getCode().isEmpty()) {
                result.append("; ");
            }
        }
        result.append(this.getCode());
        if (null != this.mNumber && !this.mNumber.isEmpty()) {
            String smsName = getSMSTuneName(((BZFlexibleListAdapter) adapter).getDatabaseHelper());

            if (result.length() > 0) {
                if (null != smsName && !smsName.isEmpty()) {
                    result.append("; ");
                }
            }
            result.append(smsName);
        }
        return result.toString();
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_account;
    }

    /**
     * Turns on the icon field that initFields lists as mIcon, which uses the categories from
     * prepareIconSet.
     */
    @Override
    protected boolean hasIcon() {
        return true;
    }
}
