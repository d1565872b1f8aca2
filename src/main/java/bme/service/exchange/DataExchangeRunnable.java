/*
 * Runs one exchange check on the calling thread: when a network is connected or connecting and the
 * active profile exists and has data exchange turned on, it starts a DataExchange pass without
 * notifications and resets the exchange alarm. With no usable network it logs that the alarm is
 * off and, on Android N and later, schedules the exchange job through Scheduler.
 */
package bme.service.exchange;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZNetwork;
import bme.utils.io.BZProfiles;

public class DataExchangeRunnable implements Runnable
{
	private Context mContext;
	
	public DataExchangeRunnable(Context context)
	{
		mContext = context;
	}

	@Override
	public void run() 
	{
		NetworkInfo networkInfo = BZNetwork.getNetworkInfo(mContext);
		
		DatabaseHelper dbh = new DatabaseHelper(mContext);
		
		if(networkInfo != null)
		{
			if(networkInfo.isConnectedOrConnecting())
			{
				Profile activeProfile = BZProfiles.getActiveProfile(dbh);
				
				// An ID of 0 or less is treated as no active profile.
				if(activeProfile.getID() > 0)
				{
					if(activeProfile.getUseDataExchange())
					{
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On Android N and later, job 3 is cancelled before the exchange
                            // starts.
                            Scheduler.cancelService(mContext, 3, true);
                        }
                        DataExchange de = new DataExchange(mContext);
                        // Passes the network info already checked here, so DataExchange does not
                        // query it again.
                        de.readWrite(false, networkInfo);
                        // Runs right after the exchange thread starts, not after the exchange
                        // completes.
                        BZProfiles.setExchangeAlarm(mContext, true);
					}
				}
				else
				{
					Event.write(dbh, R.string.events_active_profile_not_found, Event.EVENT_EXCHANGE);
				}
			}
			else
			{
				Event.write(dbh, R.string.events_network_no_connection, Event.EVENT_EXCHANGE);
				Event.write(dbh, R.string.events_alarm_set_off, Event.EVENT_EXCHANGE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Scheduler.scheduleDataExchangeService(mContext, true);
                }
			}
		}
		else
		{
			Event.write(dbh, R.string.events_network_no_connection, "networkInfo is null", Event.EVENT_EXCHANGE);
			Event.write(dbh, R.string.events_alarm_set_off, Event.EVENT_EXCHANGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Scheduler.scheduleDataExchangeService(mContext, true);
            }
		}
		
		// Closes only this helper; DataExchange opens its own DatabaseHelper instances.
		dbh.close();
	}
}
