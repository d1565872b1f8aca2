/*
 * Maps a credit card statement body. It reuses OFXBankAccount for the CCACCTFROM element and reads
 * transactions from BANKTRANLIST. saveToDatabase resolves or creates the account from the card
 * number, with the same steps and options as the bank envelope. putTransactions gathers the listed
 * transactions along with that number. Its fields are public and it has no export methods.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Event;
import bme.formats.csv.AccountParser;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class OFXCreditCardTransactionsEnvelope {

	/**
	 * Both CURDEF and CCACCTFROM are required by default, so parsing fails if either is missing.
	 */
	@Element(name="CURDEF")
	public String mDefaultCurrency;
	@Element(name="CCACCTFROM")
	public OFXBankAccount mBankAccount;
	@Element(name="BANKTRANLIST", required = false)
	public OFXTransactions mTransactions;

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mBankAccount != null) {
			// No database work starts unless the list exists and hasChecked() holds.
			if (mTransactions != null && mTransactions.hasChecked()) {
				DatabaseHelper databaseHelper = new DatabaseHelper(context);
				AccountParser accountParser = new AccountParser(databaseHelper, simulate);
				Account account = accountParser.parse(mBankAccount.getAccountNumber(), Event.EVENT_OFX);
				if (account == null && options.getCreateAccounts()) { 
					account = accountParser.createAccount(
							databaseHelper,
							simulate,
							mBankAccount.getAccountNumber(),
							mBankAccount.getAccountNumber(),
							mDefaultCurrency,
							options.getDefaultBudget());
				}
				// A null account here means no match and creation disabled, and nothing is saved.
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


}
