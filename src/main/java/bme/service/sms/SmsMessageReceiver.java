/*
 * Receives incoming SMS broadcasts, joins the parts of a multipart message into one body, and
 * starts SmsMessageReceiverService with the body, sender and timestamp in the extras "smsContent",
 * "fromAddress" and "TimestampMillis".
 */
package bme.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsMessageReceiver extends BroadcastReceiver{
	
    @Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();        
        SmsMessage[] msgs = null;
        String body = "";
        String from = "";
        long timestampMillis = 0;
        if (bundle != null){
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
			// Each entry of the "pdus" extra is one raw part, decoded by SmsMessage.createFromPdu.
			if (pdus.length > 0){
				StringBuffer sb = new StringBuffer();
				msgs = new SmsMessage[pdus.length];            
				for (int i=0; i<msgs.length; i++){
				    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				    // Sender and timestamp are overwritten by every part, so the values of the
				    // last part are sent.
				    timestampMillis = msgs[i].getTimestampMillis(); 
				    from = msgs[i].getOriginatingAddress();            
				    String msg_body = msgs[i].getDisplayMessageBody();
				    if (msg_body != null) sb.append(msg_body); 
				} 
				body = sb.toString();
				// A message with no text, or whose parts all had null bodies, starts no service.
				if (body.length() > 0){
					Intent intentService = new Intent(context, SmsMessageReceiverService.class);
					intentService.putExtra("TimestampMillis", timestampMillis);
					intentService.putExtra("fromAddress", from);
					intentService.putExtra("smsContent", body);
					context.startService(intentService);
				}
			}
        } 
    }
}
