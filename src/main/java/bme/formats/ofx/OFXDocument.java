/*
 * Root object of an OFX document, holding sign-on, bank and credit card response messages. On
 * import, saveToDatabase saves bank statements before credit card ones, and getTransactions
 * gathers both kinds into one list. On export, loadFromDatabase or repeated putTransaction calls
 * build a sign-on of 0, "INFO" and "ENG" plus a bank message. Those are then written out, with the
 * sign-on element first.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.sqlobjects.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * strict=false lets Simple XML skip elements this class does not map, such as other message sets.
 */
@Root(name="OFX", strict=false)
@Order(elements = {"SIGNONMSGSRSV1"})
public class OFXDocument {

	@Element(name="SIGNONMSGSRSV1", required = false)
	OFXSignonMessage mOFXSignonMessage;
	@Element(name="BANKMSGSRSV1", required = false)
	OFXBankResponseMessage mBankResponseMessage;
	@Element(name="CREDITCARDMSGSRSV1", required = false)
	OFXCreditCardResponseMessage mCreditCardResponseMessage;

	public OFXDocument() {
	}

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mBankResponseMessage != null) {
			mBankResponseMessage.saveToDatabase(context, progress, simulate, options);
		}
		if (mCreditCardResponseMessage != null) {
			mCreditCardResponseMessage.saveToDatabase(context, progress, simulate, options);			
		}
	}

	// Bank transactions come before credit card ones, and the list is empty when neither message
	// was parsed.
	public List getTransactions() {
		ArrayList<OFXTransaction> transactions = new ArrayList<>();
		if (mBankResponseMessage != null)
			mBankResponseMessage.putTransactions(transactions);
		if (mCreditCardResponseMessage != null)
			mCreditCardResponseMessage.putTransactions(transactions);
		return transactions;
	}

	// Both the sign-on and the bank message are replaced, while any credit card message is left
	// unchanged.
	public void loadFromDatabase(Context context, String AccountNumber, Date startDate, Date endDate, boolean simulate) {
		mOFXSignonMessage = new OFXSignonMessage(0, "INFO", "ENG");
		mBankResponseMessage = new OFXBankResponseMessage();
		mBankResponseMessage.loadFromDatabase(context, AccountNumber, startDate, endDate, simulate);
	}

	public void putTransaction(Transaction transaction) {
		// Both parts are created only when missing, so each call adds to the same bank message.
		if (mOFXSignonMessage == null) {
			mOFXSignonMessage = new OFXSignonMessage(0, "INFO", "ENG");
		}
		if (mBankResponseMessage == null) {
			mBankResponseMessage = new OFXBankResponseMessage();
		};
		mBankResponseMessage.putTransaction(transaction);
	}
}
