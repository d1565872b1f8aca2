/*
 * Decides whether SMS template exchange may run, limits saving to once a day with a timestamp in
 * shared preferences, supplies the local templates to share, and pulls remote templates to apply
 * or announce. isExchangeAllowed and isSaveAllowed gate a background run, and
 * setLastSaveDateInMillis records it. getShareableObjects installs a query listener that selects
 * only templates tied to accounts with recent SMS-bearing transactions, and a mapping listener
 * that attaches each template's sender addresses. update downloads and synchronizes the remote
 * list, saves it to the database and rewrites the local XML file. checkUpdatesAndNotify does the
 * same download but only shows a notification offering to apply it.
 */
package bme.service.share;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.SMSTunes;
import bme.utils.android.BZMarkets;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZNetwork;
import bme.utils.io.BZProfiles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//Класс - источник информации о шаблонах SMS
public class ShareablePackageSMSTunes extends BZShareablePackage {

    // ПАРАМЕТРЫ
    private static final String LASTSAVE_KEY = "LastSave";
    /**
     * A template is offered for sharing only if one of its accounts has an SMS-bearing transaction
     * dated within this many months back from today.
     */
    private static final int MONTHS_COUNT = 12; // Кол-во месяцев в которых производится поиск SMS
    /**
     * Name of the private SharedPreferences file that holds the LASTSAVE_KEY timestamp.
     */
    private static final String PREFERENCES_KEY = "SMSTunesExchange";


    // Проверяет сетевое подключение при необходимости обмена шаблонами SMS без участия пользователя
    public static boolean isExchangeAllowed(Context context) {
        // A null result means there is no active network, so exchange is refused.
        NetworkInfo ni = BZNetwork.getNetworkInfo(context);

        if (ni == null) {
            return false;
        }

        if (!ni.isConnected()) {
            return false;
        }

        // The helper is opened only to read the active profile, and it is closed on both of the
        // return paths that follow.
        DatabaseHelper db = new DatabaseHelper(context);
        Profile profile = BZProfiles.getActiveProfile(db);

        // An active profile with a non-positive ID stops the exchange, because its exchange
        // settings cannot be used.
        if (profile.getID() <= 0) {
            db.close();
            return false;
        }

        // Если подключены к WiFi сети и используется WiFi сеть для обмена шаблонами SMS, то используем эти шаблоны
        boolean result = (BZNetwork.isWiFiNetworkConnected(ni) && profile.getUseSMSTunesExchangeWhenWiFiConnection());

        // Если подключены к мобильной сети и разрешён обмен шаблонами SMS через другие сети, используем их
        if (!result) {
            // For example, on a mobile network with the other-connection flag off, both checks are
            // false and the method returns false.
            result = BZNetwork.isMobileNetworkConnected(ni) && profile.getUseSMSTunesExchangeWhenOtherConnection();
        }

        db.close();

        return result;

    }


    // Проверяет, можно ли сохранять шаблоны (не чаще раза в сутки)
    public static boolean isSaveAllowed(Context context) {
        // When no save has been recorded yet, the default of 0 makes the difference huge, so the
        // first run is allowed.
        long lastSave = getLastSaveDateInMillis(context);

        Date now = new Date();
        long today = now.getTime();

        // 86400000 ms is 24 hours, and the comparison is strict, so exactly 24 hours after the
        // last save is still refused. A clock set back gives a negative difference, which also
        // refuses.
        return (today - lastSave) > 86400000L;

    }

    // Последняя дата сохранения
    private static long getLastSaveDateInMillis(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(LASTSAVE_KEY, 0);
    }

