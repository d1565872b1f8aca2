package bme.service.sms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.AppNotification;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.utils.android.BZNotifications;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Logs each incoming notification, then imports its text as transactions if the package is listed
 * in the profile and the import limit allows it.
 */
public class NotificationReceiverService extends IntentService
{
    public static final int SOURCE_NOTIFICATION = 1;
    public static final int SOURCE_ACCESSIBILITY_NOTIFICATION = 2;
    public static final int SOURCE_ACCESSIBILITY_TOAST = 3;

    public static String EXTRA_SOURCE = "source";
    public static String EXTRA_TIME = "timestampMillis";
    public static String EXTRA_PACKAGE_NAME = "packageName";
    public static String EXTRA_TEXT = "text";

    /**
     * For package ID 1, import stops once more than 15 notifications have been stored since the
     * start of the current month, so the 16th is still imported.
     */
    private final static int NOTIFICATIONS_MAX = 15;

    public NotificationReceiverService()
    {
        super("NotificationReceiverService");
    }

    private boolean isMasterPackage(String packageName)
    {
        // Notifications from packages with this prefix are skipped entirely: they are neither
        // logged nor imported.
        return packageName.startsWith("biz.velrilix.budget");
    }

    private boolean isPackageAccepted(DatabaseHelper databaseHelper, String packageName)
    {
        Profile profile = new Profile();
        String packagesString = profile.getPackagesForNotificationsReceiver(databaseHelper);
        if(packagesString != null && !packagesString.isEmpty())
        {
            // Wrapping both the list and the name in commas makes only whole entries match. For
            // example, ",com.a,com.b," contains ",com.b," but not ",com.". Entries separated by a
            // comma and a space will not match. An empty or null list accepts nothing.
            packagesString = ",".concat(packagesString).concat(",");
            return packagesString.contains(",".concat(packageName).concat(","));
        }

        return false;
    }

    private boolean isImportAllowed(Context context, DatabaseHelper databaseHelper)
    {
        boolean result = true;

        Integer packageId = BZProfiles.getPackageId(context);
        if(packageId == 1)
        {
            Calendar now = BZCalendar.getStartOfCurrentMonth();

            AppNotifications appNotifications = new AppNotifications();
            Integer notificationsCount = appNotifications.getNotificationsCount(databaseHelper, now.getTimeInMillis());
            if(notificationsCount > NOTIFICATIONS_MAX)
                result = false;
        }

        return result;
    }

    private String formatDescription(int source, String packageName, String text)
    {
        String result = formatSourceName(source);

        if(packageName != null && !packageName.isEmpty())
            result = result.concat(" / ").concat(packageName);

        if(text != null && !text.isEmpty())
        {
            // Texts over 30 characters are cut to their first 29 plus "...", so a 40-character
            // text becomes 32 characters.
            if(text.length() > 30)
                text = text.substring(0, 29).concat("...");

            result = result.concat(" / ").concat(text);
        }

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            int source = extras.getInt(EXTRA_SOURCE);
            String packageName = extras.getString(EXTRA_PACKAGE_NAME);
            String text = extras.getString(EXTRA_TEXT);
            String description = formatDescription(source, packageName, text);

            if(!isMasterPackage(packageName))
            {
                Context context = getApplicationContext();
                DatabaseHelper databaseHelper = new DatabaseHelper(context);

                try
                {
                    // A failure to write the log entry must not stop the import below.
                    Event.write(databaseHelper, R.string.events_new_sms, description, Event.EVENT_NOTIFICATION);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if(text != null && !text.isEmpty())
                {
                    if(isPackageAccepted(databaseHelper, packageName))
                    {
                        if(isImportAllowed(context, databaseHelper))
                        {
                            long timeMillis = extras.getLong(EXTRA_TIME);
                            // A missing time extra reads as 0, so the current time is used
                            // instead.
                            if(timeMillis == 0)
                            {
                                Date now = new Date();
                                timeMillis = now.getTime();
                            }

                            String dateTime = DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
                            // The formatted date is appended so the transaction parser sees it in
                            // the body.
                            String body = text.concat("; ").concat(dateTime);
                            AppNotification.write(databaseHelper, body, timeMillis, source, packageName);

                            SmsTransactionParser parser = new SmsTransactionParser(this, true, true, true);
                            parser.setTimestampMillis(timeMillis);
                            parser.setFrom(packageName);
                            parser.setBody(body);

                            try
                            {
                                parser.saveTransactions();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // show warning, that free amount of notifications has exceeded
                            Event.write(databaseHelper, R.string.events_notification_free_amount_exceeded, Event.EVENT_NOTIFICATION);
                            CharSequence message = context.getText(R.string.events_notification_free_amount_exceeded);

                            BZNotifications.show(context,
                                    BZNotifications.NOTIFY_PUSH_FREE_WARNONG,
                                    message,
                                    R.drawable.ic_stat_warning,
                                    R.drawable.ic_action_action_info_outline_dark,
                                    R.string.context_menu_group_help,
                                    R.string.helplink_manual_versions);
                        }
                    }
                    else
                        Event.write(databaseHelper, R.string.events_notification_package_not_allowed, Event.EVENT_NOTIFICATION);
                }

                // Closed on every path past the package check, including when nothing was
                // imported.
                databaseHelper.close();
            }
        }
    }

    public static String formatSourceName(int source)
    {
        String result = "";

        switch (source)
        {
            case SOURCE_NOTIFICATION:
                result = "Notification"; // android.app.Notification
                break;
            case SOURCE_ACCESSIBILITY_NOTIFICATION:
                result = "Accessibilty notification"; // android.app.Notification
                break;
            case SOURCE_ACCESSIBILITY_TOAST:
                result = "Accessibilty toast"; // android.widget.Toast
                break;
            default:
                result = "Unknown source";
        }

        return result;
    }
}
