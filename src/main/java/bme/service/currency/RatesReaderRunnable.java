/*
 * Runs the exchange-rate update as a Runnable when the device is online and the active profile
 * allows loading on the current connection type. A Wi-Fi connection is checked against the Wi-Fi
 * setting and a mobile connection against the other-connection setting. Any other connection type
 * does nothing.
 */
package bme.service.currency;

import android.content.Context;
import android.net.NetworkInfo;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZNetwork;

public class RatesReaderRunnable implements Runnable {

    private final Context mContext;
    
    public RatesReaderRunnable(Context context){
        mContext = context;
    }

    @Override
    public void run() {
        runRatesReaderService();
    }

    /**
     * Returns without work when there is no network info or no connection. The helper is opened
     * only to look up the active profile.
     */
    public void runRatesReaderService(){

        //Проверяем наличие подключения к интернету
        final NetworkInfo ni = BZNetwork.getNetworkInfo(mContext);
        
        if(ni != null && ni.isConnected()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
            try {
            
            Profile profile = new Profile();

            // Проверяем наличие активного профиля и возможность закачивания 
            // для данного вида подключения из настроек.
            
            if(profile.findByCondition(databaseHelper, "Profiles_Active = 1")){
                // Wi-Fi is tested first, so on a Wi-Fi connection the mobile setting is never
                // consulted.
                if (BZNetwork.isWiFiNetworkConnected(ni) && profile.getLoadExhangeRatesWhenWiFiConnection()){
                    new ExchangeRatesUpdater().updateRates(mContext, null);
                } else if (BZNetwork.isMobileNetworkConnected(ni) && profile.getLoadExhangeRatesWhenOtherConnection()){
                    new ExchangeRatesUpdater().updateRates(mContext, null);
                }
            }
            } finally {
                // Runs even when the lookup or the update throws, so the helper is always closed.
                databaseHelper.close();
            }
        }
    }

}