    /**
     * Stamps the current time. It is called after an upload so that isSaveAllowed blocks the next
     * one for a day.
     */
    public static void setLastSaveDateInMillis(Context context) {
        Date now = new Date();

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LASTSAVE_KEY, now.getTime());
        // commit writes synchronously, so the stamp is in place before the caller goes on to check
        // for updates.
        editor.commit();

    }


    public ShareablePackageSMSTunes(Context context) {
        super(context);
    }

    @Override
    protected BZObjects getShareableObjects() {
        // The default selection is replaced so that only templates actually in use are shared,
        // each with its sender addresses filled in.
        ShareableSMSTunes shareableSMSTune = new ShareableSMSTunes();
        shareableSMSTune.setSQLQueryListener(new BZObjectsSQLQueryListener() {
            @Override
            public String createSelectQuery(BZObjects entity, String filter) {
                // US locale keeps the digits ASCII. Both bounds become unquoted eight-digit
                // year-month-day numbers, compared numerically with Transactions_Date.
                SimpleDateFormat sdf_date = new SimpleDateFormat("yyyyMMdd", Locale.US);
                Date now = new Date();

                Calendar calendar = Calendar.getInstance();
                // The lower bound is today minus MONTHS_COUNT months, and the upper bound is now.
                calendar.add(Calendar.MONTH, -MONTHS_COUNT);

                // The filter argument is ignored. The IN subquery returns a template once even
                // when several accounts or transactions use it, and BETWEEN includes both end
                // dates.
                return "SELECT S.SMSTunes_ID, " +
                    " 		S.SMSTunes_Name, " +
                    " 		S.SMSTunes_IncomeWords,   " +
                    " 		S.SMSTunes_OutcomeWords,  " +
                    " 		S.SMSTunes_FailWords,  " +
                    " 		S.SMSTunes_TransferWords, " +
                    " 		S.SMSTunes_NoBalanceWords, " +
                    " 		S.SMSTunes_OnlyBalanceWords, " +
                    " 		S.SMSTunes_DecimalSeparator, " +
                    " 		S.SMSTunes_ValuePosition, " +
                    " 		S.SMSTunes_BalancePosition, " +
                    " 		S.SMSTunes_CurrencyMayBeOmitted, " +
                    " 		S.SMSTunes_CurrencyLeftAligned, " +
                    " 		S.SMSTunes_Sources, " +
                    " 		S.SMSTunes_ExternID, " +
                    " 		S.SMSTunes_ExternVersion " +
                    " FROM SMSTunes S " +
                    " WHERE " +
                    " 		S.SMSTunes_ID IN " +
                    "			(" +

                    "				SELECT A.SMSTunes_ID " +
                    "				  FROM Transactions T " +
                    "			      	JOIN Accounts A  " +
                    "						ON (A.Accounts_ID = T.Accounts_ID)" +
                    "				 WHERE T.Transactions_ShortMessage IS NOT NULL " +
                    "				       AND T.Transactions_ShortMessage <> ''" +
                    "					   AND T.Transactions_Date BETWEEN " + sdf_date.format(calendar.getTimeInMillis()) + " AND " + sdf_date
                    .format(now.getTime())

                    + "           )";
            }
        });

        // Each row is mapped in two steps: the ordinary column mapping, then a further query for
        // sender addresses.
        shareableSMSTune.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject sqlObject, Cursor cursor, DatabaseHelper databaseHelper, boolean nested) {
                // Columns are mapped first so that getID is set before fillAddresses builds its
                // per-template query.
                sqlObject.setAsObjectFromResultSet(cursor, databaseHelper, nested);

                ((ShareableSMSTune) sqlObject).fillAddresses(databaseHelper);
            }

            // Nested objects are not mapped for shareable templates.
            @Override
            public void onMapNested(BZObject sqlObject, DatabaseHelper databaseHelper, String objectName, BZObject nestedSqlObject, long nestedObjectID,
                boolean nested) {
            }
        });

        return shareableSMSTune;
    }

    // Поиск в списке по адресам
    public ShareableSMSTune findByAddresses(ArrayList<String> addresses) {
        // This is a linear scan that returns the first template sharing at least one address with
        // the argument, or null if none matches.
        for (BZObject bzObject : getObjects().getObjects()) {
            ShareableSMSTune shareableSMSTune = (ShareableSMSTune) bzObject;
            if (shareableSMSTune.isAddressesEqual(addresses)) {
                return shareableSMSTune;
            }
        }
        return null;
    }

    // Обновление
    public static void update(Context context) {

        // A null result, such as from a failed download, ends the update with nothing changed.
        CountrySMSTunes allTemplatesObj = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS, CountrySMSTunes.SHAREABLE_FILENAME);
        if (allTemplatesObj == null) {
            return;
        }
        // An empty list is passed as the target of synchronize, and its count afterwards decides
        // whether anything is saved. The other two fresh instances are passed as its remaining
        // arguments.
        CountrySMSTunes allTemplates = new CountrySMSTunes();
        allTemplatesObj.synchronize(context, allTemplates, new CountrySMSTunes(), new CountrySMSTunes());

        if (allTemplates.getCount() > 0) {

            // Every child is marked checked so that saveChecked writes all of the synchronized
            // templates.
            allTemplates.setChildrenChecked(true);
            DatabaseHelper db = new DatabaseHelper(context);
            ShareableSMSTunes shareableSMSTunes = allTemplates.convertToShareableSMSTunes(true, false);
            shareableSMSTunes.saveChecked(db);
            // The database is closed after saving. The later steps only prepare the objects and
            // write the file.
            db.close();
            shareableSMSTunes.prepareForBackup(true);

            // Loads the XML file written by the previous update from the app's files directory.
            // The result is null when there is none.
            CountrySMSTunes oldAllTemplates = CountrySMSTunes.loadFromFile(context.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);

            if (oldAllTemplates != null) {
                ShareableSMSTunes oldShareableSMSTunes = oldAllTemplates.convertToShareableSMSTunes(false, false);
                // Older entries that are not already present are kept, so the rewritten file grows
                // rather than losing templates.
                shareableSMSTunes.addUnique(oldShareableSMSTunes);
            }

            // Overwrites the file under the same name that the next update reads back as the old
            // list.
            shareableSMSTunes.saveToXMLFile(context.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);

        }

    }

    // Проверка обновлений для информации в уведомлении
    public static void checkUpdatesAndNotify(Context context) {

        CountrySMSTunes allTemplatesObj = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS, CountrySMSTunes.SHAREABLE_FILENAME);
        if (allTemplatesObj == null) {
            return;
        }
        CountrySMSTunes allTemplates = new CountrySMSTunes();
        allTemplatesObj.synchronize(context, allTemplates, new CountrySMSTunes(), new CountrySMSTunes());

        if (allTemplates.getCount() > 0) {

            // The synchronized template names are joined with ", " and become the notification's
            // detail text, while the count goes into the title text.
            String names = allTemplates.getChildrenNames(100, false, ", ");

            String text = String.format(context.getString(R.string.notify_smstunes_import_updates_available), allTemplates.getChildrenCount());

            // Tapping the notification opens the named-objects list for the SMSTunes class, which
            // is passed by name in the className extra.
            Intent notificationIntent = new Intent(context, NamedObjectsActivity.class);
            notificationIntent.putExtra("className", SMSTunes.class.getName());
            // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
            // with these.
            PendingIntent showAlertsPendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The Apply action starts ShareableSMSTunesUpdater, which runs update and then hides
            // this notification.
            PendingIntent startUpdatePendingIntent = PendingIntent.getService(context, 1, new Intent(context, ShareableSMSTunesUpdater.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_action_done_all_dark,
                context.getText(R.string.menu_apply), startUpdatePendingIntent).build();

            // The store action is added only when a market intent can be built for this package.
            // Otherwise null is passed.
            NotificationCompat.Action action_market = null;
            Intent marketIntent = BZMarkets.getMarketIntent(context, context.getPackageName());
            if (marketIntent != null) {
                PendingIntent goToMarketPendingIntent = PendingIntent.getActivity(context, 1, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                action_market = new NotificationCompat.Action.Builder(R.drawable.ic_action_star_border_dark, context.getText(R.string.dialog_changes_positive_button),
                    goToMarketPendingIntent).build();
            }

            // The fixed notification ID lets the updater service change the icon and hide this
            // same notification later.
            BZNotifications.show(context, BZNotifications.NOTIFY_SMSTUNES_UPDATED, text, names, R.drawable.ic_stat_cloud_download, showAlertsPendingIntent,
                true, action, action_market);

        }
    }


}
