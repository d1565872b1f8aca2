/*
 * Holds an OFX statement body: the default currency, the account identifiers and an optional
 * transaction list. On import, saveToDatabase looks up the file's account number through
 * AccountParser. When no account is found and the options allow it, it creates one with the file's
 * currency and the default budget, then passes the transactions on with that account.
 * putTransactions gathers the listed transactions along with the account number. On export,
 * loadFromDatabase or setAccount and putTransaction fill the same fields from stored data.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Transaction;
import bme.formats.csv.AccountParser;

import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;

public class OFXBankTransactionsEnvelope {

	/**
	 * CURDEF and BANKACCTFROM use Simple XML's default of required, so a statement lacking either
	 * fails to parse.
	 */
	@Element(name = "CURDEF")
	private String mDefaultCurrency;
	@Element(name = "BANKACCTFROM")
	private OFXBankAccount mBankAccount;
	@Element(name = "BANKTRANLIST", required = false)
	private OFXTransactions mTransactions;

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mBankAccount != null) {
			// The database helper and parser are only created when the list exists and
			// hasChecked() holds.
			if (mTransactions != null && mTransactions.hasChecked()) {
				DatabaseHelper databaseHelper = new DatabaseHelper(context);
				AccountParser accountParser = new AccountParser(databaseHelper, simulate);
				Account account = accountParser.parse(mBankAccount.getAccountNumber(), Event.EVENT_OFX);
				// The account number is passed for both of the two name-like arguments.
				if (account == null && options.getCreateAccounts()) { 
					account = accountParser.createAccount(
							databaseHelper,
							simulate,
							mBankAccount.getAccountNumber(),
							mBankAccount.getAccountNumber(),
							mDefaultCurrency,
							options.getDefaultBudget());
				}
				// With no match and account creation turned off, the transactions are skipped
				// without any error.
				if (account != null) {
					mTransactions.saveToDatabase(databaseHelper, account, progress, simulate, options);
				}
			}
		}
	}

	public void putTransactions(ArrayList<OFXTransaction> transactions) {
		if (mBankAccount != null && mTransactions != null) {
			mTransactions.putTransactions(transactions, mBankAccount.getAccountNumber());
		}
	}

	public void loadFromDatabase(DatabaseHelper databaseHelper, Account account, Date startDate, Date endDate, boolean simulate) {
		// The currency's first code and the account's first number are taken, using the " " and
		// "," separators passed in.
		mDefaultCurrency = account.getCurrency().getFirstCode(" ");
		mBankAccount = new OFXBankAccount();
		mBankAccount.setAccountNumber(account.getFirstNumber(","));
		mTransactions = new OFXTransactions();
		mTransactions.loadFromDatabase(databaseHelper, account, startDate, endDate, simulate);
	}

	public boolean isAccountEquals(String fileAccount) {
		return mBankAccount != null ? mBankAccount.isAccountEquals(fileAccount) : false; 
	}

	public void setAccount(String AccountNumber, String defaultCurrency) {
		mDefaultCurrency = defaultCurrency;
		if (mBankAccount == null) {
			mBankAccount = new OFXBankAccount();
		}
		mBankAccount.setAccountNumber(AccountNumber);
	}

	public void putTransaction(Transaction transaction) {
		// The list is created on first use, so transactions added one by one build up in a single
		// list.
		if (mTransactions == null) {
			mTransactions = new OFXTransactions();
		}
		mTransactions.putTransaction(transaction);
	}

}
