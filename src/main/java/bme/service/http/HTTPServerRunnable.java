/*
 * Runs an embedded HTTP server on a thread of its own that has a Looper. run() prepares the
 * Looper, then starts the server if the device reports a connected network, then loops until
 * stopServer() quits that Looper. When the server is running it shows its address in a toast,
 * takes a partial wake lock and a full Wi-Fi lock, and posts a notification that opens
 * HTTPServerActivity. stopServer() stops a running server, releases both locks, hides the
 * notification and ends the loop. The HTTPServer instance is created on the first start and reused
 * after that.
 */
package bme.service.http;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.HTTPServerActivity;
import biz.velrilix.budgetlib.R;

import bme.utils.android.BZNotifications;
import bme.utils.android.BZPackages;
import bme.utils.io.BZNetwork;

public class HTTPServerRunnable implements Runnable
{
	private Context mContext;
	private HTTPServer mHttpServer;
	WifiManager.WifiLock mWifiLock;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Volatile because run() writes it on the server thread, while stopServer() may read it from
	 * another thread.
	 */
	private volatile Looper mLooper;
    
	public HTTPServerRunnable(Context context)
	{
		mContext = context;
		mWakeLock = null;
		mWifiLock = null;
	}
	//------------
	private boolean runServer()
	{
        // Created once only, so a later start reuses the same server object and port.
        if (mHttpServer == null)
		{
			mHttpServer = new HTTPServer(mContext);
		}

    	NetworkInfo networkInfo = BZNetwork.getNetworkInfo(mContext);
    	if (networkInfo != null && networkInfo.isConnected())
    	{
    		
    		// With no connected network no start is tried. A failed start is only printed, and the
    		// running check below then picks the toast.
    		if (!mHttpServer.getServer().isRunning())
    		{
		        try 
		        {
		        	mHttpServer.getServer().start();
		        }
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
    		}
    	}
    	
    	// Checked again after the start attempt, so this covers a fresh start, a server that was
    	// already running, and a start that threw.
    	if (mHttpServer.getServer().isRunning())
    	{
    		String url = BZNetwork.getIPAddresses(true, mHttpServer.getPort());
    		
			String mes = String.format(mContext.getString(R.string.message_http_server_run), url);
    		
    		// Toasts need a Looper on the calling thread, which run() prepares before calling this
    		// method.
    		Toast t = Toast.makeText(mContext, mes, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

			startWiFiLock();
			
			Intent intent = new Intent(mContext, HTTPServerActivity.class);
			// The server port doubles as the PendingIntent request code. FLAG_UPDATE_CURRENT
			// updates a matching pending intent instead of adding a second one.
			PendingIntent pendIntent = PendingIntent.getActivity(mContext, mHttpServer.getPort(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String title = BZPackages.getApplicationName(mContext);

			String service = mContext.getString(R.string.notifications_http_server);
		
			BZNotifications.show(mContext, BZNotifications.NOTIFY_HTTPSERVER, url.concat(" - ").concat(title), service, R.drawable.ic_stat_action_server, pendIntent);
    	}
    	else
    	{
    		Toast t = Toast.makeText(mContext, R.string.message_http_server_not_run, Toast.LENGTH_LONG);
    		t.setGravity(Gravity.CENTER, 0, 0);
    		t.show();
    	}
    	
    	return true;
	}
	//------------
	public void stopServer()
	{
		if (mHttpServer != null)
		{
			try
			{
				if (mHttpServer.getServer().isRunning())
				{
					mHttpServer.getServer().stop();
					
					stopWiFiLock();
		
					BZNotifications.hide(mContext, BZNotifications.NOTIFY_HTTPSERVER);
				}
			}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
		}

		// Read once into a local. It is null if run() has not prepared its Looper yet, and then
		// there is nothing to quit.
		Looper looper = mLooper;
		if (looper != null)
		{
			// Quitting lets Looper.loop() in run() return, so the server thread ends.
			looper.quit();
		}
	}
	//------------
	@Override
	public void run()
	{
		// Must come before runServer(), because the toasts it shows need this thread's Looper.
		Looper.prepare();
		mLooper = Looper.myLooper();

		runServer();
		
		// Blocks here until stopServer() quits the Looper.
		Looper.loop();
	}
	//------------
	public HTTPServer getHTTPServer()
	{
		return mHttpServer;
	}
	//------------
	private void startWiFiLock()
	{
		PowerManager powerMgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so the server keeps
		// answering.
		mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HTTP server wake lock");

		if (!mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}

		WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "HTTP server WiFi lock");

		if (!mWifiLock.isHeld())
		{
			mWifiLock.acquire();
		}
	}	
	//------------
	private void stopWiFiLock()
	{
		// A null lock means startWiFiLock() has never run, and the isHeld checks skip locks that
		// were already released.
		if ((mWakeLock != null) && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
		
		if ((mWifiLock != null) && mWifiLock.isHeld())
		{
			mWifiLock.release();
		}
	}
}
