/*
 * Represents one OFX statement transaction in both directions: when a file is read, Simple XML
 * fills the annotated fields, and for export the Transaction-based constructor fills them from a
 * stored transaction. saveToDatabase turns a parsed entry into a new Transaction. It runs an
 * AnalyticsParser over the text from getText to choose contractor, project, budget item and unit,
 * and saves only when the new object's ID stays negative. As a SectionablePlainListItem it also
 * draws itself as a list row. accumulateinTotals collects the largest absolute amount, and
 * setupView uses it to scale each row's bar. A parser can be shared through setAnalyticsParser
 * before saving; if none is set, saveToDatabase builds one on first use.
 */
package bme.formats.ofx;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.views.ImportFileSettingsView;
import bme.activity.viewsplainlist.PlainListAdapter;
import bme.activity.viewsplainlist.PlainListItem;
import bme.activity.viewsplainlist.SectionablePlainListItem;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.ReadableColors;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TransactionTotals;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.service.sms.AnalyticsParser;
import bme.ui.layout.BarsRelativeLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class OFXTransaction extends SectionablePlainListItem {

    @Element(name = "TRNTYPE")
    String mType;

    @Element(name = "DTPOSTED")
    Date mDate;

    /**
     * Signed amount in the entry's own currency. Its sign drives getSign, the value colour and the
     * bar colour.
     */
    @Element(name = "TRNAMT")
    double mValue;

    /**
     * On export this is the transaction UUID, or getIDs() when there is none. On import a
     * non-empty value becomes the extern ID used to look for an already stored row.
     */
    @Element(name = "FITID")
    String mID;

    @Element(name = "CORRECTFITID", required = false)
    String mCorrectID;

    @Element(name = "CORRECTACTION", required = false)
    String mCorrectAction;

    /**
     * When both CURRENCY and ORIGCURRENCY are present, saveToDatabase takes the rate and currency
     * from CURRENCY.
     */
    @Element(name = "CURRENCY", required = false)
    OFXCurrency mCurrency;

    @Element(name = "ORIGCURRENCY", required = false)
    OFXCurrency mOriginalCurrency;

    @Element(name = "NAME", required = false)
    String mName;

    @Element(name = "MEMO", required = false)
    String mDescription;

    @Element(name = "EXTDNAME", required = false)
    String mExtendedName;

    @Element(name = "SIC", required = false)
    String mIndustrialCode;

    @Element(name = "PAYEE", required = false)
    OFXPayee mPayee;

    /**
     * If either target account element is present, saveToDatabase treats the entry as a transfer
     * when choosing the budget item.
     */
    @Element(name = "BANKACCTTO", required = false)
    OFXBankAccount mTargetBankAccount;

    @Element(name = "CCACCTTO", required = false)
    OFXBankAccount mTargetCreditCard;

    /**
     * Not bound to XML. It is set through setAnalyticsParser, or created and prepared lazily by
     * saveToDatabase.
     */
    private AnalyticsParser mAnalyticsParser;

    /**
     * Leaves every field unset so the values can come from the parsed XML elements.
     */
    public OFXTransaction() {
        super();
    }

    /**
     * Export path. The type is always OTHER, and the contractor name and payee are filled only for
     * contractor IDs above 1. With multicurrencyVersion the amount is the currency value and a
     * CURRENCY element carries the code and rate. Otherwise the amount is the account value and no
     * currency element is written.
     */
    public OFXTransaction(Transaction trans, boolean multicurrencyVersion, Currency accountCurrency){
        super();
        mType = "OTHER";
        mDate = trans.getDateTime().getTime();
        mID = trans.getUUID();
        if (mID == null){
            mID = trans.getIDs();
        }
        mDescription = getTransactionDescription(trans);
        if (trans.getContractor().getID() > 1) {
            mName = trans.getContractor().getName();
            mPayee = new OFXPayee();
            mPayee.setName(trans.getContractor().getName());
        }

        mExtendedName = trans.getNote();
        if (multicurrencyVersion) {
            mValue = trans.getCurrencyValue();
            Currency currency = trans.getCurrency();

            mCurrency = new OFXCurrency(currency.getCode(), trans.getCurrencyRate());
        }
        else {
            mValue = trans.getValue();
        }
    }

    /**
     * Appends the object's name on a new CRLF-separated line, but only when its ID is above 1.
     * Example: text "Lunch" and a contractor with ID 5 named "Cafe" give "Lunch\r\nCafe". Empty
     * text gets the name with no leading break.
     */
    private String getDescriptionPart(String transactionText, BZNamedObject object) {
        if (object.getID() > 1) {
            if (!transactionText.isEmpty()) {
                transactionText = transactionText.concat("\r\n");
            }
            transactionText = transactionText.concat(object.getName());
        }

        return transactionText;
    }

    /**
     * Starts from the note, then adds contractor, budget item, project and unit names in that
     * order, skipping any with ID 1 or lower.
     */
    private String getTransactionDescription(Transaction trans) {
        String description = trans.getNote();
        description = getDescriptionPart(description, trans.getContractor());
        description = getDescriptionPart(description, trans.getBudgetItem());
        description = getDescriptionPart(description, trans.getProject());
        description = getDescriptionPart(description, trans.getUnit());

        return description;
    }

    /**
     * The rate comes from CURRENCY, else ORIGCURRENCY, else it stays 1 and the account's currency
     * is used. Example: amount 10 with rate 3 stores a value of 30 and a currency value of 10.
     */
    public void saveToDatabase(DatabaseHelper databaseHelper, Account account, boolean sms, ImportFileSettingsView.ImportOptions options) {
        Currency rightCurrency = null;
        double rightCurrencyRate = 1;

        if (mCurrency != null) {
            rightCurrencyRate = mCurrency.getRate();
            rightCurrency = mCurrency.getCurrency(databaseHelper, sms);
        }
        else if (mOriginalCurrency != null) {
            rightCurrencyRate = mOriginalCurrency.getRate();
            rightCurrency = mOriginalCurrency.getCurrency(databaseHelper, sms);
        }
        else {
            rightCurrency = account.getCurrency();
        }

        String description = getText();
        int sign = getSign();

        if (mAnalyticsParser == null){
            mAnalyticsParser = new AnalyticsParser(databaseHelper, sms);
            mAnalyticsParser.preparePatterns();
        }

        boolean isTransfer = mTargetBankAccount != null || mTargetCreditCard != null;
        // The lowered, single-line copy is used only for matching. The transaction keeps the
        // original description text.
        String parseText = description.toLowerCase(Locale.US).replaceAll("\\n|\\r|\t"," ");
        // preparePatterns runs once per parser, while prepareParser and parse run again for every
        // entry.
        mAnalyticsParser.prepareParser();
        mAnalyticsParser.parse(parseText);

        // Runs before the lookups below, so a contractor created from the payee name already
        // exists when getContractor is called.
        if (mPayee != null && options.getCreateContractors()){
            mAnalyticsParser.createContractor(account, mPayee.getName());
        }

        // The contractor is resolved first because the project, budget item and unit lookups each
        // take it as an argument.
        Contractor contractor = mAnalyticsParser.getContractor(account, sign);
        Project project = mAnalyticsParser.getProject(account, contractor);
        BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, isTransfer, contractor, sign);
        Unit unit = mAnalyticsParser.getUnit(account, contractor, sign);

        // Arguments in order: account-currency value (mValue × rate), rate, original amount and
        // its currency. The planned flag is false.
        Transaction newTransaction = new Transaction(mDate, account, budgetItem, project,
                contractor, unit, mValue * rightCurrencyRate, rightCurrencyRate,
                mValue, rightCurrency, false, "", description);

        newTransaction.addModifiedField("mProject");
        newTransaction.addModifiedField("mBudgetItem");
        newTransaction.addModifiedField("mUnit");
        newTransaction.addModifiedField("mCurrencyValue");

        if (mID != null && !mID.isEmpty()){
            newTransaction.setExternID(mID);
            // quotes are doubled so the id from the file stays a plain SQL literal
            newTransaction.synchronizeID(databaseHelper, "Transactions_ExternID = '" + mID.replace("'", "''") + "'");
        }

        // A negative ID is taken as not yet stored, so only then is the row saved. Otherwise
        // nothing is written, and for SMS imports an "exists" event is logged.
        if ( newTransaction.getID() < 0) {
            newTransaction.save(databaseHelper, true);
        }
        else {
            if (sms)
                Event.write(databaseHelper.getContext(), R.string.events_sms_transaction_exists, Event.EVENT_OFX);
        }
    }

    public void setAnalyticsParser(AnalyticsParser analyticsParser){
        mAnalyticsParser = analyticsParser;
    }

    /**
     * Null text is skipped, and non-empty text is joined with "; ". Example: "Shop" plus "Card"
     * gives "Shop; Card".
     */
    private String addText(String description, String text) {
        if (text != null) {
            if (!description.isEmpty()) {
                description = description.concat("; ");
            }
            description = description.concat(text);
        }

        return description;
    }

    /**
     * Joins NAME, EXTDNAME, payee name and MEMO in that order. This is the text saveToDatabase
     * parses and stores as the description.
     */
    public String getText() {
        String result = "";
        result = addText(result, mName);
        result = addText(result, mExtendedName);

        if (mPayee != null) {
            result = addText(result, mPayee.getName());
        }

        result = addText(result, mDescription);

        return result;
    }

    /**
     * Zero counts as positive, giving 1.
     */
    public int getSign() {
        return mValue < 0 ? -1 : 1;
    }

    /**
     * Returns an empty string when no date was parsed. The flags value is passed to DateUtils as
     * it stands.
     */
    private String getDateString(Context context) {
        return mDate != null ? DateUtils.formatDateTime(context, mDate.getTime(), 163863) :
                "";
    }

    @Override
    public ExpandableReportTotals instaniateTotals() {
        return new TransactionTotals();
    }

    /**
     * Keeps only the largest absolute amount seen, which setupView uses as the full bar width.
     */
    @Override
    public void accumulateinTotals(ExpandableReportTotals totals) {
        TransactionTotals transTotals = (TransactionTotals)totals;

        transTotals.mMaxValue = Math.max(transTotals.mMaxValue, Math.abs(mValue));
    }

    @Override
    public void setupView(PlainListAdapter adapter, int position, PlainListItem item, ExpandableReportTotals totals, View convertView, ViewGroup parent) {
        // Puts OFX fields into the generic transaction row slots: date in the name slot, memo in
        // the note slot, NAME in the budget item slot, payee in the contractor slot, EXTDNAME in
        // the project slot and SIC in the unit slot.
        setupSectionView(adapter.getContext(), convertView, (SectionablePlainListItem) item, true);
        int color = BZAppColors.PRIMARY_TEXT_COLOR;

        ViewsHelper.setGone(convertView, R.id.item_connected_account);

        adapter.setTextOrGone(convertView, R.id.item_name, getDateString(adapter.getContext()), color);
        adapter.setTextOrGone(convertView, R.id.item_note, mDescription, color);
        adapter.setTextOrGone(convertView, R.id.item_budget_item, mName, color);
        adapter.setTextOrGone(convertView, R.id.item_contractor, mPayee != null ? mPayee.getName() : null, color);
        adapter.setTextOrGone(convertView, R.id.item_project, mExtendedName, color);
        adapter.setTextOrGone(convertView, R.id.item_unit, mIndustrialCode, color);
        adapter.setTextOrGone(convertView, R.id.item_node, null, color);
        TextView totalView = (TextView)convertView.findViewById(R.id.item_total);
        totalView.setVisibility(View.GONE);
        // Shows the currency code followed by the formatted rate in parentheses, or hides the
        // field when there is no CURRENCY element.
        String currencyFormat = (mCurrency != null && mCurrency != null) ? mCurrency.getCode().concat(" (")
                .concat(adapter.getMoneyFormat().format(mCurrency.getRate())).concat(")") : null;
        adapter.setTextOrGone(convertView, R.id.item_currency, currencyFormat, BZAppColors.PRIMARY_TEXT_COLOR);

        TextView mValueTextView = (TextView)(convertView.findViewById(R.id.item_value));
        mValueTextView.setText(adapter.getMoneyFormat().format(mValue));
        // Amounts from -ZERO up to zero get the income colour.
        if (mValue < -ViewsHelper.ZERO) {
            mValueTextView.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
        }
        else {
            mValueTextView.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
        }


        BarsRelativeLayout layout = (BarsRelativeLayout) convertView.findViewById(R.id.transactions_layout);

        // Without totals the bar is hidden. Otherwise it is sized from this entry's absolute
        // amount against the maximum. For example, -50 against a maximum of 200 passes 50 and 200.
        if (totals != null){
            layout.setMarkerColor(ReadableColors.getColor(position));
            if (mValue < 0) {
                layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
            }
            else {
                layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
            }

            layout.setBarWidthRatio(Math.abs(mValue), ((TransactionTotals)totals).mMaxValue);
        }
        else {
            layout.setBarVisible(false);
        }
    }

    @Override
    public int getViewItemResource() {
        return R.layout.transactions_item;
    }
}
