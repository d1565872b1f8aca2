/*
 * Answers connectivity questions through ConnectivityManager and lists the device's own IP
 * addresses. isConnected checks every network, while the Wi-Fi and mobile checks look only at the
 * active network from getNetworkInfo. getIPAddresses reads the network interfaces directly and
 * formats their addresses as text.
 */
package bme.utils.io;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class BZNetwork {
	@SuppressLint("NewApi") 
	public static boolean isConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean res = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Network[] networkList = connManager.getAllNetworks();
			for (Network network : networkList) {
				NetworkInfo networkInfo = connManager.getNetworkInfo(network);
				if (networkInfo != null && networkInfo.isConnected()) {
					res = true;
					break;
				}
			}
		}
		else {
			NetworkInfo[] networkList = connManager.getAllNetworkInfo();
			if (networkList != null) {
				for (NetworkInfo networkInfo : networkList) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}	
	
	/**
	 * Returns null when the service is unavailable or there is no active network; the type checks
	 * below treat null as not connected.
	 */
	public static NetworkInfo getNetworkInfo(Context context){
		NetworkInfo activeNetwork = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}
		return activeNetwork;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static boolean isWiFiNetworkConnected(NetworkInfo activeNetwork) {
		int type = -1;
		if (activeNetwork != null) {
			type = activeNetwork.getType();
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET;
		} else {
			return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX;
		}
	}
	public static boolean isWiFiNetworkConnected(Context context){
		return isWiFiNetworkConnected(getNetworkInfo(context));
	}

	/**
	 * Returns true only for the mobile type; null gives false.
	 */
	public static boolean isMobileNetworkConnected(NetworkInfo activeNetwork) {
		int type = -1;
		if (activeNetwork != null) {
			type = activeNetwork.getType();
		}
		return type == ConnectivityManager.TYPE_MOBILE;
	}
	public static boolean isMobileNetworkConnected(Context context){
		return isMobileNetworkConnected(getNetworkInfo(context));
	}
	
	/**
	 * Returns a comma-separated list of non-loopback addresses of a single family: IPv4 only when
	 * preferIPv4 is set, IPv6 only otherwise. When port is positive, each entry becomes
	 * address:port. Any exception stops the scan and returns what has been collected so far,
	 * possibly "".
	 */
	public static String getIPAddresses(boolean preferIPv4, int port) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress inetAddress : Collections.list(netInterface.getInetAddresses())) {
					if (!inetAddress.isLoopbackAddress()) {
						// Upper-casing changes only the hex digits of IPv6 addresses; IPv4 text is
						// unchanged.
						String s = inetAddress.getHostAddress().toUpperCase(Locale.US);
						boolean isIPv4 = inetAddress instanceof Inet4Address;
						if (preferIPv4) {
							if (isIPv4) {
								if (stringBuilder.length() > 0) stringBuilder.append(", ");
								stringBuilder.append(s);
								if (port > 0) {
									stringBuilder.append(":");
									stringBuilder.append(port);
								}
							}							
						} else {
							if (!isIPv4) {
								// An IPv6 address with a zone suffix such as "%wlan0" keeps only
								// the part before '%'.
								int  delim = s.indexOf('%'); // drop IPv6 zone index suffix
								if (stringBuilder.length() > 0) stringBuilder.append(", ");
								stringBuilder.append(delim<0 ? s : s.substring(0, delim));
								if (port > 0) {
									stringBuilder.append(":");
									stringBuilder.append(port);
								}
							}
						}
					} 
				}
			}
		} catch (Exception ex) {} // exceptions are ignored
		return stringBuilder.toString();
	}
	
}
