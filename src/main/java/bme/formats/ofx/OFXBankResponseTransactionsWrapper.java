/*
 * Maps one OFX bank statement response: a transaction id, a status and the statement envelope.
 * Every method hands its work to the envelope. Import-side methods do nothing, or return false,
 * when the optional STMTRS element was absent. The export-side methods loadFromDatabase and
 * setAccount reset the id and build a status of 0 and "INFO", so the object can be written out.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Transaction;

import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Fixes the written element order to TRNUID, STATUS, then STMTRS.
 */
@Order(elements = {"TRNUID",
				   "STATUS",
				   "STMTRS"})
public class OFXBankResponseTransactionsWrapper {

	@Element(name = "TRNUID", required = false)
	int mClientId;
	@Element(name = "STATUS", required = false)
	OFXStatus mStatus;
	@Element(name = "STMTRS", required = false)
	OFXBankTransactionsEnvelope mTransactionsEnvelope;

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mTransactionsEnvelope != null) {
			mTransactionsEnvelope.saveToDatabase(context, progress, simulate, options);
		}
	}

	public void putTransactions(ArrayList<OFXTransaction> transactions) {
		if (mTransactionsEnvelope != null) {
			mTransactionsEnvelope.putTransactions(transactions);
		}
	}

	public void loadFromDatabase(DatabaseHelper databaseHelper, Account account, Date startDate, Date endDate, boolean simulate) {
		mClientId = 0;
		mStatus = new OFXStatus(0, "INFO");
		// A fresh envelope replaces any earlier one, so transactions added before this call are
		// dropped.
		mTransactionsEnvelope = new OFXBankTransactionsEnvelope();
		mTransactionsEnvelope.loadFromDatabase(databaseHelper, account, startDate, endDate, simulate);
	}

	public boolean isAccountEquals(String fileAccount) {
		return mTransactionsEnvelope != null ? mTransactionsEnvelope.isAccountEquals(fileAccount) : false; 
	}

	public void setAccount(String AccountNumber, String defaultCurrency) {
		mClientId = 0;
		mStatus = new OFXStatus(0, "INFO");
		// An existing envelope is kept, so transactions already added survive a change of account.
		if (mTransactionsEnvelope == null) {
			mTransactionsEnvelope = new OFXBankTransactionsEnvelope();
		}
		mTransactionsEnvelope.setAccount(AccountNumber, defaultCurrency);
	}

	public void putTransaction(Transaction transaction) {
		// Needs setAccount, loadFromDatabase or a parsed STMTRS first, because the envelope is
		// used without a null check.
		mTransactionsEnvelope.putTransaction(transaction);
	}
}
