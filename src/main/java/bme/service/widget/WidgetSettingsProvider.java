/*
 * Holds one widget's display and filter settings and stores them in a private SharedPreferences
 * file, "WidgetActual" unless another name is given, under keys made of the field name plus the
 * widget id. read loads every value for one id and remembers that id; save writes the current
 * values back under it. Setters only change memory until save is called, so read should come
 * before save.
 */
package bme.service.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetSettingsProvider {
	
	/**
	 * Used when the constructor gets null; another name selects a separate preferences file with
	 * its own keys.
	 */
	private static String DEFAULT_SETTINGS_NAME = "WidgetActual";
	
	/**
	 * Set only by read and used for every key in save; without a prior read, save writes keys
	 * ending in 0.
	 */
	private int mWidgetId;
	
	private long mAccountId;
	private String mAccountIds;
	private boolean mShowBalance;
	private boolean mBalanceContainsCreditLimit;
	private long mCurrencyId;
	private boolean mShowCurrency;
	private int mFontSize;
	private float mBackgroundOpacity;
	private String mName;
	/**
	 * Read with a default of 1, unlike the other ids, which default to 0 or empty.
	 */
	private long mPeriodId;
	private String mBudgetItemIds;
	private String mContractorIds;
	private String mProjectIds;
	private String mUnitIds;
	private String mBudgetIds;
	private String mBudgetTypeIds;
	/**
	 * Stored as the raw bits of the double in a long preference, since SharedPreferences has no
	 * double type.
	 */
	private double mDefaultAmount;
	private String mTransactionTypeIds;
	private String mSettingsName;
	
	public WidgetSettingsProvider(String settingsName){
		if (settingsName == null){
			mSettingsName = DEFAULT_SETTINGS_NAME;
		}else{
			mSettingsName = settingsName;
		}
	}
	
	/**
	 * Missing keys take defaults: balance and currency shown, credit limit excluded, opacity 1.0,
	 * period 1, font size and ids 0, strings empty. Example key: the account id of widget 7 lives
	 * under "mAccountId7".
	 */
	public void read(Context context, int appWidgetId){
		mWidgetId = appWidgetId;
        SharedPreferences prefs = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
        
    	mAccountId = prefs.getLong("mAccountId" + appWidgetId, 0);
    	mAccountIds = prefs.getString("mAccountIds" + appWidgetId, "");
    	mShowBalance = prefs.getBoolean("mShowBalance" + appWidgetId, true);
    	mBalanceContainsCreditLimit = prefs.getBoolean("mBalanceContainsCreditLimit" + appWidgetId, false);
    	mCurrencyId = prefs.getLong("mCurrencyId" + appWidgetId, 0);
    	mShowCurrency = prefs.getBoolean("mShowCurrency" + appWidgetId, true);
    	mFontSize = prefs.getInt("mFontSize" + appWidgetId, 0);
    	mBackgroundOpacity = prefs.getFloat("mBackgroundOpacity" + appWidgetId, 1.0f);
    	mName = prefs.getString("mName" + appWidgetId, "");
    	mPeriodId = prefs.getLong("mPeriodId" + appWidgetId, 1);
    	mBudgetItemIds = prefs.getString("mBudgetItemIds" + appWidgetId, "");
    	mContractorIds = prefs.getString("mContractorIds" + appWidgetId, "");
    	mProjectIds = prefs.getString("mProjectIds" + appWidgetId, "");
    	mUnitIds = prefs.getString("mUnitIds" + appWidgetId, "");
    	mBudgetIds = prefs.getString("mBudgetIds" + appWidgetId, "");
    	mBudgetTypeIds = prefs.getString("mBudgetTypeIds" + appWidgetId, "");
    	mTransactionTypeIds = prefs.getString("mTransactionTypeIds" + appWidgetId, "");
    	// The default 0 bits decode to 0.0.
    	mDefaultAmount = Double.longBitsToDouble(prefs.getLong("mDefaultAmount" + appWidgetId, 0));
	}
	
	/**
	 * commit writes the file before returning; its boolean result is not checked.
	 */
	public void save(Context context){
		
        SharedPreferences.Editor prefs = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE).edit();
        
		prefs.putLong("mAccountId" + mWidgetId, mAccountId);
		prefs.putString("mAccountIds" + mWidgetId, mAccountIds);
		prefs.putBoolean("mShowBalance" + mWidgetId, mShowBalance);
		prefs.putBoolean("mBalanceContainsCreditLimit" + mWidgetId, mBalanceContainsCreditLimit);
		prefs.putLong("mCurrencyId" + mWidgetId, mCurrencyId);
		prefs.putBoolean("mShowCurrency" + mWidgetId, mShowCurrency);
		prefs.putInt("mFontSize" + mWidgetId, mFontSize);
		prefs.putFloat("mBackgroundOpacity" + mWidgetId, mBackgroundOpacity);
		prefs.putString("mName" + mWidgetId, mName);
		prefs.putLong("mPeriodId" + mWidgetId, mPeriodId);
		prefs.putString("mBudgetItemIds" + mWidgetId, mBudgetItemIds);
		prefs.putString("mContractorIds" + mWidgetId, mContractorIds);
		prefs.putString("mProjectIds" + mWidgetId, mProjectIds);
		prefs.putString("mUnitIds" + mWidgetId, mUnitIds);
		prefs.putString("mBudgetIds" + mWidgetId, mBudgetIds);
		prefs.putString("mBudgetTypeIds" + mWidgetId, mBudgetTypeIds);
		prefs.putString("mTransactionTypeIds" + mWidgetId, mTransactionTypeIds);
		// doubleToRawLongBits pairs with longBitsToDouble in read, so the amount round-trips bit
		// for bit.
		prefs.putLong("mDefaultAmount" + mWidgetId, Double.doubleToRawLongBits(mDefaultAmount));
		prefs.commit();
		
	}
		
    public String getBudgetIds() {
		return mBudgetIds;
	}

	public void setBudgetIds(String budgetIds) {
		mBudgetIds = budgetIds;
	}

	public String getBudgetTypeIds() {
		return mBudgetTypeIds;
	}

	public void setBudgetTypeIds(String budgetTypeIds) {
		mBudgetTypeIds = budgetTypeIds;
	}

	public String getAccountIds() {
		return mAccountIds;
	}

	public void setAccountIds(String accountIds) {
		mAccountIds = accountIds;
	}

	public long getAccountId() {
		return mAccountId;
	}

	public void setAccountId(long accountId) {
		mAccountId = accountId;
	}

	public boolean getShowBalance() {
		return mShowBalance;
	}

	public void setShowBalance(boolean showBalance) {
		mShowBalance = showBalance;
	}

	public boolean getBalanceContainsCreditLimit() {
		return mBalanceContainsCreditLimit;
	}

	public void setBalanceContainsCreditLimit(boolean balanceContainsCreditLimit) {
		mBalanceContainsCreditLimit = balanceContainsCreditLimit;
	}

	public long getCurrencyId() {
		return mCurrencyId;
	}

	public void setCurrencyId(long currencyId) {
		mCurrencyId = currencyId;
	}

	/**
	 * No setter exists; the id comes only from read.
	 */
	public int getWidgetId() {
		return mWidgetId;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int FontSize) {
		mFontSize = FontSize;
	}

	public float getBackgroundOpacity() {
		return mBackgroundOpacity;
	}

	public void setBackgroundOpacity(float backgroundOpacity) {
		mBackgroundOpacity = backgroundOpacity;
	}
	
	public void setBudgetItemIds(String budgetItemIds) {
		mBudgetItemIds = budgetItemIds;
	}

	public void setContractorIds(String contractorIds) {
		mContractorIds = contractorIds;
	}

	public void setProjectIds(String projectIds) {
		mProjectIds = projectIds;
	}

	public void setUnitIds(String unitIds) {
		mUnitIds = unitIds;
	}

	/**
	 * Pairs with setBudgetItemIds despite the plural in the name; the contractor and project
	 * getters below follow the same naming.
	 */
	public String getBudgetItemsIds() {
		return mBudgetItemIds;
	}

	public String getContractorsIds() {
		return mContractorIds;
	}

	public String getProjectsIds() {
		return mProjectIds;
	}

	public String getUnitIds() {
		return mUnitIds;
	}

	public void setTransactionTypeIds(String transactionTypeIds) {
		mTransactionTypeIds = transactionTypeIds;
	}

	public String getTransactionTypeIds() {
		return mTransactionTypeIds;
	}

	public long getPeriodId(){
		return mPeriodId;
	}

	public void setPeriodId(long periodId){
		mPeriodId = periodId;
	}

	public String getName(){
		return mName;
	}

	public void setName(String name){
		mName = name;
	}

	/**
	 * Returns the decoded value, not the stored bits.
	 */
	public double getDefaultAmount() {
		return mDefaultAmount;
	}

	public void setDefaultAmount(double defaultAmount) {
		mDefaultAmount = defaultAmount;
	}

	public boolean getShowCurrency(){
		return mShowCurrency;
	}
	
	public void setShowCurrency(boolean showCurrency){
		mShowCurrency = showCurrency;
	}
	
}
