package bme.utils.io;

/**
 * Integer codes, spaced ten apart, that tell the application's alarm intents apart from one
 * another.
 */
public class BZIntents {
	public static final int ALARM_BACKUP_INTENT = 10;
	public static final int ALARM_PAYMENT_NOTIFY_INTENT = 20;
	public static final int ALARM_EXHANGE_INTENT = 30;

	public static final int ALARM_TRUNCATE_LOGS_INTENT = 40;
	public static final int ALARM_CHECK_TUNES_UPDATES_INTENT = 50;
}
