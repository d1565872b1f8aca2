/*
 * Models a recurring transaction stored in the PermanentTransactions table: a Transaction plus an
 * end date, a recurrence type and a notify flag. When saved, getContentValues adds the end date as
 * yyyyMMdd text and a TriggersOn flag, and beforeInsertORUpdate passes the start, the end and the
 * type's day and month counts to PermanentValues. When read, setCacheForColumnsIndexes finds the
 * EndDate column once and setObjectFromResultSet parses it back. For editing, initFields picks
 * labelled fields per mode, and a menu item opens the calendar app with a repeating event whose
 * frequency is derived from the recurrence type.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.PermanentTransactionIndexes;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Element;

/**
 * Start and end are both Calendars; the start comes from the inherited getDateTime(), and several
 * methods mutate it in place.
 */
public class PermanentTransaction extends Transaction {
    /**
     * All three XML elements are optional, so after deserialization they can be null;
     * initNestedObjectsOnDemand refills the type and end date, but not mNotify.
     */
    @Element (required = false)
    private Calendar mEndDate;
    @Element (required = false, type = XMLNamedObject.class)
    private PermanentType mPermanentType;
    @Element (required = false)
    private Boolean mNotify;

    /**
     * Rounds the start up to the next whole hour: 14:37:12 plus one hour is 15:37:12, then zeroing
     * minutes, seconds and millis gives 15:00:00.000.
     */
    public PermanentTransaction() {
        super();

        setTableName("PermanentTransactions");

        getDateTime().add(Calendar.HOUR_OF_DAY, 1);

        getDateTime().set(Calendar.MINUTE,0);
        getDateTime().set(Calendar.SECOND,0);
        getDateTime().set(Calendar.MILLISECOND,0);

        mEndDate = BZCalendar.getEndOfCurrentYear();

        mPermanentType = new PermanentType();

        mNotify = false;
    }

    /**
     * With pGetDefaultValues false the start is not rounded and mPermanentType stays null until
     * initNestedObjectsOnDemand runs; end date and notify are set in both cases.
     */
    public PermanentTransaction(boolean pGetDefaultValues) {
        super(pGetDefaultValues);
        setTableName("PermanentTransactions");

        if (pGetDefaultValues) {
            getDateTime().add(Calendar.HOUR_OF_DAY, 1);
            getDateTime().set(Calendar.MINUTE, 0);
            getDateTime().set(Calendar.SECOND, 0);
            getDateTime().set(Calendar.MILLISECOND, 0);
            mPermanentType = new PermanentType();
        }

        mEndDate = BZCalendar.getEndOfCurrentYear();

        mNotify = false;
    }

    @Override
    protected void initNestedObjectsOnDemand() {
        super.initNestedObjectsOnDemand();

        // Null after XML loading or the no-defaults constructor; later code dereferences both
        // without checks.
        if (mPermanentType == null) mPermanentType = new PermanentType();

        if (mEndDate == null) mEndDate = BZCalendar.getEndOfCurrentYear();
    }

    /**
     * End date and type are stored as given, so a null argument leaves the field null.
     */
    public PermanentTransaction(Calendar pDateTime, Calendar pEndDate, Account pAccount, BudgetItem pBudgetItem,
                                Project pProject, Contractor pContractor, Unit pUnit, double pCurrencyValue,
                                Boolean pPlanned, String pNote, PermanentType pPermanentType) {
        super(pDateTime, pAccount, pBudgetItem, pProject, pContractor, pUnit, pCurrencyValue, pPlanned, pNote);

        setTableName("PermanentTransactions");

        mEndDate = pEndDate;

        mPermanentType = pPermanentType;

        mNotify = false;
    }

    @Override
    protected TransactionDetails createTransactionDetails() {
        return new PermanentTransactionDetails();
    }

