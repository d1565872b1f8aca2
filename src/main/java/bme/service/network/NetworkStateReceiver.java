/*
 * On every broadcast it receives, starts the rate-reader and Dropbox sync services and launches
 * three runnables, each on its own new thread. It does not inspect the intent, so it is up to each
 * task to decide whether the network state allows it to run.
 */
package bme.service.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.currency.RatesReaderRunner;
import bme.service.exchange.DataExchangeRunnable;
import bme.service.http.HTTPServerStopRunnable;
import bme.service.share.ShareableRunnable;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, RatesReaderRunner.class));
		context.startService(new Intent(context, DropboxSyncRunner.class));

		// These threads are started and never joined, so onReceive returns at once.
		Runnable dataExchangeRunnable = new DataExchangeRunnable(context);
		Thread dataExchangeThread = new Thread(dataExchangeRunnable);

		dataExchangeThread.start();
		
		Runnable statUploaderRunnable = new HTTPServerStopRunnable(context);
		Thread statUploaderThread = new Thread(statUploaderRunnable);

		statUploaderThread.start();

		Runnable shareableRunnable = new ShareableRunnable(context);
		Thread shareableThread = new Thread(shareableRunnable);

		shareableThread.start();
		
	}

}
