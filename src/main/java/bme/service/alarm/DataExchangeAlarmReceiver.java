package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.exchange.DataExchangeRunnable;

public class DataExchangeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The runnable checks the network and the profile, exchanges and sets the next alarm.
        DataExchangeRunnable dataExchangeRunnable = new DataExchangeRunnable(context);
        new Thread(dataExchangeRunnable).start();
    }

}