    @Override
    protected void getContentValues(ContentValues pValuesToInsert) {
        super.getContentValues(pValuesToInsert);

        // Locale.US keeps the month and day digits ASCII whatever the device locale; mEndDate must
        // be non-null or format throws.
        SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        pValuesToInsert.put(mTableName + "_EndDate", lDateFormat.format(mEndDate.getTime()));

        // After the put above the map is never empty here. TriggersOn is 0 when the record has a
        // positive node ID, otherwise 1.
        if (pValuesToInsert.size() > 0) {
            if (getNodeID() > 0)
                pValuesToInsert.put("PermanentTransactions_TriggersOn", 0);
            else
                pValuesToInsert.put("PermanentTransactions_TriggersOn", 1);
        }
    }

    /**
     * The ignore list only reaches the parent; EndDate and TriggersOn are added regardless of it.
     */
    @Override
    protected void getContentValues(ContentValues pValuesToInsert, ArrayList<String> pListIgnoreStrings) {
        super.getContentValues(pValuesToInsert, pListIgnoreStrings);

        SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        pValuesToInsert.put(mTableName + "_EndDate", lDateFormat.format(mEndDate.getTime()));

        if (pValuesToInsert.size() > 0) {
            if (getNodeID() > 0)
                pValuesToInsert.put("PermanentTransactions_TriggersOn", 0);
            else
                pValuesToInsert.put("PermanentTransactions_TriggersOn", 1);
        }
    }

