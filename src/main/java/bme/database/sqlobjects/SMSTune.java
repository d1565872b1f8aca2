/*
 * Holds one set of SMS parsing settings: keyword lists for income, outcome, transfer, failure,
 * no-balance and only-balance messages, the positions of the amount and the balance, the decimal
 * separator, two currency layout flags and the message sources the set applies to. A tune is
 * stored in the SMSTunes table through the field-to-column map and the single-row select. It moves
 * to and from XML through the Simple XML annotations on its fields. It also tells the generic
 * editor which fields to label, where sections start, which fields use tag spinners, and to flag
 * an error when both balance word lists are filled.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

// класс настроек для разбора СМС
public class SMSTune extends BZNamedObject {
    /**
     * Every element is optional, so an XML document that omits one keeps the value the no-argument
     * constructor set. The keyword fields are single strings; getCustomTaggedSpinnerText joins
     * income and outcome words with a comma to offer choices for transfer words.
     */
    @Element(required = false)
    private String mIncomeWords;
    @Element(required = false)
    private String mOutcomeWords;
    @Element(required = false)
    private String mFailWords;
    @Element(required = false)
    private String mTransferWords;
    @Element(required = false)
    private String mNoBalanceWords;
    @Element(required = false)
    private String mOnlyBalanceWords;
    @Element(required = false)
    private String mDecimalSeparator;
    /**
     * Defaults of 1 for the value position and 2 for the balance position match the column
     * defaults in the SMSTunes create statement.
     */
    @Element(required = false)
    private int mValuePosition;
    @Element(required = false)
    private int mBalancePosition;
    /**
     * Boxed Boolean: every constructor starts it at false, but setCurrencyMayBeOmitted stores
     * whatever it is given, including null, and the getter returns it unchanged.
     */
    @Element(required = false)
    private Boolean mCurrencyMayBeOmitted;
    @Element(required = false)
    private Boolean mCurrencyLeftAligned;
    @Element(required = false)
    private String mSources;
    /**
     * The extern ID and version are XML attributes rather than elements. No constructor sets them,
     * so they start at 0. Only the ID has a setter in this class.
     */
    @Attribute(required = false)
    private long mExternID;
    @Attribute(required = false)
    private int mExternVersion;

    /**
     * Every string field starts as an empty string rather than null, so the isEmpty checks in
     * afterFieldChanged work on a fresh object. The separator starts as a dot.
     */
    public SMSTune() {
        super();
        this.setTableName("SMSTunes");
        this.mIncomeWords = "";
        this.mOutcomeWords = "";
        this.mFailWords = "";
        this.mTransferWords = "";
        this.mNoBalanceWords = "";
        this.mOnlyBalanceWords = "";
        this.mDecimalSeparator = ".";
        this.mValuePosition = 1;
        this.mBalancePosition = 2;
        this.mCurrencyMayBeOmitted = false;
        this.mCurrencyLeftAligned = false;
        this.mSources = "";
    }

    // конструктор для быстрой инициализации простейшим вариантом СМС
    public SMSTune(String name, String incomeWords, String outcomeWords, int valuePosition, int balancePosition) {
        // Fields that are not parameters get the same defaults as in the no-argument constructor.
        // This pattern repeats in each constructor below.
        super(name);
        this.setTableName("SMSTunes");
        this.mIncomeWords = incomeWords;
        this.mOutcomeWords = outcomeWords;
        this.mFailWords = "";
        this.mTransferWords = "";
        this.mNoBalanceWords = "";
        this.mOnlyBalanceWords = "";
        this.mDecimalSeparator = ".";
        this.mValuePosition = valuePosition;
        this.mBalancePosition = balancePosition;
        this.mCurrencyMayBeOmitted = false;
        this.mCurrencyLeftAligned = false;
        this.mSources = "";
    }

    // конструктор для быстрой инициализации простейшим вариантом СМС
    public SMSTune(String name, String incomeWords, String outcomeWords, String failWords, int valuePosition, int balancePosition) {
        super(name);
        this.setTableName("SMSTunes");
        this.mIncomeWords = incomeWords;
        this.mOutcomeWords = outcomeWords;
        this.mFailWords = failWords;
        this.mTransferWords = "";
        this.mNoBalanceWords = "";
        this.mOnlyBalanceWords = "";
        this.mDecimalSeparator = ".";
        this.mValuePosition = valuePosition;
        this.mBalancePosition = balancePosition;
        this.mCurrencyMayBeOmitted = false;
        this.mCurrencyLeftAligned = false;
        this.mSources = "";
    }

    // конструктор для быстрой инициализации простейшим вариантом СМС
    public SMSTune(String name, String incomeWords, String outcomeWords, String failWords, int valuePosition, int balancePosition, String NoBalanceWords, String decimalSeparator, boolean mayBeOmitted) {
        super(name);
        this.setTableName("SMSTunes");
        this.mIncomeWords = incomeWords;
        this.mOutcomeWords = outcomeWords;
        this.mFailWords = failWords;
        this.mTransferWords = "";
        this.mNoBalanceWords = NoBalanceWords;
        this.mOnlyBalanceWords = "";
        this.mDecimalSeparator = decimalSeparator;
        this.mValuePosition = valuePosition;
        this.mBalancePosition = balancePosition;
        this.mCurrencyMayBeOmitted = mayBeOmitted;
        this.mCurrencyLeftAligned = false;
        this.mSources = "";
    }

    // полноценный конструктор с параметрами
    public SMSTune(String name, String incomeWords, String outcomeWords, String transferWords, String failWords, int valuePosition, int balancePosition, String NoBalanceWords, String decimalSeparator, boolean mayBeOmitted) {
        super(name);
        this.setTableName("SMSTunes");
        this.mIncomeWords = incomeWords;
        this.mOutcomeWords = outcomeWords;
        this.mTransferWords = transferWords;
        this.mFailWords = failWords;
        this.mNoBalanceWords = NoBalanceWords;
        this.mOnlyBalanceWords = "";
        this.mDecimalSeparator = decimalSeparator;
        this.mValuePosition = valuePosition;
        this.mBalancePosition = balancePosition;
        this.mCurrencyMayBeOmitted = mayBeOmitted;
        this.mCurrencyLeftAligned = false;
        this.mSources = "";
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fields) {
        // The superclass runs first, so whatever it adds keeps its place ahead of these entries in
        // the insertion-ordered map. Keys must spell the declared field names exactly, and values
        // must match the column names read in getSelectQuery.
        super.initDBFieldsMap(fields);
        fields.put("mIncomeWords", "SMSTunes_IncomeWords");
        fields.put("mOutcomeWords", "SMSTunes_OutcomeWords");
        fields.put("mFailWords", "SMSTunes_FailWords");
        fields.put("mTransferWords", "SMSTunes_TransferWords");
        fields.put("mNoBalanceWords", "SMSTunes_NoBalanceWords");
        fields.put("mOnlyBalanceWords", "SMSTunes_OnlyBalanceWords");
        fields.put("mDecimalSeparator", "SMSTunes_DecimalSeparator");
        fields.put("mValuePosition", "SMSTunes_ValuePosition");
        fields.put("mBalancePosition", "SMSTunes_BalancePosition");
        fields.put("mCurrencyMayBeOmitted", "SMSTunes_CurrencyMayBeOmitted");
        fields.put("mCurrencyLeftAligned", "SMSTunes_CurrencyLeftAligned");
        fields.put("mSources", "SMSTunes_Sources");
        fields.put("mExternID", "SMSTunes_ExternID");
        fields.put("mExternVersion", "SMSTunes_ExternVersion");
    }

    @Override
    protected void initFields(Context context, String usage, LinkedHashMap<String, String> fields) {
        // Only the "edit" and "editObjects" usages get labels, and both branches add the same keys
        // in the same order, starting with sources. Any other usage keeps only what the superclass
        // added. The separator and extern fields get no label here. A null usage would throw on
        // equals.
        super.initFields(context, usage, fields);
        if (usage.equals("edit")) {
            fields.put("mSources", context.getString(R.string.sms_sources));
            fields.put("mIncomeWords", context.getString(R.string.interface_income));
            fields.put("mOutcomeWords", context.getString(R.string.interface_outcome));
            fields.put("mTransferWords", context.getString(R.string.interface_transfer));
            fields.put("mNoBalanceWords", context.getString(R.string.sms_no_balance_words));
            fields.put("mOnlyBalanceWords", context.getString(R.string.sms_only_balance_words));
            fields.put("mFailWords", context.getString(R.string.sms_fail_words));
            fields.put("mValuePosition", context.getString(R.string.sms_value_position));
            fields.put("mBalancePosition", context.getString(R.string.sms_balance_position));
            fields.put("mCurrencyLeftAligned", context.getString(R.string.sms_currency_left_aligned));
            fields.put("mCurrencyMayBeOmitted", context.getString(R.string.sms_currency_may_be_omitted));
        } else if (usage.equals("editObjects")) {
            fields.put("mSources", context.getString(R.string.sms_sources));
            fields.put("mIncomeWords", context.getString(R.string.interface_income));
            fields.put("mOutcomeWords", context.getString(R.string.interface_outcome));
            fields.put("mTransferWords", context.getString(R.string.interface_transfer));
            fields.put("mNoBalanceWords", context.getString(R.string.sms_no_balance_words));
            fields.put("mOnlyBalanceWords", context.getString(R.string.sms_only_balance_words));
            fields.put("mFailWords", context.getString(R.string.sms_fail_words));
            fields.put("mValuePosition", context.getString(R.string.sms_value_position));
            fields.put("mBalancePosition", context.getString(R.string.sms_balance_position));
            fields.put("mCurrencyLeftAligned", context.getString(R.string.sms_currency_left_aligned));
            fields.put("mCurrencyMayBeOmitted", context.getString(R.string.sms_currency_may_be_omitted));
        }
    }

    @Override
    protected void initSections(Context context, String usage, LinkedHashMap<String, String> sections) {
        // Each section is keyed by the field that opens it: keywords start at income words,
        // exceptions at no-balance words, and the amount settings at the value position. The
        // superclass is not called, and the result does not depend on usage.
        sections.put("mIncomeWords", context.getString(R.string.section_sms_keywords));
        sections.put("mNoBalanceWords", context.getString(R.string.section_sms_exceptions));
        sections.put("mValuePosition", context.getString(R.string.section_sms_amount));
    }

    @Override
    protected String getSelectQuery(long id) {
        // The id is a long concatenated straight into the WHERE clause on the base id column. The
        // selected columns are the ID, UUID and Name plus every column named in initDBFieldsMap.
        // The stray tabs and spaces do not change the SQL.
        String sql = "SELECT "
                + "S.SMSTunes_ID,  "
                + "S.SMSTunes_UUID,  "
                + "S.SMSTunes_Name, "
                + "S.SMSTunes_IncomeWords,     "
                + "S.SMSTunes_OutcomeWords,   "
                + " S.SMSTunes_FailWords,   "
                + "\t  S.SMSTunes_TransferWords,   "
                + "S.SMSTunes_NoBalanceWords,  "
                + "\t S.SMSTunes_OnlyBalanceWords, "
                + "\t"
                + " S.SMSTunes_DecimalSeparator,   "
                + "S.SMSTunes_ValuePosition,   "
                + "S.SMSTunes_BalancePosition,  "
                + "S.SMSTunes_CurrencyMayBeOmitted,  "
                + "S.SMSTunes_CurrencyLeftAligned,  "
                + "S.SMSTunes_Sources, "
                + "\t S.SMSTunes_ExternID,  "
                + "S.SMSTunes_ExternVersion "
                + " FROM SMSTunes S "
                + " WHERE S." + mIdFieldName + " = " + id;
        return sql;
    }

    public String getIncomeWords() {
        return this.mIncomeWords;
    }

    public void setIncomeWords(String InWords) {
        this.mIncomeWords = InWords;
    }

    public String getOutcomeWords() {
        return this.mOutcomeWords;
    }

    public void setOutcomeWords(String OutWords) {
        this.mOutcomeWords = OutWords;
    }

    public String getFailWords() {
        return this.mFailWords;
    }

    public void setFailWords(String FailWords) {
        this.mFailWords = FailWords;
    }

    public String getTransferWords() {
        return this.mTransferWords;
    }

    public void setTransferWords(String TransferWords) {
        this.mTransferWords = TransferWords;
    }

    public int getValuePosition() {
        return this.mValuePosition;
    }

    public int getBalancePosition() {
        return this.mBalancePosition;
    }

    public String getNoBalanceWords() {
        return this.mNoBalanceWords;
    }

    public String getOnlyBalanceWords() {
        return this.mOnlyBalanceWords;
    }

    public void setOnlyBalanceWords(String OnlyWords) {
        this.mOnlyBalanceWords = OnlyWords;
    }

    public String getDecimalSeparator() {
        return this.mDecimalSeparator;
    }

    public Boolean getCurrencyMayBeOmitted() {
        return this.mCurrencyMayBeOmitted;
    }

    public void setCurrencyMayBeOmitted(Boolean Omitted) {
        this.mCurrencyMayBeOmitted = Omitted;
    }

    public Boolean getCurrencyLeftAligned() {
        return this.mCurrencyLeftAligned;
    }

    public void setCurrencyLeftAligned(Boolean LeftAligned) {
        this.mCurrencyLeftAligned = LeftAligned;
    }

    public String getSources() {
        return mSources;
    }

    public void setSources(String Sources) {
        mSources = Sources;
    }

    public void setBalancePosition(int bPosition) {
        this.mBalancePosition = bPosition;
    }

    public void setValuePosition(int vPosition) {
        this.mValuePosition = vPosition;
    }

    public void setNoBalanceWords(String NoWords) {
        this.mNoBalanceWords = NoWords;
    }

    public int getExternVersion() {
        return mExternVersion;
    }

    public long getExternID() {
        return mExternID;
    }

    public void setExternID(long ExternID) {
        mExternID = ExternID;
    }

    @Override
    public boolean isTaggedField(String fieldName) {
        // Seven fields are tagged: the six keyword lists and sources. Positions, the separator and
        // the currency flags are not.
        return fieldName.equals("mIncomeWords") || fieldName.equals("mOutcomeWords") || fieldName.equals("mFailWords") ||
                fieldName.equals("mTransferWords") || fieldName.equals("mNoBalanceWords") ||
                fieldName.equals("mOnlyBalanceWords") || fieldName.equals("mSources");
    }

    @Override
    public String getCustomTaggedSpinnerText(String fieldName, DatabaseHelper dh) {
        // For transfer words, the spinner text is the income and outcome words joined by a comma.
        // For example, "credit" and "debit" give "credit,debit", and two empty lists give ",". For
        // sources, the text is built from the names of installed-package records. Any other field
        // gets null.
        String spinnerText = null;
        if (fieldName.equals("mTransferWords")) {
            spinnerText = mIncomeWords + "," + mOutcomeWords;
        } else if (fieldName.equals("mSources")) {
            AppPackages appPackages = new AppPackages();
            // getObjects must load the packages from the database before getNames can build the
            // name list.
            appPackages.getObjects(dh);
            spinnerText = appPackages.getNames(-1);
        }
        return spinnerText;
    }

    @Override
    public void afterFieldChanged(BZEditableAdapter adapter, String fieldName) {
        // Only edits to the two balance lists are checked. If both are non-empty, the error goes
        // on the field just edited. Otherwise, the errors on both fields are cleared. For example,
        // no-balance "x" followed by entering only-balance "y" flags mOnlyBalanceWords. Clearing
        // either list afterwards removes the error from both fields.
        if (fieldName.equals("mNoBalanceWords") || fieldName.equals("mOnlyBalanceWords")) {
            if (!mNoBalanceWords.isEmpty() && !mOnlyBalanceWords.isEmpty()) {
                adapter.setErrorForFieldsView(fieldName, R.string.sms_error_no_balance_only_balance_message, -1);
            } else {
                adapter.setErrorForFieldsView("mNoBalanceWords", -1);
                adapter.setErrorForFieldsView("mOnlyBalanceWords", -1);
            }
        }
    }

    @Override
    public int getTypeTitleId() {
        // The string resource used as the title of a single tune.
        return R.string.bz_sms_tune;
    }
}
