/*
 * Represents one money movement stored in the Transactions table, together with its split details,
 * its optional transfer counterpart and the editor and list behaviour around it. Amounts are kept
 * twice: mCurrencyValue in the transaction's own currency and mValue in the account currency,
 * linked by mCurrencyRate so that mValue = mCurrencyValue * mCurrencyRate. While a new record is
 * edited, afterFieldChanged recomputes these amounts and refills contractor, budget item, project,
 * unit and currency from account or contractor defaults, guarded by per-field user and parent
 * modification flags. Before a write, beforeInsertORUpdate mirrors an empty amount and lets the
 * first detail absorb the remainder of the split. saveDetails then stores the details and the
 * counterpart transaction, with its ConnectedTransactions link row. Many read helpers run their
 * own SQL against the saved row by getID() and close the database after a cursor was returned.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.activity.dialogs.ObjectEditorDialog;
import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.AutocompleteTextAdapter;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.ReadableColors;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.TransactionIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.preview.ListedTransaction;
import bme.database.preview.NamedTransaction;
import bme.database.reports.BriefTransaction;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.formats.csv.CSVColumnName;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;
import bme.utils.io.BZProfiles;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Transaction extends BZNamedObject {

    public static final String CHAIN_PERIOD  = "1";
    /**
     * The same arrow text is also written literally inside the SQL of getConnectedAccountsCaption
     * and findConnectedTransactionsId, so a change here has to be mirrored in those queries.
     */
    public static final String CHAIN_DIRECTION      = " → ";
    /**
     * Placeholder shown in the calculator for the two amount fields; beforeApplyCalculatorSymbol
     * replaces it with the current account balance.
     */
    public static final String CALCULATOR_BALANS_SIGN = "Σ";

    /**
     * Account the amount is booked on; its currency is the unit of mValue and the fallback source
     * of mCurrency, defaults and summaries.
     */
    @CSVColumnName(name = "Account")
    @Element(required = false, type = XMLCodedObject.class)
    private Account mAccount;
    @CSVColumnName(name = "Project")
    @Element(required = false, type = XMLCodedObject.class)
    private Project mProject;
    @CSVColumnName(name = "Contractor")
    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mContractor;
    @CSVColumnName(name = "Category")
    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mBudgetItem;
    @CSVColumnName(name = "Unit")
    @Element(required = false, type = XMLCodedObject.class)
    private Unit mUnit;
    @CSVColumnName(name = "Currency")
    @Element(required = false, type = XMLCodedObject.class)
    private Currency mCurrency;
    /**
     * Amount in the account currency. Kept equal to mCurrencyValue * mCurrencyRate by
     * setCurrencyValue and by the mCurrencyValue and mCurrencyRate branches of afterFieldChanged;
     * a negative zero here marks a new expense for getSign.
     */
    @CSVColumnName(name = "Amount 2")
    @Element(required = false)
    private double mValue;
    /**
     * Boolean object rather than primitive; the constructors set it to false, and getTotal and the
     * list row treat past planned rows differently from actual ones.
     */
    @CSVColumnName(name = "Plan")
    @Element(required = false)
    private Boolean mPlanned;
    @CSVColumnName(name = "Note")
    @Element(required = false)
    private String mNote;
    /**
     * Free text matched with LIKE by existsShortMessage and getNearestTransaction, and passed on
     * as a default filter value by createTransactionParentFilter.
     */
    @Element(required = false)
    private String mShortMessage;
    /**
     * Set only by setAsListedObjectFromResultSet when the cursor has an IsForeign column; it
     * switches the list row to the foreign text colour.
     */
    private boolean mIsForeign;
    /**
     * Split lines of this transaction. The first line is kept in step with the master by
     * synchronizeFirstDetailWithMaster, so the sum of the lines equals mCurrencyValue.
     */
    @Element(required = false)
    private TransactionDetails mTransactionDetails;
    /**
     * Stored twice on write: as yyyyMMdd in the _Date column and as yyyyMMddHHmmss in the _Time
     * column, both with Locale.US digits. The time string is compared numerically in the range
     * queries below.
     */
    @CSVColumnName(name = "Date")
    @Element(required = false)
    private Calendar  mDateTime;
    @CSVColumnName(name = "Amount")
    @Element(required = false)
    private double mCurrencyValue;
    /**
     * Factor from transaction currency to account currency; starts at 1, so a new transaction in
     * the account currency has mValue equal to mCurrencyValue.
     */
    @CSVColumnName(name = "Rate")
    @Element(required = false)
    private double mCurrencyRate;
    /**
     * Read-only column; the select queries in this class return a constant 0 for it, so a non-zero
     * value can only come from other queries that fill the same column.
     */
    private Boolean       mEliminable;
    /**
     * When this object exists, initDBFieldsMap maps PermanentTransactions_ID as a writable field;
     * when it is null, the same column is read into mPermanentTransactionsId instead.
     */
    @Element(required = false, type = XMLNamedObject.class)
    private PermanentTransaction mPermanentTransaction;
    /**
     * Non-zero marks the row as generated from a permanent transaction: isReadOnly and isLinked
     * then return true and openLink opens that record.
     */
    private long mPermanentTransactionsId;
    /**
     * Account of the counterpart side of a transfer; ID greater than 0 means a transfer is set up.
     */
    private Account mConnectedAccount;
    /**
     * ID of the counterpart row in Transactions, read from the T2 join in getSelectQuery, not the
     * ID of the ConnectedTransactions link row. 0 means a link still has to be created on save.
     */
    private long mConnectedTransactionsID;
    /**
     * Counts sign flips of a new transaction, so the first flip applies new defaults at once and
     * later ones ask first; see confirmationRequired.
     */
    private int mConfirmationsCount;
    /**
     * Counterpart Transaction object, created lazily by instaniateConnectedTransaction and saved
     * by saveConnectedTransaction after this one.
     */
    private Transaction mConnectedTransaction;
    private ListedTransaction mListedTransaction;
    private NamedTransaction mNamedTransaction;
    /**
     * Written to the _ExternID column only when non-null and non-empty, and only by the full
     * getContentValues overload.
     */
    private String mExternID;
    /**
     * When true, getSelectQuery(long) reads a single detail row shaped as a transaction;
     * selectForSavingToFile sets it around one selectID call.
     */
    private boolean mSelectDetail;

    /**
     * Hook for subclasses. The default constructor uses it, the boolean constructor does not,
     * which decides how PermanentTransactions_ID is mapped.
     */
    protected PermanentTransaction getPermanentTransactionInstance() {
        return new PermanentTransaction(false);
    }

    /**
     * Hook for subclasses to supply their own details list; every place in this class that needs a
     * new list goes through it.
     */
    protected TransactionDetails createTransactionDetails() {
        return new TransactionDetails();
    }

    /**
     * Formatter comes from the app preferences for the given context, so titles, names and
     * shortcut labels follow the user's number format.
     */
    public DecimalFormat getMoneyFormat(Context context) {
        return BZAppPreferences.getMoneyFormat(context);
    }

    @Override
    protected void initNestedObjectsOnDemand() {
        if (mAccount == null) {
            mAccount = new Account(false);
        }
        if (mProject == null) {
            mProject = new Project();
        }
        if (mContractor == null) {
            mContractor = new Contractor();
        }
        if (mBudgetItem == null) {
            mBudgetItem = new BudgetItem(false);
        }
        if (mUnit == null) {
            mUnit = new Unit();
        }
        if (mCurrency == null) {
            mCurrency = new Currency();
        }
        if (mTransactionDetails == null) {
            mTransactionDetails = createTransactionDetails();
        }
        if (mConnectedAccount == null) {
            mConnectedAccount = new Account();
        }
    }

    /**
     * Creates every nested object, including mPermanentTransaction, so instances built this way
     * map PermanentTransactions_ID as writable.
     */
    public Transaction() {
        this.setTableName("Transactions");
        this.mAccount = new Account(false);
        this.mProject = new Project();
        this.mContractor = new Contractor(false);
        this.mBudgetItem = new BudgetItem(false);
        this.mUnit = new Unit();
        this.mCurrency = new Currency();
        this.mValue = 0.0;
        this.mPlanned = false;
        this.mNote = "";
        this.mShortMessage = "";
        this.mTransactionDetails = createTransactionDetails();
        this.mDateTime = Calendar.getInstance();
        this.mCurrencyValue = 0.0;
        this.mCurrencyRate = 1;
        this.mEliminable = false;
        this.mPermanentTransaction = getPermanentTransactionInstance();
        this.mConnectedAccount = new Account(false);
    }

    /**
     * With createNestedClasses false the nested references stay null and must be set before use;
     * mPermanentTransaction and mTransactionDetails are not created here in either case, except
     * details via initNestedObjectsOnDemand.
     */
    public Transaction(boolean createNestedClasses) {
        this.setTableName("Transactions");
        if (createNestedClasses) {
            initNestedObjectsOnDemand();
        }
        this.mValue = 0.0;
        this.mPlanned = false;
        this.mNote = "";
        this.mShortMessage = "";
        this.mDateTime = Calendar.getInstance();
        this.mCurrencyValue = 0.0;
        this.mCurrencyRate = 1;
        this.mEliminable = false;
    }

    /**
     * The currency is taken from account, so account must not be null. The currency value equals
     * the value and the rate is 1. mPermanentTransaction and mConnectedAccount are left null.
     */
    public Transaction(Calendar dateTime, Account account, BudgetItem budgetItem, Project project,
                       Contractor contractor, Unit unit, double value, Boolean planned, String note) {
        this.setTableName("Transactions");
        this.mAccount = account;
        this.mProject = project;
        this.mContractor = contractor;
        this.mBudgetItem = budgetItem;
        this.mUnit = unit;
        this.mValue = value;
        this.mDateTime = dateTime;
        this.mPlanned = planned;
        this.mNote = note;
        this.mShortMessage = "";
        this.mTransactionDetails = createTransactionDetails();
        this.mCurrency = account.getCurrency();
        this.mCurrencyValue = value;
        this.mCurrencyRate = 1;
        this.mEliminable = false;
    }

    /**
     * The Date is copied into a new Calendar. When currency is null the account's currency is
     * used, which requires a non-null account.
     */
    public Transaction(Date dateTime, Account account, BudgetItem budgetItem, Project project,
                       Contractor contractor, Unit unit, double value, double currencyRate,
                       double currencyValue, Currency currency, Boolean planned, String note, String shortMessage) {
        this.setTableName("Transactions");
        this.mProject = project;
        this.mContractor = contractor;
        this.mBudgetItem = budgetItem;
        this.mUnit = unit;
        this.mAccount = account;
        this.mValue = value;
        this.mCurrencyValue = currencyValue;
        this.mDateTime = Calendar.getInstance();
        this.mDateTime.setTime(dateTime);
        this.mPlanned = planned;
        this.mNote = note;
        this.mShortMessage = shortMessage;
        this.mTransactionDetails = createTransactionDetails();
        if (currency != null) {
            this.mCurrency = currency;
        } else {
            this.mCurrency = account.getCurrency();
        }
        this.mCurrencyRate = currencyRate;
        this.mEliminable = false;
    }

    /**
     * Builds the counterpart of a transfer from transaction. With reverse true both amounts and
     * all details are negated, for example 100 becomes -100. With copyLinkedObjects false,
     * project, contractor, budget item and unit stay as new empty objects for the caller to fill
     * from defaults.
     */
    public Transaction(Transaction transaction, Account account, boolean reverse, boolean copyLinkedObjects) {
        this.setTableName("Transactions");
        this.mProject = new Project();
        this.mContractor = new Contractor(false);
        this.mBudgetItem = new BudgetItem(false);
        this.mUnit = new Unit();
        this.mCurrency = new Currency();

        if (copyLinkedObjects) {
            this.mProject.copyAsNamedObject(transaction.getProject());
            this.mContractor.copyAsNamedObject(transaction.getContractor());
            this.mBudgetItem.copyAsNamedObject(transaction.getBudgetItem());
            this.mUnit.copyAsNamedObject(transaction.getUnit());
        }
        this.mAccount = account;

        if (reverse) {
            this.mValue = -transaction.getValue();
        } else {
            this.mValue = transaction.getValue();
        }

        if (reverse) {
            this.mCurrencyValue = -transaction.getCurrencyValue();
        } else {
            this.mCurrencyValue = transaction.getCurrencyValue();
        }
        // Takes the same Calendar instance, not a copy, so changing it in place also changes the
        // source; setDateTime clones instead.
        this.mDateTime = transaction.getDateTime();
        this.mPlanned = transaction.getPlanned();
        this.mNote = transaction.getNote();
        this.mShortMessage = transaction.getShortMessage();
        this.mCurrency.copyAsNamedObject(transaction.getCurrency());
        this.mCurrencyRate = transaction.getCurrencyRate();
        this.mTransactionDetails = createTransactionDetails();
        // false keeps the source's first detail from being recalculated while it is copied; each
        // copied detail is reattached to this transaction as its master.
        BZDetails transactionDetails = transaction.getDetails(false);
        for (int i = 0; i < transactionDetails.getCount(); i++) {
            TransactionDetail transactionDetail
                    = new TransactionDetail((TransactionDetail)transactionDetails.getObject(i), reverse);
            transactionDetail.setMasterObject(this);
            this.mTransactionDetails.add(transactionDetail);
        }
    }

    /**
     * Formats the date part only, as yyyyMMdd with Locale.US digits, matching the _Date column.
     */
    private String getDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return simpleDateFormat.format(mDateTime.getTime());
    }

    @Override
    protected void getContentValues(ContentValues contentValues) {
        SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat simpleDateFormatDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(contentValues);
        contentValues.put(mTableName + "_Date", simpleDateFormatDate.format(mDateTime.getTime()));
        contentValues.put(mTableName + "_Time", simpleDateFormatDateTime.format(mDateTime.getTime()));
        if (mExternID != null && !mExternID.isEmpty()) {
            contentValues.put(mTableName + "_ExternID", mExternID);
        }
    }

    @Override
    protected void getContentValues(ContentValues contentValues, ArrayList<String> aux_fields) {
        SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat simpleDateFormatDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(contentValues, aux_fields);
        if (aux_fields.indexOf("mDateTime") != -1 || isAllFieldsModified()) {
            contentValues.put(mTableName + "_Date", simpleDateFormatDate.format(mDateTime.getTime()));
            contentValues.put(mTableName + "_Time", simpleDateFormatDateTime.format(mDateTime.getTime()));
        }
    }

    @Override
    protected void initFields(Context resource, String screenId, LinkedHashMap<String, String> fields) {
        fields.clear();
        if (screenId.equals("edit")) {
            fields.put("mDateTime", resource.getString(R.string.datetime));
            fields.put("mCurrencyValue", resource.getString(R.string.transaction_currency_value));
            fields.put("mNote", resource.getString(R.string.note));
            fields.put("mAccount", resource.getString(R.string.bz_account));
            fields.put("mConnectedAccount", resource.getString(R.string.bz_connected_transaction));
            fields.put("mBudgetItem", resource.getString(R.string.bz_budget_item));
            fields.put("mContractor", resource.getString(R.string.bz_contractor));
            fields.put("mProject", resource.getString(R.string.bz_project));
            fields.put("mUnit", resource.getString(R.string.bz_unit));
            fields.put("mCurrency", resource.getString(R.string.transaction_currency));
            fields.put("mValue", resource.getString(R.string.transaction_value));
            fields.put("mCurrencyRate", resource.getString(R.string.transaction_currency_rate));
            fields.put("mPlanned", resource.getString(R.string.transaction_planned));
            fields.put("mShortMessage", resource.getString(R.string.transaction_short_message));
        } else if (screenId.equals("editObjects")) {
            fields.put("mDateTime", resource.getString(R.string.datetime));
            fields.put("mNote", resource.getString(R.string.note));
            fields.put("mAccount", resource.getString(R.string.bz_account));
            fields.put("mBudgetItem", resource.getString(R.string.bz_budget_item));
            fields.put("mContractor", resource.getString(R.string.bz_contractor));
            fields.put("mProject", resource.getString(R.string.bz_project));
            fields.put("mUnit", resource.getString(R.string.bz_unit));
            fields.put("mPlanned", resource.getString(R.string.transaction_planned));
        } else if (screenId.equals("transfer")) {
            fields.put("mDateTime", resource.getString(R.string.datetime));
            fields.put("mNote", resource.getString(R.string.note));
            fields.put("mBudgetItem", resource.getString(R.string.bz_budget_item));
            fields.put("mContractor", resource.getString(R.string.bz_contractor));
            fields.put("mProject", resource.getString(R.string.bz_project));
            fields.put("mUnit", resource.getString(R.string.bz_unit));
        }
    }

    @Override
    public String getDBFiltersFieldName(String fieldKey) {
        String fieldName = "";
        if (fieldKey.equals("mDateTime")) {
            fieldName = getTableName() + "_Time";
        }
        return fieldName;
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldNames) {
        super.initDBFieldsMap(fieldNames);
        fieldNames.remove("mName");
        fieldNames.put("mDateTime", mTableName + "_Time");
        fieldNames.put("mAccount", "Accounts_ID");
        fieldNames.put("mBudgetItem", "BudgetItems_ID");
        fieldNames.put("mProject", "Projects_ID");
        fieldNames.put("mContractor", "Contractors_ID");
        fieldNames.put("mUnit", "Units_ID");
        fieldNames.put("mCurrency", "Currencies_ID");
        fieldNames.put("mValue", mTableName + "_Value");
        fieldNames.put("mCurrencyValue", mTableName + "_CurrencyValue");
        fieldNames.put("mCurrencyRate", mTableName + "_CurrencyRate");
        fieldNames.put("mPlanned", mTableName + "_Planned");
        fieldNames.put("mNote", mTableName + "_Note");
        fieldNames.put("mShortMessage", mTableName + "_ShortMessage");
        if (mPermanentTransaction != null) {
            fieldNames.put("mPermanentTransaction", "PermanentTransactions_ID");
        }
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldNames) {
        super.initDBReadOnlyFieldsMap(fieldNames);
        fieldNames.put("mEliminable", mTableName + "_Eliminable");
        fieldNames.put("mConnectedAccount", "ConnectedAccounts_ID");
        fieldNames.put("mConnectedTransactionsID", "ConnectedTransactions_ID");
        if (mPermanentTransaction == null) {
            fieldNames.put("mPermanentTransactionsId", "PermanentTransactions_ID");
        }
    }

    /**
     * Returns one detail shaped like a transaction row: the detail's UUID, project, budget item
     * and unit, the master's date, account and contractor, and the detail note or, when empty, the
     * master note. The value is the detail amount times the master rate, e.g. 10 * 2.5 = 25. Times
     * of length 4 or 5 are left-padded with zeros to six characters.
     */
    private String getSelectQueryForDetail(long id){
        return "SELECT "
                +" TD.TransactionDetails_UUID AS Transactions_UUID,"
                +" T.Transactions_ID,"
                +" T.Transactions_Date,"
                +" CASE "
                +" WHEN length(T.Transactions_Time) = 4 "
                +" THEN '00' || T.Transactions_Time "
                +" WHEN length(T.Transactions_Time) = 5 "
                +" THEN '0' || T.Transactions_Time "
                +" ELSE T.Transactions_Time "
                +" END AS Transactions_Time,"
                +" CASE WHEN TD.TransactionDetails_Note = '' "
                +"		THEN T.Transactions_Note "
                +"		ELSE TD.TransactionDetails_Note "
                +" END AS Transactions_Note,"
                +" T.Transactions_ShortMessage,"
                +" T.Transactions_Planned,"
                +" T.Accounts_ID,"
                +" TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value,"
                +" TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue,"
                +" T.Transactions_CurrencyRate,"
                +" TD.Projects_ID,"
                +" T.Contractors_ID,"
                +" TD.BudgetItems_ID,"
                +" TD.Units_ID,"
                +" T.Currencies_ID,"
                +" T.PermanentTransactions_ID,"
                +" 0 AS Transactions_Eliminable,"
                +" 0 AS Transactions_Total"
                +" FROM Transactions T "
                +"		JOIN TransactionDetails TD "
                +"			ON (TD.Transactions_ID = T.Transactions_ID)"
                +" WHERE TD.TransactionDetails_ID = "+String.valueOf(id);
    }

    @Override
    protected String getSelectQuery(long id) {
        return mSelectDetail
                    ? getSelectQueryForDetail(id)
                    : "SELECT "
                    + " T.Transactions_ID,"
                    + " T.Transactions_UUID,"
                    + " T.Transactions_Date,"
                    + " CASE "
                    + " WHEN length(T.Transactions_Time) = 4 "
                    + " THEN '00' || T.Transactions_Time "
                    + " WHEN length(T.Transactions_Time) = 5 "
                    + " THEN '0' || T.Transactions_Time "
                    + " ELSE T.Transactions_Time "
                    + " END AS Transactions_Time,"
                    + " T.Transactions_Value,"
                    + " T.Transactions_Note,"
                    + " T.Transactions_ShortMessage,"
                    + " T.Transactions_Planned,"
                    + " T.Accounts_ID,"
                    + " T.Projects_ID,"
                    + " T.Contractors_ID,"
                    + " T.BudgetItems_ID,"
                    + " T.Units_ID,"
                    + " T.Currencies_ID,"
                    + " T.Transactions_CurrencyValue,"
                    + " T.Transactions_CurrencyRate,"
                    + " T.PermanentTransactions_ID,"
                    + " T2.Transactions_ID"
                    + " 	AS ConnectedTransactions_ID,"
                    + " T2.Accounts_ID"
                    + " 		AS ConnectedAccounts_ID,"
                    + " 0 AS Transactions_Eliminable,"
                    + " 0 AS Transactions_Total"
                    + " FROM "
                    + "Transactions T "
                    + "	LEFT JOIN ConnectedTransactions CT "
                    + " 		ON CT.StartTransactions_ID = T.Transactions_ID"
                    + " 			OR CT.EndTransactions_ID = T.Transactions_ID"
                    + " 	LEFT JOIN Transactions T2 "
                    + " 		ON T.Transactions_ID"
                    + " <> T2.Transactions_ID"
                    + "			AND"
                    + "				( CT.StartTransactions_ID = T2.Transactions_ID"
                    + " 					OR CT.EndTransactions_ID = T2.Transactions_ID"
                    + " 				)"
                    + " WHERE T." + mIdFieldName + " = " + id;
    }

    @Override
    protected String getSelectQuery(String id) {
        return "SELECT T.Transactions_ID"
                + ",       T.Transactions_Time"
                + ",        T.Transactions_CurrencyValue "
                + "			|| ' ' "
                + "			|| C.Currencies_Name"
                + "			|| ', ' "
                + "			|| A.Accounts_Name AS Transactions_Name"
                + " FROM Transactions T "
                + " 	JOIN Accounts A ON (T.Accounts_ID = A.Accounts_ID)"
                + " 	JOIN Currencies C ON (T.Currencies_ID = C.Currencies_ID) "
                + " WHERE T.Transactions_ID IN (" + id + ")"
                + " ORDER BY T.Transactions_Time DESC";
    }

    /**
     * Reads the account name of the saved row; returns an empty string when there is no such row.
     * The database is closed only when a cursor was returned.
     */
    public String getAccountCaption(DatabaseHelper databaseHelper) {
        String sql = "SELECT A.Accounts_Name"
                + "	 FROM Transactions T "
                + "      JOIN Accounts A ON (A.Accounts_ID"
                + " = T.Accounts_ID)"
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        String caption = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                caption = cursor.getString(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return caption;
    }

    /**
     * Same lookup pattern as getAccountCaption, for the currency name of the saved row.
     */
    public String getCurrencyCaption(DatabaseHelper databaseHelper) {
        String sql = "SELECT C.Currencies_Name"
                + "	 FROM Transactions T "
                + "      JOIN Currencies C ON (C.Currencies_ID"
                + " = T.Currencies_ID)"
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        String caption = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                caption = cursor.getString(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return caption;
    }

    /**
     * Reads the stored time and parses it with the helper's database format. A parse failure or a
     * missing row gives the current time, so the result is never null.
     */
    public Date getDateTime(DatabaseHelper databaseHelper) {
        String sql = "SELECT T.Transactions_Time"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        Date datetime = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String dateStr = cursor.getString(0);
                try {
                    datetime = databaseHelper.getDatabaseDateTimeFormat().parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                    datetime = new Date();
                }
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        if (datetime == null) {
            datetime = new Date();
        }
        return datetime;
    }

    /**
     * Returns 0 when the row is missing, unlike the field's default of 1.
     */
    public double getCurrencyRate(DatabaseHelper databaseHelper) {
        String sql = "SELECT T.Transactions_CurrencyRate"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        double currencyRate = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                currencyRate = cursor.getDouble(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return currencyRate;
    }

    /**
     * Returns 0 when the row is missing.
     */
    public long getCurrencyID(DatabaseHelper databaseHelper) {
        String sql = "SELECT T.Currencies_ID"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        long currencyId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                currencyId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return currencyId;
    }

    /**
     * Reads the stored amount instead of mCurrencyValue, so getLongName shows the saved value, not
     * unsaved edits. Returns 0 when missing.
     */
    public double getCurrencyValue(DatabaseHelper databaseHelper) {
        String sql = "SELECT T.Transactions_CurrencyValue"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        double currencyValue = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                currencyValue = cursor.getDouble(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return currencyValue;
    }

    /**
     * Same result as getCurrencyCaption, through the same join.
     */
    public String getCurrency(DatabaseHelper databaseHelper) {
        String sql = "SELECT C.Currencies_Name"
                + "	 FROM Transactions T "
                + " 	JOIN Currencies C ON(T.Currencies_ID"
                + " = C.Currencies_ID)"
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        String caption = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                caption = cursor.getString(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return caption;
    }

    /**
     * Builds "from → to" from the link row: when the start transaction's amount is negative the
     * start account comes first, otherwise the end account. Example: start -100 on A, end +100 on
     * B gives "A → B". Only the first link row is used; empty when none.
     */
    public String getConnectedAccountsCaption(DatabaseHelper databaseHelper) {
        String sql = "SELECT CASE "
                +" 	   WHEN TS.Transactions_CurrencyValue < 0"
                +" 	   THEN ACS.Accounts_Name || ' → ' || ACE.Accounts_Name"
                +" 	   ELSE ACE.Accounts_Name || ' → ' || ACS.Accounts_Name"
                +" 	END AS ConnectedTransactions_Name"
                +" FROM ConnectedTransactions CT"
                +"  JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID"
                +"  JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID"
                +"  JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID"
                +"  JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID"
                +" WHERE CT.StartTransactions_ID = " + getID()
                +" 		OR CT.EndTransactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        String caption = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                caption = cursor.getString(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return caption;
    }

    /**
     * Returns the ID of the ConnectedTransactions link row, or -1 when none. This is different
     * from mConnectedTransactionsID, which holds the counterpart's Transactions ID.
     */
    public long getConnectedTransactionId(DatabaseHelper databaseHelper) {
        String sql = "SELECT CT.ConnectedTransactions_ID"
                + "	 FROM ConnectedTransactions CT "
                + " WHERE CT.StartTransactions_ID"
                + " = " + String.valueOf(getID())
                +" 		OR CT.EndTransactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        long connectedTransactionId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                connectedTransactionId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return connectedTransactionId;
    }

    /**
     * Transfer icon when a link row exists, else an empty string; one query per call.
     */
    private String getTransferIcon(DatabaseHelper databaseHelper) {
        if (getConnectedTransactionId(databaseHelper) > 0) {
            return Transactions.ICON_TRANSFER;
        } else {
            return "";
        }
    }

    /**
     * The inner join to PermanentTransactions means a PermanentTransactions_ID that points to no
     * existing row gives no icon.
     */
    private String getLinkIcon(DatabaseHelper databaseHelper) {
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + "        JOIN PermanentTransactions PT"
                + " ON (PT.PermanentTransactions_ID"
                + " = T.PermanentTransactions_ID)"
                + " WHERE T.Transactions_ID"
                + " = " + String.valueOf(getID());
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        long transaction_id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                transaction_id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        if (transaction_id > 0) {
            return Transactions.ICON_LINKED;
        } else {
            return "";
        }
    }

    /**
     * dateFrom and dateTo are epoch milliseconds, formatted to yyyyMMddHHmmss and compared with
     * BETWEEN, so both ends are included. Only actual rows count, not planned ones. The message
     * matches as a substring; String.valueOf turns a null message into the text "null".
     */
    public boolean existsShortMessage(DatabaseHelper databaseHelper, long dateFrom,
                                      long dateTo, String shortMessage){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date fromDateTime = new Date(dateFrom);
        Date toDateTime = new Date(dateTo);
        // The message text is bound as a parameter
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ShortMessage"
                + " LIKE '%' || ? || '%' "
                + "  AND T.Transactions_Planned = 0 "
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(fromDateTime) + " AND "
                + simpleDateFormat.format(toDateTime);
        Cursor cursor = getCursor(databaseHelper, sql, new String[] {String.valueOf(shortMessage)});
        long transaction_id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                transaction_id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return transaction_id > 0;
    }

    /**
     * Exact comparison of the stored currency amount with the double written into the SQL, plus an
     * exact note match. The long times go through DateFormat.format(Object), which treats a Number
     * as epoch milliseconds.
     */
    public boolean existsTransaction(DatabaseHelper databaseHelper, long dateFrom,
                                      long dateTo, long account_id, double currencyValue, String note){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The note is bound as a parameter
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_CurrencyValue = " + currencyValue
                + "   AND T.Transactions_Planned = 0 "
                + "   AND T.Accounts_ID = " + account_id
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(dateFrom) + " AND "
                + simpleDateFormat.format(dateTo)
                + "   AND T.Transactions_Note = ?";
        boolean exists = false;
        Cursor cursor = getCursor(databaseHelper, sql, new String[] {String.valueOf(note)});
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return exists;
    }

    /**
     * Matches the account-currency value within 0.001 instead of exactly, e.g. a stored 12.3449
     * matches 12.345. Planned rows are excluded.
     */
    public boolean existsTransaction(DatabaseHelper databaseHelper, long dateFrom,
                                      long dateTo, long account_id, double value){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + " WHERE abs(T.Transactions_Value - " + value + ") < 0.001"
                + "   AND T.Transactions_Planned = 0 "
                + "   AND T.Accounts_ID = " + account_id
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(dateFrom) + " AND "
                + simpleDateFormat.format(dateTo);
        boolean exists = false;
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return exists;
    }

    /**
     * Matches either sign of the amount, so 50 finds rows of 50 and -50. The latest time wins,
     * ties go to the higher ID; returns -1 when nothing matches.
     */
    public long getNearestTransaction(DatabaseHelper databaseHelper, long dateFrom,
                                      long dateTo, String short_message, double value){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date fromDateTime = new Date(dateFrom);
        Date toDateTime = new Date(dateTo);
        // The message text is bound as a parameter
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_ShortMessage"
                + " LIKE '%' || ? || '%' "
                + "  AND T.Transactions_Planned = 0 "
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(fromDateTime) + " AND "
                + simpleDateFormat.format(toDateTime)
                + "   AND (T.Transactions_CurrencyValue = " + value
                + "        OR - T.Transactions_CurrencyValue = " + value
                + ") ORDER BY "
                + "       T.Transactions_Time DESC,"
                + "       T.Transactions_ID DESC";
        Cursor cursor = getCursor(databaseHelper, sql, new String[] {String.valueOf(short_message)});
        long transaction_id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                transaction_id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return transaction_id;
    }

    /**
     * Searches for a transfer counterpart of this saved row: same planned flag, opposite amount,
     * same currency, another account, not yet in any link, and a time up to 12 hours before this
     * one. Example: this is -50 on A at time t; an unlinked +50 on B at t minus 3 hours is
     * returned. Returns -1 when none.
     */
    public long findConnectedTransactionsIdForUnconnected(DatabaseHelper databaseHelper){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Look back 12 hours for the counterpart
        Date fromDateTime = new Date(mDateTime.getTimeInMillis() - 43200000L);
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + "   "
                + "	JOIN Transactions TS "
                + "			ON TS.Transactions_Planned = T.Transactions_Planned"
                + "				AND TS.Transactions_CurrencyValue = - T.Transactions_CurrencyValue"
                + "				AND TS.Currencies_ID = T.Currencies_ID"
                + "				AND TS.Accounts_ID <> T.Accounts_ID"
                + "				AND TS.Transactions_ID = " + getID()
                + "  "
                + "	LEFT JOIN ConnectedTransactions CT "
                + "			ON CT.StartTransactions_ID = T.Transactions_ID"
                + "				OR CT.EndTransactions_ID = T.Transactions_ID"
                + " WHERE CT.ConnectedTransactions_ID IS NULL"
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(fromDateTime) + " AND "
                + simpleDateFormat.format(mDateTime.getTime())
                + " ORDER BY "
                + "       T.Transactions_Time DESC,"
                + "       T.Transactions_ID DESC";
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        long transaction_id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                transaction_id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return transaction_id;
    }

    /**
     * Searches actual rows in the 12 hours up to dateTime whose negated amount equals value, so
     * value 100 finds -100. Rows whose note holds the transfer arrow, rows on account_id, other
     * currencies and rows without a short message are excluded.
     */
    public long findConnectedTransactionsId(DatabaseHelper databaseHelper, Date dateTime,
                                            long account_id, long currency_id, double value){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String sql = "SELECT T.Transactions_ID"
                + "	 FROM Transactions T "
                + " WHERE T.Transactions_Planned = 0 "
                + "   AND T.Transactions_Time BETWEEN "
                + simpleDateFormat.format(new Date(dateTime.getTime() - 43200000L))
                + " AND " + simpleDateFormat.format(dateTime)
                + "   AND - T.Transactions_CurrencyValue = " + value
                + "   AND T.Transactions_Note NOT LIKE '% → %'"
                + "   AND T.Accounts_ID <> " + account_id
                + "   AND T.Currencies_ID = " + currency_id
                + "   AND T.Transactions_ShortMessage <> ''"
                + " ORDER BY "
                + "       T.Transactions_Time DESC,"
                + "       T.Transactions_ID DESC";
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        long transaction_id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                transaction_id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return transaction_id;
    }

    /**
     * Returns 0.0 without querying, for callers that need a total but no database work.
     */
    public Double getTotalStub(DatabaseHelper databaseHelper) {
        return 0.0;
    }

    /**
     * Running balance of this transaction's account up to and including its time. Rows at or
     * before the current local time count only when actual, later rows only when planned. Example:
     * actual +100 earlier, a planned -30 also earlier and ignored, this actual -20 gives 80. Rows
     * with the same time as this one are included.
     */
    public Double getTotal(DatabaseHelper databaseHelper) {
        String sql = " SELECT SUM(T2.Transactions_Value)"
                +"	FROM Transactions T2 "
                +" 		JOIN     "
                +"		( SELECT       "
                +"			CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime   "
                +"			) AS Dates ON (1 = 1) "
                +"        JOIN Transactions T "
                +"			ON T2.Accounts_ID = T.Accounts_ID "
                +"				AND T2.Transactions_Time <= T.Transactions_Time"
                +"				AND T2.Transactions_Planned = "
                +"					CASE WHEN T2.Transactions_Time <= Dates.CurrentTime"
                +"						THEN 0 "
                +"						ELSE 1 "
                +"					END WHERE T.Transactions_ID = " + getID();
        // An aggregate without GROUP BY returns one row, so total stays null only when getCursor
        // gives no cursor.
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        Double total = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                total = cursor.getDouble(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return total;
    }

    /**
     * Counts distinct calendar days between the two dates, both included, across the whole
     * Transactions table, not only this account.
     */
    public int getUsageDaysCount(DatabaseHelper databaseHelper, Date dateFrom, Date dateTo) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String sql = "SELECT COUNT(DISTINCT T.Transactions_Date)"
                +"   FROM Transactions T"
                +"  WHERE T.Transactions_Date BETWEEN "
                    + simpleDateFormat.format(dateFrom)
                +" AND " + simpleDateFormat.format(dateTo);
        Cursor cursor = getCursor(databaseHelper, sql, new String[0]);
        int usageDays = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                usageDays = cursor.getInt(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        return usageDays;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new TransactionIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) {
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
        if (!cursorColumnsIndexes.getInitialized()) {
            TransactionIndexes transactionCursorColumnsIndexes = (TransactionIndexes) cursorColumnsIndexes;
            transactionCursorColumnsIndexes.Time = cursor.getColumnIndex(mTableName + "_Time");
            transactionCursorColumnsIndexes.Value = cursor.getColumnIndex(mTableName + "_Value");
            transactionCursorColumnsIndexes.Planned = cursor.getColumnIndex(mTableName + "_Planned");
            transactionCursorColumnsIndexes.CurrencyValue = cursor.getColumnIndex(mTableName + "_CurrencyValue");
            transactionCursorColumnsIndexes.CurrencyRate = cursor.getColumnIndex(mTableName + "_CurrencyRate");
            transactionCursorColumnsIndexes.Total = cursor.getColumnIndex(mTableName + "_Total");
            transactionCursorColumnsIndexes.Eliminable = cursor.getColumnIndex(mTableName + "_Eliminable");
            transactionCursorColumnsIndexes.Project = cursor.getColumnIndex("Projects_ID");
            transactionCursorColumnsIndexes.Contractor = cursor.getColumnIndex("Contractors_ID");
            transactionCursorColumnsIndexes.BudgetItem = cursor.getColumnIndex("BudgetItems_ID");
            transactionCursorColumnsIndexes.Unit = cursor.getColumnIndex("Units_ID");
            transactionCursorColumnsIndexes.ProjectName = cursor.getColumnIndex("Projects_Name");
            transactionCursorColumnsIndexes.ContractorName = cursor.getColumnIndex("Contractors_Name");
            transactionCursorColumnsIndexes.BudgetItemName = cursor.getColumnIndex("BudgetItems_Name");
            transactionCursorColumnsIndexes.UnitName = cursor.getColumnIndex("Units_Name");
            transactionCursorColumnsIndexes.Note = cursor.getColumnIndex(mTableName + "_Note");
            transactionCursorColumnsIndexes.ProjectIsHidden = cursor.getColumnIndex("Projects_IsHidden");
            transactionCursorColumnsIndexes.ContractorIsHidden = cursor.getColumnIndex("Contractors_IsHidden");
            transactionCursorColumnsIndexes.BudgetItemIsHidden = cursor.getColumnIndex("BudgetItems_IsHidden");
            transactionCursorColumnsIndexes.UnitIsHidden = cursor.getColumnIndex("Units_IsHidden");
            transactionCursorColumnsIndexes.Account = cursor.getColumnIndex("Accounts_ID");
            transactionCursorColumnsIndexes.AccountName = cursor.getColumnIndex("Accounts_Name");
            transactionCursorColumnsIndexes.CurrencyName = cursor.getColumnIndex("Currencies_Name");
            transactionCursorColumnsIndexes.AccountCurrencyName = cursor.getColumnIndex("AccountCurrencies_Name");
            transactionCursorColumnsIndexes.AccountIcon = cursor.getColumnIndex("AccountIcon");
            transactionCursorColumnsIndexes.AccountIconColor = cursor.getColumnIndex("AccountIconColor");
            transactionCursorColumnsIndexes.PermanentTransactionsId = cursor.getColumnIndex("PermanentTransactions_ID");
            transactionCursorColumnsIndexes.TransactionDetailsId = cursor.getColumnIndex("TransactionDetails_ID");
            transactionCursorColumnsIndexes.ConnectedTransactionsId = cursor.getColumnIndex("ConnectedTransactions_ID");
            transactionCursorColumnsIndexes.IsForeign = cursor.getColumnIndex("IsForeign");
            transactionCursorColumnsIndexes.NodeName = cursor.getColumnIndex("Nodes_Name");
            transactionCursorColumnsIndexes.Node = cursor.getColumnIndex("Nodes_ID");
        }
    }

    public NamedTransaction getNamedTransaction() {
        return mNamedTransaction;
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor resultSet) {
        super.setAsNamedObjectFromResultSet(resultSet);
        TransactionIndexes cursorColumnsIndexes = (TransactionIndexes) getCursorColumnsIndexes();
        mNamedTransaction = new NamedTransaction(resultSet, cursorColumnsIndexes);
        if (cursorColumnsIndexes.CurrencyValue >= 0) {
            this.mCurrencyValue = resultSet.getDouble(cursorColumnsIndexes.CurrencyValue);
        }
    }

    @Override
    public void setAsListedObjectFromResultSet(Cursor resultSet) {
        TransactionIndexes cursorColumnsIndexes =
                (TransactionIndexes)getCursorColumnsIndexes();
        setID(resultSet.getLong(cursorColumnsIndexes.ID));
        setIconFromResultSet(resultSet);
        this.mValue = resultSet.getDouble(cursorColumnsIndexes.Value);
        long planned = resultSet.getLong(cursorColumnsIndexes.Planned);
        this.mPlanned = 0 != planned;
        this.mCurrencyValue = resultSet.getDouble(cursorColumnsIndexes.CurrencyValue);
        this.mCurrencyRate = resultSet.getDouble(cursorColumnsIndexes.CurrencyRate);
        this.mNote = resultSet.getString(cursorColumnsIndexes.Note);
        long eliminable = resultSet.getLong(cursorColumnsIndexes.Eliminable);
        this.mEliminable = 0 != eliminable;
        // These checks use > 0, so a column at index 0 would be treated as missing.
        if (cursorColumnsIndexes.ConnectedTransactionsId > 0) {
            this.mConnectedTransactionsID =
                    resultSet.getLong(cursorColumnsIndexes.ConnectedTransactionsId);
        }
        if (cursorColumnsIndexes.IsForeign > 0) {
            long isForeign = resultSet.getLong(cursorColumnsIndexes.IsForeign);
            mIsForeign = 0 != isForeign;
        }
        // The preview keeps the display texts of the row (account, names, currency) for
        // bindViewHolder.
        mListedTransaction = new ListedTransaction(resultSet, cursorColumnsIndexes);
    }

    /**
     * Fallback parser for setObjectFromResultSet when no DatabaseHelper is given.
     */
    private SimpleDateFormat getDatabaseDateTimeFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    @Override
    public void selectTitleSpecific(DatabaseHelper databaseHelper) {
        String icons = getLinkIcon(databaseHelper) + getTransferIcon(databaseHelper);
        setIcon(icons);
        String title = getMoneyFormat(databaseHelper.getContext()).format(mCurrencyValue);
            if (mNamedTransaction != null) {
                if (mNamedTransaction.getCurrency() != null &&
                        !mNamedTransaction.getCurrency().equals(mNamedTransaction.getAccountsCurrency())
                            && !mNamedTransaction.getCurrency().isEmpty()) {
                        title = title.concat(" ").concat(mNamedTransaction.getCurrency());
                 }
            }
            // Past planned rows are left without a total, matching getTotal, which ignores them.
            if (!mPlanned || !mDateTime.before(Calendar.getInstance())) {
                Double total = getTotal(databaseHelper);
                if (total != null) {
                    title = title.concat("/")
                            .concat(getMoneyFormat(databaseHelper.getContext()).format(total));
                    if (mNamedTransaction != null) {
                        if (mNamedTransaction.getAccountsCurrency() != null
                                && !mNamedTransaction.getAccountsCurrency().isEmpty()) {
                            title = title.concat(" ").concat(mNamedTransaction.getAccountsCurrency());
                        }
                    }
                }
            }
        setName(title);
    }

    @Override
    public void setObjectFromResultSet(Cursor resultSet,
                                       DatabaseHelper databaseHelper, Boolean setForeignObjects) {
        super.setObjectFromResultSet(resultSet, databaseHelper, setForeignObjects);
        TransactionIndexes cursorColumnsIndexes = (TransactionIndexes)getCursorColumnsIndexes();
        if ((mPermanentTransactionsId == 0) &&  cursorColumnsIndexes.PermanentTransactionsId != -1){
            mPermanentTransactionsId = resultSet.getLong(cursorColumnsIndexes.PermanentTransactionsId);
        }
        if (cursorColumnsIndexes.Time != -1) {
            // Parse the stored time with the database date time format
            String datetimestr = resultSet.getString(cursorColumnsIndexes.Time);
            Date datetime = new Date();
            try {
                if (databaseHelper != null) {
                    datetime = databaseHelper.getDatabaseDateTimeFormat().parse(datetimestr);
                } else {
                    datetime = getDatabaseDateTimeFormat().parse(datetimestr);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mDateTime.setTime(datetime);
        }
    }

    /**
     * When only one amount was edited and the other is 0, the other takes the same number and is
     * added to the changed fields. Example: mValue 40 edited, mCurrencyValue 0 gives
     * mCurrencyValue 40; the second check then sees mValue non-zero and does nothing. A null list
     * skips the mirroring but still syncs the first detail.
     */
    protected void beforeInsertORUpdate(ArrayList<String> auxFields) {
        if (auxFields != null){
            if (auxFields.contains("mValue") && (mCurrencyValue == 0)) {
                mCurrencyValue = mValue;
                if (auxFields != null) {
                    auxFields.add("mCurrencyValue");
                }
            }
            if (auxFields.contains("mCurrencyValue") && (mValue == 0)) {
                mValue = mCurrencyValue;
                if (auxFields != null){
                    auxFields.add("mValue");
                }
            }
        }
        synchronizeFirstDetailWithMaster();
    }

    @Override
    protected void beforeInsertORUpdate(SQLiteDatabase database, ArrayList<String> auxFields) {
        beforeInsertORUpdate(auxFields);
    }

    @Override
    protected void beforeInsertORUpdate(DatabaseHelper databaseHelper, ContentResolver contentResolver, ArrayList<String> auxFields) {
        beforeInsertORUpdate(auxFields);
    }

    /**
     * Loads the account by databaseId into the existing mAccount object.
     */
    public void setAccountID(DatabaseHelper databaseHelper, long databaseId) {
        mAccount.selectID(databaseHelper, databaseId);
    }

    /**
     * Builds "amount currency" for a new record, or an empty string when the amount is 0, so
     * getTitle can show a label before anything is saved.
     */
    private void setNameForNewItem(Context context) {
        if (mCurrencyValue != 0) {
            String currency = this.getCurrency().getName();
            mName = getMoneyFormat(context).format(mCurrencyValue);
            if (!currency.isEmpty()) {
                mName = mName.concat(" ").concat(currency);
            }
        } else {
            mName = "";
        }
    }

    @Override
    public String getTitle(Context context) {
        if (mName.isEmpty()) {
            setNameForNewItem(context);
        }
        String name = mName;
        if (mTransactionDetails != null) {
            int detailsCount = mTransactionDetails.getNonEmptyCount();
            if (detailsCount > 1) {
                name = name.concat(" (").concat(String.valueOf(detailsCount)).concat(")");
            }
        }
        return name;
    }

    @Override
    public String getLongName(Context context) {
        if (getID() > 0) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            double value = getCurrencyValue(databaseHelper);
            String currency = getCurrencyCaption(databaseHelper);
            Date datetime = getDateTime(databaseHelper);

            String name = getMoneyFormat(context).format(value);
            if (!currency.isEmpty()) {
                name = name.concat(" ").concat(currency);
            }
            name = name.concat(", ").concat(getAccountCaption(databaseHelper));
            name = name.concat(", ").concat(DateUtils.formatDateTime(context, datetime.getTime(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY
                            | DateUtils.FORMAT_NUMERIC_DATE
                    ));
            return name;
        } else {
            return mName;
        }
    }

    /**
     * Full date and time with abbreviated weekday, or an empty string when there is no date.
     */
    public String getDateTimeString(Context context) {
        if (mDateTime != null) {
            return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_NUMERIC_DATE);
        }
        return "";
    }

    @Override
    public String getName(Context context) {
        if (mName == null || mName.isEmpty()) {
            mName = getLongName(context);
        }
        return mName;
    }

    public double getValue() {
        return mValue;
    }

    public Boolean getPlanned() {
        return mPlanned;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public String getNote() {
        return mNote;
    }

    /**
     * Creates an empty currency on first access, so callers get a non-null object.
     */
    public Currency getCurrency() {
        if (mCurrency == null) {
            mCurrency = new Currency();
        }
        return mCurrency;
    }

    public double getCurrencyValue() {
        return mCurrencyValue;
    }

    public double getCurrencyRate() { return mCurrencyRate; }

    public Project getProject() {
        return mProject;
    }

    public Contractor getContractor() {
        return mContractor;
    }

    public BudgetItem getBudgetItem() {
        return mBudgetItem;
    }

    public Unit getUnit() {
        return mUnit;
    }

    public Calendar getDateTime() {
        return  mDateTime;
    }

    public ListedTransaction getListedTransaction() {
        return mListedTransaction;
    }

    @Override
    protected void setDependendDefaultValues(DatabaseHelper databaseHelper, String key) {
        if (key.equals("mAccount") && mAccount.getID() > 0) {
            fastSelect(mAccount, databaseHelper);
            if (mProject.getID() < 0) {
                mProject.setID(mAccount.getDefaultProject().getID());
            }
            if (mContractor.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mContractor.setID(mAccount.getDefaultIncomeContractor().getID());
                } else {
                    mContractor.setID(mAccount.getDefaultOutcomeContractor().getID());
                }
            }
            if (mCurrency.getID() < 0) {
                mCurrency.setID(mAccount.getCurrency().getID());
            }
            if (mBudgetItem.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mBudgetItem.setID(mAccount.getDefaultIncomeBudgetItem().getID());
                } else {
                    mBudgetItem.setID(mAccount.getDefaultOutcomeBudgetItem().getID());
                }
            }
            if (mUnit.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mUnit.setID(mAccount.getDefaultIncomeUnit().getID());
                } else {
                    mUnit.setID(mAccount.getDefaultOutcomeUnit().getID());
                }
            }
        }
    }

    @Override
    public void setDefaultValues(BZEditableAdapter objectAdapter,
                                 DatabaseHelper databaseHelper,
                                 BZFilters parentFilters) {
        // The date filter is switched off while super.setDefaultValues runs and then restored to
        // its earlier state.
        BZFilter filterForDateTime = null;
        boolean filterForDateTimeWasActive = false;
        if (parentFilters != null) {
            filterForDateTime = parentFilters.getFilter("mDateTime");
            if (filterForDateTime != null) {
                filterForDateTimeWasActive = filterForDateTime.getActive();
                if (filterForDateTimeWasActive) {
                    filterForDateTime.setActive(false);
                }
            }
        }
        super.setDefaultValues(objectAdapter, databaseHelper, parentFilters);
        if (filterForDateTime != null) {
            filterForDateTime.setActive(filterForDateTimeWasActive);
        }
        // For a new empty amount, negating turns mValue 0.0 into -0.0. getSign reads that as -1,
        // so the outcome defaults below are chosen although no number was typed.
        if (mCurrencyValue == 0) {
            if (new Profile().getUseNegativeAmountForNewTransactions(databaseHelper)) {
                mValue = - mValue;
                mCurrencyValue = - mCurrencyValue;
            }
        }
        // The currency follows the account unless an active currency filter already set it.
        if (parentFilters != null) {
            fastSelect(mAccount, databaseHelper);
            BZFilter currencyFilter = parentFilters.getFilter("mCurrency");
            if (currencyFilter != null) {
                if (!currencyFilter.getActive()) {
                    mCurrency.setID(mAccount.getCurrency().getID());
                }
            } else {
                mCurrency.setID(mAccount.getCurrency().getID());
            }
            // An unset contractor takes the account default. A contractor that came from an active
            // parent filter is marked parent-modified and, when budget item, project or unit still
            // have an ID of 1 or less, their defaults are derived from that contractor.
            if (mContractor.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mContractor.setID(mAccount.getDefaultIncomeContractor().getID());
                } else {
                    mContractor.setID(mAccount.getDefaultOutcomeContractor().getID());
                }
            } else if (!hasIDs()) {
                if (parentFilters != null && parentFilters.isActive("mContractor")) {
                    addParentModifiedField("mContractor");
                }
                if (mBudgetItem.getID() <= 1) {
                    afterFieldChangeSetBudgetItem(objectAdapter, false);
                }
                if (mProject.getID() <= 1) {
                    afterFieldChangeSetProject(objectAdapter, false);
                }
                if (mUnit.getID() <= 1) {
                    afterFieldChangeSetUnit(objectAdapter, false);
                }
            }
            // The same pattern for project, budget item and unit: an unset ID takes the account
            // default; a set one is protected as parent-modified when an active filter supplied
            // it.
            if (mProject.getID() < 0) {
                mProject.setID(mAccount.getDefaultProject().getID());
            } else if (!hasIDs()) {
                if (parentFilters.isActive("mProject")) {
                    addParentModifiedField("mProject");
                }
            }
            if (mBudgetItem.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mBudgetItem.setID(mAccount.getDefaultIncomeBudgetItem().getID());
                } else {
                    mBudgetItem.setID(mAccount.getDefaultOutcomeBudgetItem().getID());
                }
            } else if (!hasIDs()) {
                if (parentFilters.isActive("mBudgetItem")) {
                    addParentModifiedField("mBudgetItem");
                }
            }
            if (mUnit.getID() < 0) {
                if (getSign(mValue) > 0) {
                    mUnit.setID(mAccount.getDefaultIncomeUnit().getID());
                } else {
                    mUnit.setID(mAccount.getDefaultOutcomeUnit().getID());
                }
            } else if (!hasIDs()) {
                if (parentFilters.isActive("mUnit")) {
                    addParentModifiedField("mUnit");
                }
            }
        }
    }

    /**
     * True only when a connected account with ID above 0 belongs to the same budget type as
     * mAccount; each call queries both budget types.
     */
    private boolean isConnectedTransactionFromTheSameBudgetType(DatabaseHelper databaseHelper) {
        if (mConnectedAccount != null) {
            long budgetTypeId = mAccount.getBudgetTypeId(databaseHelper);
            if (mConnectedAccount.getID() > 0
                    && budgetTypeId == mConnectedAccount.getBudgetTypeId(databaseHelper)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the budget IDs of both accounts; a null connected account gives false.
     */
    private boolean isConnectedWithinBudget(DatabaseHelper databaseHelper) {
        return mConnectedAccount != null
                && (mConnectedAccount.getBudgetId(databaseHelper) == mAccount.getBudgetId(databaseHelper));
    }

    /**
     * Passes forceSetFromDefaultObject false, so a default with an ID of 1 or less does not
     * overwrite the current budget item.
     */
    private void afterFieldChangeSetBudgetItemWithNonEmptyValue(BZEditableAdapter editorAdapter,
                                                                boolean addModifiedField, boolean isAccountChanged) {
        afterFieldChangeSetBudgetItem(editorAdapter, addModifiedField, isAccountChanged, false);
    }

    /**
     * Forced variant: the default is applied even with an ID of 1 or less, and the account is used
     * as a fallback.
     */
    private void afterFieldChangeSetBudgetItem(BZEditableAdapter editorAdapter, boolean addModifiedField) {
        afterFieldChangeSetBudgetItem(editorAdapter, addModifiedField, true, true);
    }

    /**
     * For a transfer inside one budget type, the budget item becomes the account's default
     * transfer item; the account is loaded first when it has not been read from the database yet.
     */
    private void afterFieldChangeSetBudgetItemForChain(BZEditableAdapter editorAdapter) {
        if (canChangeAfterFieldsChange(mBudgetItem, "mBudgetItem")) {
            if (!mAccount.getSelectedFromDB()) {
                mAccount.selectID(editorAdapter.getDatabaseHelper(), mAccount.getID());
            }
            updateTargetObjectValue(editorAdapter, mAccount.getDefaultTransferBudgetItem(),
                    mBudgetItem, "mBudgetItem", true, true);
        }
    }

    private void afterFieldChangeSetBudgetItem(BZEditableAdapter editorAdapter, boolean addModifiedField,
                                               boolean isAccountChanged, boolean forceSetFromDefaultObject) {
        if (canChangeAfterFieldsChange(mBudgetItem, "mBudgetItem")) {
            fastSelect(mContractor, editorAdapter.getDatabaseHelper());
            BudgetItem defaultBudgetItem = null;
            if (getSign(mValue) > 0) {
                defaultBudgetItem = mContractor.getDefaultIncomeBudgetItem();
                if (isAccountChanged && (defaultBudgetItem == null || defaultBudgetItem.getID() <= 1)) {
                    fastSelect(mAccount, editorAdapter.getDatabaseHelper());
                    defaultBudgetItem = mAccount.getDefaultIncomeBudgetItem();
                }
            } else {
                defaultBudgetItem = mContractor.getDefaultOutcomeBudgetItem();
                if (isAccountChanged && (defaultBudgetItem == null || defaultBudgetItem.getID() <= 1)) {
                    fastSelect(mAccount, editorAdapter.getDatabaseHelper());
                    defaultBudgetItem = mAccount.getDefaultOutcomeBudgetItem();
                }
            }
            updateTargetObjectValue(editorAdapter, defaultBudgetItem, mBudgetItem, "mBudgetItem",
                    addModifiedField, forceSetFromDefaultObject);
        }
    }

    private void afterFieldChangeSetContractorWithNonEmptyValue(BZEditableAdapter editorAdapter,
                                                                boolean addModifiedField) {
        afterFieldChangeSetContractor(editorAdapter, addModifiedField, false);
    }

    private void afterFieldChangeSetContractor(BZEditableAdapter editorAdapter, boolean addModifiedField) {
        afterFieldChangeSetContractor(editorAdapter, addModifiedField, true);
    }

    /**
     * Takes the account's income or outcome contractor by the sign of mValue; nothing changes when
     * the user or a parent filter already set the contractor.
     */
    private void afterFieldChangeSetContractor(BZEditableAdapter editorAdapter, boolean addModifiedField,
                                               boolean forceSetFromDefaultObject) {
        if (canChangeAfterFieldsChange(mContractor, "mContractor")) {
            fastSelect(mAccount, editorAdapter.getDatabaseHelper());
            Contractor defaultContractor = getSign(mValue) > 0
                    ? mAccount.getDefaultIncomeContractor()
                    : mAccount.getDefaultOutcomeContractor();
            updateTargetObjectValue(editorAdapter, defaultContractor, mContractor, "mContractor",
                    addModifiedField, forceSetFromDefaultObject);
        }
    }

    private boolean confirmationRequired() {
        // A saved transaction asks every time. A new one returns false on the first call and true
        // afterwards, because the counter is raised after it is read.
        if (getID() > 0) {
            return true;
        } else {
            boolean needConfirmation = mConfirmationsCount > 0;
            mConfirmationsCount++;
            return needConfirmation;
        }
    }

    /**
     * Decides from the field name alone: a field set by the user or by a parent filter is not
     * overwritten; targetObject does not take part.
     */
    private boolean canChangeAfterFieldsChange(BZObject targetObject, String fieldName) {
        return !isUserModifiedField(fieldName)
                && !isParentModifiedField(fieldName);
    }

    private void afterFieldChangeSetProjectWithNonEmptyValue(BZEditableAdapter editorAdapter,
                                                             boolean addModifiedField, boolean isAccountChanged) {
        afterFieldChangeSetProject(editorAdapter, addModifiedField, isAccountChanged, false);
    }

    private void afterFieldChangeSetProject(BZEditableAdapter editorAdapter, boolean addModifiedField) {
        afterFieldChangeSetProject(editorAdapter, addModifiedField, true, true);
    }

    private void afterFieldChangeSetProject(BZEditableAdapter editorAdapter, boolean addModifiedField,
                                            boolean isAccountChanged, boolean forceSetFromDefaultObject) {
        if (canChangeAfterFieldsChange(mProject, "mProject")) {
            fastSelect(mContractor, editorAdapter.getDatabaseHelper());
            Project defaultProject = mContractor.getDefaultProject();
            if (isAccountChanged && (defaultProject == null || defaultProject.getID() <= 1)) {
                fastSelect(mAccount, editorAdapter.getDatabaseHelper());
                defaultProject = mAccount.getDefaultProject();
            }
            updateTargetObjectValue(editorAdapter, defaultProject, mProject, "mProject", addModifiedField,
                    forceSetFromDefaultObject);
        }
    }

    private void afterFieldChangeSetUnitWithNonEmptyValue(BZEditableAdapter editorAdapter,
                                                          boolean addModifiedField, boolean isAccountChanged) {
        afterFieldChangeSetUnit(editorAdapter, addModifiedField, isAccountChanged, false);
    }

    private void afterFieldChangeSetUnit(BZEditableAdapter editorAdapter, boolean addModifiedField) {
        afterFieldChangeSetUnit(editorAdapter, addModifiedField, true, true);
    }

    private void afterFieldChangeSetUnit(BZEditableAdapter editorAdapter, boolean addModifiedField,
                                         boolean isAccountChanged, boolean forceSetFromDefaultObject) {
        if (canChangeAfterFieldsChange(mUnit, "mUnit")) {
            fastSelect(mContractor, editorAdapter.getDatabaseHelper());
            Unit defaultUnit = null;
            if (getSign(mValue) > 0) {
                defaultUnit = mContractor.getDefaultIncomeUnit();
                if (isAccountChanged && (defaultUnit == null || defaultUnit.getID() <= 1)) {
                    fastSelect(mAccount, editorAdapter.getDatabaseHelper());
                    defaultUnit = mAccount.getDefaultIncomeUnit();
                }
            } else {
                defaultUnit = mContractor.getDefaultOutcomeUnit();
                if (isAccountChanged && (defaultUnit == null || defaultUnit.getID() <= 1)) {
                    fastSelect(mAccount, editorAdapter.getDatabaseHelper());
                    defaultUnit = mAccount.getDefaultOutcomeUnit();
                }
            }
            updateTargetObjectValue(editorAdapter, defaultUnit, mUnit, "mUnit", addModifiedField, forceSetFromDefaultObject);
        }
    }

    /**
     * Sets the currency to the account's currency unless it was set by the user or a parent
     * filter.
     */
    private void afterFieldChangeSetCurrency(BZEditableAdapter editorAdapter) {
        if (canChangeAfterFieldsChange(mCurrency, "mCurrency")) {
            fastSelect(mAccount, editorAdapter.getDatabaseHelper());
            updateTargetObjectValue(editorAdapter, mAccount.getCurrency(), mCurrency, "mCurrency", true, true);
        }
    }

    private void updateTargetObjectValueIfCanChange(BZEditableAdapter editorAdapter, BZObject defaultValueObject,
                                                    BZObject uiObject, String uiFieldName,
                                                    boolean addModifiedField, boolean forceSetFromDefaultObject) {
        if (canChangeAfterFieldsChange(uiObject, uiFieldName)) {
            updateTargetObjectValue(editorAdapter, defaultValueObject,
                    uiObject, uiFieldName, addModifiedField, forceSetFromDefaultObject);
        }
    }

    /**
     * Copies the source object into the target field and refreshes the editor.
     * @param forceSetFromDefaultObject if true, the source object is applied even when its ID is 1 or less
     */
    private void updateTargetObjectValue(BZEditableAdapter editorAdapter, BZObject sourceObjectToCopyFrom,
                                         BZObject targetUIObject, String uiFieldName, boolean addModifiedField,
                                         boolean forceSetFromDefaultObject) {
        // Nothing happens when either object is null or both already have the same ID, so no
        // reload and no modified flag. When the editor shows this object, its view is refreshed;
        // otherwise, as for the counterpart, only a nested modified field keyed by this object is
        // recorded.
        if (sourceObjectToCopyFrom != null
                && targetUIObject != null
                && sourceObjectToCopyFrom.getID() != targetUIObject.getID()) {
            if (sourceObjectToCopyFrom.getID() > 1
                    || forceSetFromDefaultObject) {
                targetUIObject.selectID(editorAdapter.getDatabaseHelper(), sourceObjectToCopyFrom.getID());
                if (editorAdapter.getEditable() == this) {
                    if (addModifiedField) {
                        editorAdapter.addNestedModifiedFieldName(uiFieldName);
                    }
                    editorAdapter.updateFieldsView(uiFieldName, targetUIObject);
                } else {
                    if (addModifiedField) {
                        editorAdapter.addNestedModifiedFieldName(this, uiFieldName);
                    }
                }
            }
        }
    }

    /**
     * For a zero value the sign comes from mValue, not the argument: Double.equals tells 0.0 from
     * -0.0, so mValue -0.0 gives -1 and 0.0 gives 1. Example: getSign(0) after the
     * negative-default setting gives -1. Non-zero values use Math.signum.
     */
    private double getSign(double value) {
        if (value == 0) {
            if (Double.valueOf(0).equals(Double.valueOf(mValue))) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return Math.signum(value);
        }
    }

    @Override
    public void afterFieldChanged(final BZEditableAdapter objectAdapter, String fieldName) {
        if (hasIDs()) {
            // Objects with IDs are left unchanged.
        } else {
            // Editing the account amount derives the rate from both amounts, e.g. 90 / 100 = 0.9;
            // with a currency amount of 0 the rate keeps its old value.
            if (fieldName.equals("mValue")) {
                if (mCurrencyValue != 0) {
                    mCurrencyRate = mValue / mCurrencyValue;
                    objectAdapter.updateFieldsView("mCurrencyRate", mCurrencyRate);
                    objectAdapter.addUserModifiedFieldName("mCurrencyRate");
                }
            } else if (fieldName.equals("mCurrencyValue")) {
                // The old sign is taken before mValue is recalculated as currency amount times
                // rate, e.g. 20 * 1 = 20.
                double sign = getSign(mValue);
                if (mCurrencyRate != 0) {
                    mValue = mCurrencyValue * mCurrencyRate;
                    objectAdapter.updateFieldsView("mValue", mValue);
                    objectAdapter.addUserModifiedFieldName("mValue");
                }
                // A change of sign between the old mValue and the new currency amount means income
                // became expense or the reverse. Example: -20 becomes 20, so the income defaults
                // are applied, at once for the first flip of a new record, after the Snackbar's OK
                // otherwise.
                if (getSign(mCurrencyValue) != sign) {
                    if (confirmationRequired()) {
                        Resources resources = objectAdapter.getContext().getResources();
                        String text = resources.getString(R.string.message_transaction_change_dependend_values,
                                resources.getString(R.string.message_transaction_type));
                        Snackbar snackbar = Snackbar.make(objectAdapter.getFieldsView(fieldName), text, Snackbar.LENGTH_LONG);
                        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                afterFieldChangeSetContractor(objectAdapter, true);
                                afterFieldChangeSetBudgetItem(objectAdapter, true);
                                afterFieldChangeSetProject(objectAdapter, true);
                                afterFieldChangeSetUnit(objectAdapter, true);
                            }
                        });
                        snackbar.show();
                    } else {
                        afterFieldChangeSetContractor(objectAdapter, true);
                        afterFieldChangeSetBudgetItem(objectAdapter, true);
                        afterFieldChangeSetProject(objectAdapter, true);
                        afterFieldChangeSetUnit(objectAdapter, true);
                    }
                }
            } else if (fieldName.equals("mCurrencyRate")) {
                // Changing the rate recomputes mValue; a negative rate flips its sign and triggers
                // the same default refresh as an amount sign change.
                double sign = getSign(mValue);
                if (mCurrencyRate != 0) {
                    mValue = mCurrencyValue * mCurrencyRate;
                    objectAdapter.updateFieldsView("mValue", mValue);
                    objectAdapter.addUserModifiedFieldName("mValue");
                }
                if (getSign(mValue) != sign) {
                    if (confirmationRequired()) {
                        Resources resources = objectAdapter.getContext().getResources();
                        String text = resources.getString(R.string.message_transaction_change_dependend_values,
                                resources.getString(R.string.message_transaction_type));
                        Snackbar snackbar = Snackbar.make(objectAdapter.getFieldsView(fieldName), text, Snackbar.LENGTH_LONG);
                        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                afterFieldChangeSetContractor(objectAdapter, true);
                                afterFieldChangeSetBudgetItem(objectAdapter, true);
                                afterFieldChangeSetProject(objectAdapter, true);
                                afterFieldChangeSetUnit(objectAdapter, true);
                            }
                        });
                        snackbar.show();
                    } else {
                        afterFieldChangeSetContractor(objectAdapter, true);
                        afterFieldChangeSetBudgetItem(objectAdapter, true);
                        afterFieldChangeSetProject(objectAdapter, true);
                        afterFieldChangeSetUnit(objectAdapter, true);
                    }
                }
            } else if (fieldName.equals("mAccount")) {
                if (!isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper())) {
                    afterFieldChangeSetContractorWithNonEmptyValue(objectAdapter, true);
                    afterFieldChangeSetProjectWithNonEmptyValue(objectAdapter, true, true);
                    afterFieldChangeSetBudgetItemWithNonEmptyValue(objectAdapter, true, true);
                    afterFieldChangeSetUnitWithNonEmptyValue(objectAdapter, true, true);
                } else {
                    afterFieldChangeSetBudgetItemForChain(objectAdapter);
                }
                afterFieldChangeSetCurrency(objectAdapter);
                afterFieldChangeSetNote(objectAdapter);
            } else if (fieldName.equals("mConnectedAccount")) {
                // Creates or loads the counterpart, moves it to the chosen account and fills its
                // defaults. Inside one budget type both sides take their account's transfer budget
                // item. A counterpart left without a budget item borrows this one's ID. When the
                // two accounts have different currencies, this transaction's currency is set to
                // the connected account's currency.
                boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                mConnectedTransaction.setAccount(mConnectedAccount);
                mConnectedTransaction.addModifiedField("mAccount");
                if (!isChainWithinBudgetType) {
                    mConnectedTransaction.afterFieldChangeSetContractor(objectAdapter, true);
                    mConnectedTransaction.afterFieldChangeSetProject(objectAdapter, true);
                    mConnectedTransaction.afterFieldChangeSetBudgetItem(objectAdapter, true);
                    mConnectedTransaction.afterFieldChangeSetUnit(objectAdapter, true);
                } else {
                    mConnectedTransaction.afterFieldChangeSetBudgetItemForChain(objectAdapter);
                    afterFieldChangeSetBudgetItemForChain(objectAdapter);
                }
                if (mConnectedTransaction.getBudgetItem() == null) {
                    mConnectedTransaction.setBudgetItem(new BudgetItem());
                }

                if (mConnectedTransaction.getBudgetItem().getID() <= 0) {
                    mConnectedTransaction.getBudgetItem().setID(mBudgetItem.getID());
                }

                mConnectedTransaction.afterFieldChangeSetCurrency(objectAdapter);
                mConnectedTransaction.afterFieldChangeSetNote(objectAdapter);
                fastSelect(mAccount, objectAdapter.getDatabaseHelper());
                fastSelect(mConnectedAccount, objectAdapter.getDatabaseHelper());
                if (!mAccount.getCurrency().equals(mConnectedAccount.getCurrency())) {
                    updateTargetObjectValue(objectAdapter, mConnectedAccount.getCurrency(),
                            mCurrency, "mCurrency", true, true);
                }
            } else if (fieldName.equals("mContractor")) {
                // A new contractor refreshes its dependents without falling back to the account.
                // Inside a same-budget-type transfer the counterpart copies budget item, project
                // and unit unless its own flags protect them; items with an ID of 1 or less are
                // not copied.
                afterFieldChangeSetBudgetItemWithNonEmptyValue(objectAdapter, true, false);
                afterFieldChangeSetProjectWithNonEmptyValue(objectAdapter, true, false);
                afterFieldChangeSetUnitWithNonEmptyValue(objectAdapter, true, false);

                boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                if (isChainWithinBudgetType) {
                    instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mBudgetItem,
                            mConnectedTransaction.getBudgetItem(), "mBudgetItem", true, false);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mProject,
                            mConnectedTransaction.getProject(), "mProject", true, false);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mUnit,
                            mConnectedTransaction.getUnit(), "mUnit", true, false);
                }
            } else if (fieldName.equals("mBudgetItem")) {
                boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                if (isChainWithinBudgetType) {
                    instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mBudgetItem,
                            mConnectedTransaction.getBudgetItem(), "mBudgetItem", true, false);
                }
            } else if (fieldName.equals("mProject")) {
                boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                if (isChainWithinBudgetType) {
                    instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mProject,
                            mConnectedTransaction.getProject(), "mProject", true, false);
                }
            } else if (fieldName.equals("mUnit")) {
                boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                if (isChainWithinBudgetType) {
                    instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                    mConnectedTransaction.updateTargetObjectValueIfCanChange(objectAdapter, mUnit,
                            mConnectedTransaction.getUnit(), "mUnit", true, false);
                }
            } else if (fieldName.equals("mDateTime")) {
                // With a connected account, the new date is copied to the counterpart only after
                // the user confirms in the Snackbar; setDateTime clones, so both sides keep
                // separate Calendar objects.
                if (mConnectedAccount != null && mConnectedAccount.getID() > 0) {
                    Resources resources = objectAdapter.getContext().getResources();
                    String text = resources.getString(R.string.message_transaction_change_dependend_values, resources.getString(R.string.datetime));
                    Snackbar snackbar = Snackbar.make(objectAdapter.getFieldsView(fieldName), text, Snackbar.LENGTH_LONG);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isChainWithinBudgetType = isConnectedTransactionFromTheSameBudgetType(objectAdapter.getDatabaseHelper());
                            instaniateConnectedTransaction(objectAdapter.getDatabaseHelper(), isChainWithinBudgetType);
                            mConnectedTransaction.setDateTime(mDateTime);
                            mConnectedTransaction.addModifiedField("mDateTime");
                        }
                    });
                    snackbar.show();
                }
            }
            // The counterpart receives the negated amount and the other changed fields after each
            // edit, not only at save time.
            if (mConnectedTransaction != null) {
                synchronizeTransaction(mConnectedTransaction, objectAdapter.getDatabaseHelper());
            }
            updateSummary(objectAdapter);
        }
    }

    @Override
    public void afterViewCreate(BZEditableAdapter objectAdapter) {
        super.afterViewCreate(objectAdapter);
        updateSummary(objectAdapter);
    }

    /**
     * The value itself decides, not getSign: a positive value shows the remove icon, zero,
     * including -0.0, and negative show the add icon.
     */
    private void updateButton(BZEditableAdapter objectAdapter, double sign, String fieldName) {
        if (sign > 0) {
            objectAdapter.setDrawable(fieldName, R.attr.ic_action_remove_circle_outline,
                    R.drawable.ic_action_remove_circle_outline);
        } else {
            objectAdapter.setDrawable(fieldName, R.attr.ic_action_add_circle_outline,
                    R.drawable.ic_action_add_circle_outline);
        }
    }

    /**
     * When the transaction currency differs from the account currency, both amount fields show
     * their currency name; otherwise both summaries are hidden.
     */
    private void updateCurrencySummary(BZEditableAdapter editorAdapter) {
        fastSelect(mAccount, editorAdapter.getDatabaseHelper());
        Currency accountCurrency = mAccount.getCurrency();
        if (!accountCurrency.equals(mCurrency)) {
            fastSelect(mCurrency, editorAdapter.getDatabaseHelper());
            fastSelect(accountCurrency, editorAdapter.getDatabaseHelper());
            editorAdapter.showSummary("mCurrencyValue", mCurrency.getName());
            editorAdapter.showSummary("mValue", accountCurrency.getName());
        } else {
            editorAdapter.hideSummary("mCurrencyValue");
            editorAdapter.hideSummary("mValue");
        }
    }

    /**
     * A field's summary shows its budget type name when that type differs from the account's and
     * still has active accounts; otherwise the summary is hidden.
     */
    private void updateSummary(BZEditableAdapter editorAdapter, BudgetType budgetType, String fieldName) {
        if (mAccount.getBudgetTypeId(editorAdapter.getDatabaseHelper()) != budgetType.getID()) {
            if (budgetType.hasActiveAccounts(editorAdapter.getDatabaseHelper())) {
                fastSelect(budgetType, editorAdapter.getDatabaseHelper());
                editorAdapter.showSummary(fieldName, budgetType.getName());
            } else {
                editorAdapter.hideSummary(fieldName);
            }
        } else {
            editorAdapter.hideSummary(fieldName);
        }
    }

    /**
     * Each reference is loaded before its budget type is read, so the comparison works on loaded
     * objects.
     */
    private void updateSummary(BZEditableAdapter editorAdapter) {
        fastSelect(mContractor, editorAdapter.getDatabaseHelper());
        updateSummary(editorAdapter, mContractor.getBudgetType(), "mContractor");
        fastSelect(mBudgetItem, editorAdapter.getDatabaseHelper());
        updateSummary(editorAdapter, mBudgetItem.getBudgetType(), "mBudgetItem");
        fastSelect(mProject, editorAdapter.getDatabaseHelper());
        updateSummary(editorAdapter, mProject.getBudgetType(), "mProject");
        fastSelect(mUnit, editorAdapter.getDatabaseHelper());
        updateSummary(editorAdapter, mUnit.getBudgetType(), "mUnit");
        updateCurrencySummary(editorAdapter);
        updateButton(editorAdapter, mValue, "mValue");
        updateButton(editorAdapter, mCurrencyValue, "mCurrencyValue");
    }

    /**
     * Creates an empty account on first access so callers get a non-null object.
     */
    public Account getAccount() {
        if (mAccount == null) {
            mAccount = new Account(false);
        }
        return mAccount;
    }

    public Boolean getEliminable() {
        return mEliminable;
    }

    /**
     * The first detail takes whatever part of mCurrencyValue the other details do not cover.
     * Example: master 100, details 30 and 20 after the first give the first detail 50. It also
     * takes the master's project, budget item and unit, and the master's modified flags. With no
     * details, one empty detail is created first.
     */
    private void synchronizeFirstDetailWithMaster() {
        if (mTransactionDetails != null) {
            if (mTransactionDetails.getCount() == 0) {
                mTransactionDetails.addEmptyObjects(1, this);
            }
            TransactionDetail transactionDetail
                    = (TransactionDetail)mTransactionDetails.getObject(0);
            double restCurrencyValue
                    = mTransactionDetails.getTotalCurrencyValueExceptOne(transactionDetail);
            double currencyValue = mCurrencyValue - restCurrencyValue;
            if (!mProject.equals(transactionDetail.getProject())) {
                transactionDetail.setProject(mProject);
            }
            if (isModifiedField("mProject")) {
                transactionDetail.addModifiedField("mProject");
            }
            if (!mBudgetItem.equals(transactionDetail.getBudgetItem())) {
                transactionDetail.setBudgetItem(mBudgetItem);
            }
            if (isModifiedField("mBudgetItem")) {
                transactionDetail.addModifiedField("mBudgetItem");
            }
            if (!mUnit.equals(transactionDetail.getUnit())) {
                transactionDetail.setUnit(mUnit);
            }
            if (isModifiedField("mUnit")) {
                transactionDetail.addModifiedField("mUnit");
            }
            // The detail's currency amount is marked modified only when its value actually changed
            // and the master's amount was edited.
            if (currencyValue != transactionDetail.getCurrencyValue()) {
                transactionDetail.setCurrencyValue(currencyValue);
                if (isModifiedField("mCurrencyValue")) {
                    transactionDetail.addModifiedField("mCurrencyValue");
                }
            }
        }
    }

    @Override
    public void instaniateDetails() {
        if (mTransactionDetails == null) {
            mTransactionDetails = createTransactionDetails();
        }
    }

    @Override
    public BZDetails getDetails(boolean forseSynchronize) {
        if (mTransactionDetails != null && forseSynchronize) {
            synchronizeFirstDetailWithMaster();
        }
        return mTransactionDetails;
    }

    @Override
    public void selectDetails(DatabaseHelper databaseHelper) {
        if (mTransactionDetails != null) {
            mTransactionDetails.getObjects(databaseHelper,
                    mTransactionDetails.getAlias("")
                        + "." + mIdFieldName + " = " + String.valueOf(getID()));
            mTransactionDetails.setMasterObject(this);
        }
    }

    @Override
    public void selectDetails(SQLiteDatabase database) {
        if (mTransactionDetails != null) {
            mTransactionDetails.getObjects(database,
                    mTransactionDetails.getAlias("")
                            + "." + mIdFieldName + " = " + String.valueOf(getID()));
            mTransactionDetails.setMasterObject(this);
        }
    }

    @Override
    public void copyFrom(BZEditable sourceObject,
                         Context context, String classID) {
        // A copy gets the current date and time instead of the source's.
        super.copyFrom(sourceObject, context, classID);
        Calendar calendar = Calendar.getInstance();
        mDateTime.setTimeInMillis(calendar.getTimeInMillis());
    }

    @Override
    protected void copyDetailsFrom(BZEditable sourceObject,
                                   Context context, String classID) {
        BZDetails sourceDetails = sourceObject.getDetails(false);
        if (sourceDetails != null) {
            mTransactionDetails.addEmptyObjects(sourceDetails.getCount());
            for (int i = 0; i < mTransactionDetails.getCount(); i++) {
                BZDetail transactionDetail
                        = (BZDetail) mTransactionDetails.getObject(i);
                transactionDetail.copyFrom(sourceDetails.getObject(i), context, classID);
                transactionDetail.setMasterObject(this);
                transactionDetail.setID(-1);
            }
        }
    }

    @Override
    public void setDetailsModified(Context context, String classID) {
        for(int i = 0; i < mTransactionDetails.getNonEmptyCount(); i++) {
            mTransactionDetails.getObject(i).setModified(context, classID);
        }
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters filters) {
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
            // The type column is the budget item's eliminable flag plus 1. With a master budget
            // type given, rows whose budget item belongs to another budget type that marks shared
            // transactions become 3 when the budget's type also differs from the master, else 4.
            BZFilter filterMasterBudgetTypeId = filters.getDefaultValue("masterBudgetTypeId");
            String fieldExpression = (filterMasterBudgetTypeId != null)
                    ?
                    " CASE "
                +"   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID"
                +"         AND BTBI.BudgetTypes_MarkSharedTransactions = 1"
                +"        AND " + filterMasterBudgetTypeId.getValue() + " <> B.BudgetTypes_ID "
                +"	THEN 3 "
                +"  WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID"
                +"         AND BTBI.BudgetTypes_MarkSharedTransactions = 1 "
                +"	THEN 4"
                +"	ELSE BI.BudgetItems_Eliminable + 1 END"
                    : "	BI.BudgetItems_Eliminable + 1";
            filter.setFieldName(fieldExpression);
            filter.setTableAlias("");
            filter.setName(context.getString(R.string.bz_transaction_types));
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected BZFilters improveParentFilters(DatabaseHelper databaseHelper, String key, BZFilters defaultValuesFilters) {
        BZFilters result = new BZFilters();
        if (!hasIDs()
                && !key.equals("mAccount")
                && !key.equals("mConnectedAccount")) {
            if (key.equals("mContractor")
                    || key.equals("mBudgetItem")
                    || key.equals("mUnit")
                    || key.equals("mProject")) {
                if (mAccount.getID() > 0) {
                    fastSelect(mAccount, databaseHelper);
                    Budget budget = mAccount.getBudget();
                    fastSelect(budget, databaseHelper);
                    String ids = budget.getBudgetType().getIDAndSharedIDs(databaseHelper);
                    result.addFilter("mBudgetType", "", "BudgetTypes_ID",
                            "", true, BZConditions.IN, ids);
                    // The order rates budget items by sign. For income, IsIncome * 2 - IsOutcome
                    // gives 2 for income-only, 1 for both, 0 for neither and -1 for outcome-only,
                    // so matching items come first; the expense formula mirrors this. A zero
                    // amount keeps the default order.
                    if (key.equals("mBudgetItem")) {
                        if (mCurrencyValue > 0) {
                            result.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                        } else if (mCurrencyValue < 0) {
                            result.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                        }
                    }
                } else if (defaultValuesFilters != null) {
                    BZFilter budgetFilter = defaultValuesFilters.getFilter("mBudget");
                    if (budgetFilter != null) {
                        Budget budget = (Budget)budgetFilter.getValue();
                        fastSelect(budget, databaseHelper);
                        String ids = budget.getBudgetType().getIDAndSharedIDs(databaseHelper);
                        result.addFilter("mBudgetType", "", "BudgetTypes_ID",
                                "", true, BZConditions.IN, ids);
                        if (key.equals("mBudgetItem")) {
                            if (mCurrencyValue > 0) {
                                result.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                            } else if (mCurrencyValue < 0) {
                                result.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void getJSON(Context context, DatabaseHelper databaseHelper, StringBuilder outputBuilder) {
        outputBuilder.append("{ ");
        outputBuilder.append("\"id\": ");
        outputBuilder.append(getID());
        outputBuilder.append(", ");
        outputBuilder.append("\"cell\": [");
        outputBuilder.append("\"");
        outputBuilder.append(escapeJSONString(getName(context)));
        outputBuilder.append("\"");
        outputBuilder.append(", ");
        outputBuilder.append("\"");
        outputBuilder.append("");
        outputBuilder.append("\"");
        outputBuilder.append(", ");
        outputBuilder.append("\"");
        outputBuilder.append(getValue());
        outputBuilder.append("\"");
        outputBuilder.append(", ");
        outputBuilder.append("\"");
        outputBuilder.append(getTotal(databaseHelper));
        outputBuilder.append("\"");
        outputBuilder.append(", ");
        outputBuilder.append("\"");
        outputBuilder.append(escapeJSONString(getNote()));
        outputBuilder.append("\"");
        outputBuilder.append("]}");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
     * again. Example: a"b becomes a\"b. Control characters are left as they are.
     */
    private static String escapeJSONString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void saveDetails(DatabaseHelper databaseHelper) {
        // Save details
        if (mTransactionDetails != null) {
            int indexToSaveWithinIDs = 0;
            int detailsToSaveCount = 0;
            for (int i = 0; i < mTransactionDetails.getCount(); i++) {
                TransactionDetail transactionDetail = (TransactionDetail) mTransactionDetails.getObject(i);
                if (transactionDetail.getCurrencyValue() != 0) {
                    if (transactionDetail.getID() <= 0) {
                        transactionDetail.setAllFieldsModified();
                    }
                    transactionDetail.save(databaseHelper, true);
                    detailsToSaveCount++;
                }
            }
            if (detailsToSaveCount == 0 && mTransactionDetails.getCount() > 0) {
                indexToSaveWithinIDs = 1;
                TransactionDetail transactionDetail = (TransactionDetail) mTransactionDetails.getObject(0);
                if (transactionDetail.getID() <= 0) {
                    transactionDetail.setAllFieldsModified();
                }
                transactionDetail.save(databaseHelper, true);
            }
            for (int i = indexToSaveWithinIDs; i < mTransactionDetails.getCount(); i++) {
                TransactionDetail transactionDetail = (TransactionDetail) mTransactionDetails.getObject(i);

                if (transactionDetail.getCurrencyValue() == 0) {
                    if (transactionDetail.getID() > 0) {
                        transactionDetail.delete(databaseHelper);
                        transactionDetail.setID(-1);
                    }
                }
            }
        }
        // Save connected transaction
        saveConnectedTransaction(databaseHelper);
    }

    @Override
    public void saveDetails(DatabaseHelper databaseHelper, String JSONData, ArrayList<String> auxFields) {
        TransactionDetail transactionDetail = new TransactionDetail();
        transactionDetail.setIDs(JSONData);
        transactionDetail.save(databaseHelper, false);
    }

    private void synchronizeTransaction(Transaction connectedTransactionTarget, DatabaseHelper databaseHelper) {
        // Set the connected account
        if (isModifiedField("mConnectedAccount")) {
            connectedTransactionTarget.setAccount(mConnectedAccount);
            connectedTransactionTarget.addModifiedField("mConnectedAccount");
        }

        if (isModifiedField("mCurrencyValue")) {
            double connectedTransactionValue = - mCurrencyValue;
            connectedTransactionTarget.setCurrencyValue(connectedTransactionValue);
            connectedTransactionTarget.addModifiedField("mCurrencyValue");
            connectedTransactionTarget.addModifiedField("mValue");
            connectedTransactionTarget.synchronizeFirstDetailWithMaster();
        }
        fastSelect(mAccount, databaseHelper);
        fastSelect(mConnectedAccount, databaseHelper);
        if (mAccount.getCurrency().equals(mConnectedAccount.getCurrency())) {
            if (isModifiedField("mCurrency")) {
                connectedTransactionTarget.setCurrency(mCurrency);
                connectedTransactionTarget.addModifiedField("mCurrency");
            }
            if (isModifiedField("mCurrencyRate")) {
                connectedTransactionTarget.setCurrencyRate(mCurrencyRate);
                connectedTransactionTarget.addModifiedField("mCurrencyRate");
            }
        }
    }

    private void instaniateConnectedTransaction(DatabaseHelper databaseHelper,
                                                boolean isChainWithinBudgetType) {
        if (mConnectedTransaction == null) {
            if (mConnectedTransactionsID > 0) {
                mConnectedTransaction = new Transaction(true);
                mConnectedTransaction.selectID(databaseHelper, mConnectedTransactionsID);
                if (getIsTemplate()) {
                    mConnectedTransaction.afterTemplateRead(null);
                    mConnectedTransactionsID = 0;
                }
            } else {
                mConnectedTransaction = new Transaction(this, mConnectedAccount,
                        true, isChainWithinBudgetType);
            }
        }
    }

    private void saveConnectedTransaction(DatabaseHelper databaseHelper) {
        // Runs after this row was saved, so getID() is valid for the link. The counterpart's own
        // ID field is set to -1, so its own saveDetails does not try to save a counterpart in
        // turn. A link row is created only for a new transfer, recognised by
        // mConnectedTransactionsID 0.
        if (mConnectedTransactionsID > 0) {
            instaniateConnectedTransaction(databaseHelper, false);
        }
        if (mConnectedTransaction != null) {
            synchronizeTransaction(mConnectedTransaction, databaseHelper);
            mConnectedTransaction.setConnectedTransactionsID(-1);
            mConnectedTransaction.save(databaseHelper, mConnectedTransaction.getModifiedFields());
            if (mConnectedTransactionsID == 0) {
                ConnectedTransaction connectedTransaction
                        = new ConnectedTransaction(getID(), mConnectedTransaction.getID());
                connectedTransaction.save(databaseHelper);
                mConnectedTransactionsID = mConnectedTransaction.getID();
            }
        }
    }

    /**
     * Negates both amounts and every detail, keeping the split consistent with the master.
     */
    private void changeSign() {
        mCurrencyValue = - mCurrencyValue;
        mValue = -mValue;
        if (mTransactionDetails != null) {
            for (int detailIndex = 0; detailIndex < mTransactionDetails.getCount(); detailIndex++) {
                TransactionDetail transactionDetail = (TransactionDetail)mTransactionDetails.getObject(detailIndex);
                transactionDetail.changeSign();
            }
        }
    }

    @Override
    protected void afterSave(DatabaseHelper databaseHelper, boolean massSave) {
        if (!massSave) {
            Messages.sendWidgetsUpdate(databaseHelper);
            Messages.sendReportsRefresh(databaseHelper);
        }
    }

    @Override
    protected void beforeDelete(DatabaseHelper databaseHelper) {
        if (mConnectedTransactionsID > 0) {
            Transaction transaction = new Transaction(false);
            transaction.setID(mConnectedTransactionsID);
            transaction.delete(databaseHelper);
        }
    }

    @Override
    protected void afterDelete(DatabaseHelper databaseHelper) {
        Messages.sendWidgetsUpdate(databaseHelper);
        Messages.sendReportsRefresh(databaseHelper);
    }

    public void setBudgetItem(BudgetItem budgetItem) {
        mBudgetItem  = budgetItem;
    }

    /**
     * mValue is recomputed with the current rate, so set the rate first when both change. Example:
     * rate 2 and currency amount 10 give a value of 20.
     */
    public void setCurrencyValue(double currencyValue) {
        mCurrencyValue = currencyValue;
        mValue = mCurrencyValue * mCurrencyRate;
    }

    public void setProject(Project project) {
        mProject = project;
    }

    public void setUnit(Unit unit) {
        mUnit  = unit;
    }

    @Override
    protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {
        if (mAccount.getID() < 0) {
            mAccount.setID(node.getDefaultAccount().getID());
        }
        if (mCurrency.getID() < 0) {
            mCurrency.setID(node.getDefaultCurrency().getID());
        }
        if (mContractor.getID() < 0) {
            if (getSign(mValue) > 0) {
                mContractor.setID(node.getDefaultIncomeContractor().getID());
            } else {
                mContractor.setID(node.getDefaultOutcomeContractor().getID());
            }
        }
        if (mBudgetItem.getID() < 0) {
            if (getSign(mValue) > 0) {
                mBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
            } else {
                mBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
            }
        }
        if (mUnit.getID() < 0) {
            if (getSign(mValue) > 0) {
                mUnit.setID(node.getDefaultIncomeUnit().getID());
            } else {
                mUnit.setID(node.getDefaultOutcomeUnit().getID());
            }
        }
        if (mProject.getID() < 0) {
            mProject.setID(node.getDefaultProject().getID());
        }
    }

    @Override
    public CharSequence beforeInitializeCalculatorSymbol(DatabaseHelper databaseHelper,
                                                         String key, CharSequence actualString) {
        if (key.equals("mCurrencyValue") || key.equals("mValue") ) {
            return CALCULATOR_BALANS_SIGN;
        } else {
            return actualString;
        }
    }

    @Override
    public String beforeApplyCalculatorSymbol(DatabaseHelper databaseHelper, String key,
                                              String actualString) {
        if (actualString.equals(CALCULATOR_BALANS_SIGN)) {
            if (key.equals("mCurrencyValue") || key.equals("mValue")) {
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                decimalFormatSymbols.setDecimalSeparator('.');
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                Date currentDateTime = new Date();
                double value = mAccount.getValue(databaseHelper, currentDateTime.getTime());
                actualString = decimalFormat.format(value);
            }
        }
        return actualString;
    }

    @Override
    public int getSyncronizationMode(HashSet<String> parentObjects) {
        int syncronizationMode = super.getSyncronizationMode(parentObjects);
        if (parentObjects != null
            && mPermanentTransaction != null
            && mPermanentTransaction.getUUID() != null) {
            if (parentObjects.contains(mPermanentTransaction.getUUID())) {
                syncronizationMode = BZExchangeable.SYNCMODE_APPLY;
            } else {
                syncronizationMode = BZExchangeable.SYNCMODE_SKIP;
            }
        }
        return syncronizationMode;
    }

    public void setExternID(String externID) {
        mExternID = externID;
    }

    @Override
    public boolean isReadOnly() {
        return (mPermanentTransactionsId != 0);
    }

    @Override
    public boolean isLinked() {
        return mPermanentTransactionsId != 0;
    }

    @Override
    public long getLinkID() {
        return mPermanentTransactionsId;
    }

    @Override
    public void openLink(Activity activity) {
        Intent childActivityIntent = new Intent(activity, ObjectEditorActivity.class);
        childActivityIntent.putExtra("className", PermanentTransaction.class.getName());
        childActivityIntent.putExtra("objectID", mPermanentTransactionsId);
        childActivityIntent.putExtra("activityID", "edit");
        childActivityIntent.putExtra("sqlCondition",
                "PT.PermanentTransactions_ID"
                        + " = " + String.valueOf(mPermanentTransactionsId));
        childActivityIntent.putExtra("addEmptyObjects", false);
        activity.startActivityForResult(childActivityIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int groupId) {
        if (!hasIDs()) {
            MenuItem menuItem3;
            {
                MenuItem menuItem = menu.add(0, R.string.menu_create_shortcut, 5, R.string.menu_create_shortcut);
                MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                BZTheme.setIcon(menuItem, context, R.attr.ic_action_add_location, R.drawable
                        .ic_action_add_location);
            }
            {
                MenuItem menuItem = menu.add(0, R.string.menu_create_shortcut, 60, R.string.menu_create_shortcut);
                MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                BZTheme.setIcon(menuItem, context, R.attr.ic_action_add_location, R.drawable
                        .ic_action_add_location);
            }
            {
                MenuItem menuItem = menu.add(0, R.string.bz_permanent_transaction, 55, R.string.bz_permanent_transaction);
                BZTheme.setIcon(menuItem, context, R.attr.ic_action_action_event, R.drawable
                        .ic_action_action_event);
                MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
            {
                menuItem3 = menu.add(0, R.string.permanent_transaction_notify,
                        190, R.string.permanent_transaction_notify);
                BZTheme.setIcon(menuItem3, context, R.attr.ic_action_action_alarm_add, R.drawable
                        .ic_action_action_alarm_add);
                MenuItemCompat.setShowAsAction(menuItem3, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item, BZEditableAdapter _this) {
        int stringResId = item.getItemId();
        boolean processed = true;
        if (stringResId == R.string.menu_create_shortcut) {
            if (getID() <= 0) {
                DatabaseHelper databaseHelper = new DatabaseHelper(activity);
                save(databaseHelper);
            }
            if (BZProfiles.getPackageId(activity) == 1) {
                ToProDialog.show(activity);
            } else {
                createShortcut(activity, "objectID");
            }
        } else if (stringResId == R.string.bz_permanent_transaction) {
            createPermanentTransaction(activity);
        } else if (stringResId == R.string.permanent_transaction_notify) {
            addCalendarEvent(activity);
        } else {
            processed = false;
        }
        return processed;
    }

    @Override
    protected String getNameForShortcut(Context context) {
        String name = getMoneyFormat(context).format(Math.abs(mCurrencyValue));
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Profile profile = new Profile();
        long currencyId = profile.getCurrencyId(databaseHelper);
        boolean differentCurrencies = currencyId != mCurrency.getID() ? true : false;
        name = (differentCurrencies ? name.concat(" ").concat(mCurrency.getName()) : name)
                .concat(", ")
                .concat(mBudgetItem.getName());

        return name;
    }

    private void createPermanentTransaction(Activity activity) {
        // Passes this transaction as a bundle with planned set, so the new permanent transaction
        // starts from its values.
        Bundle parentBundle = toBundle();
        parentBundle.putBoolean("mPlanned", true);
        Intent childActivityIntent = new Intent(activity, ObjectEditorActivity.class);
        childActivityIntent.putExtra("className", PermanentTransaction.class.getName());
        childActivityIntent.putExtra("objectID", (long)-1);
        childActivityIntent.putExtra("activityID", "edit");
        childActivityIntent.putExtra("addEmptyObjects", true);
        childActivityIntent.putExtra("parentBundle", parentBundle);
        activity.startActivityForResult(childActivityIntent, ActivityRequestCodes.REQUEST_NONE);
    }

    /**
     * Adds the short message as a default value for a linked editor; a null filters object is
     * created only when there is a message to add.
     */
    public BZFilters createTransactionParentFilter(BZFilters filters) {
        if (mShortMessage != null && !mShortMessage.isEmpty()) {
            if (filters == null) {
                filters = new BZFilters();
            }
            filters.addDefaultValue("TaggedSpinnerTextModeText", mShortMessage);
        }
        return filters;
    }

    @Override
    public MultiSpinner.MultiSpinnerListener getMultiSpinnerListener() {
        return new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onNewObject(Intent intent, BZFilters filters) {
                if (Transaction.this.getID() > 0) {
                    filters = createTransactionParentFilter(filters);
                    if (filters != null) {
                        intent.putExtra("parentFilters", filters);
                    }
                }
            }
            @Override
            public void onListObjects(Intent intent, BZFilters filters) {
                if (Transaction.this.getID() > 0) {
                    filters = createTransactionParentFilter(filters);
                    if (filters != null) {
                        intent.putExtra("parentFilters", filters);
                    }
                }
            }
            @Override
            public void onEditObject(Intent intent, BZFilters filters) {
                if (Transaction.this.getID() > 0) {
                    filters = createTransactionParentFilter(filters);
                    if (filters != null) {
                        intent.putExtra("parentFilters", filters);
                    }
                }
            }
        };
    }

    @Override
    public String getDefaultEditableField() {
        if (mCurrencyValue == 0) {
            return "mCurrencyValue";
        } else if (getID() < 0) {
            if (!isUserModifiedField("mCurrencyValue")) {
                if (!isUserModifiedField("mAccount")) {
                    return "mAccount";
                }
            }
        }
        return null;
    }

    /**
     * Adds objectValue with the delimiter in front only when something is already there; null or
     * empty values are skipped. Example: "" plus "5.00" gives "5.00", then ", note" follows.
     */
    private String concatString(String completeObjectValue, String objectValue, String delimiter) {
        if (objectValue != null) {
            if (!objectValue.isEmpty()) {
                if (!completeObjectValue.equals("")) {
                    completeObjectValue = completeObjectValue.concat(delimiter);
                }
                completeObjectValue = completeObjectValue.concat(objectValue);
            }
        }
        return completeObjectValue;
    }

    /**
     * References with an ID of 1 or less are left out of the text.
     */
    private String concatNamedObject(String completeObjectValue, BZNamedObject namedObject, String delimiter) {
        if (namedObject != null) {
            if (namedObject.getID() > 1) {
                completeObjectValue = concatString(completeObjectValue, namedObject.getName(), delimiter);
            }
        }
        return completeObjectValue;
    }

    @Override
    public String toString() {
        DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        String line = "";
        line = concatString(line, decimalFormat.format(mCurrencyValue), "");
        line = concatNamedObject(line, mCurrency, " ");
        line = concatString(line, mNote, ", ");
        line = concatNamedObject(line, mAccount, ", ");
        line = concatNamedObject(line, mBudgetItem, ", ");
        line = concatNamedObject(line, mContractor, ", ");
        line = concatNamedObject(line, mProject, ", ");
        line = concatNamedObject(line, mUnit, ", ");
        return line;
    }

    private void addCalendarEvent(Activity activity) {
        // The intent is sent only after checking that an activity handles it; otherwise a toast is
        // shown. The event starts at this transaction's time and is titled with toString().
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(calIntent, 0);
        if (list.size() > 0) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mDateTime
                    .getTimeInMillis());
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            calIntent.putExtra(CalendarContract.Events.TITLE, toString());
            activity.startActivity(calIntent);
        } else {
            Toast.makeText(activity, R.string.unable_to_open_calendar, Toast.LENGTH_LONG).show();
        }
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public void setShortMessage(String shortMessage) {
        mShortMessage = shortMessage;
    }

    @Override
    protected void selectForSavingToFile(DatabaseHelper databaseHelper) {
        if (mListedTransaction != null) {
            if (mListedTransaction.getTransactionDetailsId() > 0) {
                mSelectDetail = true;
                selectID(databaseHelper, mListedTransaction.getTransactionDetailsId());
                mSelectDetail = false;
                return;
            }
        }
        selectID(databaseHelper, getID());
    }

    @Override
    protected String formatSectionName(Context context) {
        if (mDateTime != null) {
            return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY
                            | DateUtils.FORMAT_NUMERIC_DATE);
        } else {
            return getSectionName();
        }
    }

    @Override
    public String getDBFieldName(String key) {
        String dbFieldName = super.getDBFieldName(key);
        if (dbFieldName != null) {
            if (dbFieldName.equals("Transactions_CurrencyValue")) {
                dbFieldName = "TransactionDetails_CurrencyValue";
            }
        }
        return dbFieldName;
    }

    @Override
    public boolean fieldHasDefaultValue(String key) {
        return !key.equals("mConnectedAccount");
    }

    @Override
    public boolean getEditableFieldRequired(String key) {
        return key.equals("mDateTime")
                || key.equals("mAccount")
                || key.equals("mCurrencyValue")
                || key.equals("mConnectedAccount");
    }

    @Override
    public boolean isButtonField(String key) {
        return key.equals("mAccount")
                || key.equals("mConnectedAccount")
                || key.equals("mValue")
                || key.equals("mCurrencyValue")
                ;
    }

    @Override
    public boolean getFieldVisibility(String key, boolean isEditMode) {
        return !(
                key.equals("mConnectedAccount")
                    && (getID() <= 0 || (mConnectedAccount.getID() <= 0))
                );
    }

    @Override
    public void setupButton(final Context context, final ImageView button,
                            final String key, final BZEditableAdapter editorAdapter) {
        if (key.equals("mAccount")) {
            if (mConnectedAccount.getID() > 0) {
                BZTheme.setImage(button, context, R.attr.ic_action_arrow_upward,
                        R.drawable.ic_action_arrow_upward);
            } else {
                BZTheme.setImage(button, context, R.attr.ic_action_arrow_downward,
                        R.drawable.ic_action_arrow_downward);
            }
            // Change button and logic only for account field
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editorAdapter.changeVisibility("mConnectedAccount") == View.VISIBLE) {
                        BZTheme.setImage(button, context, R.attr.ic_action_arrow_upward,
                                R.drawable.ic_action_arrow_upward);
                    } else {
                        BZTheme.setImage(button, context, R.attr.ic_action_arrow_downward,
                                R.drawable.ic_action_arrow_downward);
                        if (mConnectedAccount.getID() > 0) {
                            Resources resources = editorAdapter.getContext().getResources();
                            String text = resources.getString(R.string.message_remove_connected_transaction);
                            Snackbar snackbar = Snackbar.make(editorAdapter.getFieldsView(key), text, Snackbar.LENGTH_LONG);
                            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mConnectedTransactionsID > 0) {
                                        // The link row is found by query, because
                                        // mConnectedTransactionsID holds the counterpart's
                                        // Transactions ID, not the link's ID.
                                        long connectedTransactionsID = getConnectedTransactionId(editorAdapter.getDatabaseHelper());
                                        if (connectedTransactionsID > 0) {
                                            ConnectedTransaction connectedTransaction = new ConnectedTransaction();
                                            connectedTransaction.setID(connectedTransactionsID);
                                            connectedTransaction.delete(editorAdapter.getDatabaseHelper());
                                        }
                                        Transaction connectedTransaction = new Transaction();
                                        connectedTransaction.setID(mConnectedTransactionsID);
                                        connectedTransaction.delete(editorAdapter.getDatabaseHelper());
                                        ((ObjectEditorPageAdapter)editorAdapter.getMasterAdapter())
                                                .remove(mConnectedTransactionsID);
                                        mConnectedTransactionsID = 0;
                                    }
                                    if (mConnectedAccount.getID() > 0) {
                                        mConnectedAccount.clearKeyFields();
                                        mConnectedAccount.setIcon("");
                                        mConnectedTransaction = null;
                                        editorAdapter.updateFieldsView("mConnectedAccount", mConnectedAccount);
                                    }
                                }
                            });
                            snackbar.show();
                        }
                    }
                }
            });
        } else if (key.equals("mConnectedAccount")) {
            // Opens the counterpart in the transfer screen so it can be edited next to this one.
            BZTheme.setImage(button, context, R.attr.ic_action_content_create,
                    R.drawable.ic_action_content_create);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mConnectedAccount != null && mConnectedAccount.getID() > 0) {
                        instaniateConnectedTransaction(editorAdapter.getDatabaseHelper(), false);
                        new ObjectEditorDialog(editorAdapter.getContext()).show(mConnectedTransaction,
                                editorAdapter.getParentFilters(),
                                ((ObjectEditorPageAdapter) editorAdapter.getMasterAdapter()).getFieldPreferences(),
                                "transfer");
                    }
                }
            });
        } else if (key.equals("mValue") || key.equals("mCurrencyValue")) {
            // The sign button negates the amount. A 0 becomes -0.0, which getSign then reads as an
            // expense.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double sign = (Double) getFieldValue(key);
                    sign = - sign;
                    setFieldValue(key, sign);
                    editorAdapter.updateFieldsView(key, sign);
                    editorAdapter.addUserModifiedFieldName(key);
                }
            });
        }
    }

    @Override
    public boolean isAutoCompleteField(String key) {
        return (key.equals("mNote"));
    }

    @Override
    public CursorAdapter getAutoCompleteAdapterForField(Context context, String key) {
        AutocompleteTextAdapter autoCompleteAdapter = null;
        if (key.equals("mNote")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date maxDate = new Date();
            // Notes of the last 365 days
            Date minDate = new Date(maxDate.getTime() - 31536000000L);
            String selectQuery =
                    "SELECT MIN(T._id) AS _id "
                    + ",		T.Transactions_Note"
                    + "  FROM "
                    + " ( SELECT "
                    + "T.Transactions_ID AS _id"
                    + ",		T.Transactions_Note"
                    + "  FROM Transactions T"
                    + " WHERE T.Transactions_Note <> ''"
                    + " AND T.Transactions_Date >= " + simpleDateFormat.format(minDate)
                    + " UNION ALL"
                    + " SELECT "
                    + "TD.TransactionDetails_ID AS _id"
                    + ",		TD.TransactionDetails_Note"
                    + "  FROM TransactionDetails TD "
                    + " 		JOIN Transactions T ON T.Transactions_ID = TD.Transactions_ID"
                    + " WHERE TD.TransactionDetails_Note <> ''"
                    + " AND T.Transactions_Date >= " + simpleDateFormat.format(minDate)
                    + " ) AS T"
                    ;
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            Cursor cursor = getCursor(databaseHelper, selectQuery, null);
            autoCompleteAdapter = new AutocompleteTextAdapter(context, cursor, true);
            autoCompleteAdapter.setContentUri(getContentUri());
            autoCompleteAdapter.setSelectQuery(selectQuery);
            autoCompleteAdapter.setConstraintFieldName("T.Transactions_Note");
            autoCompleteAdapter.setHasCustomConition(false);
            autoCompleteAdapter.setHasGroupBy(true);
        }
        return autoCompleteAdapter;
    }

    private void afterFieldChangeSetNote(BZEditableAdapter editorAdapter) {
    }

    /**
     * Tells the list code to build the preview that setAsListedObjectFromResultSet fills.
     */
    @Override
    public boolean hasListedObject() {
        return true;
    }

    private void setAccount(Account account) {
        mAccount = account;
    }

    private void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public void setCurrencyRate(double currencyRate) {
        mCurrencyRate = currencyRate;
    }

    /**
     * Accepts an int, which saveConnectedTransaction uses to set -1 on the counterpart.
     */
    public void setConnectedTransactionsID(int id) {
        mConnectedTransactionsID = id;
    }

    /**
     * Returns the stored counterpart ID without a query; the overload with a DatabaseHelper
     * returns the link row ID instead.
     */
    public long getConnectedTransactionId() {
        return mConnectedTransactionsID;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public boolean getForeign() {
        return mIsForeign;
    }

    @Override
    public void afterTemplateRead(BZObjectAdapter objectAdapter) {
        super.afterTemplateRead(objectAdapter);
        mDateTime =  Calendar.getInstance();
        if (objectAdapter != null) {
            objectAdapter.updateFieldsView("mCurrencyValue", mCurrencyValue);
            objectAdapter.addUserModifiedFieldName("mCurrencyValue");
        }
    }

    /**
     * Stores a clone, so later changes to cloneDateTime do not reach this object.
     */
    public void setDateTime(Calendar cloneDateTime) {
        mDateTime = (Calendar) cloneDateTime.clone();
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_list_transaction;
    }

    @Override
    protected int getIconResForShortcut() {
        if (mConnectedAccount != null && mConnectedAccount.getID() > 0) {
            return R.mipmap.ic_template_transfer_launcher;
        } else if (mCurrencyValue > 0) {
            return R.mipmap.ic_template_income_launcher;
        } else if (mCurrencyValue < 0) {
            return R.mipmap.ic_template_outcome_launcher;
        } else {
            return super.getIconResForShortcut();
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        BZFlexibleExpandableAdapter bzAdapter = (BZFlexibleExpandableAdapter)adapter;
        BZNamedViewHolder bzViewHolder = ((BZNamedViewHolder)holder);
        View rootView = bzViewHolder.getContentView();
        DatabaseHelper databaseHelper = bzAdapter.getDatabaseHelper();
        Context context = holder.itemView.getContext();
        bzAdapter.getCurrencyFormat();
        DecimalFormat transactionFormat = bzAdapter.getMoneyFormat();

        BriefTransaction header = (BriefTransaction)bzAdapter.getExpandableParent(this);
        header.getChildren().setupSectionView(context, rootView, header.getChildren().getPosition(this), this, true);

        if (getID() == BZObject.ID_EMPTY) {
            ViewsHelper.setTextOrGone(rootView, R.id.item_name, getName(), BZAppColors.SECONDARY_TEXT_COLOR);
            ViewsHelper.setGone(rootView, R.id.item_connected_account);
            ViewsHelper.setGone(rootView, R.id.item_note);
            ViewsHelper.setGone(rootView, R.id.item_budget_item);
            ViewsHelper.setGone(rootView, R.id.item_contractor);
            ViewsHelper.setGone(rootView, R.id.item_project);
            ViewsHelper.setGone(rootView, R.id.item_unit);
            ViewsHelper.setGone(rootView, R.id.item_node);
            ViewsHelper.setGone(rootView, R.id.item_total);
            ViewsHelper.setGone(rootView, R.id.item_currency);
            ViewsHelper.setGone(rootView, R.id.item_value);
            ViewsHelper.setInvisible(rootView, R.id.item_checked);

            BarsLinearLayout transactionsLayout
                    = (BarsLinearLayout) rootView.findViewById(R.id.transactions_layout);
            transactionsLayout.setMarkerColor(ReadableColors.getColor(0L));
            transactionsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE);
            transactionsLayout.setBarWidthRatio(0.0, 1.0);

        } else {
            ListedTransaction listedTransaction = getListedTransaction();
            int textColor = getPlanned()
                    ? (getEliminable()
                        ? BZAppColors.SECONDARY_PLAN_TEXT_COLOR
                        : BZAppColors.PRIMARY_PLAN_TEXT_COLOR
                    ) : (getEliminable()
                        ? BZAppColors.SECONDARY_TEXT_COLOR
                        : (getForeign()
                            ? BZAppColors.FOREIGN_TEXT_COLOR
                            : BZAppColors.PRIMARY_TEXT_COLOR));
            String name = getDateTimeString(context);
            if (BZAppPreferences.getTransactionsShowAccountsName(context)) {
                String accountsName = listedTransaction.getAccount();
                if (accountsName != null && !accountsName.isEmpty()) {
                    name = accountsName.concat(", ").concat(name);
                }
            }

            ViewsHelper.setIconTextOrGone(rootView, R.id.item_name,
                    listedTransaction.getAccountsIcon(),
                    listedTransaction.getAccountsIconColor(), name, textColor);
            ViewsHelper.setIconTextOrGone(rootView, R.id.item_connected_account, Transactions.ICON_TRANSFER,
                    BZAppColors.SECONDARY_TEXT_COLOR, getConnectedAccountsCaption(databaseHelper), textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_note, getNote(), textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_budget_item, listedTransaction.getBudgetItem(),
                    textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_contractor, listedTransaction.getContractor(),
                    textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_project, listedTransaction.getProject(),
                    textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_unit, listedTransaction.getUnit(), textColor);
            ViewsHelper.setTextOrGone(rootView, R.id.item_node, listedTransaction.getNode(), textColor,
                    "\uf1d9");

            // Past planned rows show no total, matching getTotal, which ignores them.
            if (getPlanned() && getDateTime().before(bzAdapter.getCurrentDate())) {
                TextView textView = (TextView) rootView.findViewById(R.id.item_total);
                textView.setVisibility(View.GONE);
            } else {
                Double total = getTotal(databaseHelper);
                if (total != null) {
                    TextView textView = (TextView) rootView.findViewById(R.id.item_total);
                    textView.setText(transactionFormat.format(total));
                    textView.setVisibility(View.VISIBLE);
                    if (total < - ViewsHelper.ZERO) {
                        textView.setTextColor(BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR);
                    } else {
                        textView.setTextColor(BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
                    }
                } else {
                    TextView textView = (TextView) rootView.findViewById(R.id.item_total);
                    textView.setVisibility(View.GONE);
                }
            }
            String currencyRate = null;
            // The foreign amount and rate are shown only when the rate lies outside 0.99 to 1.01,
            // e.g. rate 1.2 gives "100.00EUR (1.20)"; the currency is appended without a space.
            if (getCurrencyRate() > 1.01 ||
                    getCurrencyRate() < 0.99) {
                currencyRate = transactionFormat.format(getCurrencyValue())
                        .concat(listedTransaction.getCurrency());
                if (currencyRate != null) {
                    currencyRate = currencyRate.concat(" (")
                            .concat(transactionFormat.format(getCurrencyRate())).concat(")");
                }
            }
            ViewsHelper.setTextOrGone(rootView, R.id.item_currency, currencyRate,
                    BZAppColors.PRIMARY_TEXT_COLOR);

            TextView textView = (TextView) rootView.findViewById(R.id.item_value);
            textView.setText(transactionFormat.format(getValue()));
            if (getValue() < - ViewsHelper.ZERO) {
                textView.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
            } else {
                textView.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
            }
            BarsLinearLayout transactionsLayout
                    = (BarsLinearLayout) rootView.findViewById(R.id.transactions_layout);
            transactionsLayout.setBar(true);
            transactionsLayout.setSideMarker(false);
            if (getEliminable()) {
                transactionsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE);
            } else {
                if (getValue() < 0) {
                    transactionsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
                } else {
                    transactionsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
                }
            }
            if (header != null) {
                // The bar width is the value's size compared with the largest value in the
                // section.
                transactionsLayout.setBarWidthRatio(Math.abs(getValue()), header.getMaxValue());
            }
        }
    }

    /**
     * Sets the same flag that selectForSavingToFile toggles, so a following selectID reads a
     * detail row.
     */
    public void setSelectDetail(boolean selectDetail) {
        mSelectDetail = selectDetail;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_transaction;
    }

    @Override
    public boolean getHasDetails() {
        return true;
    }
}
