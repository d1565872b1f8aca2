/*
 * IntentService that performs the same online and profile checks as RatesReaderRunnable and then
 * starts ExchangeRatesUpdater. onHandleIntent runs on the service's worker thread and swallows
 * every exception. A failed download therefore ends the request without reporting anything to the
 * caller.
 */
package bme.service.currency;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZNetwork;

public class RatesReaderRunner extends IntentService {

    public RatesReaderRunner() {
        // IntentService uses this name for its worker thread.
        super("RatesReaderService");
    }
    
    /**
     * Returns without work when there is no network info or no connection. Otherwise the update
     * runs only if an active profile exists and allows loading on the current connection type,
     * with Wi-Fi checked before mobile.
     */
    public void runRatesReaderService(Context context){

        //Проверяем наличие подключения к интернету
        final NetworkInfo ni = BZNetwork.getNetworkInfo(context);
        
        if(ni != null && ni.isConnected()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            try {
            
            Profile profile = new Profile();

            // Проверяем наличие активного профиля и возможность закачивания 
            // для данного вида подключения из настроек.
            
            if(profile.findByCondition(databaseHelper, "Profiles_Active = 1")){
                if (BZNetwork.isWiFiNetworkConnected(ni) && profile.getLoadExhangeRatesWhenWiFiConnection()){
                    new ExchangeRatesUpdater().updateRates(context, null);
                } else if (BZNetwork.isMobileNetworkConnected(ni) && profile.getLoadExhangeRatesWhenOtherConnection()){
                    new ExchangeRatesUpdater().updateRates(context, null);
                }
            }
            } finally {
                // Runs even when the lookup or the update throws, so the helper is always closed.
                databaseHelper.close();
            }
        }
    }

    
    /**
     * Passes the service itself as the Context. Any exception from the update is caught here and
     * discarded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            runRatesReaderService(this);
        }
        catch(Exception e){
            //ошибки загрузки курсов игнорируются
        }
    }

}
