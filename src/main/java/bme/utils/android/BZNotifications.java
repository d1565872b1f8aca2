/*
 * Posts, replaces and cancels status-bar notifications identified by integer IDs. The shorter show
 * overloads fill in defaults and pass everything to the nine-argument show. The defaults are the
 * app label as title, no caller intent, no auto-cancel and no actions. That show builds the
 * notification with NotificationCompat and posts it through NotificationManager. Posting again
 * under the same ID replaces the shown notification, which is how setIcon swaps the icon, and hide
 * removes it. makeHelpAction builds an action that opens a URL read from a string resource.
 */
package bme.utils.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class BZNotifications {

    /**
     * Values for notificationID; showing again with one of these replaces the notification already
     * shown under it.
     */
    public static int NOTIFY_EXPENSES = 1;
    public static int NOTIFY_REVENUE = 2;
    public static int NOTIFY_EXHANGING = 3;
    public static int NOTIFY_HTTPSERVER = 4;
    public static int NOTIFY_SMSTUNES_UPDATED = 5;
    public static int NOTIFY_PUSH_FREE_WARNONG = 6;

    static public void show(Context context, int notificationID,
                            CharSequence messageText, int resIcon) {
        show(context, notificationID, messageText, BZPackages.getApplicationName(context), resIcon, null);
    }

    static public void show(Context context, int notificationID,
                            CharSequence messageText, CharSequence messageTitle, int resIcon,
                            PendingIntent pendingIntent) {

        show(context, notificationID, messageText, messageTitle, resIcon,
                pendingIntent, false);
    }

    static public void show(Context context, int notificationID,
                            CharSequence messageText, CharSequence messageTitle,
                            int resIcon, PendingIntent pendingIntent, boolean autoCancel) {

        // The nine-argument show takes the title before the text, so the two are swapped here to
        // keep each in its place.
        show(context, notificationID, messageTitle, messageText, resIcon,
                pendingIntent, autoCancel, null, null);
    }

    public static NotificationCompat.Action makeHelpAction(Context context, int resIconID, int textResId, int idHelpCaption) {
        // The resource named by idHelpCaption must hold a URL, since it is parsed as the Uri to
        // view.
        String url = context.getString(idHelpCaption);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pi = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(resIconID, context.getText(textResId), pi);
        return builder.build();
    }

    /**
     * Posts an auto-cancelling notification titled with the app label and carrying one action.
     * resIconDismiss and idDismissCaption become that action's icon and label, and tapping it
     * opens the URL from idHelpCaption.
     */
    static public void show(Context context, int notificationID,
                            CharSequence messageText, int resIcon,
                            int resIconDismiss, int idDismissCaption,
                            int idHelpCaption) {

        show(context, notificationID, BZPackages.getApplicationName(context), messageText, resIcon,
                null, true,
                makeHelpAction(context, resIconDismiss, idDismissCaption, idHelpCaption),
                null);
    }

    static public void show(Context context, int notificationID,
                            CharSequence messageTitle, CharSequence messageText,
                            int resIcon, PendingIntent pendingIntent,
                            boolean autoCancel, NotificationCompat.Action resAction,
                            NotificationCompat.Action resActionCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // With no caller intent, an empty Intent is wrapped so that setContentIntent always gets a
        // non-null value.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(resIcon);
        builder.setAutoCancel(autoCancel);
        builder.setContentTitle(messageTitle);
        builder.setContentText(messageText);
        // Texts longer than 20 characters also get BigTextStyle so they can be expanded in full. A
        // 21-character text gets the style, while a 20-character one does not. messageText must
        // not be null here.
        if (messageText.length() > 20) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(messageText));
        }
        builder.setWhen(System.currentTimeMillis());
        // A value of 0 selects none of the default sound, vibration or light effects.
        builder.setDefaults(0);
        if (resAction != null) {
            builder.addAction(resAction);
        }

        if (resActionCancel != null) {
            builder.addAction(resActionCancel);
        }
        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationID, notification);
    }

    public static void hide(Context context, int notificationID) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationID);
    }

    /**
     * Posts a new notification holding only the new small icon under the same ID. The title, text,
     * intent and actions shown before are not carried over.
     */
    public static void setIcon(Context context, int notificationID, int newResIcon) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(newResIcon);

        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationID, notification);
    }

}
