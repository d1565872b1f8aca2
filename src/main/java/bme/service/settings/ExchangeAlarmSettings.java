package bme.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time of the next data exchange alarm, in milliseconds; 0 when none was set.
 */
public class ExchangeAlarmSettings {
	private static String SETTINGS_NAME = "ExchangeAlarm";
	private static String NEXT_ALARM_TIME = "mNextAlarmTime";

	public static long getNextAlarmTime(Context context){
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(NEXT_ALARM_TIME, 0L);
	}

	public static void setNextAlarmTime(Context context, long nextAlarmTime){
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		settings.edit().putLong(NEXT_ALARM_TIME, nextAlarmTime).commit();
	}
}
