package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * The credit card message set: one CCSTMTTRNRS response per card statement.
 */
public class OFXCreditCardResponseMessage {

	@ElementList(inline = true, entry = "CCSTMTTRNRS", required = false)
	private List<OFXCreditCardResponseTransactionsWrapper> mResponses;

	public OFXCreditCardResponseMessage() {
	}

	public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean simulate, ImportFileSettingsView.ImportOptions options) {
		if (mResponses != null) {
			for (OFXCreditCardResponseTransactionsWrapper response : mResponses) {
				response.saveToDatabase(context, progress, simulate, options);
			}
		}
	}

	public void putTransactions(ArrayList<OFXTransaction> transactions) {
		if (mResponses != null) {
			for (OFXCreditCardResponseTransactionsWrapper response : mResponses) {
				response.putTransactions(transactions);
			}
		}
	}

}