    /**
     * Map is cleared, then filled with field name to localized label; LinkedHashMap keeps the put
     * order. Any mode other than the three below leaves it empty.
     */
    @Override
    protected void initFields(Context pContext, String pLanguage, LinkedHashMap<String, String> pFields) {
        pFields.clear();

        if (pLanguage.equals("edit")) {
            pFields.put("mDateTime", pContext.getString(R.string.start_date));
            pFields.put("mEndDate", pContext.getString(R.string.end_date));
            pFields.put("mCurrencyValue", pContext.getString(R.string.transaction_currency_value));
            pFields.put("mNote", pContext.getString(R.string.note));

            pFields.put("mPermanentType", pContext.getString(R.string.bz_permanent_type));
            pFields.put("mAccount", pContext.getString(R.string.bz_account));
            pFields.put("mBudgetItem", pContext.getString(R.string.bz_budget_item));
            pFields.put("mProject", pContext.getString(R.string.bz_project));
            pFields.put("mContractor", pContext.getString(R.string.bz_contractor));
            pFields.put("mUnit", pContext.getString(R.string.bz_unit));

            pFields.put("mNotify", pContext.getString(R.string.permanent_transaction_notify));

            pFields.put("mCurrency", pContext.getString(R.string.transaction_currency));
            pFields.put("mValue",  pContext.getString(R.string.transaction_value));
            pFields.put("mCurrencyRate", pContext.getString(R.string.transaction_currency_rate));
            pFields.put("mPlanned",  pContext.getString(R.string.transaction_planned));
        }
        else if (pLanguage.equals("editObjects")) {
            pFields.put("mPermanentType", pContext.getString(R.string.bz_permanent_type));
            pFields.put("mAccount", pContext.getString(R.string.bz_account));
            pFields.put("mContractor", pContext.getString(R.string.bz_contractor));

            pFields.put("mNotify", pContext.getString(R.string.permanent_transaction_notify));
            pFields.put("mPlanned",  pContext.getString(R.string.transaction_planned));
        } else if (pLanguage.equals("transfer")) {
            pFields.put("mDateTime", pContext.getString(R.string.start_date));
            pFields.put("mEndDate", pContext.getString(R.string.end_date));
            pFields.put("mNote", pContext.getString(R.string.note));

            pFields.put("mPermanentType", pContext.getString(R.string.bz_permanent_type));
            pFields.put("mAccount", pContext.getString(R.string.bz_account));
            pFields.put("mBudgetItem", pContext.getString(R.string.bz_budget_item));
            pFields.put("mProject", pContext.getString(R.string.bz_project));
            pFields.put("mContractor", pContext.getString(R.string.bz_contractor));
            pFields.put("mUnit", pContext.getString(R.string.bz_unit));

            pFields.put("mNotify", pContext.getString(R.string.permanent_transaction_notify));

            pFields.put("mCurrency", pContext.getString(R.string.transaction_currency));
            pFields.put("mCurrencyRate", pContext.getString(R.string.transaction_currency_rate));
            pFields.put("mPlanned",  pContext.getString(R.string.transaction_planned));
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> pDBFieldsMap) {
        super.initDBFieldsMap(pDBFieldsMap);

        // The inherited short-message field has no column in this table, so its mapping is
        // dropped.
        pDBFieldsMap.remove("mShortMessage");

        pDBFieldsMap.put("mEndDate", "PermanentTransactions_EndDate");
        pDBFieldsMap.put("mPermanentType", "PermanentTypes_ID");
        pDBFieldsMap.put("mNotify", "PermanentTransactions_Notify");
    }

    @Override
    protected String getSelectQuery(long pAccountID) {

        // Total and Eliminable are returned as constant 0 columns. The filter compares
        // mIdFieldName with the passed number, concatenated directly into the SQL.
        return "SELECT PT.PermanentTransactions_ID," +
                " PT.PermanentTransactions_UUID," +
                " PT.PermanentTransactions_Date," +
                " PT.PermanentTransactions_Time," +
                " PT.PermanentTransactions_EndDate," +
                " PT.PermanentTransactions_Value," +
                " 0 AS PermanentTransactions_Total," +
                " PT.PermanentTransactions_Note," +
                " PT.PermanentTransactions_Planned," +
                " PT.Accounts_ID," +
                " PT.Projects_ID," +
                " PT.Contractors_ID," +
                " PT.Units_ID," +
                " PT.BudgetItems_ID," +
                " PT.Currencies_ID," +
                " PT.PermanentTransactions_CurrencyValue," +
                " PT.PermanentTransactions_CurrencyRate," +
                " 0 AS PermanentTransactions_Eliminable," +
                " PT.PermanentTypes_ID," +
                " PT.PermanentTransactions_Notify" +
                " FROM PermanentTransactions PT " +
                " WHERE PT." + mIdFieldName + " = " + String.valueOf(pAccountID);
    }

    //генерация фактических транзакций при сохранении permanent_transaction
    @Override
    protected void beforeInsertORUpdate(SQLiteDatabase pWritableDatabase, ArrayList<String> pListIgnoreStrings) {

        // Parent work runs first; this variant neither reloads the type nor passes its week day,
        // unlike the DatabaseHelper variant below.
        super.beforeInsertORUpdate(pWritableDatabase, pListIgnoreStrings);

        PermanentValues lValues = new PermanentValues();

        lValues.generate(pWritableDatabase, getDateTime(), mEndDate, mPermanentType.getDays(), mPermanentType.getMonths());
    }

    @Override
    protected void beforeInsertORUpdate(DatabaseHelper pDBHelper, ContentResolver pContentResolver, ArrayList<String> pListIgnoreStrings) {

        super.beforeInsertORUpdate(pDBHelper, pContentResolver, pListIgnoreStrings);

        // Reloads the type row by its own ID so days, week day and months are current before
        // generation.
        mPermanentType.selectID(pDBHelper, mPermanentType.getID());

        PermanentValues lValues = new PermanentValues();

        lValues.generate(pContentResolver, getDateTime(), mEndDate, mPermanentType.getDays(),
                            mPermanentType.getWeekDay(), mPermanentType.getMonths());

    }

    public PermanentType getPermanentType() {
        return mPermanentType;
    }

    public Boolean getNotify() {
        return mNotify;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    @Override
    public void afterFieldChanged(BZEditableAdapter pAdapter, String fieldName) {
        super.afterFieldChanged(pAdapter, fieldName);

        // Keeps the end no earlier than the start: moving the start past the end sets the end to
        // the start value.
        if (fieldName.equals("mDateTime"))
            if (mEndDate.before(getDateTime())) mEndDate = getDateTime();
    }

    @Override
    public String getName(Context pContext) {
        String rName = "";

        // Start shows abbreviated weekday, date and year; the end below omits the weekday. With no
        // start, the name is the end date alone.
        if (getDateTime() != null)
            rName = DateUtils.formatDateTime(pContext, getDateTime().getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR |
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY |
            DateUtils.FORMAT_ABBREV_MONTH);

        if (mEndDate != null) {

            if (!rName.isEmpty()) rName += " - ";

            rName += DateUtils.formatDateTime(pContext, mEndDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }

        return rName;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {

        return new PermanentTransactionIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor pCursor, BZCursorColumnsIndexes pCursorIndexes) {

        super.setCacheForColumnsIndexes(pCursor, pCursorIndexes);

        // The EndDate index is looked up only while the shared index cache is not yet initialized;
        // getColumnIndex returns -1 when the column is absent.
        if (!pCursorIndexes.getInitialized()) {

            PermanentTransactionIndexes lCursorIndexes = (PermanentTransactionIndexes)pCursorIndexes;

            lCursorIndexes.EndDate = pCursor.getColumnIndex(mTableName + "_EndDate");
        }
    }

    @Override
    public void selectTitleSpecific(DatabaseHelper pDatabaseHelper) {
        // Formatted amount followed directly by the currency string, with no separator.
        setName(getMoneyFormat(pDatabaseHelper.getContext()).format(getCurrencyValue()).concat(getNamedTransaction().getCurrency()));
    }

    @Override
    public void setObjectFromResultSet(Cursor pResultSet, DatabaseHelper pDBHelper, Boolean pSelectForEdit) {

        super.setObjectFromResultSet(pResultSet, pDBHelper, pSelectForEdit);

        PermanentTransactionIndexes lCursorIndexes = (PermanentTransactionIndexes)getCursorColumnsIndexes();

        // A negative index means the cursor has no EndDate column, and the current end date is
        // kept.
        if (lCursorIndexes.EndDate >= 0) {

            String lDateStr = pResultSet.getString(lCursorIndexes.EndDate);

            // If parsing fails the exception is only printed and lDate keeps the current time, so
            // the end date becomes now.
            Date lDate = new Date();

            try {
                lDate = pDBHelper.getDatabaseDateFormat().parse(lDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Mutates the existing Calendar, so mEndDate must be non-null.
            mEndDate.setTime(lDate);
        }

    }

    @Override
    protected void setDefaultValues(DatabaseHelper pDBHelper, Node pNode) {

        // Only a negative ID counts as unset; a chosen type is kept. The parent's version is not
        // called.
        if (mPermanentType.getID() < 0) mPermanentType.setID(pNode.getDefaultPermanentType().getID());
    }

    @Override
    public boolean isUnavailableField(int pAction, String pField) {

        // For action 1 only mNotify is unavailable; every other field and action is available.
        if (pAction == 1) {
            if (pField.equals("mNotify")) return true;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Context pContext, Menu pMenu, int pMultiSelectedCount) {
        // The item ID reuses the string resource ID, which is how onOptionsItemSelected recognizes
        // it; order 190, always in the overflow.
        MenuItem lItem = pMenu.add(0, R.string.permanent_transaction_notify, 190, R.string.permanent_transaction_notify);
        BZTheme.setIcon(lItem, pContext, R.attr.ic_action_action_alarm_add, R.drawable.ic_action_action_alarm_add);
        MenuItemCompat.setShowAsAction(lItem, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(Activity pActivity, MenuItem pItem, BZEditableAdapter pAdapter) {
        boolean rHandled = false;

        if (pItem.getItemId() == R.string.permanent_transaction_notify) {
            addCalendarEvent(pActivity);
            rHandled = true;
        }

        return rHandled;
    }

    private String getCalendarFreq(Context pContext) {
        // MONTHLY is the fallback for any day/month combination not matched below.
        String rFreq = "MONTHLY";

        // The type may hold only an ID; load it so days and months are real values.
        if (!mPermanentType.getSelectedFromDB()) {
            DatabaseHelper lDBHelper = new DatabaseHelper(pContext);
            mPermanentType.selectID(lDBHelper, mPermanentType.getID());
        }

        int lDays = mPermanentType.getDays();
        int lMonths = mPermanentType.getMonths();

        // Months 0 with days 1 gives DAILY, with days 7 WEEKLY; days 0 with months 1 gives
        // MONTHLY, with months 12 YEARLY. Days 14 with months 0 matches nothing and stays MONTHLY.
        if (lMonths == 0) {

            if (lDays == 1) rFreq = "DAILY";
            else if (lDays == 7) rFreq = "WEEKLY";

        } else {
            if (lDays == 0) {

                if (lMonths == 1) rFreq = "MONTHLY";
                else if (lMonths == 12) rFreq = "YEARLY";

            }
        }

        return rFreq;
    }

    private void addCalendarEvent(Activity pActivity) {

        // A copy, so the stored end date keeps its own time of day.
        Calendar lEndDate = Calendar.getInstance();
        lEndDate.setTimeInMillis(mEndDate.getTimeInMillis());

        // The series end uses the end date's day with the start's time of day, so the last
        // occurrence falls at the same hour as the first.
        lEndDate.set(Calendar.HOUR_OF_DAY, getDateTime().get(Calendar.HOUR_OF_DAY));
        lEndDate.set(Calendar.MINUTE, getDateTime().get(Calendar.MINUTE));
        lEndDate.set(Calendar.SECOND, getDateTime().get(Calendar.SECOND));
        lEndDate.set(Calendar.MILLISECOND, getDateTime().get(Calendar.MILLISECOND));

        Intent lCalendarEvent = new Intent(Intent.ACTION_EDIT);
        lCalendarEvent.setType("vnd.android.cursor.item/event");
        // beginTime and endTime are both the start instant, so each occurrence has zero length.
        lCalendarEvent.putExtra("beginTime", getDateTime().getTimeInMillis());
        lCalendarEvent.putExtra("allDay", false);
        // Produces an iCalendar RRULE such as "FREQ=WEEKLY;UNTIL=..." with no interval or count.
        // The series is bounded by UNTIL, given in UTC.
        SimpleDateFormat lUntilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // Local time is converted for UNTIL: in a UTC+3 zone a 15:00 local end is written as
        // 120000Z.
        lUntilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lCalendarEvent.putExtra("rrule", "FREQ=" + getCalendarFreq(pActivity) + ";UNTIL=" + lUntilFormat.format(lEndDate.getTime()));
        lCalendarEvent.putExtra("endTime", getDateTime().getTimeInMillis());
        // The event title is this object's toString().
        lCalendarEvent.putExtra("title", toString());

        pActivity.startActivity(lCalendarEvent);
    }

    @Override
    public boolean isReadOnly() {

        // Permanent transactions are always editable here.
        return false;
    }

    @Override
    protected void beforeDelete(DatabaseHelper pDBHelper) {
    }

    @Override
    public boolean isLinked() {

        // Always reports the record as not linked.
        return false;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_permanent_transaction;
    }

    @Override
    public String getDefaultEditableField() {
        // No field is picked as the default for editing.
        return null;
    }

    @Override
    protected PermanentTransaction getPermanentTransactionInstance() {
        // Returns null, so no permanent transaction instance is produced from this object.
        return null;
    }

    @Override
    public boolean getEditableFieldRequired(String pFieldName) {
		// Adds end date and recurrence type to whatever the parent already requires.
		return (super.getEditableFieldRequired(pFieldName) || pFieldName.equals("mEndDate") || 
           pFieldName.equals("mPermanentType") ? true : false);
	}

    @Override
    public boolean isButtonField(String pFieldName) {
		// Only the two amount fields are shown as buttons.
		return (pFieldName.equals("mValue") || pFieldName.equals("mCurrencyValue") ? true : false);
	}

}
