/*
 * Maps a credit card statement response that holds only the CCSTMTRS envelope. Both methods pass
 * their work to it and do nothing when it is absent.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class OFXCreditCardResponseTransactionsWrapper {

	/**
	 * No TRNUID or STATUS is mapped here, so those elements are not read into this object.
	 */
	@Element(name="CCSTMTRS", required = false)
	OFXCreditCardTransactionsEnvelope mTransactionsEnvelope;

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

}
