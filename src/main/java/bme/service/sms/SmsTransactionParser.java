/*
 * Turns the text of one incoming SMS at a time into transactions in the budget database. The
 * constructor loads the SMS tunes and the accounts once and builds a combined regex of account
 * numbers. The caller then sets the timestamp, sender and body, and optionally a target account,
 * and calls saveTransactions(). That call resets the per-message state, picks the account, and
 * parses the money amounts, the sign and the analytics. It also pulls in a companion SMS from the
 * same sender and works out value, balance, commission, correction and rate before writing
 * transactions and transfer links. Results and the running previous balance live in instance
 * fields, so one instance handles messages one after another and writes its steps to the events
 * log when that log is enabled.
 */
package bme.service.sms;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.SparseArray;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessage;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.formats.csv.BZMoneyItem;
import bme.formats.csv.BZMoneyItems;
import bme.formats.csv.SimpleMoneyParser;
import bme.utils.io.BZProfiles;
import bme.utils.math.BZMath;
import bme.utils.strings.BZRegExp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Call order per message: setTimestampMillis, setFrom and setBody, optionally setTargetAccount and
 * refreshPrevBalance, then saveTransactions(); the getters then read that message's results.
 */
public class SmsTransactionParser {

	final private static int CODEDOBJECT_CORR_ACCOUNT = 4;

	private Context mContext;
	private String mPackageName;

	/**
	 * Passed unchanged to every Transaction.save call made here; set through setMultipleOperation.
	 */
	private boolean mMultiplyOperation;
	
	/**
	 * Copy that is never later than now, used for transaction dates, duplicate checks and balance
	 * lookups; mOriginalTimestampMillis keeps the SMS time as given and centres the three-hour
	 * windows for companion messages.
	 */
	private long mTimestampMillis;
	private long mOriginalTimestampMillis;
	
	private String mFrom;
	private String mBody;
	/**
	 * Lowercase copy of the body with line breaks and tabs turned into spaces; every pattern
	 * search runs on it, while mBody keeps the raw text that is stored with the transaction and
	 * used in duplicate checks.
	 */
	private String mBodyLowerCase;

	private boolean mUseRingtones;
	private boolean mUseEventsLog;
	
	private DatabaseHelper mDatabaseHelper;
	/**
	 * The caller's preset account is copied into mAccount at the start of each message; mAccount
	 * is then replaced when the body or the sender names another account.
	 */
	private Account mTargetAccount;
	private Account mAccount;
	private SMSTunes mSMSTunes;
	private Accounts mAccounts;
	private AnalyticsParser mAnalyticsParser;
	private Locale mDefaultLocale;

	private Pattern mAccountPattern;
	private Pattern mTransferPattern;
	private boolean mIsTransfer;
	/**
	 * Result of the constructor's pattern build; it is false only when no account number yields a
	 * pattern, and then saveTransactions parses nothing.
	 */
	Boolean mIsPatternsPrepared;
	/**
	 * mValue is in the account's currency and mCurrencyValue in the currency found in the SMS; the
	 * direction is held separately in mSign.
	 */
	private double mValue;
	private double mCurrencyValue;
	private double mCommission;
	private double mRate;
	private double mCommissionRate;
	/**
	 * +1 for income, -1 for outgoing, 0 when neither word list matched; isSMSContainsTransaction
	 * rejects a message with sign 0.
	 */
	private int mSign;
	private double mBalance;
	private Currency mCurrency;
	private Currency mCommissionCurrency;
	/**
	 * Not reset per message: it is set from the account when one is chosen or by
	 * refreshPrevBalance, and advanced by evaluatePrevBalance after each save, so messages for the
	 * same target account chain their balances.
	 */
	private double mPrevBalance;
	/**
	 * Gap between the balance in the SMS and the expected balance; when nonzero it is saved as a
	 * separate correction transaction.
	 */
	private double mCorrection;

	/**
	 * Amount and currency taken from a companion PIN message for an outgoing payment; they split a
	 * commission out of the value when no commission item was found.
	 */
	private double mPasswordSMSValue;
	private Currency mPasswordSMSCurrency;
	
	private Pattern mIncomeSignPattern;
	private Pattern mOutcomeSignPattern;
	/**
	 * Value and balance positions are 1-based indexes into mMoneyItems taken from the account's
	 * SMS tune; a value position of 0 leaves the value unset, and a balance position of 0 or less
	 * means the SMS carries no balance.
	 */
	private int mValuePosition;
	private int mBalancePosition;
	private Pattern mNoBalancePattern;
	private Pattern mOnlyBalancePattern;
	/**
	 * True when the message has no-balance words, or when only-balance words are defined but
	 * absent; the balance item is then ignored.
	 */
	private boolean mNoBalancePossible;
	private boolean mCurrencyCanBeOmitted;
	private boolean mCurrencyLeftAligned;
	private Pattern mFailPattern;
	private SimpleMoneyParser mSimpleMoneyParser;
	/**
	 * Money amounts found in the current body, in order of appearance; prepareMoneyItems may trim
	 * them before the positions are applied.
	 */
	private BZMoneyItems mMoneyItems;
	/**
	 * Lowercased parts of the account number, split on commas; they tell whether a companion SMS
	 * mentions the same account.
	 */
	private String[] mAccountIdentifiers;
	private Profile mProfile;
	private Pattern mCorrAccountPattern;
	private Account mCorrAccount;
	/**
	 * Per-instance cache of currencies looked up by code.
	 */
	private HashMap<String, Currency> mCachedCurrency;

	/**
	 * When false, no corresponding account is searched for transfers.
	 */
	boolean mDetectCorrespondingAccount;
	/**
	 * In test mode updatePreviousTransactions exposes the amount and account of the updated
	 * transaction through the getters.
	 */
	boolean mTestMode;

	/**
	 * Builds the database helper and the analytics parser, and loads tunes and accounts a single
	 * time; accounts or tunes added to the database later are not seen by this instance.
	 */
	public SmsTransactionParser(Context context, boolean detectCorrespondingAccount, boolean useRingtones, boolean useEventslog) {
		mContext = context;
		mPackageName = mContext.getPackageName();
		mMultiplyOperation = false;
		mTimestampMillis = 0;
		mOriginalTimestampMillis = 0;
		mFrom = "";
		mBody = "";
		mBodyLowerCase = "";
		mUseRingtones = useRingtones;
		mUseEventsLog = useEventslog; 
		mDatabaseHelper = new DatabaseHelper(mContext);
		mTargetAccount = null;
		mSMSTunes = new SMSTunes();
		mAccounts = new Accounts();
		mAnalyticsParser = new AnalyticsParser(mDatabaseHelper, mUseEventsLog);
		mDefaultLocale = Locale.US; 
		mIsTransfer = false;
		mNoBalancePossible = false;
		mDetectCorrespondingAccount = detectCorrespondingAccount;
		// Must stay below the fields it reads: prepareSearchPatterns uses
		// mDetectCorrespondingAccount, mDefaultLocale and mAnalyticsParser, all of which are set
		// above.
		mIsPatternsPrepared = prepareSearchPatterns();
		mProfile = null;
		mCachedCurrency = new HashMap<String, Currency>();
		mTestMode = false;
	}

	public void setTestMode(boolean testMode) {
		mTestMode = testMode;
	}

	/**
	 * Joins the per-account number patterns into one alternation; an account with an empty number
	 * adds nothing, so the result is empty when no account has a number.
	 */
	private String getAccountsPattern(Accounts accounts) {
		StringBuilder patternBuilder = new StringBuilder();
		String patternText;
		for (BZObject object : accounts.getObjects()) {
			patternText = getPattern(((Account)object).getNumber(), "[,;]", true, true);
			if (!patternText.isEmpty()) {
				if (patternBuilder.length() > 0) {
					patternBuilder.append("|");
				}
				patternBuilder.append(patternText);
			}
		}
		return patternBuilder.toString().toLowerCase(mDefaultLocale);
	}

	/**
	 * Builds one alternation regex from a delimited list of phrases. Each trimmed fragment becomes
	 * a group: a fragment starting with "::" is used as raw regex once the tag is cut off, and any
	 * other is escaped by BZRegExp.preparePattern and given \b boundaries on the requested sides.
	 * For example "pay; ::card\d+" gives a bounded pay group followed by |(card\d+). The whole
	 * phrase, raw fragments included, is lowercased first, and a null or empty phrase yields an
	 * empty string.
	 */
	private String getPattern(String searchPhrase, String regExpDelimiter, boolean addStartSpendingCharSet, boolean addEndSpendingCharSet)
	{
		String startSpendingCharSet = "";
		String endSpendingCharSet = "";
		String charSetTags = "::";
		boolean isRegExp = false;
		String fragment;
		String patternText;
		StringBuilder patternBuilder = new StringBuilder();
		
		if (searchPhrase != null) {
			if (!searchPhrase.isEmpty()) {
				if (addStartSpendingCharSet) {
					startSpendingCharSet = "\\b";
				}
				if (addEndSpendingCharSet) {
					endSpendingCharSet = "\\b";
				}
				Scanner scanner = new Scanner(searchPhrase.toLowerCase(mDefaultLocale));
				scanner.useLocale(Locale.US);
				// An empty delimiter falls back to commas and semicolons.
				if (regExpDelimiter.isEmpty()) {
					regExpDelimiter = "[,;]";
				}
				scanner.useDelimiter(regExpDelimiter);
				int spendingCharSetSize = charSetTags.length();
				while (scanner.hasNext()) {
					patternText = scanner.next().trim();
					// fragments starting with "::" are raw regular expressions
					if (patternText.startsWith(charSetTags)) {
						isRegExp = true;
						patternText = patternText.substring(spendingCharSetSize);
					}
					else {
						isRegExp = false;
						patternText = BZRegExp.preparePattern(patternText);
					}					
					// Fragments that end up empty, such as one between two delimiters, are skipped
					// so that no empty group enters the alternation.
					if (!patternText.isEmpty()) {
						if (patternBuilder.length() > 0) {
							patternBuilder.append("|");
						}
						patternBuilder
								.append("(");
						if (isRegExp) {
							fragment = patternText;
						}
						else {
							fragment = BZRegExp.addBoundaries(patternText, startSpendingCharSet, endSpendingCharSet).toString();
						}
						patternBuilder.append(fragment);
						patternBuilder.append(")");
					}
				}
				scanner.close();
			}
		}
		return patternBuilder.toString();
	}

