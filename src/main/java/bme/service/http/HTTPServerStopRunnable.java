/*
 * Stops the application's HTTP server once the network is gone, either because BZNetwork returns
 * no NetworkInfo or because the one it returns is not connected. With a connected network it does
 * nothing. The stop goes through BZApplication, so the application context must be of that class.
 */
package bme.service.http;

import android.content.Context;
import android.net.NetworkInfo;

import biz.velrilix.budgetlib.BZApplication;

import bme.utils.io.BZNetwork;

public class HTTPServerStopRunnable implements Runnable
{
	private Context mContext;
    
	public HTTPServerStopRunnable(Context context)
	{
		mContext = context;
	}
	//------------
	@Override
	public void run()
	{
    	NetworkInfo networkInfo = BZNetwork.getNetworkInfo(mContext);
    	if (networkInfo != null)
    	{
    		if (!networkInfo.isConnected())
    		{
    			BZApplication application = (BZApplication)mContext.getApplicationContext();
    			if (application != null)
    			{
    				application.stopHTTPServer(mContext);
    			}
    		}
    	}
    	else
    	{
    		BZApplication application = (BZApplication)mContext.getApplicationContext();
    		if (application != null)
    		{
    			application.stopHTTPServer(mContext);
    		}
    	}
	}
}
