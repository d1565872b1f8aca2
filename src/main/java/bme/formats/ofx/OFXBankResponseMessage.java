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
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * The bank message set: one STMTTRNRS response per account statement.
 */
public class OFXBankResponseMessage {

	@ElementList(inline = true, entry = "STMTTRNRS", required = false)
	private List<OFXBankResponseTransactionsWrapper> mResponses;

	public OFXBankResponseMessage() {
	}

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mResponses != null) {
			for (OFXBankResponseTransactionsWrapper response : mResponses) {
				response.saveToDatabase(context, progress, simulate, options);
			}
		}
	}

	public void putTransactions(ArrayList<OFXTransaction> transactions) {
		if (mResponses != null) {
			for (OFXBankResponseTransactionsWrapper response : mResponses) {
				response.putTransactions(transactions);
			}
		}
	}

	// Replaces the statements with one for the account of that number or name. An unknown account
	// leaves no statement.
	public void loadFromDatabase(Context context, String accountNumber, Date startDate, Date endDate, boolean simulate) {
		mResponses = new ArrayList<OFXBankResponseTransactionsWrapper>();
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		Account account = new AccountParser(databaseHelper, simulate).parse(accountNumber, Event.EVENT_OFX);
		if (account != null) {
			OFXBankResponseTransactionsWrapper response = new OFXBankResponseTransactionsWrapper();
			response.loadFromDatabase(databaseHelper, account, startDate, endDate, simulate);
			mResponses.add(response);
		}
		databaseHelper.close();
	}

	// Each account gets its own statement, keyed by its first number, or its name when it has
	// none.
	public void putTransaction(Transaction transaction) {
		Account account = transaction.getAccount();
		String accountNumber = account.getFirstNumberOrName(",");
		if (mResponses == null) {
			mResponses = new ArrayList<OFXBankResponseTransactionsWrapper>();
		}
		OFXBankResponseTransactionsWrapper accountResponse = null;
		for (OFXBankResponseTransactionsWrapper response : mResponses) {
			if (response.isAccountEquals(accountNumber)) {
				accountResponse = response;
				break;
			}
		}
		if (accountResponse == null) {
			accountResponse = new OFXBankResponseTransactionsWrapper();
			accountResponse.setAccount(accountNumber, account.getCurrency().getFirstCode(" "));
			mResponses.add(accountResponse);
		}
		accountResponse.putTransaction(transaction);
	}

}