	/**
	 * Each writeEvent overload does nothing unless the events log is enabled, so they can be
	 * called freely along the parse path.
	 */
	private void writeEvent(DatabaseHelper databaseHelper, String itemName, String itemType) {
		if(mUseEventsLog) { 
			Event.write(databaseHelper, itemName, itemType);
		}
	}

	private void writeEvent(DatabaseHelper databaseHelper, int itemNameResourceId, String itemType) {
		if(mUseEventsLog) {
			Event.write(databaseHelper, itemNameResourceId, itemType);
		}
	}

	/**
	 * Appends the value with two decimals, formatted in the default locale, and the currency name
	 * when one is given.
	 */
	private void writeEvent(DatabaseHelper databaseHelper, int itemNameResourceId, double value, Currency currency, String itemType) {
		if(mUseEventsLog) {
			String itemName = mContext.getString(itemNameResourceId).toString() + " " + String.format("%.2f", value);
			if (currency != null) {
				itemName += " " + currency.getName();
			}
			Event.write(databaseHelper, itemName, itemType);
		}
	}

	private void writeEvent(DatabaseHelper databaseHelper, int itemNameResourceId, String detailedItemName, String itemType) {
		if(mUseEventsLog) {
			Event.write(databaseHelper, mContext.getString(itemNameResourceId).toString() + " " + detailedItemName, itemType);
		}
	}

	/**
	 * Delegates compiling to BZRegExp and passes it the helper and the log flag.
	 */
	private Pattern compilePattern(String patternText) {
		return BZRegExp.compilePattern(patternText, mDatabaseHelper, mUseEventsLog);
	}

	/**
	 * Loads the word lists and positions from the current account's SMS tune, reading the tune
	 * from the database first if it has not been selected yet. Without a tune every pattern is
	 * null and the value position is 0, so no value or sign is found and the message is rejected.
	 * With mAccount null nothing changes, and the previous message's settings stay.
	 */
	private void prepareSignPatterns() {
		if (mAccount != null) {
			mAccountIdentifiers = mAccount.getNumber().toLowerCase(mDefaultLocale).split(",");
			SMSTune smsTune = mAccount.getSMSTune(); 
			if (smsTune != null) {
				if (!smsTune.getSelectedFromDB()) {
					smsTune.selectID(mDatabaseHelper, smsTune.getID());
				}
				mIncomeSignPattern = compilePattern(getPattern(smsTune.getIncomeWords(), "[,;]", true, true));
				mOutcomeSignPattern = compilePattern(getPattern(smsTune.getOutcomeWords(), "[,;]", true, true));
				mFailPattern = compilePattern(getPattern(smsTune.getFailWords(), "[,;]", true, true));
				mTransferPattern = compilePattern(getPattern(smsTune.getTransferWords(), "[,;]", true, true));
				mNoBalancePattern = compilePattern(getPattern(smsTune.getNoBalanceWords(), "[,;]", true, true));
				mOnlyBalancePattern = compilePattern(getPattern(smsTune.getOnlyBalanceWords(), "[,;]", true, true));
				mValuePosition = smsTune.getValuePosition();
				mBalancePosition = smsTune.getBalancePosition();
				mCurrencyCanBeOmitted = smsTune.getCurrencyMayBeOmitted();
				mCurrencyLeftAligned = smsTune.getCurrencyLeftAligned();
			}
			else {
				mIncomeSignPattern = null;
				mOutcomeSignPattern = null;
				mFailPattern = null;
				mTransferPattern = null;
				mNoBalancePattern = null;
				mOnlyBalancePattern = null;
				mValuePosition = 0;
				mBalancePosition = -1;
				mCurrencyCanBeOmitted = false;
				mCurrencyLeftAligned = false;
				writeEvent(mDatabaseHelper, R.string.events_sms_no_sms_tune, Event.EVENT_SMS);  
			}
		}
	}

	/**
	 * Returns null when the accounts have no codes to group, which leaves the
	 * corresponding-account pattern unset.
	 */
	private Pattern prepareAccountCodeSearchPattern(DatabaseHelper databaseHelper, BZCodedObjects codedObjects) {
		Pattern pattern = null;
		String patternText;
		patternText = codedObjects.getGroupedForRegexpCodes("", true, "[,;]", true);
		if (!patternText.isEmpty()) {
			pattern = compilePattern(patternText);
		}
		return pattern;
	}

	/**
	 * Loads only tunes that have a source and accounts that have a code or a number. Returns false
	 * only when no account number gives a pattern; the corresponding-account pattern is built only
	 * when that search is on.
	 */
	private Boolean prepareSearchPatterns() {
		Boolean result = true; 
		mSMSTunes.getSimpleObjects(mDatabaseHelper, "S.SMSTunes_Sources <> ''");
		mAccounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Code <> '' OR A.Accounts_Number <> ''");
		String accountPattern = getAccountsPattern(mAccounts);
		if (!accountPattern.isEmpty()) {
			mAccountPattern = compilePattern(accountPattern);
		}
		else {
			result = false;
		}
		if (mDetectCorrespondingAccount) {
			mCorrAccountPattern = prepareAccountCodeSearchPattern(mDatabaseHelper, mAccounts);
		}
		mAnalyticsParser.preparePatterns();
		return result;
	}
	
	/**
	 * Resets every per-message result before a new parse. mPrevBalance is left as it is, and
	 * mAccount falls back to the target account so that the sign patterns are rebuilt for it.
	 */
	private void prepareParser() {
		mValue = 0;

		mCurrencyValue = 0;
		mRate = 0;
		mCommissionRate = 0;
		mBalance = 0;
		mCommission = 0;
		mCorrection = 0;
		
		mPasswordSMSValue = 0.0;
		mPasswordSMSCurrency = null;
		
		mSign = 0;
		mCurrency = null;
		mCommissionCurrency = null;

		mAnalyticsParser.prepareParser();
		
		mAccount = mTargetAccount;
		mIsTransfer = false;
		mNoBalancePossible = false;
		mCorrAccount = null;
		prepareSignPatterns();
	}

	/**
	 * Builds a word-bounded pattern from the code list and reports whether it occurs anywhere in
	 * the text; the first match ends the search, and a null compiled pattern gives false.
	 */
	private boolean textContainsCode(String text, String code) {
		Pattern codePattern;
		codePattern = compilePattern(getPattern(code, "[,;]", true, true));
		if (codePattern != null) {
			Scanner scanner = new Scanner(text);
			scanner.useLocale(Locale.US);
			boolean codeIsFound = false;
			String findPatternResult;

			do {
    			findPatternResult = scanner.findWithinHorizon(codePattern, 0);
				if (findPatternResult != null) {
					codeIsFound = true;
				}
			} while ((findPatternResult != null) && (!codeIsFound));
    		scanner.close();
    		return codeIsFound;
		}
		return false;
	}
	
	/**
	 * Reloads the account, reads its balance as of the message time into mPrevBalance and rebuilds
	 * the sign patterns from its tune; it runs whenever a new account is chosen.
	 */
	private void prepareAccountsSpecific(Account account) {
		account.selectID(mDatabaseHelper, account.getID());
		mPrevBalance = account.getValue(mDatabaseHelper, mTimestampMillis);
		prepareSignPatterns();
		writeEvent(mDatabaseHelper, mContext.getText(R.string.events_account_detected).toString()+" "+account.getName(), Event.EVENT_SMS);
	}

	/**
	 * Fallback when the body named no account: picks the account whose number equals the sender
	 * address, but only when no account is set yet.
	 */
	private void detectAccount(DatabaseHelper databaseHelper, Accounts accounts, String from) {
		if (mAccount == null) {
			mAccount = accounts.findByNumberIgnoreCase(from);
			if (mAccount != null) {
				prepareAccountsSpecific(mAccount);
			}
		}
	}

	private BZCodedObject detectCodedObject(DatabaseHelper databaseHelper, String code, BZCodedObjects codedObjects, int keyPhraseFieldIndex) {
		BZCodedObject codedObject = null;
		if (code != null) {
			if (!code.isEmpty()) {
				codedObject = codedObjects.findByCodeLowerCaseKeyPhrase(code, mDefaultLocale, true);
				if (codedObject != null) {
					codedObject.selectID(mDatabaseHelper, codedObject.getID());
				}				
			}
		}
		return codedObject;
	}

	/**
	 * Runs after saving. When the SMS gave a usable balance, that balance becomes the next
	 * previous balance; otherwise the signed value is added, so 1000 with value 200 and sign -1
	 * gives 800.
	 */
	private void evaluatePrevBalance() {
		int numberOfMoneyItems = mMoneyItems.size();
		if ((mBalancePosition>0)&&(mBalancePosition<=numberOfMoneyItems)&&(!mNoBalancePossible)) {
			mPrevBalance = mBalance;
		}
		else {
			mPrevBalance = mPrevBalance + mValue * mSign;
		}
	}

	/**
	 * Normalises a negative amount: sign +1 with value -50 becomes sign -1, and the value is then
	 * multiplied by -1 to give 50. A zero sign leaves a negative value unchanged.
	 */
	private void correctTransactionSign() {
		if ((mSign>0)&&(mCurrencyValue<0)) {			
			mSign = mSign*(-1);
		} 
		if ((mSign<0)&&(mCurrencyValue<0)) {			
			mCurrencyValue = mCurrencyValue * mSign; 
		}
	}
	
