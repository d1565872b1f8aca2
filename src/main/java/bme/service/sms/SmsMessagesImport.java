/*
 * Imports the checked messages of a list into one target account, optionally deleting that
 * account's actual transactions first. All messages go through one shared SmsTransactionParser,
 * from the last index down to the first, and progress is reported to the ProgressDialogHandler
 * after each; messages 4 and 3 follow the loop, then widgets and reports are asked to refresh.
 */
package bme.service.sms;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.contentobjects.ShortMessage;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.virtualobjects.TextFile;
import bme.utils.appwidgets.Messages;

import java.io.IOException;

public class SmsMessagesImport {

	private Account mAccount;
	private BZObjects mShortMessages;
	private boolean mCreateCorrespondentTransactions;
	private boolean mClearTransactions;
	private Context mContext;
	private ProgressDialogHandler mHandler;

	public SmsMessagesImport(Context context, ProgressDialogHandler handler, Account account, BZObjects shortMessages, boolean createCorrespondentTransactions, boolean clearTransactions){
		
		mAccount = account;
		mShortMessages = shortMessages;
		mCreateCorrespondentTransactions = createCorrespondentTransactions;
		mClearTransactions = clearTransactions;
		mContext = context;
		mHandler = handler;
		
	}
	
	public void importTransactions(){

		if (mClearTransactions) mAccount.deleteActualTransactions(mContext);
		
		// Exactly one checked message puts the parser into single-transaction mode.
		boolean singleTransaction = mShortMessages.getCheckedCount() == 1;
		
		SmsTransactionParser parser = new SmsTransactionParser(mContext, mCreateCorrespondentTransactions, singleTransaction, true);
		parser.setTargetAccount(mAccount);
		
		parser.setMultipleOperation(true);
		
		// processed holds the index of the previous handled message, so the loop can tell whether
		// unchecked messages lay in between. Example: five messages, 3 unchecked; after 4 is
		// handled, processed is 4, and at i=2 the decrement gives 3, not 2, so the balance is
		// re-read.
		int processed = mShortMessages.getCount();
		boolean moneyItemsIsEmpty = true;
		for (int i = mShortMessages.getCount() - 1; i >= 0; i--) {
			BZObject obj = mShortMessages.getObject(i);
			if (!obj.getChecked()) continue;
			
			// Any object that is not a TextFile is treated as a ShortMessage.
			if (TextFile.class.isAssignableFrom(obj.getClass())){
				TextFile smsMessage = (TextFile) obj;
				parser.setTimestampMillis(smsMessage.getDate());
				parser.setFrom(smsMessage.getAddress());
				parser.setBody(smsMessage.getName());
			}else{
				ShortMessage shortMessage = (ShortMessage) obj;
				parser.setTimestampMillis(shortMessage.getDate());
				parser.setFrom(shortMessage.getAddress());
				parser.setBody(shortMessage.getName());
			}
			// re-read the previous balance when messages were skipped or the previous one saved nothing
			if (--processed != i || moneyItemsIsEmpty){
				parser.refreshPrevBalance();
			}
			try {
				// On an IOException, moneyItemsIsEmpty is set so the next message re-reads the balance.
				moneyItemsIsEmpty = !parser.saveTransactions();
			} catch (IOException e) {
				e.printStackTrace();
				moneyItemsIsEmpty = true;
			}

			// Progress message 2 carries the count from the end of the list, unchecked messages
			// included, not the number imported.
			mHandler.obtainMessage(2, Integer.valueOf(mShortMessages.getCount() - i)).sendToTarget();
			processed = i;

		}
	
		mHandler.obtainMessage(4, Integer.valueOf(0)).sendToTarget();
		mHandler.obtainMessage(3, Integer.valueOf(0)).sendToTarget();

		Messages.sendWidgetsUpdate(mContext);
		Messages.sendReportsRefresh(mContext);

	}
	
}
