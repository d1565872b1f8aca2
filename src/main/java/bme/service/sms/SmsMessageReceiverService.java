/*
 * Handles each message forwarded by the receiver on the IntentService worker thread: it checks
 * whether the active profile allows SMS import, writes start, off or failure events, and hands
 * timestamp, sender and body to an SmsTransactionParser that saves the transactions.
 */
package bme.service.sms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZProfiles;

import java.io.IOException;

public class SmsMessageReceiverService extends IntentService{

	public SmsMessageReceiverService() {
		super("SmsMessageReceiverService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null){
        	DatabaseHelper databaseHelper = new DatabaseHelper(this);
        	
        	Profile profile = BZProfiles.getActiveProfile(databaseHelper);
        	
        	boolean useSMSReceiver = true;
        	// With no stored profile (ID 0 or less) import stays on; otherwise the profile flag
        	// decides.
        	if (profile.getID() > 0) useSMSReceiver = profile.getUseSMSReceiver().booleanValue();

	        if (useSMSReceiver){
	        	Event.write(databaseHelper, R.string.events_sms_import_started, Event.EVENT_SMS);
	        	
	        	// Keys must match those written by SmsMessageReceiver.
	        	long timestampMillis = bundle.getLong("TimestampMillis");
	        	String from = bundle.getString("fromAddress");
	        	String body = bundle.getString("smsContent");
	        	
				SmsTransactionParser parser = new SmsTransactionParser(this, true, true, true);
				parser.setTimestampMillis(timestampMillis);
				parser.setFrom(from);
				parser.setBody(body);
				
				// An IOException is recorded as an import-failure event and then swallowed, so the
				// service ends normally.
				try {
					parser.saveTransactions();
				} catch (IOException e) {
					Event.write(databaseHelper, R.string.events_sms_import_fail, Event.EVENT_EXCHANGE);
					e.printStackTrace();
				}
				
	        }else{
	        	Event.write(databaseHelper, R.string.events_sms_import_is_off, Event.EVENT_EXCHANGE);
	        }
        }
	}
	
}