	/**
	 * Chooses which money item is the balance. The expected balance is previous balance + sign *
	 * value * rate. Only items in the account's currency are candidates, and each one is scored by
	 * its distance from the expected balance. Items that pair with another item as a
	 * before-and-after balance are dropped, and the nearest remaining item wins; if none remains,
	 * the tune's position is used.
	 */
	private int getBalanceIndex(int valueIndex, int balancePatternIndex) {
		int numberOfMoneyItems = mMoneyItems.size();
		double currentCurrencyRate;
		double balanceDelta;
		double calculatedBalanceChange;
		int calculatedBalanceIndex = balancePatternIndex;
		double calculatedBalanceDelta = 10000000.0;
		SparseArray<Double> balanceDeltaArray = new SparseArray<Double>();
		double moneyItemValue;
		currentCurrencyRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, mAccount);
		calculatedBalanceChange = mSign * mCurrencyValue * currentCurrencyRate;
		//PROBABLY VALID BALANCES ARRAY		
		int notDefaultCurrencyQuantity = getNotDefaultCurrencyCount(mMoneyItems, valueIndex);
		for (int i = 0; i < numberOfMoneyItems; i++) {
			if (i != valueIndex) {
				Currency currencyTobeChecked = mMoneyItems.get(i).getCurrency();
				if ((!mMoneyItems.get(i).getIsDefaultCurrencyUsed()) || (notDefaultCurrencyQuantity <= 1)) {
					if (currencyTobeChecked == null) {
						currencyTobeChecked = mAccount.getCurrency(mDatabaseHelper);
					}
					if (currencyTobeChecked.equals(mAccount.getCurrency(mDatabaseHelper))) {
						moneyItemValue = mMoneyItems.get(i).getValue();
						balanceDelta = Math.abs(mPrevBalance + calculatedBalanceChange - moneyItemValue);
						balanceDeltaArray.put(i, balanceDelta);
					}
				} 
			}
		}
		//EXCLUDE CALCULATED CORRECTIONS FROM CALCULATED BALANCE DELTA ARRAY
		ArrayList<Integer> correctionsArray = new ArrayList<Integer>(); 
		// An item i is dropped when some other candidate j satisfies item i - item j + change ≈ 0.
		// Example: previous 1000, sign -1, value 200, items 200, 1000, 800. The change is -200 and
		// 1000 - 800 - 200 = 0, so 1000 is dropped as the balance before the payment, and 800,
		// with delta 0, is chosen.
		for (int i = 0; i < balanceDeltaArray.size(); i++) {
			for (int j = 0; j < balanceDeltaArray.size(); j++) {
				if (i != j) {
					Integer firstItemIndex = balanceDeltaArray.keyAt(i);
					Integer secondItemIndex = balanceDeltaArray.keyAt(j);
					if (Math.abs(mMoneyItems.get(firstItemIndex).getValue() 
							- mMoneyItems.get(secondItemIndex).getValue() 
							+ calculatedBalanceChange) < 0.001) {
						correctionsArray.add(firstItemIndex);
					}
				}
			}
		}
		//detect minimum balance delta
		for (int i = 0; i < balanceDeltaArray.size(); i++) {
			Integer itemIndex = balanceDeltaArray.keyAt(i); 
			if (!correctionsArray.contains(itemIndex)) {
				balanceDelta = balanceDeltaArray.valueAt(i);
				// The large start value stands in for infinity, so any real delta below it
				// replaces it.
				if(calculatedBalanceDelta > balanceDelta) {
					calculatedBalanceIndex = itemIndex;
					calculatedBalanceDelta = balanceDelta;
				}
			}
		}
		return calculatedBalanceIndex;
	}

	/**
	 * Divides the currency's rate by the account currency's rate, so 90 / 1 = 90; returns 1.0 when
	 * the currencies are equal or the account rate is zero.
	 */
	private double getCurrencyRateRelativelyToAccountCurrency(Currency currency, Account account) {
		Currency accountCurrency = account.getCurrency(mDatabaseHelper);
		double result = 1.0;

		if (!currency.equals(accountCurrency)) {
			double currencyRate = currency.getRate();
			double accountCurrencyRate = accountCurrency.getRate();
			if (accountCurrencyRate != 0.0) {
				result = currencyRate / accountCurrencyRate; 
			}
		}
		return result;
	}

	/**
	 * Looks a currency up by code once per instance; the object is cached whatever findByCode set,
	 * so later calls with the same code do not reach the database.
	 */
	private Currency getCurrency(String currencyCode) {
		Currency currency = mCachedCurrency.get(currencyCode); 
		if (currency == null) {
			currency = new Currency();
			currency.findByCode(mDatabaseHelper, currencyCode, true);
			mCachedCurrency.put(currencyCode, currency);
		}
		return currency;
	}
	
	/**
	 * Picks which remaining item is a commission, or returns -1. Each positive item other than the
	 * value and the balance is considered when it is in the account, transaction, USD or EUR
	 * currency. balanceDelta is what stays unexplained once that item is taken as the commission,
	 * and rate is its share of the transaction amount in account currency.
	 */
	private int getComissionIndex(int valueIndex, int calculatedBalanceIndex) {
		int numberOfMoneyItems = mMoneyItems.size();
		double currentCurrencyRate;
		double moneyItemCurrencyRate;
		double balanceDelta;
		double rate; 
		double currencyValue;
		double moneyItemValue;
		double calculatedBalance = mMoneyItems.get(calculatedBalanceIndex).getValue(); 
		currentCurrencyRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, mAccount);
		
		SparseArray<Double> potentialCommissionArray = new SparseArray<Double>();
		SparseArray<Double> alternatePotentialCommissionArray = new SparseArray<Double>();
		for (int i = 0; i < numberOfMoneyItems; i++) {
			if ((i != valueIndex) && (i != calculatedBalanceIndex)) {
				moneyItemValue = mMoneyItems.get(i).getValue();
				if (moneyItemValue > 0) {
					Currency itemCurrency = mMoneyItems.get(i).getCurrency(); 
					if ((itemCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) 
						|| (itemCurrency.equals(mCurrency))
						|| (itemCurrency.equals(getCurrency("USD")))
						|| (itemCurrency.equals(getCurrency("EUR")))) {
						moneyItemCurrencyRate = getCurrencyRateRelativelyToAccountCurrency(itemCurrency, mAccount);
						currencyValue = mSign * mCurrencyValue;
						balanceDelta = mPrevBalance + currencyValue * currentCurrencyRate - moneyItemValue * moneyItemCurrencyRate - calculatedBalance;
						// share of the item in the transaction amount
						rate = moneyItemCurrencyRate * moneyItemValue;
						if ((currentCurrencyRate != 0.0) && (mCurrencyValue != 0.0)) {
							rate = rate / (mCurrencyValue * currentCurrencyRate);
						}
						else {
							rate = 1.0;
						}
						//DETECT VALUE TAIL
						double add = Math.round(moneyItemValue) - moneyItemValue;
						//DETECT EXCESSIVE COMMISSIONS
						if (itemCurrency.equals(mAccount.getCurrency(mDatabaseHelper)) 
								&& mCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) {
							if ((balanceDelta >= 0.00) && ((rate < 0.05) 
									|| ((rate < 0.25) && (add == 0.0)))) {
								potentialCommissionArray.put(i, balanceDelta);
							}
						}					
						else {
							// Across currencies the limits are 15% and 45%; a negative delta keeps
							// the item only as a fallback, scored by its absolute delta.
							if ((rate < 0.15) || ((rate < 0.45) && (add == 0.0))) {
								if (balanceDelta >= 0.00) {	
									potentialCommissionArray.put(i, balanceDelta);
								}
								else {
									alternatePotentialCommissionArray.put(i, Math.abs(balanceDelta));
								}
							}
						}
					} 
				}
			}
		}
		//DETECT MINIMUM BALANCE DELTA || MINIMUM COMMISSION
		if (potentialCommissionArray.size() == 0) {
			//INCLUDE MINIMUM POTENTIAL COMMISSION IF NOT DETECTED
			potentialCommissionArray = alternatePotentialCommissionArray;
		}
		// Candidates with a nonnegative delta are preferred, and the fallback set is used only
		// when there are none; the smallest absolute delta wins.
		double balanceDeltaMin = 10000000.0;
		int commissionIndex = -1;
		for (int i = 0; i < potentialCommissionArray.size(); i++) {
			Integer itemIndex = potentialCommissionArray.keyAt(i); 
			balanceDelta = Math.abs(potentialCommissionArray.valueAt(i));
			if(balanceDeltaMin > balanceDelta) {
				balanceDeltaMin = balanceDelta;
				commissionIndex = itemIndex;
			}
		}
		return commissionIndex;
	}		

	/**
	 * Counts the items that have an explicit currency, skipping the item at the given index; -1
	 * skips none.
	 */
	private int getNotDefaultCurrencyCount(BZMoneyItems itemsForSearchingNotDefaultCurrency, int exceptionModeMoneyItemIndex) {
		int notDefaultCurrencyQuantity = 0;
		for (BZMoneyItem item : itemsForSearchingNotDefaultCurrency) {
			if (!item.getIsDefaultCurrencyUsed()) {
				if ((exceptionModeMoneyItemIndex < 0) 
						|| 
					(itemsForSearchingNotDefaultCurrency.indexOf(item) != exceptionModeMoneyItemIndex)) {
					notDefaultCurrencyQuantity++;
				}
			}
		}
		return notDefaultCurrencyQuantity;
	}

	/**
	 * When the currency may be omitted, removes the leading and trailing items that have no
	 * explicit currency. This needs more items than the minimum and at least that many explicit
	 * ones: 1, or 2 with a balance position. Example: 5, 100 RUB, 900 RUB, 3 with balance position
	 * 2 has four items and two explicit ones, so 5 and 3 are removed and positions 1 and 2 land on
	 * 100 and 900.
	 */
	private void prepareMoneyItems() {
		if (mCurrencyCanBeOmitted) {
			int numberOfMoneyItems = mMoneyItems.size();
			int minimumNotDefaultCurrencyQuantity = 1;
			if (mBalancePosition > 0) {
				minimumNotDefaultCurrencyQuantity = 2;
			}
			if (numberOfMoneyItems > minimumNotDefaultCurrencyQuantity) {
				int notDefaultCurrencyQuantity = getNotDefaultCurrencyCount(mMoneyItems, -1);
				if (notDefaultCurrencyQuantity >= minimumNotDefaultCurrencyQuantity) {
					// drop leading and trailing items without an explicit currency
					BZMoneyItems keyElements = new BZMoneyItems();
					BZMoneyItem item;
					for (int j = 0; j < numberOfMoneyItems; j++) {
						item = mMoneyItems.get(j);
						if (!item.getIsDefaultCurrencyUsed()) {
							break;
						}
						keyElements.add(item);
					}
					// The backward pass also stops at the first explicit item, so items lying
					// between two explicit ones are kept.
					for (int j = numberOfMoneyItems - 1; j >= 0; j--) {
						item = mMoneyItems.get(j);
						if (!item.getIsDefaultCurrencyUsed()) {
							break;
						}
						keyElements.add(item);
					}
					for (BZMoneyItem keyElement : keyElements) {
						mMoneyItems.remove(keyElement);
					}
				}
			}
		}
	}

	/**
	 * Derives value, balance, commission, correction and rate from the money items using the
	 * tune's positions; nothing is set unless there is an account and the value position lies
	 * inside the item list.
	 */
	private void evaluateTransactionValues() {
		int numberOfMoneyItems;
		
		prepareMoneyItems();
		numberOfMoneyItems = mMoneyItems.size(); 
		if ((mAccount != null) && 
			(numberOfMoneyItems > 0) && 
			(mValuePosition > 0) && (mValuePosition <= numberOfMoneyItems)) {
				mCommission = 0;
				mCorrection = 0;
				mCurrencyValue = mMoneyItems.get(mValuePosition - 1).getValue();
				mCurrency = mMoneyItems.get(mValuePosition - 1).getCurrency();
				correctTransactionSign();
				// The balance needs at least one other item, a valid balance position and no
				// no-balance flag; otherwise the value is taken as it is, at rate 1.
				if (numberOfMoneyItems > 1 && mBalancePosition > 0 && mBalancePosition <= numberOfMoneyItems && !mNoBalancePossible) {
					int balanceIndex;
					boolean accountHasNoTransactions = false;
					// A zero previous balance on an account with no actual transactions marks a
					// fresh account: its balance cannot be checked, so the tune's position is
					// trusted and no commission is sought.
					if (mPrevBalance == 0) {
						accountHasNoTransactions = !mAccount.hasActualTransactions(mDatabaseHelper);
					}
					if (accountHasNoTransactions) {
						balanceIndex = mBalancePosition - 1;						
					}
					else {
						balanceIndex = getBalanceIndex(mValuePosition - 1, mBalancePosition - 1);
					}
					int comissionIndex = -1;
					// A commission needs a third item besides the value and the balance.
					if (numberOfMoneyItems > 2) {
						if (!accountHasNoTransactions) {
							comissionIndex = getComissionIndex(mValuePosition - 1, balanceIndex);
						}
					}
					mBalance = mMoneyItems.get(balanceIndex).getValue();
					Currency balanceManyItemCurrency = mMoneyItems.get(balanceIndex).getCurrency();
					int currencyFractionDigits = mCurrency.getFractionDigits();
					int accountCurrencyFractionDigits = mAccount.getCurrency(mDatabaseHelper).getFractionDigits(); 
					if (comissionIndex >= 0) {
						mCommission = mMoneyItems.get(comissionIndex).getValue();
						mCommissionCurrency = mMoneyItems.get(comissionIndex).getCurrency();
						writeEvent(mDatabaseHelper, R.string.events_sms_transactions_commission, mCommission, mCommissionCurrency, Event.EVENT_SMS);
					}
					else {
						// Without a commission item, a companion PIN message in the same currency
						// supplies one: an SMS value of 103 and a PIN message value of 100 give
						// commission 3 and value 100.
						if ((mPasswordSMSCurrency != null) && (mPasswordSMSCurrency.equals(mCurrency))) {
							mCommission = BZMath.roundResult(mCurrencyValue - mPasswordSMSValue, currencyFractionDigits);
							mCommissionCurrency = mPasswordSMSCurrency;
							mCurrencyValue = mCurrencyValue - mCommission;
							writeEvent(mDatabaseHelper, R.string.events_sms_transactions_commission, mCommission, mCommissionCurrency, Event.EVENT_SMS);
						}
					}
					writeEvent(mDatabaseHelper, R.string.events_sms_balance_found, mBalance, balanceManyItemCurrency, Event.EVENT_SMS);
					writeEvent(mDatabaseHelper, R.string.events_sms_previous_balance, mPrevBalance, balanceManyItemCurrency, Event.EVENT_SMS);
					// Same currency as the account: a nonzero commission in another currency only
					// sets its rate, and otherwise the gap becomes a correction. Example: previous
					// 1000, sign -1, value 200, commission 0, balance 790 gives 790 + 200 + 0 -
					// 1000 = -10.
					if (mCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) {
						if ((mCommissionCurrency != null) 
								&& (!mCommissionCurrency.equals(mCurrency)) 
									&& (mCommission != 0.0)) {
							mCommissionRate = (mPrevBalance + mSign * mCurrencyValue - mBalance) / mCommission;
						}
						else {
							mCorrection = BZMath.roundResult(mBalance - mSign * mCurrencyValue + mCommission - mPrevBalance, currencyFractionDigits); 
							mCommissionRate = 1.0;
						}
						mRate = 1.0;
						mValue = mCurrencyValue;
						writeEvent(mDatabaseHelper, R.string.events_sms_balance_correction, mCorrection, balanceManyItemCurrency, Event.EVENT_SMS);
					}
					else {
						double balanseDelta;
						if ((mCommissionCurrency == null)) {
							balanseDelta = mSign * (mBalance - mPrevBalance);
							mRate = BZMath.roundResult(balanseDelta / mCurrencyValue, 5);
							mValue = BZMath.roundResult(balanseDelta, accountCurrencyFractionDigits);
						}
						else {
							// Commission in the transaction currency: the rate spreads the change
							// over value plus commission, and the commission uses the same rate.
							if (mCommissionCurrency.equals(mCurrency)) {
								balanseDelta = mSign * (mBalance - mPrevBalance);
								mRate = BZMath.roundResult(balanseDelta / (mCurrencyValue + mCommission), 5);
								mValue = BZMath.roundResult(mCurrencyValue * mRate, accountCurrencyFractionDigits);
								mCommissionRate = mRate;
							}
							else {
								// Commission in the account currency is added back before the rate
								// is computed, so the rate covers the value alone.
								if (mCommissionCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) {
									balanseDelta = mSign * (mBalance + mCommission - mPrevBalance);
									mRate = BZMath.roundResult(balanseDelta / mCurrencyValue, 5);
									mValue = BZMath.roundResult(balanseDelta, accountCurrencyFractionDigits);
									mCommissionRate = 1.0;
								}
								else {
									// Commission in a third currency is converted into the
									// transaction currency by the ratio of the two rates; its own
									// rate is whatever share of the change the value leaves over.
									double remittanceCurrencyRate = 1.0;
									if (mCurrency.getRate() != 0) {
										remittanceCurrencyRate =  mCommissionCurrency.getRate()/mCurrency.getRate();
									}
									balanseDelta = mSign * (mBalance - mPrevBalance);
									mRate = BZMath.roundResult(balanseDelta / (mCurrencyValue +  mCommission * remittanceCurrencyRate), 5);
									mValue = BZMath.roundResult(mCurrencyValue * mRate, accountCurrencyFractionDigits);
									mCommissionRate = BZMath.roundResult((balanseDelta-mValue)/mCommission, 5);
								}
							}
						}
						writeEvent(mDatabaseHelper, R.string.events_sms_balance_deviation, balanseDelta, balanceManyItemCurrency, Event.EVENT_SMS);
					}
					writeEvent(mDatabaseHelper, R.string.events_sms_transactions_rate, mRate, null, Event.EVENT_SMS);
				}	
				else {
					mRate = 1.0;
					mValue = mCurrencyValue;
				}
		}
	}
	
	/**
	 * Public entry that only picks the account, using a new helper built from the parser's own
	 * context; it does not reset the per-message state first.
	 */
	public void parseSMSMessageAccount(Context context)
    {
    	DatabaseHelper databaseHelper; 
    	databaseHelper = new DatabaseHelper(mContext); 
    	parseSMSMessageAccount(databaseHelper);
    }
	
	/**
	 * Narrows the accounts by SMS tune. When some tunes have a source matching the sender, they
	 * restrict the set, and this is logged as inclusive. When none match, filtering with all tunes
	 * is logged as exclusive, and without any tunes all accounts stay.
	 */
	private void parseSMSMessageAccount(DatabaseHelper databaseHelper) {
		Accounts allowedAccounts;
    	if (mSMSTunes.getCount()>0) {
    		SMSTunes filteredSMSTunes = mSMSTunes.filterBySourceLowerCaseKeyPhrase(mFrom.toLowerCase(mDefaultLocale), mDefaultLocale);
    		if (filteredSMSTunes.getCount()>0) {
    			allowedAccounts = mAccounts.filterAccountsBySMSTunes(databaseHelper, filteredSMSTunes, true);
    			writeEvent(mDatabaseHelper, R.string.events_sms_accounts_filtered_by_import_tunes_inclusive, filteredSMSTunes.getNames(-1), Event.EVENT_SMS);
    		}
    		else {
    			allowedAccounts = mAccounts.filterAccountsBySMSTunes(databaseHelper, mSMSTunes, false);
    			writeEvent(mDatabaseHelper, R.string.events_sms_accounts_filtered_by_import_tunes_exclusive, mSMSTunes.getNames(-1), Event.EVENT_SMS);
    		}
    	}
    	else {
    		allowedAccounts = mAccounts; 
    	}
		Accounts matchedAccounts = new Accounts();
		// When exactly one account's number is in the body, it is taken directly. With several,
		// the first whose code is not in the body is taken, and if every one contains its code the
		// account stays as before. With none, the sender address is tried.
		allowedAccounts.findMatchedByNumber(mBodyLowerCase, "[,;]", true, matchedAccounts);
		if (matchedAccounts.getCount() == 1) {
			mAccount = (Account) matchedAccounts.getObject(0);
			prepareAccountsSpecific(mAccount);
		}
		else {
			if (matchedAccounts.getCount() > 0) {
				for (BZObject obj : matchedAccounts.getObjects()) {
					Account account = (Account) obj;
					if (!textContainsCode(mBodyLowerCase, account.getCode())) {
						mAccount = account;
						prepareAccountsSpecific(mAccount);
						break;
					}
				}
			}
			else {
				detectAccount(databaseHelper, allowedAccounts, mFrom.toLowerCase(mDefaultLocale));
			}
		}
	}
	
	/**
	 * Needs mAccount; amounts without a currency are given the account's currency, so that each
	 * item carries one.
	 */
	private BZMoneyItems parseSMSMessageMoney() {
		BZMoneyItems moneyItems;
		moneyItems = getSimpleMoneyParserInstance().parseMoney(mBodyLowerCase, mAccount.getCurrency());
		for (BZMoneyItem item : moneyItems) {
			if (item.getCurrency() == null) {
				item.setCurrency(mAccount.getCurrency());
			}
		}
		return moneyItems;
	}

	/**
	 * Income words are searched first and win when both kinds appear; returns 0 when neither list
	 * matches or both patterns are null.
	 */
	private int parseSMSMessageSign(String bodyLowerCase) {
		int autodetectedSign = 0;
		String findPatternResult = null;
		Scanner scanner = new Scanner(bodyLowerCase);
		scanner.useLocale(Locale.US);
		if (mIncomeSignPattern != null) {
			findPatternResult = scanner.findWithinHorizon(mIncomeSignPattern, 0);
		}
		if ((findPatternResult != null) && (!findPatternResult.isEmpty())) {
			autodetectedSign = 1;
		}
		else {
			if (mOutcomeSignPattern != null) {
				findPatternResult = scanner.findWithinHorizon(mOutcomeSignPattern, 0);
			}
			if ((findPatternResult != null) && (!findPatternResult.isEmpty())) {
				autodetectedSign = -1;
			}
		}
		scanner.close();
		return autodetectedSign;
	}

	/**
	 * A null pattern gives false, so a tune without that word list counts as no match.
	 */
	private boolean parseIsSMSMessageEqualsPattern(DatabaseHelper databaseHelper, Pattern pattern) {
		boolean result = false;
		String findPatternResult;
		if (pattern != null) {
			Scanner scanner = new Scanner(mBodyLowerCase);
			scanner.useLocale(Locale.US);
			findPatternResult = scanner.findWithinHorizon(pattern, 0);
			if ((findPatternResult != null) && (!findPatternResult.isEmpty())) {
				result = true;
			}
			scanner.close();
		}
		return result;
	}

	private BZCodedObject parseCodedObjectFromText(
			DatabaseHelper databaseHelper, 
			String bodyLowerCase, 
			Pattern pattern, 
			BZCodedObjects codedObjects, 
			int keyPhraseFieldIndex) {
		BZCodedObject object = null;
		String foundCode;
		String findPatternResult;
		if (pattern != null) {
			Scanner scanner = new Scanner(bodyLowerCase);
			scanner.useLocale(Locale.US);
			findPatternResult = scanner.findWithinHorizon(pattern, 0);
			if ((findPatternResult != null) && (!findPatternResult.isEmpty())) {
				foundCode = findPatternResult;
				object = detectCodedObject(databaseHelper, foundCode, codedObjects, keyPhraseFieldIndex);
			}
			scanner.close();
		}
		return object;
	}
	
	/**
	 * Per-message pipeline. It stops after account detection when no account is found, and skips
	 * parsing, logging which reason applies, when a transaction with this time and body already
	 * exists or fail words appear. Money items and the sign must be parsed before the companion
	 * SMS search, which compares against them.
	 */
	private void parseSMSMessage(DatabaseHelper databaseHelper) throws IOException {
		prepareParser();
		parseSMSMessageAccount(databaseHelper);
		if (mAccount != null) {
			boolean transactionExists = mAccount.transactionExists(mDatabaseHelper, mTimestampMillis, mBody); 
			boolean fail = parseIsSMSMessageEqualsPattern(databaseHelper, mFailPattern);
			if ((!transactionExists) && (!fail)) {
				mMoneyItems = parseSMSMessageMoney();
				mSign = parseSMSMessageSign(mBodyLowerCase);
				String messageBody = getPasswordOrNotificationSMSBody(mSign);
				String messageBodyLowerCase = mBodyLowerCase; 
				// The companion message text joins the analytics text only when the package name
				// differs from the fixed name checked here.
				if ((messageBody != null) && (!mPackageName.equals("biz.velrilix.budgetfree"))) {
					messageBodyLowerCase = messageBodyLowerCase.concat(" ").concat(messageBody);
				}
				mAnalyticsParser.parse(messageBodyLowerCase);
				mIsTransfer = parseIsSMSMessageEqualsPattern(databaseHelper, mTransferPattern);
				if (mDetectCorrespondingAccount) {
					if (mIsTransfer) {
						// The account is left out of the search alone; later messages still need it.
						int accountPosition = mAccounts.getPosition(mAccount);
						mAccounts.remove(mAccount);
						// Codes are matched in the lowercase body; when getPosition reported the
						// account as absent, it is not reinserted.
						mCorrAccount = (Account) mAccounts.getMatchedByCode(mBodyLowerCase, "[,;]", true);
						if (accountPosition >= 0) {
							mAccounts.add(accountPosition, mAccount);
						}
						if (mCorrAccount != null) {
							mCorrAccount.selectID(mDatabaseHelper, mCorrAccount.getID());
    						writeEvent(mDatabaseHelper, mContext.getString(R.string.events_corr_account_detected).toString()+" "+ mCorrAccount.getName(), Event.EVENT_SMS);
						}
						else {
							if (mCorrAccountPattern == null) {
	    						writeEvent(mDatabaseHelper, R.string.events_corr_account_not_detected, Event.EVENT_SMS);
							}
							else {
	    						writeEvent(mDatabaseHelper, R.string.events_corr_account_not_detected, mCorrAccountPattern.pattern(), Event.EVENT_SMS);
	    						writeEvent(mDatabaseHelper, R.string.events_corr_account_not_detected, mAccounts.getObjects().toString(), Event.EVENT_SMS);
							}
						}
					}
					else {
    					writeEvent(mDatabaseHelper, R.string.events_sms_has_no_transfer, mAccounts.getObjects().toString(), Event.EVENT_SMS);
					}
				}
				else {
    				writeEvent(mDatabaseHelper, R.string.events_corr_account_search_is_off, Event.EVENT_SMS);
				}
				// No-balance words decide first; otherwise an only-balance list that exists but
				// does not match also marks the balance as absent.
				mNoBalancePossible = parseIsSMSMessageEqualsPattern(databaseHelper, mNoBalancePattern);
				if ((!mNoBalancePossible) && (mOnlyBalancePattern != null)) {
					mNoBalancePossible = !parseIsSMSMessageEqualsPattern(databaseHelper, mOnlyBalancePattern);
				}
				evaluateTransactionValues();
			}
			else {
				if (transactionExists) {
					writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, Event.EVENT_SMS);
				}
				else {
					if (fail) {
						writeEvent(mDatabaseHelper, R.string.events_sms_fail_pattern_exists, Event.EVENT_SMS);
					}
				}
			}
		}
	}

	/**
	 * Created on first use and then reused, so it keeps the currency flags of the account that was
	 * current at that time.
	 */
	private SimpleMoneyParser getSimpleMoneyParserInstance() {
		if (mSimpleMoneyParser == null) {
			mSimpleMoneyParser = new SimpleMoneyParser(mDatabaseHelper, true, mCurrencyCanBeOmitted, mCurrencyLeftAligned);
		}
		return mSimpleMoneyParser;
	}
	
	/**
	 * True when the fragment contains any identifier of the current account or the sender equals
	 * one; it needs prepareSignPatterns to have filled the identifiers.
	 */
	private boolean isPasswordSMSContainsAccount(String bodyLowerCaseFragment) {
		boolean result = false;
		String from = mFrom.toLowerCase();
		for (int i = 0; i<mAccountIdentifiers.length; i++) {
			if ((bodyLowerCaseFragment.contains(mAccountIdentifiers[i])) ||
				 (from.equals(mAccountIdentifiers[i]))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * True when sum exceeds amount by at most 5% in whole steps of 0.1%. Example: amount 100 and
	 * sum 101.5 give 1015 - 1000 = 15, a whole number, so true; sum 100.25 gives 2.5, so false.
	 */
	private boolean isValueContainsComission(double amount, double sum) {
		boolean result = false;
		if (amount < sum) {
			double percentFromTheSum = BZMath.roundResult((sum / amount) * 1000.0 - 1000.0, 1);
			if ((percentFromTheSum <= 50.0) && (percentFromTheSum == (int)percentFromTheSum)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Accepts a nearby message as a companion when it has no sign of its own and one of its
	 * amounts equals an amount of the current SMS, or falls within the commission margin of it.
	 * For an outgoing payment it must also hold a PIN code, and its amount is kept; otherwise the
	 * password fields are cleared.
	 */
	private boolean isPasswordOrNotificationSMS(String smsBodyLowerCase, int sign) {
		boolean wellContainsMoneyItems = false;
		boolean wellContainsPin = false;
		int mPasswordSMSSign = 0;
		// A message that does not mention the account keeps sign 0 and is still checked by amount.
		if (isPasswordSMSContainsAccount(smsBodyLowerCase)) {
			mPasswordSMSSign = parseSMSMessageSign(smsBodyLowerCase);
		} else {
			writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_has_no_accont, Event.EVENT_SMS);  
		}
		if (mPasswordSMSSign == 0) {
			SimpleMoneyParser smsParser = getSimpleMoneyParserInstance();
			BZMoneyItems moneyItems;
			moneyItems = smsParser.parseMoney(smsBodyLowerCase, mAccount.getCurrency());
			String smsBody = smsBodyLowerCase;
			Currency currency = null;
			double amount = 0.0; 
			for (BZMoneyItem moneyItem : moneyItems) {
				// Only the first matching amount is kept, while later items are still masked
				// below.
				if ((moneyItem.getValue() != 0.0) && (!wellContainsMoneyItems)) {
					for (int i = 0; i < mMoneyItems.size(); i++) {
						if (mMoneyItems.get(i).getValue() != 0.0) {
							if ((moneyItem.getValue() == mMoneyItems.get(i).getValue()) 
								|| isValueContainsComission(moneyItem.getValue(), mMoneyItems.get(i).getValue())) {
								currency = moneyItem.getCurrency();
								if (currency == null) {
									currency = mAccount.getCurrency(mDatabaseHelper);
								}
								amount = moneyItem.getValue();
								wellContainsMoneyItems = true;
								break;
							}
						}
					}
				}
				// amounts are masked so that they are not taken for a PIN code
				smsBody = smsBody.replace(moneyItem.getSource(), "x");
			}
			if (wellContainsMoneyItems) {
				if (sign < 0) {
					if (smsParser.getPinCodeMatches(smsBody).size() > 0) {
						wellContainsPin = true;
					}
	
					if (wellContainsPin) {
						mPasswordSMSValue = amount;
						mPasswordSMSCurrency = currency;
					}
					else {
						writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_not_contains_pincode, Event.EVENT_SMS); 
					}

				} else {
					mPasswordSMSValue = 0;
					mPasswordSMSCurrency = null;
					wellContainsPin = true;
				}
			}
			else {
				writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_amount_not_the_same, Event.EVENT_SMS); 
			}
			
		}
		else {
			writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_contains_transaction, Event.EVENT_SMS); 
		}
		return (wellContainsMoneyItems && wellContainsPin);
	}
	
	/**
	 * Searches messages from the same sender within the window around the original time, in query
	 * order. The first one accepted is returned lowercased, and its raw text is appended to mBody
	 * after a blank line, so it is stored with the transaction. Returns null when none is
	 * accepted.
	 */
	private String getPasswordOrNotificationSMSBody(int sign) {
		// three hours
		long maximumTransactionDelay = 10800000L;
		long minTime = mOriginalTimestampMillis - maximumTransactionDelay;
		long maxTime = mOriginalTimestampMillis + maximumTransactionDelay;
		// Single quotes in the sender are doubled inside the SQL literal.
		String selection = "address = '"+String.valueOf(mFrom).replace("'", "''")+"' AND date BETWEEN "+String.valueOf(minTime)+" AND "+String.valueOf(maxTime);
		ShortMessages shortMessages = new ShortMessages();
		shortMessages.getObjects(mDatabaseHelper, selection);
		String temp = mDatabaseHelper.getContext().getString(R.string.events_sms_suitable_password_sms);
		Object[] array =  new Object[1];
		array[0] = shortMessages.getCount();
		temp = String.format(temp, array);
		writeEvent(mDatabaseHelper, temp, Event.EVENT_SMS);
		String result = null;
		for (int i = 0; i < shortMessages.getCount(); i++) {
			ShortMessage object = (ShortMessage) shortMessages.getObject(i);
			String smsBodyLowerCase = object.getName().toLowerCase(mDefaultLocale);
			if (isPasswordOrNotificationSMS(smsBodyLowerCase, sign)) {
				result = smsBodyLowerCase;
				mBody = mBody.concat("\n\n").concat(object.getName());
				writeEvent(mDatabaseHelper, "[=]: "+object.getName(), Event.EVENT_SMS); 
				break;
			}
			else {
				writeEvent(mDatabaseHelper, "[X]: "+object.getName(), Event.EVENT_SMS); 
			}
		}
		return result;
	}

	/**
	 * Runs when the SMS gave no transaction. If the SMS has amounts, it is treated as extra
	 * information for a nearby transaction from the same sender. This is skipped when some
	 * transaction in the window already stores this body. Otherwise the first transaction found
	 * for any message and amount gets this body appended, the analytics rerun on the combined text
	 * and its analytics fields updated.
	 */
	private void updatePreviousTransactions(DatabaseHelper databaseHelper) {
		int i;
		SimpleMoneyParser smsParser = getSimpleMoneyParserInstance();
		Profile profile = new Profile(-1);
		Currency c = new Currency();
		c.selectID(databaseHelper, profile.getCurrencyId(databaseHelper));
		// Amounts are parsed with the profile currency, since no account is known on this path.
		BZMoneyItems magicSumItems = smsParser.parseMoney(mBodyLowerCase, c);
		if (!magicSumItems.isEmpty()) {
			writeEvent(mDatabaseHelper, R.string.events_sms_could_contain_additional_info, Event.EVENT_SMS);
			// three hours
			long maximumTransactionDelay = 10800000L;
			long minTime = mOriginalTimestampMillis - maximumTransactionDelay;
			long maxTime = mOriginalTimestampMillis + maximumTransactionDelay;
			Transaction transaction = new Transaction(false);
			if (!transaction.existsShortMessage(databaseHelper, minTime, maxTime, mBody)) {
				String selection = "address = '"+String.valueOf(mFrom).replace("'", "''")+"' AND date BETWEEN "+String.valueOf(minTime)+" AND "+String.valueOf(maxTime);
				ShortMessages shortMessages = new ShortMessages();
				shortMessages.getObjects(mDatabaseHelper, selection);
				String temp = mDatabaseHelper.getContext().getString(R.string.events_sms_suitable_password_sms);
				Object[] array =  new Object[1];
				array[0] = shortMessages.getCount();
				temp = String.format(temp, array);
				writeEvent(mDatabaseHelper, temp, Event.EVENT_SMS);
				
				long transactionID = -1;
				for (i = 0; i < shortMessages.getCount(); i++) {
					ShortMessage shortMessage = (ShortMessage) shortMessages.getObject(i);
					String smsBodyLowerCase = shortMessage.getName().toLowerCase(mDefaultLocale);
					for (BZMoneyItem item : magicSumItems) {
						transactionID = transaction.getNearestTransaction(databaseHelper, minTime, maxTime, smsBodyLowerCase, item.getValue());
						if (transactionID > 0) {
							writeEvent(mDatabaseHelper, R.string.events_sms_original_transaction_found, Event.EVENT_SMS);
							break;
						}
					}
					if (transactionID > 0) {
						break;
					}
				}
				if (transactionID > 0) {
					transaction.selectID(databaseHelper, transactionID, true);
					String smsBodyLowerCase = transaction.getShortMessage().concat("\n\n").concat(mBody);
					transaction.setShortMessage(smsBodyLowerCase);
					mAnalyticsParser.parse(smsBodyLowerCase.toLowerCase(mDefaultLocale));
					updateTransaction(databaseHelper, transaction, TransactionTypes.Normal);
					if (mTestMode) {
						mCurrencyValue = Math.abs(transaction.getCurrencyValue()); 
						mAccount = transaction.getAccount();
					}
				}
			}
		}
	}
	
	/**
	 * True only with an account, a nonzero value, a nonzero sign and a satisfied balance rule: no
	 * balance position, a position inside the items, or the no-balance flag. Each failed part is
	 * logged separately.
	 */
	private Boolean isSMSContainsTransaction() {
		Boolean result = true;
		int numberOfMoneyItems;
		numberOfMoneyItems = 0;
		if (mMoneyItems != null) {
			numberOfMoneyItems = mMoneyItems.size();
		}
		result = result && (mAccount != null) &&
			((mValue != 0) || (mCurrencyValue != 0)) &&
			(((mBalancePosition > 0) && ((mBalancePosition <= numberOfMoneyItems) || mNoBalancePossible)) || (mBalancePosition <= 0)) &&
			(mSign != 0);
		if (!result) {
			if (mAccount == null) {
				writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_transaction_fail_no_account), Event.EVENT_SMS); 
			}
			if ((mValue == 0) && (mCurrencyValue == 0)) {
				writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_transaction_fail_no_value), Event.EVENT_SMS);
			}
			if (!((mBalancePosition > 0) && ((mBalancePosition <= numberOfMoneyItems) || mNoBalancePossible)) && (mBalancePosition > 0)){
				writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_transaction_fail_no_balance), Event.EVENT_SMS); 
			}
			if ((mSign == 0)){
				writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_transaction_fail_no_sign), Event.EVENT_SMS); 
			}
		}
		return result;
	}
	
	/**
	 * Walks the auto-correction transactions on the account from the week before, in query order,
	 * summing their values. When the running sum cancels sign * value within 0.05, the ones
	 * collected so far are deleted instead of a new correction being saved; earlier corrections -4
	 * and -6 and a new +10 sum to 0, so both are deleted. The id list starts with 0 so that each
	 * id can follow a comma.
	 */
	private boolean deletePreviousCorrections(DatabaseHelper databaseHelper, Date autoCorrectionDate, Account account, int sign, double value) {
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String autoCorrectionText = mContext.getText(R.string.sms_note_autocorrection).toString();
		// one week back
		long weekMillis = autoCorrectionDate.getTime() - 604800000L;
		String selection = "T.Transactions_Note = '"+autoCorrectionText+"'"+
				" AND T.Accounts_ID = " + account.getID()+
				" AND T.Transactions_Time BETWEEN "+DateFormat.format(weekMillis)+" AND "+DateFormat.format(autoCorrectionDate.getTime());
		Transactions transactions = new Transactions();
		transactions.getSimpleObjects(databaseHelper, selection);
		String ids = "0";
		Transaction transaction;
		int count = 0;
		double totalSum = 0;
		boolean deleted = false;
		for (int i = 0; i < transactions.getCount(); i++) {
			transaction = (Transaction) transactions.getObject(i);
			totalSum += transaction.getValue();
			count++;
			ids += ","+transaction.getID();
			if (Math.abs(sign * value + totalSum) < 0.05) {
				deleted = transactions.deleteObjects(databaseHelper, ids, count);
				break;
			}
		}
		return deleted;
	}

	/**
	 * True only when both accounts share one SMS tune that has sources and a connected pair
	 * between them exists in the second before the date.
	 */
	private boolean connectedTransactionsExist(DatabaseHelper databaseHelper, Date localTransactionDate, Account account, Account remittanceAccount, double value) {
		boolean result = false;
		SMSTune accountSMSTune = account.getSMSTune();
		SMSTune remittanceAccountSMSTune = remittanceAccount.getSMSTune();
		if ((accountSMSTune != null) && (remittanceAccountSMSTune != null)) {
			if (accountSMSTune.equals(remittanceAccountSMSTune)) {
				if (!accountSMSTune.getSources().isEmpty()) {
					ConnectedTransaction connectedTransaction = new ConnectedTransaction();
					long localTimestampMillis = localTransactionDate.getTime();
					result = connectedTransaction.existTransactions(databaseHelper, localTimestampMillis - 1000L, localTimestampMillis, account, remittanceAccount);
				}
			}
		}
		return result;
	}

	private boolean isTransferTransactionExists(DatabaseHelper databaseHelper, Date localTransactionDate, Account account, Account corrAccount, double value, String phoneNumber) {
		boolean result = false;
		SMSTune firstAccountSMSTune = account.getSMSTune();
		SMSTune secondAccountSMSTune = corrAccount.getSMSTune();
		if ((firstAccountSMSTune != null) && (secondAccountSMSTune != null)) {
			if (firstAccountSMSTune.equals(secondAccountSMSTune)) {
				if (!firstAccountSMSTune.getSources().isEmpty()) {
					Transaction transaction = new Transaction();
					long localTimestampMillis = localTransactionDate.getTime();
					boolean firstTransactionExists = transaction.existsTransaction(databaseHelper, localTimestampMillis - 1000L, localTimestampMillis, account.getID(), -value, phoneNumber);
					boolean secondTransactionExists = transaction.existsTransaction(databaseHelper, localTimestampMillis - 1000L, localTimestampMillis, corrAccount.getID(), value, phoneNumber);
					result = firstTransactionExists && secondTransactionExists;
				}
			}
		}
		return result;
	}

	/**
	 * Checks only when the correction exactly cancels the value, as with value 200 and correction
	 * -200; it then looks for a transaction of mValue on the account in the window before the
	 * date.
	 */
	private boolean isTransactionExists(DatabaseHelper databaseHelper, Date localTransactionDate, Account account, double value, double correction) {
		boolean result = false;
		if (Math.abs(value + correction) <= 0.001) {
			long localTimestampMillis = localTransactionDate.getTime();
			Transaction transaction = new Transaction();
			// sixteen hours back
			result = transaction.existsTransaction(databaseHelper, localTimestampMillis - 57600000L, localTimestampMillis, account.getID(), mValue);
		}
		return result;
	}

	/**
	 * A resource id of 0 or below gives an empty note.
	 */
	private void saveTransaction(DatabaseHelper databaseHelper, Date date, Account account, TransactionTypes transactionTypes, int sign, double value, double rate, double currencyValue, Currency currency, int noteTextResourceId) {
		String noteText = "";
		if (noteTextResourceId > 0) {
			noteText = mContext.getText(noteTextResourceId).toString();
		}
		saveTransaction(databaseHelper, 
				date,
				account,
				transactionTypes,
				sign,
				value,
				rate, 
				currencyValue,
				currency,
				noteText);
	}

	/**
	 * Reassigns contractor, project, budget item and unit from the analytics parse by changing the
	 * IDs of the transaction's existing objects in place; the sign comes from the stored currency
	 * value, with zero counting as outgoing.
	 */
	private void updateTransaction(DatabaseHelper databaseHelper, Transaction transaction, TransactionTypes transactionTypes) {
		Account account = transaction.getAccount();
		int sign = 1;
		if (transaction.getCurrencyValue() <= 0) {
			sign = -1;
		}
		Contractor existingContractor = transaction.getContractor(); 
		Contractor contractor = mAnalyticsParser.getContractor(account, transactionTypes, sign);
		existingContractor.setID(contractor.getID());
		transaction.addModifiedField("mContractor");
		Project existingProject = transaction.getProject();
		existingProject.setID(mAnalyticsParser.getProject(account, contractor).getID());
		transaction.addModifiedField("mProject");
		BudgetItem existingBudgetItem = transaction.getBudgetItem();
		existingBudgetItem.setID(mAnalyticsParser.getBudgetItem(account, transactionTypes, contractor, sign).getID());
		transaction.addModifiedField("mBudgetItem");
		Unit existingUnit = transaction.getUnit();
		existingUnit.setID(mAnalyticsParser.getUnit(account, contractor, sign).getID());
		transaction.addModifiedField("mUnit");
		transaction.addModifiedField("mShortMessage");
		transaction.save(databaseHelper, mMultiplyOperation);
		writeEvent(mDatabaseHelper, R.string.events_sms_original_transaction_updated, Event.EVENT_SMS);
	}
	
	/**
	 * Stores value and currency value with the sign applied, so callers pass positive amounts; it
	 * returns the saved transaction so that its ID can be linked.
	 */
	private Transaction saveTransaction(DatabaseHelper databaseHelper, Date date, Account account, TransactionTypes transactionTypes, int sign, double value, double rate, double currencyValue, Currency currency, String noteText) {
		Transaction transaction;
		Contractor contractor = mAnalyticsParser.getContractor(account, transactionTypes, sign);
		Project project = mAnalyticsParser.getProject(account, contractor);
		BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, transactionTypes, contractor, sign);
		Unit unit = mAnalyticsParser.getUnit(account, contractor, sign);
		transaction = new Transaction(
					date, 
					account,
					budgetItem,
					project,
					contractor,
					unit, 
					value * sign, 
					rate,
					currencyValue * sign,
					currency, 
					false,
					noteText,
					mBody);
		transaction.addModifiedField("mProject");
		transaction.addModifiedField("mBudgetItem");
		transaction.addModifiedField("mUnit");
		transaction.addModifiedField("mCurrencyValue");
		transaction.save(databaseHelper, mMultiplyOperation);
		return transaction;
	}
	
	/**
	 * Plays on a separate thread; a null ringtone plays nothing.
	 */
	private void playNotificationRingtone(Ringtone ringtone) {
		if (ringtone != null) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					ringtone.play();
				}
			};

			new Thread(runnable).start();
		}
	}

	/**
	 * An empty path, or one that Uri.parse throws on, leaves the ringtone null.
	 */
	private void playNotificationRingtone(String ringtonePath) {
		Uri soundUri = null;
		Ringtone ringtone = null;
		if (!ringtonePath.isEmpty()) {
			try {
				soundUri = Uri.parse(ringtonePath);
			}
			catch (Exception e) {
			}
			if (soundUri != null) {
				ringtone = RingtoneManager.getRingtone(mContext, soundUri);
			}				
		}
		playNotificationRingtone(ringtone);
	}

	/**
	 * Codes are 1 for income, -1 for outgoing, 2 for transfer and 0 for other; each plays only if
	 * it is enabled in the active profile, which is read once and then kept.
	 */
	private void playNotificationRingtone(int transactionSign) {
		if (mUseRingtones) {
			if (mProfile == null) {
				mProfile = BZProfiles.getActiveProfile(mDatabaseHelper);
			}
			if ((transactionSign == 1) && (mProfile.getUseIncomeRingtoneOnSMSPush())) {
				playNotificationRingtone(mProfile.getIncomeRingtonePathOnSMSPush());
			}
			else {
				if ((transactionSign == -1) && (mProfile.getUseOutcomeRingtoneOnSMSPush())) {
					playNotificationRingtone(mProfile.getOutcomeRingtonePathOnSMSPush());
				}
				else {
					if ((transactionSign == 2) && (mProfile.getUseTransferRingtoneOnSMSPush())) {
						playNotificationRingtone(mProfile.getTransferRingtonePathOnSMSPush());
					}
					else {
						if ((transactionSign == 0) && (mProfile.getUseOtherRingtoneOnSMSPush())) {
							playNotificationRingtone(mProfile.getOtherRingtonePathOnSMSPush());
						}								
					}
				}
			}
		}
	}

	/**
	 * Writes the parsed message in order: the correction first, then the main transaction and an
	 * optional commission. A transfer with a corresponding account also gets the mirror
	 * transaction and the link between them.
	 */
	private void saveTransactions(DatabaseHelper databaseHelper) {
		Transaction transferTransaction; 
		Transaction localRemittanceExchangeTransaction;
		TransactionTypes localTransactionType = TransactionTypes.Normal;
		if (mIsTransfer) {
			localTransactionType =  TransactionTypes.Transfer;
		}
		Date localTransactionDate = new Date(mTimestampMillis);
		boolean TransactionExists = false;
		if (mCorrection != 0) {
			// the correction is dated one second before the transaction
			Date correctionDate = new Date(mTimestampMillis - 1000L);
			// When the correction cancels the value and a matching transaction already exists, the
			// value is zeroed and nothing more is saved.
			if (isTransactionExists(databaseHelper, 
					correctionDate,
					mAccount,
					mValue,
					mCorrection)) {
				writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, mCurrencyValue, mCurrency, Event.EVENT_SMS);	
				mValue = 0;
				mCurrencyValue = 0;
				TransactionExists = true;
			}
			else {
				// An opposite correction first tries to remove the earlier auto-corrections it
				// cancels, and a new one is saved only if none add up.
				if (deletePreviousCorrections(databaseHelper, correctionDate, mAccount, 1, mCorrection)) {
					writeEvent(mDatabaseHelper, R.string.events_sms_del_correction_transacion, -mCorrection, mAccount.getCurrency(mDatabaseHelper), Event.EVENT_SMS);
					mCorrection = 0;
				}
				else {
					saveTransaction(
							databaseHelper,
							correctionDate,
							mAccount,
							TransactionTypes.Correction,
							1,
							mCorrection,
							1,
							mCorrection,
							mAccount.getCurrency(mDatabaseHelper),
							R.string.sms_note_autocorrection);
					writeEvent(mDatabaseHelper, R.string.events_sms_new_correction_transacion, mCorrection, mAccount.getCurrency(mDatabaseHelper), Event.EVENT_SMS);
				}
			}
		}
		if (!TransactionExists) {
			// Only for outgoing or unsigned messages with a different corresponding account: when
			// the pair already exists, this message is a duplicate and nothing is saved.
			if ((mCorrAccount != null) && (mCorrAccount != mAccount) && (mSign <= 0)){
				TransactionExists = connectedTransactionsExist(databaseHelper, localTransactionDate, mAccount,
						mCorrAccount, mSign * mCurrencyValue);
				if (TransactionExists) {
					writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, mCurrencyValue, mCurrency, Event.EVENT_SMS);
					mValue = 0;
					mCurrencyValue = 0;
				}
			}
		}
		if (!TransactionExists) {
			localRemittanceExchangeTransaction = saveTransaction(
					databaseHelper,
					localTransactionDate,
					mAccount,
					localTransactionType,
					mSign,
					mValue,
					mRate,
					mCurrencyValue,
					mCurrency,
					"");	
			writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCurrencyValue, mCurrency, Event.EVENT_SMS);
			// A transfer without a corresponding account is linked to an unconnected transaction
			// if one is found; in both link blocks the ID of the outgoing transaction is passed
			// first.
			if ((mCorrAccount == null) && (mIsTransfer)) {
				ConnectedTransaction connectedTransaction;
				new Transaction(false);
				long transactionPairID = localRemittanceExchangeTransaction.findConnectedTransactionsIdForUnconnected(databaseHelper);
				if (transactionPairID > 0) {
					if (mSign > 0) {
						connectedTransaction = new ConnectedTransaction(transactionPairID, localRemittanceExchangeTransaction.getID()); 
					}
					else {
						connectedTransaction = new ConnectedTransaction(localRemittanceExchangeTransaction.getID(), transactionPairID);
					}
					connectedTransaction.save(databaseHelper);
				}
			}
			// The commission is saved as outgoing, and its account-currency value is commission *
			// rate rounded to 2 digits, so 3 at rate 90 gives 270.
			if (mCommission != 0) {
				saveTransaction(
						databaseHelper,
						localTransactionDate,
						mAccount,
						TransactionTypes.Commission,
						-1,
						BZMath.roundResult(mCommission * mCommissionRate, 2),
						mCommissionRate,
						mCommission,
						mCommissionCurrency,
						R.string.sms_note_autocommission);
				writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCommission, mCommissionCurrency, Event.EVENT_SMS);
			}
			// The mirror entry on the corresponding account uses the opposite sign and the SMS
			// currency value at rate 1.
			if ((mCorrAccount != null) && (mCorrAccount != mAccount)){
				transferTransaction = saveTransaction(
						databaseHelper,
						localTransactionDate,
						mCorrAccount,
						localTransactionType,
						-mSign,
						mCurrencyValue,
						1,
						mCurrencyValue,
						mCorrAccount.getCurrency(mDatabaseHelper),
						"");
				ConnectedTransaction connectedTransaction;
				if (mSign > 0) {
					connectedTransaction = new ConnectedTransaction(transferTransaction.getID(), localRemittanceExchangeTransaction.getID());
				}
				else {
					connectedTransaction = new ConnectedTransaction(localRemittanceExchangeTransaction.getID(), transferTransaction.getID());
				}
				connectedTransaction.save(databaseHelper);
				playNotificationRingtone(2);
				writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCurrencyValue, mCorrAccount.getCurrency(mDatabaseHelper), Event.EVENT_SMS);
			}				
			else {
				playNotificationRingtone(mSign);
			}
		}
	}
	
	/**
	 * Public entry for one message once timestamp, sender and body are set; it logs the input,
	 * parses, saves, and returns true only when a transaction was recognised. When none is, the
	 * other ringtone plays. Unless the package name equals the fixed name checked here, the
	 * message may then update an earlier transaction.
	 */
	public boolean saveTransactions() throws IOException {
		Context context;
		Boolean result = false;
		context = mContext;
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
		writeEvent(mDatabaseHelper, context.getString(R.string.events_new_sms)+": "+mBody, Event.EVENT_SMS);
		writeEvent(mDatabaseHelper, context.getString(R.string.events_new_sms)+": "+mFrom, Event.EVENT_SMS);
		Date originalSmsTimestampDate = new Date(mOriginalTimestampMillis);
		writeEvent(mDatabaseHelper, context.getString(R.string.events_new_sms)+": "+DateFormat.format(originalSmsTimestampDate), Event.EVENT_SMS);
		if (mOriginalTimestampMillis != mTimestampMillis) {
			Date newSmsTimestampDate = new Date(mTimestampMillis);
			writeEvent(mDatabaseHelper, context.getString(R.string.events_new_sms)+": "+DateFormat.format(newSmsTimestampDate), Event.EVENT_SMS);
		}
		if (mIsPatternsPrepared) {
			parseSMSMessage(mDatabaseHelper);
			result = isSMSContainsTransaction();
			
			if (result) {
				saveTransactions(mDatabaseHelper);
				// Moves mPrevBalance on after the save, for the next message on the same account.
				evaluatePrevBalance();
			} 
			else {
				playNotificationRingtone(0);
				writeEvent(mDatabaseHelper, context.getString(R.string.events_sms_has_no_transaction), Event.EVENT_SMS);
				// FOR CASE OF MULTIPLE SMS TRANSACTIONS INFORMATION
				if (!mPackageName.equals("biz.velrilix.budgetfree")) {
					updatePreviousTransactions(mDatabaseHelper);
				}
			}
		}
		else {
			playNotificationRingtone(0);
			writeEvent(mDatabaseHelper, context.getString(R.string.events_there_is_no_identifiers), Event.EVENT_SMS);
		}
		return result;
	}

	/**
	 * Reloads the account from the database only when a different object is given.
	 */
	public void setTargetAccount(Account account) {
		if (mTargetAccount != account) {
			mTargetAccount = account;
			mTargetAccount.selectID(mDatabaseHelper, mTargetAccount.getID());
		}
	}

	/**
	 * Reads the target account's balance at the current timestamp, so call it after
	 * setTimestampMillis and setTargetAccount.
	 */
	public void refreshPrevBalance() {
		if (mTargetAccount != null) {
			mPrevBalance = mTargetAccount.getValue(mDatabaseHelper, mTimestampMillis);
		}
	}
	
	/**
	 * The raw value stays in mOriginalTimestampMillis for companion searches and logs.
	 */
	public void setTimestampMillis(long sqlTimeStampMillis) {
		mTimestampMillis = sqlTimeStampMillis;
		mOriginalTimestampMillis = sqlTimeStampMillis;
		long nowTimestamp = (new Date()).getTime();
		// timestamps from the future are clamped to now
		if (mTimestampMillis > nowTimestamp) {
			mTimestampMillis = nowTimestamp;
		}
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	/**
	 * For example "Pay\r\n\r\n100" becomes "pay 100"; the body must be set before
	 * saveTransactions, since every search uses the lowercase copy.
	 */
	public void setBody(String body) {
		mBody = body;
    	mBodyLowerCase = mBody.toLowerCase(mDefaultLocale).replaceAll("(\\r\\n)+|\\n+|\\r+|\t+"," ");
	}
	
	public void setMultipleOperation(boolean isMultipleOperation) {
		mMultiplyOperation = isMultipleOperation;
	}
	
	/**
	 * The getters read the results of the last saveTransactions call, which are reset when the
	 * next parse starts.
	 */
	public double getCurrencyValue() {
		return mCurrencyValue;
	}
	
	public double getBalance() {
		return mBalance;
	}
	
	public double getCommission() {
		return mCommission;
	}
	
	public double getCorrection() {
		return mCorrection;
	}

    public Account getAccount() {
    	return mAccount;
    }

    /**
     * Empty string when no account was found.
     */
    public String getAccountName() {
    	if (mAccount == null) {
    		return "";
    	}
    	else {
    		return mAccount.getName();
    	}
    }
    
    public String getCorrAccountName() {
    	if (mCorrAccount == null) {
    		return "";
    	}
    	else {
    		return mCorrAccount.getName();
    	}
    }

    public int getSign() {
    	return mSign;
    }
}
