/*
 * Models one exchange peer stored as a row of the Nodes table. For each peer it holds three
 * receive switches (new, modified and deleted data), each with its own list of tables, plus a
 * password, connection flags, a send flag, permitted and forbidden scopes, and a set of default
 * reference objects. initDBFieldsMap ties fields to columns for the inherited persistence code.
 * The three table lists are not Nodes columns: getSelectQuery gathers them from
 * ExchangeableTablesNodes rows, and the saveMultiObject hooks tag each row with a type code.
 * initFields and initSections describe the edit form, and afterFieldChanged checks that an edited
 * code is a well-formed UUID that differs from the local node's code.
 */
package bme.database.sqlexchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.NodeIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.ExchangeableTable;
import bme.database.virtualobjects.ExchangeableTables;
import bme.utils.io.BZProfiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class Node extends BZCodedObject {

    /**
     * Values stored in ExchangeableTablesNodes_Type that say which of the three receive lists a
     * row belongs to; getExchangeableTablesNodesType maps field names to them, and 0 means the
     * field is not one of those lists.
     */
    public static int NODE_RECEIVE_NEW_TABLES = 1;
    public static int NODE_RECEIVE_MODIFIED_TABLES = 2;
    public static int NODE_RECEIVE_DELETED_TABLES = 3;

    /**
     * Marks the node that represents this device; getLocalNodeCode and getLocalNodeId find it by
     * Nodes_IsLocal = 1.
     */
    private Boolean mIsLocal;
    private Boolean mReceiveNewData;
    private Boolean mReceiveModifiedData;
    private Boolean mReceiveDeletedData;
    /**
     * These sets have no Nodes column of their own; they are read through GROUP_CONCAT subqueries
     * and saved as typed rows of ExchangeableTablesNodes.
     */
    private ExchangeableTable mReceiveNewDataTables;
    private ExchangeableTable mReceiveModifiedDataTables;
    private ExchangeableTable mReceiveDeletedDataTables;
    private String mPassword;
    private Boolean mUseWiFiConnection;
    private Boolean mUseOtherConnection;
    private Boolean mSendData;
    /**
     * Persisted only as IDs, in PermittedScopes_ID and ForbiddenScopes_ID.
     */
    private Scope mPermittedScope;
    private Scope mForbiddenScope;

    /**
     * Each default is stored as a foreign-key ID column, as mapped in initDBFieldsMap.
     */
    private Budget mDefaultBudget;
    private Currency mDefaultCurrency;
    private Account mDefaultAccount;
    private BudgetType mDefaultBudgetType;
    private Contractor mDefaultIncomeContractor;
    private Contractor mDefaultOutcomeContractor;
    private Project mDefaultProject;
    private BudgetItem mDefaultIncomeBudgetItem;
    private BudgetItem mDefaultOutcomeBudgetItem;
    private Unit mDefaultIncomeUnit;
    private Unit mDefaultOutcomeUnit;
    private PermanentType mDefaultPermanentType;
    private SMSTune mDefaultSMSTune;

    /**
     * Saved as Nodes_Time in yyyyMMddHHmmss form; it holds the construction time until
     * setObjectFromResultSet overwrites it.
     */
    private Calendar mDateTime;

    /**
     * Creates every flag, table set, scope and default object, so the getters and the edit form
     * have an object to work with for each field.
     */
    public Node() {
        // Конструктор без параметров
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mReceiveModifiedData = true;
        mReceiveDeletedData = true;
        mReceiveNewDataTables = new ExchangeableTable();
        mReceiveModifiedDataTables = new ExchangeableTable();
        mReceiveDeletedDataTables = new ExchangeableTable();
        mPassword = "";
        mUseWiFiConnection = true;
        mUseOtherConnection = false;
        mSendData = true;
        mPermittedScope = new Scope();
        mForbiddenScope = new Scope();

        mDefaultBudget = new Budget();
        mDefaultCurrency = new Currency();
        mDefaultAccount = new Account();
        mDefaultBudgetType = new BudgetType();
        mDefaultIncomeContractor = new Contractor();
        mDefaultOutcomeContractor = new Contractor();
        mDefaultProject = new Project();
        mDefaultIncomeBudgetItem = new BudgetItem();
        mDefaultOutcomeBudgetItem = new BudgetItem();
        mDefaultIncomeUnit = new Unit();
        mDefaultOutcomeUnit = new Unit();
        mDefaultPermanentType = new PermanentType();
        mDefaultSMSTune = new SMSTune();

        mDateTime = Calendar.getInstance();

        setUUID("");
    }

    /**
     * Passes the code to the superclass, then sets the table name, transfer flags, scopes,
     * timestamp, password and connection defaults.
     */
    public Node(String code) {
        super(code);
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mSendData = true;
        mPermittedScope = new Scope();
        mForbiddenScope = new Scope();

        mDateTime = Calendar.getInstance();

        mPassword = "";
        mUseWiFiConnection = true;
        mUseOtherConnection = false;

        setUUID("");
    }

    public Node(int version, int platform) {
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mSendData = true;
        mPassword = "";
        mUseWiFiConnection = true;
        mUseOtherConnection = false;

        setUUID("");
    }

    /**
     * A random UUID string has the 8-4-4-4-12 hex shape, so a generated code passes the format
     * check in isUUIDCorrect.
     */
    public void generateCode() {
        setCode(UUID.randomUUID().toString());
    }

    /**
     * Keys are Java field names and values are column names, added after the superclass entries.
     * The keys must match those used in initFields, isMultiObjectField and the aliases in
     * getSelectQuery.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {
        super.initDBFieldsMap(dbFieldsMap);

        dbFieldsMap.put("mReceiveNewData",                  "Nodes_ReceiveNewData");
        dbFieldsMap.put("mReceiveNewDataTables",            "Nodes_ReceiveNewDataTables");
        dbFieldsMap.put("mReceiveModifiedData",             "Nodes_ReceiveModifiedData");
        dbFieldsMap.put("mReceiveModifiedDataTables",       "Nodes_ReceiveModifiedDataTables");
        dbFieldsMap.put("mReceiveDeletedData",              "Nodes_ReceiveDeletedData");
        dbFieldsMap.put("mReceiveDeletedDataTables",        "Nodes_ReceiveDeletedDataTables");

        dbFieldsMap.put("mPassword",                        "Nodes_Password");
        dbFieldsMap.put("mUseWiFiConnection",               "Nodes_UseWiFiConnection");
        dbFieldsMap.put("mUseOtherConnection",              "Nodes_UseOtherConnection");

        dbFieldsMap.put("mSendData",                        "Nodes_SendData");
        // Scope objects are mapped to their ID columns rather than to a Nodes_ column.
        dbFieldsMap.put("mPermittedScope",                  "PermittedScopes_ID");
        dbFieldsMap.put("mForbiddenScope",                  "ForbiddenScopes_ID");

        dbFieldsMap.put("mDefaultAccount",                  "DefaultAccounts_ID");
        dbFieldsMap.put("mDefaultBudgetType",               "DefaultBudgetTypes_ID");
        dbFieldsMap.put("mDefaultBudget",                   "DefaultBudgets_ID");
        dbFieldsMap.put("mDefaultCurrency",                 "DefaultCurrencies_ID");
        dbFieldsMap.put("mDefaultProject",                  "DefaultProjects_ID");
        dbFieldsMap.put("mDefaultIncomeContractor",         "DefaultIncomeContractors_ID");
        dbFieldsMap.put("mDefaultOutcomeContractor",        "DefaultOutcomeContractors_ID");
        dbFieldsMap.put("mDefaultIncomeBudgetItem",         "DefaultIncomeBudgetItems_ID");
        dbFieldsMap.put("mDefaultOutcomeBudgetItem",        "DefaultOutcomeBudgetItems_ID");
        dbFieldsMap.put("mDefaultIncomeUnit",               "DefaultIncomeUnits_ID");
        dbFieldsMap.put("mDefaultOutcomeUnit",              "DefaultOutcomeUnits_ID");
        dbFieldsMap.put("mDefaultPermanentType",            "DefaultPermanentTypes_ID");
        dbFieldsMap.put("mDefaultSMSTune",                  "DefaultSMSTunes_ID");

    }

    /**
     * The map is cleared first, so only the "edit" mode produces fields; any other mode leaves it
     * empty. Insertion order in the LinkedHashMap sets the order of the form.
     */
    @Override
    protected void initFields(Context context, String editMode, LinkedHashMap<String, String> fields) {

        fields.clear();

        if (editMode.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mCode", context.getString(R.string.bz_node_code));
            fields.put("mSendData", context.getString(R.string.bz_node_send_data));
            fields.put("mPermittedScope",
                    context.getString(R.string.bz_node_permitted_scope));
            fields.put("mForbiddenScope",
                    context.getString(R.string.bz_node_forbidden_scope));
            fields.put("mReceiveNewData",
                    context.getString(R.string.bz_node_receive_new_data));
            // All three table lists reuse the same label and are told apart by the switch that
            // comes before each of them.
            fields.put("mReceiveNewDataTables",
                    context.getString(R.string.bz_node_receive_data_tables));
            fields.put("mReceiveModifiedData",
                    context.getString(R.string.bz_node_receive_modified_data));
            fields.put("mReceiveModifiedDataTables",
                    context.getString(R.string.bz_node_receive_data_tables));
            fields.put("mReceiveDeletedData",
                    context.getString(R.string.bz_node_receive_deleted_data));
            fields.put("mReceiveDeletedDataTables",
                    context.getString(R.string.bz_node_receive_data_tables));
            fields.put("mPassword",
                    context.getString(R.string.bz_node_password));
            fields.put("mUseWiFiConnection",
                    context.getString(R.string.bz_node_use_wifi_connection));
            fields.put("mUseOtherConnection",
                    context.getString(R.string.bz_node_use_other_connection));

            // Defaults are grouped as general values, then outcome values, then income values,
            // matching the groups opened in initSections.
            fields.put("mDefaultBudget", context.getString(R.string.bz_budget));
            fields.put("mDefaultBudgetType", context.getString(R.string.bz_budget_type));
            fields.put("mDefaultAccount", context.getString(R.string.bz_account));
            fields.put("mDefaultCurrency", context.getString(R.string.bz_currency));
            fields.put("mDefaultPermanentType", context.getString(R.string.bz_permanent_type));
            fields.put("mDefaultSMSTune", context.getString(R.string.bz_sms_tune));

            fields.put("mDefaultProject", context.getString(R.string.bz_project));
            fields.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));
            fields.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));
        }
    }

    /**
     * Each key is the first field of a group in the order initFields builds, so a key that is
     * renamed there must also be renamed here.
     */
    @Override
    protected void initSections(Context context, String editMode, LinkedHashMap<String, String> sections) {

        sections.put("mReceiveNewData",
                context.getString(R.string.bz_node_receive_data_section));
        sections.put("mPassword",
                context.getString(R.string.bz_node_transfer_section));
        sections.put("mDefaultBudget",
                context.getString(R.string.section_default_values));
        sections.put("mDefaultOutcomeBudgetItem",
                context.getString(R.string.section_default_values_outcome));
        sections.put("mDefaultIncomeBudgetItem",
                context.getString(R.string.section_default_values_income));

    }

    /**
     * Only mPassword is treated as a password field.
     */
    public boolean isPasswordField(String fieldName) {
        if (fieldName.equals("mPassword"))
            return true;
        return false;
    }

    /**
     * Exactly the three receive-table lists are multi-object fields; their values are saved
     * through saveMultiObjectBeforeDelete and saveMultiObjectBeforeInsert.
     */
    public boolean isMultiObjectField(String fieldName) {
        if (fieldName.equals("mReceiveNewDataTables") ||
                fieldName.equals("mReceiveModifiedDataTables") ||
                    fieldName.equals("mReceiveDeletedDataTables"))
            return true;
        return false;
    }

    /**
     * For actionType 1 the six receive settings are reported as unavailable. Any other action type
     * reports every field as available.
     */
    public boolean isUnavailableField(int actionType, String fieldName) {
        if (actionType == 1)
            return fieldName.equals("mReceiveNewData") ||
                    fieldName.equals("mReceiveNewDataTables") ||
                        fieldName.equals("mReceiveModifiedData") ||
                            fieldName.equals("mReceiveModifiedDataTables") ||
                                fieldName.equals("mReceiveDeletedData") ||
                                    fieldName.equals("mReceiveDeletedDataTables");
        return false;
    }

    /**
     * Returns null when the table name is empty. Each table-list column is a correlated subquery
     * that joins the names of the node's ExchangeableTablesNodes rows of one type. For example,
     * type-2 rows named A and B give Nodes_ReceiveModifiedDataTables = "A,B", since SQLite's
     * GROUP_CONCAT separates values with a comma by default. A node with no rows of that type gets
     * NULL. The ID is concatenated straight into the WHERE clause.
     */
    protected String getSelectQuery(long ID) {

        if (mTableName == "") {
            // Имя таблицы не указано
            return null;
        } else {
            return "SELECT N.Nodes_ID," +
                    "       N.Nodes_Code," +
                    "       N.Nodes_Name," +
                    "       N.Nodes_Time," +
                    "       N.Nodes_ReceiveNewData," +
                    "       N.Nodes_ReceiveModifiedData," +
                    "       N.Nodes_ReceiveDeletedData, " +
                    "\t\tN.Nodes_Password,  " +
                    "\t\tN.Nodes_UseWiFiConnection, " +
                    "\t\tN.Nodes_UseOtherConnection, " +
                    "( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name)" +
                    "     FROM ExchangeableTablesNodes ETN " +
                    "  WHERE ETN.Nodes_ID = N.Nodes_ID" +
                    "     AND ETN.ExchangeableTablesNodes_Type = " + String.valueOf(NODE_RECEIVE_NEW_TABLES) + ")" +
                    " AS Nodes_ReceiveNewDataTables, " +
                    " ( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name)" +
                    "     FROM ExchangeableTablesNodes ETN " +
                    "  WHERE ETN.Nodes_ID = N.Nodes_ID" +
                    "     AND ETN.ExchangeableTablesNodes_Type = " + String.valueOf(NODE_RECEIVE_MODIFIED_TABLES) + ")" +
                    " AS Nodes_ReceiveModifiedDataTables, " +
                    " ( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name)" +
                    "     FROM ExchangeableTablesNodes ETN " +
                    "  WHERE ETN.Nodes_ID = N.Nodes_ID" +
                    "     AND ETN.ExchangeableTablesNodes_Type = " + String.valueOf(NODE_RECEIVE_DELETED_TABLES) + ")" +
                    " AS Nodes_ReceiveDeletedDataTables, " +
                    "       N.Nodes_SendData," +
                    "\t\tN.PermittedScopes_ID, " +
                    "\t\tN.ForbiddenScopes_ID, " +
                    " \t\tN.DefaultBudgets_ID, " +
                    " \t\tN.DefaultCurrencies_ID, " +
                    " \t\tN.DefaultAccounts_ID, " +
                    " \t\tN.DefaultBudgetTypes_ID, " +
                    " \t\tN.DefaultProjects_ID, " +
                    " \t\tN.DefaultIncomeContractors_ID, " +
                    " \t\tN.DefaultOutcomeContractors_ID, " +
                    " \t\tN.DefaultIncomeBudgetItems_ID, " +
                    " \t\tN.DefaultOutcomeBudgetItems_ID, " +
                    "\t\tN.DefaultIncomeUnits_ID, " +
                    " \t\tN.DefaultOutcomeUnits_ID, " +
                    "\t\tN.DefaultPermanentTypes_ID," +
                    "\t\tN.DefaultSMSTunes_ID " +
            " FROM Nodes N " +
            " WHERE N.Nodes_ID = " + ID;
        }
    }

    public Boolean getReceiveNewData() {
        return mReceiveNewData;
    }

    public Boolean getReceiveModifiedData() {
        return mReceiveModifiedData;
    }

    public Boolean getReceiveDeletedData() {
        return mReceiveDeletedData;
    }

    public Boolean getSendData() {
        return mSendData;
    }

    public Scope getPermittedScope() {
        return mPermittedScope;
    }
    public Scope getForbiddenScope() {
        return mForbiddenScope;
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }
    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    /**
     * Nodes_IsLocal is put only when the flag is true, so saving a non-local node leaves that
     * column out of the values. Nodes_Time is always written as 14 digits (year, month, day, hour,
     * minute, second), and Locale.US keeps those digits ASCII.
     */
    @Override
    protected void getContentValues(ContentValues cv) {
        super.getContentValues(cv);

        if (mIsLocal)
            cv.put("Nodes_IsLocal", mIsLocal);
        cv.put("Nodes_Time", new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US).format(mDateTime.getTime()));
    }

    /**
     * In a partial save, the time is written only when mDateTime is among the modified fields or
     * every field is marked modified.
     */
    @Override
    protected void getContentValues(ContentValues cv, ArrayList<String> modifiedFields) {
        super.getContentValues(cv, modifiedFields);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US);

        if (modifiedFields.indexOf("mDateTime") != -1 ||
                isAllFieldsModified())
            cv.put("Nodes_Time", sdf.format(mDateTime.getTime()));
    }

    /**
     * NodeIndexes adds the Time index to the inherited column-index cache.
     */
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new NodeIndexes();
    }

    /**
     * The Time index is looked up only while the cache is uninitialized, so it is resolved once
     * for each holder. getColumnIndex gives -1 when the cursor has no Nodes_Time column.
     */
    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cci) {

        super.setCacheForColumnsIndexes(cursor, cci);

        if (!cci.getInitialized()) {
            NodeIndexes ci = (NodeIndexes) cci;
            ci.Time = cursor.getColumnIndex("Nodes_Time");
        }
    }

    /**
     * When the Time column is absent (index -1), mDateTime keeps its value. If parsing with the
     * database's date format fails, dDate is still the current time, so mDateTime becomes "now"
     * and the exception trace is printed.
     */
    @Override
    public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper,
                                       Boolean setRefObjects) {
        super.setObjectFromResultSet(cursor, dbHelper, setRefObjects);

        NodeIndexes ci = (NodeIndexes) getCursorColumnsIndexes();

        if (ci.Time >= 0) {
            String sDate = cursor.getString(ci.Time);
            Date dDate = new Date();
            try {
                dDate = dbHelper.getDatabaseDateTimeFormat().parse(sDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mDateTime.setTime(dDate);
        }
    }

    /**
     * Returns 1, 2 or 3 for the three table-list fields and 0 for any other field.
     */
    private int getExchangeableTablesNodesType(String fieldName) {

        int dResult = 0;
        if (fieldName.equals("mReceiveNewDataTables"))
            dResult = Node.NODE_RECEIVE_NEW_TABLES;
        else if (fieldName.equals("mReceiveModifiedDataTables"))
            dResult = Node.NODE_RECEIVE_MODIFIED_TABLES;
        else if (fieldName.equals("mReceiveDeletedDataTables"))
            dResult = Node.NODE_RECEIVE_DELETED_TABLES;

        return dResult;
    }

    /**
     * Narrows the delete to one list, so replacing one table list does not remove the other two
     * lists' rows from the shared table. For example, mReceiveDeletedDataTables gets " AND
     * ExchangeableTablesNodes_Type = 3" appended. Other fields get the clause back unchanged.
     */
    protected String saveMultiObjectBeforeDelete(String fieldName, String sWhereClause) {

        // Уточняем раздельные таблицы
        int dType = getExchangeableTablesNodesType(fieldName);
        if (dType != 0) {
            sWhereClause += " AND ExchangeableTablesNodes_Type = " + String.valueOf(dType);
        }

        return sWhereClause;
    }

    /**
     * fieldValue must be a numeric table ID, because Integer.valueOf throws NumberFormatException
     * otherwise. IDs of 0 or less add nothing to cv. A positive ID stores the list's type code and
     * the name that ExchangeableTables.getCode returns for that ID.
     */
    protected void saveMultiObjectBeforeInsert(String fieldName, BZObject object, String fieldValue, ContentValues cv) {

        // Записываем раздельные таблицы
        int dType = getExchangeableTablesNodesType(fieldName);
        if (dType != 0) {
            int dTableID = Integer.valueOf(fieldValue);
            if (dTableID > 0) {
                String sTableName = ExchangeableTables.getCode(dTableID);
                cv.put("ExchangeableTablesNodes_Type", dType);
                cv.put("ExchangeableTablesNodes_Name", sTableName);
            }
        }
    }

    public Account getDefaultAccount() {
        return mDefaultAccount;
    }

    public BudgetType getDefaultBudgetType() {
        return mDefaultBudgetType;
    }

    public Project getDefaultProject() {
        return mDefaultProject;
    }

    public Contractor getDefaultIncomeContractor() { return mDefaultIncomeContractor; }

    public Contractor getDefaultOutcomeContractor() { return  mDefaultOutcomeContractor; }

    public BudgetItem getDefaultIncomeBudgetItem() {
        return mDefaultIncomeBudgetItem;
    }

    public BudgetItem getDefaultOutcomeBudgetItem() {
        return mDefaultOutcomeBudgetItem;
    }

    public Unit getDefaultIncomeUnit() {
        return mDefaultIncomeUnit;
    }

    public Unit getDefaultOutcomeUnit() {
        return mDefaultOutcomeUnit;
    }

    public PermanentType getDefaultPermanentType() { return mDefaultPermanentType; }

    public ExchangeableTable getReceiveNewDataTables() {
        return mReceiveNewDataTables;
    }

    public ExchangeableTable getReceiveModifiedDataTables() {
        return mReceiveModifiedDataTables;
    }

    public ExchangeableTable getReceiveDeletedDataTables() {
        return mReceiveDeletedDataTables;
    }

    public String getPassword() { return mPassword; }

    public Boolean getUseWiFiConnection() {
        return mUseWiFiConnection;
    }

    public Boolean getUseOtherConnection() {
        return mUseOtherConnection;
    }

    public Budget getDefaultBudget() {
        return mDefaultBudget;
    }

    public Currency getDefaultCurrency() {
        return mDefaultCurrency;
    }

    public SMSTune getDefaultSMSTune() { return mDefaultSMSTune; }

    /**
     * Uses the active profile's currency only when that profile has an ID above 0; otherwise
     * mDefaultCurrency is left as it was.
     */
    private void setDefaultCurrency(DatabaseHelper dbHelper) {
        // Настроим валюту по-умолчанию в соответствии с текущим профилем
        Profile profileObject = BZProfiles.getActiveProfile(dbHelper);
        if (profileObject.getID() > 0)
            mDefaultCurrency.selectID(dbHelper, profileObject.getCurrency().getID());
    }

    /**
     * The profile currency is applied when there are no filters, when there is no mDefaultCurrency
     * filter, or when that filter is inactive. Only an active currency filter keeps the value set
     * by the superclass.
     */
    public void setDefaultValues(BZEditableAdapter adapter,
                                 DatabaseHelper dbHelper,
                                 BZFilters filters) {

        super.setDefaultValues(adapter, dbHelper, filters);

        if (filters != null) {
            BZFilter filterCurrency = filters.getFilter("mDefaultCurrency");
            if (filterCurrency != null) {
                if (!filterCurrency.getActive())
                    setDefaultCurrency(dbHelper);
            } else
                setDefaultCurrency(dbHelper);
        } else
            setDefaultCurrency(dbHelper);
    }

    /**
     * Cached for each instance on first use, so later changes to the local node are not seen by
     * this object.
     */
    private String mSourceNodeCode;
    /**
     * Loads the node flagged Nodes_IsLocal = 1 into a temporary Node and keeps its code.
     */
    private String getLocalNodeCode(DatabaseHelper dbHelper) {

        if (mSourceNodeCode == null) {
            Node nodeObject = new Node();
            nodeObject.findByCondition(dbHelper, "Nodes_IsLocal = 1");
            mSourceNodeCode = nodeObject.getCode();
        }

        return mSourceNodeCode;
    }
    /**
     * Returns 0 when no node is flagged local or the cursor is null. LIMIT 1 takes a single row
     * even if several are flagged. The cursor and the database are closed only when a cursor was
     * returned.
     */
    public long getLocalNodeId(DatabaseHelper dbHelper) {

        long ID = 0;

        Cursor cursor = getCursor(dbHelper,
                " \t\tSELECT ND.Nodes_ID" +
                        " \t\t  FROM Nodes ND" +
                        " \t\t WHERE ND.Nodes_IsLocal = 1" +
                        " \t\t LIMIT 1",
                new String[]{});
        if (cursor != null) {

            if (cursor.moveToFirst())
                ID = cursor.getLong(0);

            cursor.close();
            closeDatabase(dbHelper);
        }

        return ID;
    }


    /**
     * Accepts hex digits of either case in 8-4-4-4-12 groups joined by dashes, and rejects null or
     * empty input. A 32-digit hex string without dashes fails.
     */
    private boolean isUUIDCorrect(String uuid) {

        if (uuid != null && !uuid.isEmpty())
            if (Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}",
                    uuid))
                return true;

        return false;
    }

    /**
     * Checks run in order: an empty code passes -1, the same value a valid code gets; a malformed
     * code gets the format message; a code equal to the local node's code gets the this-node
     * message. The format check comes before the comparison, so a malformed code never triggers
     * the local-node lookup.
     */
    public void afterFieldChanged(BZEditableAdapter adapter, String fieldName) {

        if (fieldName.equals("mCode")) {
            if (getCode().isEmpty())
                adapter.setErrorForFieldsView(
                        fieldName,
                        -1);
            else if (!isUUIDCorrect(getCode()))
                adapter.setErrorForFieldsView(
                        fieldName,
                        R.string.bz_node_code_error_message,
                        R.string.bz_node_code_error_hint);
            else if (getCode().equals(getLocalNodeCode(adapter.getDatabaseHelper())))
                adapter.setErrorForFieldsView(
                        fieldName,
                        R.string.bz_node_code_error_message_this_node,
                        R.string.bz_node_code_error_hint);
            else
                adapter.setErrorForFieldsView(
                        fieldName,
                        -1);
        }
    }

    /**
     * String resource used as this object type's display title.
     */
    public int getTypeTitleId() { return R.string.bz_node; }
}
