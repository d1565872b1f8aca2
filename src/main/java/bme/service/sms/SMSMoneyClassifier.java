/*
 * Picks, among the amounts parsed from one message, the item that is the account balance after the
 * operation and the item that is a commission, by comparing each candidate with the balance
 * expected from the already classified amount. classifyMoneyItems stores that amount and its
 * currency in mCurrencyValue and mCurrency, then calls getBalanceIndex and, with three or more
 * items, getCommissionIndex, which needs the balance index found first. Both searches convert the
 * classified amount with getCurrencyRateRelativelyToAccountCurrency and keep the candidate with
 * the smallest difference.
 */
package bme.service.sms;

import android.util.SparseArray;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Currency;
import bme.formats.csv.BZMoneyItems;

public class SMSMoneyClassifier {

	private DatabaseHelper mDatabaseHelper;
	/**
	 * Set by classifyMoneyItems before either search runs; both searches read these two fields
	 * instead of taking them as parameters.
	 */
	double mCurrencyValue;
	Currency mCurrency;
	
	public SMSMoneyClassifier(DatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
	}
	
	/**
	 * Returns the factor that turns an amount in currency into the account currency, as the ratio
	 * of the two stored rates; it stays 1 when currency is null, equals the account currency, or
	 * the account rate is 0. Example: rates 90 and 1 give 90, so 10 units count as 900.
	 */
	private double getCurrencyRateRelativelyToAccountCurrency(Currency currency, Account account){
		double result = 1;
		Currency accountCurrency = account.getCurrency(mDatabaseHelper);
		if (currency != null && !currency.equals(accountCurrency)){
			double cRate = currency.getRate();
			double aRate = accountCurrency.getRate();
			if (aRate != 0) result = cRate / aRate;
		}
		return result;
	}
	
	/**
	 * Skips the classified item and items whose currency differs from the account's (a null
	 * currency counts as the account's), then picks the value closest to balance plus negate times
	 * the converted amount. Example: balance 1000, negate -1, amount 200 at rate 1 expect 800;
	 * items 805 and 1200 differ by 5 and 400, so 805 wins. If no item qualifies,
	 * positiveValueIndex is returned.
	 */
	private int getBalanceIndex(BZMoneyItems moneyItems, int alreadyClassifiedIndex, int positiveValueIndex, Account account, int negate, double balance){
		int result = positiveValueIndex;
		// A difference of 10,000,000 or more is never chosen.
		double diffMin = 10000000;
		
		int size = moneyItems.size();
		double accountToCItemRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, account);
		
		SparseArray<Double> diffs = new SparseArray<Double>();
		
		for (int itemIndex = 0; itemIndex < size; itemIndex++) {
			if (itemIndex == alreadyClassifiedIndex) continue;
			Currency currency = moneyItems.get(itemIndex).getCurrency();
			if (currency == null) currency = account.getCurrency(mDatabaseHelper);
			if (!currency.equals(account.getCurrency(mDatabaseHelper))) continue;

			double balanceValueAfterItem = moneyItems.get(itemIndex).getValue();
			double diff = Math.abs(balance + (negate * mCurrencyValue * accountToCItemRate) - balanceValueAfterItem);
			diffs.put(itemIndex, diff);
		}
		
		for (int diffIndex = 0; diffIndex < diffs.size(); diffIndex++) {
			// The strict comparison keeps the first of equal differences, in ascending key order
			// of the SparseArray.
			if (diffMin > diffs.valueAt(diffIndex)){
				diffMin = diffs.valueAt(diffIndex);
				result = diffs.keyAt(diffIndex);
			}
		}
		return result;
	}
	
	/**
	 * Finds a positive item that, in account currency, explains the gap between the expected
	 * balance and the balance item; returns -1 when none fits. Example: expected 800, balance item
	 * 795, commission 5 gives gap 0, the best score.
	 */
	private int getCommissionIndex(BZMoneyItems moneyItems, int alreadyClassifiedIndex, int balanceIndex, Account account, int negate, double balance){
		int size = moneyItems.size();
		// balanceIndex must be a valid index; getBalanceIndex returns either a key it scored or
		// positiveValueIndex, which classifyMoneyItems has range-checked.
		double balanceItemAmount = moneyItems.get(balanceIndex).getValue();
		
		
		double accountToCItemRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, account);

		SparseArray<Double> diffs = new SparseArray<Double>();
		
		for (int itemIndex = 0; itemIndex < size; itemIndex++) {
			if (itemIndex == alreadyClassifiedIndex || itemIndex == balanceIndex) continue;

			double itemAmount = moneyItems.get(itemIndex).getValue();
			if (itemAmount > 0){
				Currency currency = moneyItems.get(itemIndex).getCurrency();
				if (currency == null) currency = account.getCurrency(mDatabaseHelper);
				double commissionAccountToCommissionCRate = getCurrencyRateRelativelyToAccountCurrency(currency, account);
				double diff = balance + (negate * mCurrencyValue * accountToCItemRate) - (itemAmount * commissionAccountToCommissionCRate) - balanceItemAmount;
				// Items in the account currency count only when the gap is non-negative; items in
				// other currencies are ranked by the absolute gap.
				if (currency.equals(account.getCurrency(mDatabaseHelper))){
					if (diff >= 0){
						diffs.put(itemIndex, diff);
					}
				}else{
					diffs.put(itemIndex, Math.abs(diff));
				}
			}
		}

		int result = -1;
		double diffMin = 10000000;
		
		for (int diffIndex = 0; diffIndex < diffs.size(); diffIndex++) {
			if (diffMin > diffs.valueAt(diffIndex)){
				diffMin = diffs.valueAt(diffIndex);
				result = diffs.keyAt(diffIndex);
			}
		}
		return result;
	}
	
	public void classifyMoneyItems(BZMoneyItems moneyItems, int alreadyClassifiedIndex, int positiveValueIndex, int negate, Account account, double balance){
		int size = moneyItems.size();
		// Without an account or a valid classified index nothing is stored or searched.
		if (account == null || alreadyClassifiedIndex < 0 || alreadyClassifiedIndex >= size) return;
		
		mCurrencyValue = moneyItems.get(alreadyClassifiedIndex).getValue();
		mCurrency = moneyItems.get(alreadyClassifiedIndex).getCurrency();
		
		if (size > 1){
			// A zero balance is used only if the account already has actual transactions;
			// otherwise both searches are skipped.
			if (positiveValueIndex >= 0 && positiveValueIndex < size && (balance == 0 ? account.hasActualTransactions(mDatabaseHelper) : true)){
				int balanceIndex = getBalanceIndex(moneyItems, alreadyClassifiedIndex, positiveValueIndex, account, negate, balance);
				// A commission needs a third item besides the classified amount and the balance.
				if (size > 2){
					getCommissionIndex(moneyItems, alreadyClassifiedIndex, balanceIndex, account, negate, balance);
				}
			}
		}
	}
	
}
