/*
 * Profile holds one settings record of the "Profiles" table: currency and exchange-rate loading,
 * backup and Dropbox sync options, payment and SMS sound notifications, the access lock pattern,
 * and input preferences. The base class turns these fields into rows through the field-to-column
 * map built in initDBFieldsMap. The backup start time is written as a "yyyyMMddHHmmss" string and
 * parsed back when a row is loaded, and the editor is told which fields are passwords, sound URIs,
 * lock patterns, multi-object or unavailable for a given type. Methods that take a DatabaseHelper
 * read a single column from the first row whose Profiles_Active is 1, returning a default when no
 * such row exists. After each save, alarms and, on newer Android versions, scheduled jobs are set
 * or cancelled to follow the stored settings.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.InstalledPackage;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZProfiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A named database object whose table name is set by every constructor except the id-taking one,
 * which leaves all fields at their Java defaults.
 */
public class Profile extends BZNamedObject {

    /**
     * Saved only as Currencies_ID; the constructors either create an empty Currency or store the
     * caller's reference.
     */
    private Currency mCurrency;
    private ExchangeRatesSource mExchangeRatesSource;
    private Boolean mActive;
    private Boolean mLoadExhangeRatesWhenWiFiConnection;
    private Boolean mLoadExhangeRatesWhenOtherConnection;
    private Boolean mUseBackupEncryption;
    private String mBackupEncryptionPassword;
    private Boolean mUseDropboxBackup;
    /**
     * Start of the Dropbox backup schedule; it is persisted as text and it is also the object that
     * getNextSaveDropboxBackupTime moves forward.
     */
    private Calendar mSaveDropboxBackupSince;
    /**
     * Supplies the day and month step that getNextSaveDropboxBackupTime adds when the scheduled
     * time of day has already passed.
     */
    private PermanentType mDropboxBackupPermanentType;
    private Boolean mUseDropboxSyncWhenWiFiConnection;
    private Boolean mUseDropboxSyncWhenOtherConnection;
    private Boolean mUsePaymentNotifications;
    /**
     * Plain int, unlike the Boolean flags, so it can never be null; every constructor that sets it
     * uses 3.
     */
    private int mPaymentNotificationsDays;
    private Boolean mUseIncomeRingtoneOnSMSPush;
    private String mIncomeRingtonePathOnSMSPush;
    private Boolean mUseOutcomeRingtoneOnSMSPush;
    private String mOutcomeRingtonePathOnSMSPush;
    private Boolean mUseTransferRingtoneOnSMSPush;
    private String mTransferRingtonePathOnSMSPush;
    private Boolean mUseOtherRingtoneOnSMSPush;
    private String mOtherRingtonePathOnSMSPush;
    /**
     * Reported both as a password field and as a lock-pattern field, so the editor can treat it in
     * either way.
     */
    private String mAccessLockPattern;
    private Boolean mUseSMSReceiver;
    private Boolean mUseDataExchange;
    private Boolean mUseSMSTunesExchangeWhenWiFiConnection;
    private Boolean mUseSMSTunesExchangeWhenOtherConnection;
    private Boolean mUseNegativeAmountForNewTransactions;
    /**
     * Multi-object field: it is persisted as the string from getIDs(), not as a single foreign
     * key.
     */
    private InstalledPackage mPackagesForNotificationsReceiver;
    private Boolean mUseDropdownCompletionSuggestions;

    /**
     * Constructor
     */
    public Profile(int id) {
    }

    /**
     * Constructor
     */
    public
    Profile() {
        // Required before any query or save, because getSelectQuery returns null when the table
        // name is empty.
        this.setTableName("Profiles");

        // Defaults shared with the other two constructors; they must stay in step, since a value
        // changed here alone would differ by constructor.
        this.mCurrency = new Currency();
        this.mExchangeRatesSource = new ExchangeRatesSource();
        this.mActive = false;
        this.mLoadExhangeRatesWhenWiFiConnection = true;
        this.mLoadExhangeRatesWhenOtherConnection = false;
        this.mUseBackupEncryption = false;
        this.mBackupEncryptionPassword = "";
        this.mUseDropboxBackup = false;
        // Holds the construction time until a loaded row replaces it in setObjectFromResultSet.
        this.mSaveDropboxBackupSince = Calendar.getInstance();
        this.mDropboxBackupPermanentType = new PermanentType();
        this.mUseDropboxSyncWhenWiFiConnection = false;
        this.mUseDropboxSyncWhenOtherConnection = false;
        this.mUsePaymentNotifications = false;
        // New profiles start with a notification lead of 3 days.
        this.mPaymentNotificationsDays = 3;
        this.mUseIncomeRingtoneOnSMSPush = false;
        this.mIncomeRingtonePathOnSMSPush = "";
        this.mUseOutcomeRingtoneOnSMSPush= false;
        this.mOutcomeRingtonePathOnSMSPush = "";
        this.mUseTransferRingtoneOnSMSPush = false;
        this.mTransferRingtonePathOnSMSPush = "";
        this.mUseOtherRingtoneOnSMSPush = false;
        this.mOtherRingtonePathOnSMSPush = "";
        this.mAccessLockPattern = "";
        // Receiving SMS, completion suggestions and exchange-rate or SMS tune loading on Wi-Fi are
        // the only flags that default to true.
        this.mUseSMSReceiver = true;
        this.mUseDataExchange = false;
        this.mUseSMSTunesExchangeWhenWiFiConnection = true;
        this.mUseSMSTunesExchangeWhenOtherConnection = false;
        this.mUseNegativeAmountForNewTransactions = false;
        this.mPackagesForNotificationsReceiver = new InstalledPackage();
        this.mUseDropdownCompletionSuggestions = true;
    }

    /**
     * Constructor
     */
    public
    Profile(String name) {
        // Passes the name to the named-object base before the defaults are filled in.
        super(name);

        // Same defaults as the no-argument constructor; only the name differs.
        this.setTableName("Profiles");

        this.mCurrency = new Currency();
        this.mExchangeRatesSource = new ExchangeRatesSource();
        this.mActive = false;
        this.mLoadExhangeRatesWhenWiFiConnection = true;
        this.mLoadExhangeRatesWhenOtherConnection = false;
        this.mUseBackupEncryption = false;
        this.mBackupEncryptionPassword = "";
        this.mUseDropboxBackup = false;
        this.mSaveDropboxBackupSince = Calendar.getInstance();
        this.mDropboxBackupPermanentType = new PermanentType();
        this.mUseDropboxSyncWhenWiFiConnection = false;
        this.mUseDropboxSyncWhenOtherConnection = false;
        this.mUsePaymentNotifications = false;
        this.mPaymentNotificationsDays = 3;
        this.mUseIncomeRingtoneOnSMSPush = false;
        this.mIncomeRingtonePathOnSMSPush = "";
        this.mUseOutcomeRingtoneOnSMSPush= false;
        this.mOutcomeRingtonePathOnSMSPush = "";
        this.mUseTransferRingtoneOnSMSPush = false;
        this.mTransferRingtonePathOnSMSPush = "";
        this.mUseOtherRingtoneOnSMSPush = false;
        this.mOtherRingtonePathOnSMSPush = "";
        this.mAccessLockPattern = "";
        this.mUseSMSReceiver = true;
        this.mUseDataExchange = false;
        this.mUseSMSTunesExchangeWhenWiFiConnection = true;
        this.mUseSMSTunesExchangeWhenOtherConnection = false;
        this.mUseNegativeAmountForNewTransactions = false;
        this.mPackagesForNotificationsReceiver = new InstalledPackage();
        this.mUseDropdownCompletionSuggestions = true;
    }

    /**
     * Constructor
     */
    public
    Profile(
            String name,
            Boolean active,
            Currency currency,
            ExchangeRatesSource exchangeRatesSource,
            boolean useSMSTunesExchangeWhenOtherConnection) {
        // Used when the caller already knows the currency, rate source, active state and one
        // exchange option.
        super(name);

        this.setTableName("Profiles");

        // Stores the references passed in; a null currency or source is kept as null here.
        this.mCurrency = currency;
        this.mExchangeRatesSource = exchangeRatesSource;
        this.mActive = active;
        this.mLoadExhangeRatesWhenWiFiConnection = true;
        this.mLoadExhangeRatesWhenOtherConnection = false;
        this.mUseBackupEncryption = false;
        this.mBackupEncryptionPassword = "";
        this.mUseDropboxBackup = false;
        this.mSaveDropboxBackupSince = Calendar.getInstance();
        this.mDropboxBackupPermanentType = new PermanentType();
        this.mUseDropboxSyncWhenWiFiConnection = false;
        this.mUseDropboxSyncWhenOtherConnection = false;
        this.mUsePaymentNotifications = false;
        this.mPaymentNotificationsDays = 3;
        this.mUseIncomeRingtoneOnSMSPush = false;
        this.mIncomeRingtonePathOnSMSPush = "";
        this.mUseOutcomeRingtoneOnSMSPush= false;
        this.mOutcomeRingtonePathOnSMSPush = "";
        this.mUseTransferRingtoneOnSMSPush = false;
        this.mTransferRingtonePathOnSMSPush = "";
        this.mUseOtherRingtoneOnSMSPush = false;
        this.mOtherRingtonePathOnSMSPush = "";
        this.mAccessLockPattern = "";
        this.mUseSMSReceiver = true;
        this.mUseDataExchange = false;
        this.mUseSMSTunesExchangeWhenWiFiConnection = true;
        // The only exchange setting taken from the caller; the Wi-Fi counterpart stays at its
        // default of true.
        this.mUseSMSTunesExchangeWhenOtherConnection = useSMSTunesExchangeWhenOtherConnection;
        this.mUseNegativeAmountForNewTransactions = false;
        this.mPackagesForNotificationsReceiver = new InstalledPackage();
        this.mUseDropdownCompletionSuggestions = true;
    }

    /**
     * Maps each Java field name to its column so the base class can build ContentValues and read
     * rows; the map is a LinkedHashMap, so entries keep this insertion order.
     */
    @Override
    protected
    void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {

        // Lets the base class add its own columns, such as the name, before the profile columns
        // are added.
        super.initDBFieldsMap(dbFieldsMap);

        dbFieldsMap.put("mActive", "Profiles_Active");
        // Object-valued fields map to their foreign-key ID columns, for example mCurrency to
        // Currencies_ID.
        dbFieldsMap.put("mCurrency", "Currencies_ID");
        dbFieldsMap.put("mExchangeRatesSource", "ExchangeRatesSources_ID");
        dbFieldsMap.put("mLoadExhangeRatesWhenWiFiConnection", "Profiles_LoadExhangeRatesWhenWiFiConnection");
        dbFieldsMap.put("mLoadExhangeRatesWhenOtherConnection", "Profiles_LoadExhangeRatesWhenOtherConnection");
        dbFieldsMap.put("mUseBackupEncryption", "Profiles_UseBackupEncryption");
        dbFieldsMap.put("mBackupEncryptionPassword", "Profiles_BackupEncryptionPassword");
        dbFieldsMap.put("mUseDropboxBackup", "Profiles_UseDropboxBackup");
        // The column is written again as a formatted string in getContentValues, which replaces
        // whatever the generic step put under this key.
        dbFieldsMap.put("mSaveDropboxBackupSince", "Profiles_SaveDropboxBackupSince");
        dbFieldsMap.put("mDropboxBackupPermanentType", "DropboxBackupPermanentTypes_ID");
        dbFieldsMap.put("mUseDropboxSyncWhenWiFiConnection", "Profiles_UseDropboxSyncWhenWiFiConnection");
        dbFieldsMap.put("mUseDropboxSyncWhenOtherConnection", "Profiles_UseDropboxSyncWhenOtherConnection");
        dbFieldsMap.put("mUsePaymentNotifications", "Profiles_UsePaymentNotifications");
        dbFieldsMap.put("mPaymentNotificationsDays", "Profiles_PaymentNotificationsDays");
        dbFieldsMap.put("mUseIncomeRingtoneOnSMSPush", "Profiles_UseIncomeRingtoneOnSMSPush");
        dbFieldsMap.put("mIncomeRingtonePathOnSMSPush", "Profiles_IncomeRingtonePathOnSMSPush");
        dbFieldsMap.put("mUseOutcomeRingtoneOnSMSPush", "Profiles_UseOutcomeRingtoneOnSMSPush");
        dbFieldsMap.put("mOutcomeRingtonePathOnSMSPush", "Profiles_OutcomeRingtonePathOnSMSPush");
        dbFieldsMap.put("mUseTransferRingtoneOnSMSPush", "Profiles_UseTransferRingtoneOnSMSPush");
        dbFieldsMap.put("mTransferRingtonePathOnSMSPush", "Profiles_TransferRingtonePathOnSMSPush");
        dbFieldsMap.put("mUseOtherRingtoneOnSMSPush", "Profiles_UseOtherRingtoneOnSMSPush");
        dbFieldsMap.put("mOtherRingtonePathOnSMSPush", "Profiles_OtherRingtonePathOnSMSPush");
        dbFieldsMap.put("mAccessLockPattern", "Profiles_AccessLockPattern");
        dbFieldsMap.put("mUseSMSReceiver", "Profiles_UseSMSReceiver");
        dbFieldsMap.put("mUseDataExchange", "Profiles_UseDataExchange");
        dbFieldsMap.put("mUseSMSTunesExchangeWhenWiFiConnection", "Profiles_UseSMSTunesExchangeWhenWiFiConnection");
        dbFieldsMap.put("mUseSMSTunesExchangeWhenOtherConnection", "Profiles_UseSMSTunesExchangeWhenOtherConnection");
        dbFieldsMap.put("mUseNegativeAmountForNewTransactions", "Profiles_UseNegativeAmountForNewTransactions");
        dbFieldsMap.put("mPackagesForNotificationsReceiver", "Profiles_PackagesForNotificationsReceiver");
        dbFieldsMap.put("mUseDropdownCompletionSuggestions", "Profiles_UseDropdownCompletionSuggestions");
    }

    /**
     * Builds the ordered field-id to label map for the editor; the order of puts is the display
     * order.
     */
    @Override
    protected
    void initFields(Context context, String type, LinkedHashMap<String, String> objectFields) {

        // Cleared first so that a type other than "edit" or "editObjects" ends with an empty map
        // rather than keeping older entries.
        objectFields.clear();

        // The full form lists every editable field, starting with the name.
        if (type.equals("edit")) {
            objectFields.put("mName", context.getString(R.string.name));
            objectFields.put("mActive", context.getString(R.string.bz_profile_active));
            objectFields.put("mAccessLockPattern", context.getString(R.string.bz_profile_access_lock_pattern));
            objectFields.put("mUseSMSReceiver", context.getString(R.string.bz_profile_use_sms_receiver));
            objectFields.put("mPackagesForNotificationsReceiver", context.getString(R.string.bz_profile_packages_for_notifications_receiver));
            objectFields.put("mUseDataExchange", context.getString(R.string.bz_profile_use_data_exchange));
            objectFields.put("mUseNegativeAmountForNewTransactions", context.getString(R.string.bz_profile_use_negative_amount_for_new_transactions));
            objectFields.put("mCurrency", context.getString(R.string.bz_currency));
            objectFields.put("mExchangeRatesSource", context.getString(R.string.bz_exchange_rates_source));
            objectFields.put("mLoadExhangeRatesWhenWiFiConnection", context.getString(R.string.bz_profile_load_exchange_rates_when_wifi_connection));
            objectFields.put("mLoadExhangeRatesWhenOtherConnection", context.getString(R.string.bz_profile_load_exchange_rates_when_other_connection));
            objectFields.put("mUseSMSTunesExchangeWhenWiFiConnection", context.getString(R.string.bz_profile_sms_tunes_exchange_when_wifi_connection));
            objectFields.put("mUseSMSTunesExchangeWhenOtherConnection", context.getString(R.string.bz_profile_sms_tunes_exchange_when_other_connection));
            objectFields.put("mUseDropboxBackup", context.getString(R.string.bz_profile_use_dropbox_backup));
            objectFields.put("mSaveDropboxBackupSince", context.getString(R.string.bz_profile_create_dropbox_backup_since));
            objectFields.put("mDropboxBackupPermanentType", context.getString(R.string.bz_profile_dropbox_backup_permanent_type));
            objectFields.put("mUseDropboxSyncWhenWiFiConnection", context.getString(R.string.bz_profile_dropbox_sync_when_wifi_connection));
            objectFields.put("mUseDropboxSyncWhenOtherConnection", context.getString(R.string.bz_profile_dropbox_sync_when_other_connection));
            objectFields.put("mUseBackupEncryption", context.getString(R.string.bz_profile_use_backup_encryption));
            objectFields.put("mBackupEncryptionPassword", context.getString(R.string.bz_profile_backup_encryption_password));
            objectFields.put("mUseDropdownCompletionSuggestions", context.getString(R.string.bz_profile_use_dropdown_completion_suggestions));
            objectFields.put("mUsePaymentNotifications", context.getString(R.string.bz_profile_use_payment_notifications));
            objectFields.put("mPaymentNotificationsDays", context.getString(R.string.bz_profile_payment_notifications_days));
            objectFields.put("mUseIncomeRingtoneOnSMSPush", context.getString(R.string.interface_income));
            // All four ringtone paths share one label; the sound kind is shown by the preceding
            // flag label instead.
            objectFields.put("mIncomeRingtonePathOnSMSPush", context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            objectFields.put("mUseOutcomeRingtoneOnSMSPush", context.getString(R.string.interface_outcome));
            objectFields.put("mOutcomeRingtonePathOnSMSPush", context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            objectFields.put("mUseTransferRingtoneOnSMSPush", context.getString(R.string.interface_transfer));
            objectFields.put("mTransferRingtonePathOnSMSPush", context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            objectFields.put("mUseOtherRingtoneOnSMSPush", context.getString(R.string.interface_other));
            objectFields.put("mOtherRingtonePathOnSMSPush", context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
        } else if (type.equals("editObjects")) {
            objectFields.put("mActive", context.getString(R.string.bz_profile_active));
            objectFields.put("mCurrency", context.getString(R.string.bz_currency));
            objectFields.put("mExchangeRatesSource", context.getString(R.string.bz_exchange_rates_source));
            objectFields.put("mLoadExhangeRatesWhenWiFiConnection", context.getString(R.string.bz_profile_load_exchange_rates_when_wifi_connection));
            objectFields.put("mLoadExhangeRatesWhenOtherConnection", context.getString(R.string.bz_profile_load_exchange_rates_when_other_connection));
        }
    }

    /**
     * Keys are field ids paired with section titles; unlike initFields this map is not cleared and
     * the type argument is not consulted.
     */
    @Override
    protected
    void initSections(Context context, String type, LinkedHashMap<String, String> objectSections) {

        objectSections.put("mExchangeRatesSource", context.getString(R.string.section_foreign_exchange_rates));
        objectSections.put("mUseSMSTunesExchangeWhenWiFiConnection", context.getString(R.string.section_sms_tunes_exchange));
        objectSections.put("mUseDropboxBackup", context.getString(R.string.section_backup));
        objectSections.put("mUsePaymentNotifications", context.getString(R.string.section_notifications));
        objectSections.put("mUseIncomeRingtoneOnSMSPush", context.getString(R.string.section_sound_notifications));
        objectSections.put("mUseDropdownCompletionSuggestions", context.getString(R.string.section_dropdown_settings));
    }

    /**
     * Full save: every mapped field goes through the base step, then the backup start time is
     * added as a locale-independent timestamp string.
     */
    @Override
    protected
    void getContentValues(ContentValues contentValues) {
        // Locale.US keeps the digits ASCII whatever the device language; a time of 09:05:07 ends
        // in "090507".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(contentValues);
        // ContentValues.put replaces any value the base step stored under this key.
        String date = format.format(this.mSaveDropboxBackupSince.getTime());
        contentValues.put("Profiles_SaveDropboxBackupSince", date);
    }

    /**
     * Partial save: only the listed fields are written.
     */
    @Override
    protected
    void getContentValues(ContentValues contentValues, ArrayList<String> fieldsToSave) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(contentValues, fieldsToSave);

        // The timestamp is written when its field is listed or when every field counts as
        // modified; otherwise the column is left out of the update.
        if (fieldsToSave.indexOf("mSaveDropboxBackupSince") != -1 || isAllFieldsModified()) {
            String date = format.format(this.mSaveDropboxBackupSince.getTime());
            contentValues.put("Profiles_SaveDropboxBackupSince", date);
        }
    }

    /**
     * Selects every profile column of one row by id; the id is appended as a number, so no
     * argument binding is needed.
     */
    @Override
    protected
    String getSelectQuery(long objectID) {
        // Returns null instead of SQL when no table name has been set.
        return this.mTableName != "" ?
                "SELECT  P.Profiles_ID" +
                        ", P.Profiles_Name" +
                        ", P.Profiles_Active" +
                        ", P.Currencies_ID" +
                        ", " + " P.ExchangeRatesSources_ID" +
                        ", P.Profiles_LoadExhangeRatesWhenWiFiConnection" +
                        ", P.Profiles_LoadExhangeRatesWhenOtherConnection" +
                        ", P.Profiles_UseBackupEncryption" +
                        ", P.Profiles_BackupEncryptionPassword" +
                        ", P.Profiles_UseDropboxBackup" +
                        ", P.Profiles_SaveDropboxBackupSince" +
                        ", P.DropboxBackupPermanentTypes_ID" +
                        ", P.Profiles_UseDropboxSyncWhenWiFiConnection" +
                        ", P.Profiles_UseDropboxSyncWhenOtherConnection" +
                        ", P.Profiles_UsePaymentNotifications" +
                        ", P.Profiles_PaymentNotificationsDays" +
                        ", P.Profiles_UseIncomeRingtoneOnSMSPush" +
                        ", " + " P.Profiles_UseOutcomeRingtoneOnSMSPush" +
                        ", " + " P.Profiles_UseTransferRingtoneOnSMSPush" +
                        ", " + " P.Profiles_UseOtherRingtoneOnSMSPush" +
                        ", " + " P.Profiles_IncomeRingtonePathOnSMSPush" +
                        ", " + " P.Profiles_OutcomeRingtonePathOnSMSPush" +
                        ", P.Profiles_TransferRingtonePathOnSMSPush" +
                        ", P.Profiles_OtherRingtonePathOnSMSPush" +
                        ", " + " P.Profiles_AccessLockPattern" +
                        ", P.Profiles_UseSMSReceiver" +
                        ", P.Profiles_PackagesForNotificationsReceiver" +
                        ", P.Profiles_UseDataExchange" +
                        ", P.Profiles_UseNegativeAmountForNewTransactions" +
                        ", P.Profiles_UseSMSTunesExchangeWhenWiFiConnection" +
                        ", P.Profiles_UseSMSTunesExchangeWhenOtherConnection" +
                        ", P.Profiles_UseDropdownCompletionSuggestions" +
                        " FROM Profiles P" +
                        " WHERE P.Profiles_ID = " + objectID :
                null;
    }

    /**
     * Fills the object from the current cursor row after the base class reads its own columns.
     */
    @Override
    public
    void setObjectFromResultSet(Cursor resultSet, DatabaseHelper openHelper, Boolean shortSQL) {
        // The base class is called first so that shared columns are set before the
        // profile-specific ones.
        super.setObjectFromResultSet(resultSet, openHelper, shortSQL);

        // Short queries are expected to lack Profiles_Active, so it is read only for full selects;
        // the stored value is 1 for active.
        if (!shortSQL) {
            this.mActive = resultSet.getInt(resultSet.getColumnIndex("Profiles_Active")) == 1;
        }

        // The timestamp column is read in both short and full modes.
        String strSaveDropboxBackupSinceTime = resultSet.getString(resultSet.getColumnIndex("Profiles_SaveDropboxBackupSince"));

        // Without a helper there is no date format to parse with, so the constructor default
        // stays; an empty or null column is skipped for the same reason.
        if (openHelper != null && strSaveDropboxBackupSinceTime != null && !strSaveDropboxBackupSinceTime.isEmpty()) {

            // Starts as the current time, so a parse failure leaves this value in place and it is
            // still assigned below.
            Date saveDropboxBackupSince = new Date();

            try {
                // Parses with the helper's database date-time format, not the format used in
                // getContentValues.
                saveDropboxBackupSince = (openHelper.getDatabaseDateTimeFormat()).parse(strSaveDropboxBackupSinceTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Updates the existing Calendar in place rather than replacing it.
            this.mSaveDropboxBackupSince.setTime(saveDropboxBackupSince);
        }
    }

    /**
     * Display name with a marker for the active profile.
     */
    @Override
    public
    String getName() {
        // An active profile named "Home" shows as "Home" followed by a space and the character
        // 0x2713; an inactive one shows just "Home".
        String activeMark = this.mActive ? " " + (char)0x2713 : "";
        return this.mName + activeMark;
    }

    public Boolean getActive() {
        return mActive;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public ExchangeRatesSource getExchangeRatesSource() {
        return mExchangeRatesSource;
    }

    public Boolean getLoadExhangeRatesWhenWiFiConnection() {
        return mLoadExhangeRatesWhenWiFiConnection;
    }

    public Boolean getLoadExhangeRatesWhenOtherConnection() {
        return mLoadExhangeRatesWhenOtherConnection;
    }

    public Boolean getUseBackupEncryption() {
        return mUseBackupEncryption;
    }

    public String getBackupEncryptionPassword() {
        return mBackupEncryptionPassword;
    }

    public Boolean getUseDropboxSyncWhenWiFiConnection() {
        return mUseDropboxSyncWhenWiFiConnection;
    }

    public Boolean getUseDropboxSyncWhenOtherConnection() {
        return mUseDropboxSyncWhenOtherConnection;
    }

    public Boolean getUsePaymentNotifications() {
        return mUsePaymentNotifications;
    }

    /**
     * Days of lead time for payment notifications, 3 unless changed.
     */
    public int getPaymentNotificationsDays() {
        return mPaymentNotificationsDays;
    }

    public Boolean getUseIncomeRingtoneOnSMSPush() {
        return mUseIncomeRingtoneOnSMSPush;
    }

    public String getIncomeRingtonePathOnSMSPush() {
        return mIncomeRingtonePathOnSMSPush;
    }

    public Boolean getUseOutcomeRingtoneOnSMSPush() {
        return mUseOutcomeRingtoneOnSMSPush;
    }

    public String getOutcomeRingtonePathOnSMSPush() {
        return mOutcomeRingtonePathOnSMSPush;
    }

    public Boolean getUseTransferRingtoneOnSMSPush() {
        return mUseTransferRingtoneOnSMSPush;
    }

    public String getTransferRingtonePathOnSMSPush() {
        return mTransferRingtonePathOnSMSPush;
    }

    public Boolean getUseOtherRingtoneOnSMSPush() {
        return mUseOtherRingtoneOnSMSPush;
    }

    public String getOtherRingtonePathOnSMSPush() {
        return mOtherRingtonePathOnSMSPush;
    }

    /**
     * Returns this instance's value, which may differ from the active profile's value returned by
     * the overload below.
     */
    public String getAccessLockPattern() {
        return mAccessLockPattern;
    }
    /**
     * Reads the lock pattern of the active profile directly from the database, whatever profile
     * this object holds.
     */
    public String getAccessLockPattern(DatabaseHelper openHelper) {
        String result = "";

        // No LIMIT clause; if several rows were active, the first row the cursor returns decides
        // the result.
        Cursor resultSet = getCursor(openHelper, " SELECT P.Profiles_AccessLockPattern" +
                "   FROM Profiles P" +
                "   WHERE P.Profiles_Active = 1 ", new String[]{});

        // A null cursor or an empty result leaves the default empty string.
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getString(0);
            }

            // The cursor is closed before the database so the database is not closed while rows
            // are still being read.
            resultSet.close();
            closeDatabase(openHelper);
        }

        return result;
    }

    public void setAccessLockPattern(String accessLockPattern) {
        this.mAccessLockPattern = accessLockPattern;
    }

    /**
     * Active profile's suggestion setting; defaults to true when no active row is found, matching
     * the constructor default.
     */
    public Boolean getUseDropdownCompletionSuggestions(DatabaseHelper openHelper) {
        Boolean result = true;

        Cursor resultSet = getCursor(openHelper, " SELECT P.Profiles_UseDropdownCompletionSuggestions" +
                "   FROM Profiles P" +
                "   WHERE P.Profiles_Active = 1 ", new String[]{});

        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                // The flag is stored as an integer, and only the value 1 counts as true.
                result = resultSet.getInt(0) == 1;
            }

            resultSet.close();
            closeDatabase(openHelper);
        }

        return result;
    }

    /**
     * Active profile's currency id, or 0 when there is no active profile or the cursor is null.
     */
    public long getCurrencyId(DatabaseHelper openHelper) {
        long result = 0L;

        Cursor resultSet = getCursor(openHelper, " SELECT P.Currencies_ID" +
                "   FROM Profiles P" +
                "   WHERE P.Profiles_Active = 1 ", new String[]{});

        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getLong(0);
            }

            resultSet.close();
            closeDatabase(openHelper);
        }

        return result;
    }

    public Boolean getUseDropdownCompletionSuggestions() {
        return mUseDropdownCompletionSuggestions;
    }
    public Boolean getUseSMSReceiver() {
        return mUseSMSReceiver;
    }

    /**
     * Returns the selected package IDs as the single string stored in the column.
     */
    public String getPackagesForNotificationsReceiver() { return mPackagesForNotificationsReceiver.getIDs(); }
    /**
     * Reads the active profile's package string; this one closes only the cursor and does not call
     * closeDatabase.
     */
    public String getPackagesForNotificationsReceiver(DatabaseHelper openHelper) {

        String result = "";

        Cursor resultSet = getCursor(openHelper, " SELECT P.Profiles_PackagesForNotificationsReceiver" +
                "   FROM Profiles P" +
                "   WHERE P.Profiles_Active = 1 ", new String[]{});

        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                // Returns the raw column string without splitting it into package IDs.
                result = resultSet.getString(0);
            }

            resultSet.close();
        }

        return result;
    }

    public Boolean getUseDataExchange() {
        return mUseDataExchange;
    }

    public Boolean getUseNegativeAmountForNewTransactions() {
        return mUseNegativeAmountForNewTransactions;
    }
    /**
     * Returns a primitive boolean that is false when there is no active row, unlike the Boolean
     * field getter above.
     */
    public boolean getUseNegativeAmountForNewTransactions(DatabaseHelper openHelper) {

        boolean result = false;

        Cursor resultSet = getCursor(openHelper, " SELECT P.Profiles_UseNegativeAmountForNewTransactions" +
                "   FROM Profiles P" +
                "   WHERE P.Profiles_Active = 1 ", new String[]{});

        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getInt(0) == 1;
            }

            resultSet.close();
            closeDatabase(openHelper);
        }

        return result;
    }

    public Boolean getUseSMSTunesExchangeWhenWiFiConnection() {
        return mUseSMSTunesExchangeWhenWiFiConnection;
    }

    public Boolean getUseSMSTunesExchangeWhenOtherConnection() {
        return mUseSMSTunesExchangeWhenOtherConnection;
    }

    /**
     * Both the backup password and the lock pattern are treated as secret fields by the editor.
     */
    @Override
    public
    boolean isPasswordField(String fieldID) {
        return fieldID.equals("mBackupEncryptionPassword") || fieldID.equals("mAccessLockPattern");
    }

    /**
     * The four ringtone path fields are edited as sound URIs, while their paired flags are
     * ordinary booleans.
     */
    @Override
    public
    boolean isSoundUriField(String fieldID) {
        return fieldID.equals("mIncomeRingtonePathOnSMSPush") ||
                fieldID.equals("mOutcomeRingtonePathOnSMSPush") ||
                fieldID.equals("mTransferRingtonePathOnSMSPush") ||
                fieldID.equals("mOtherRingtonePathOnSMSPush");
    }

    @Override
    public boolean isLockPatternField(String fieldID) {
        return fieldID.equals("mAccessLockPattern");
    }

    /**
     * For type 1, the backup, Dropbox schedule and payment notification fields are reported as
     * unavailable; for any other type no field is.
     */
    @Override
    public
    boolean isUnavailableField(int type, String fieldID) {
        return type == 1 && (
                fieldID.equals("mBackupEncryptionPassword") ||
                fieldID.equals("mUseBackupEncryption") ||
                fieldID.equals("mUseDropboxBackup") ||
                fieldID.equals("mSaveDropboxBackupSince") ||
                fieldID.equals("mDropboxBackupPermanentType") ||
                fieldID.equals("mUsePaymentNotifications") ||
                fieldID.equals("mPaymentNotificationsDays")
        );
    }

    /**
     * For type 1, only the notification package field is partly available; every other case
     * returns false.
     */
    @Override
    public
    boolean isSemiUnavailableField(int type, String fieldID) {
        return type == 1 ?
                fieldID.equals("mPackagesForNotificationsReceiver") :
                false;
    }

    @Override
    public
    boolean isMultiObjectField(String fieldID) {
        return fieldID.equals("mPackagesForNotificationsReceiver");
    }

    @Override
    public
    boolean isNotificationPackagesField(String fieldID) {
        return fieldID.equals("mPackagesForNotificationsReceiver");
    }

    /**
     * Writes the package ID string under the given column; other field ids are ignored and add
     * nothing.
     */
    @Override
    protected
    void putMultiObjectContentValue(ContentValues contentValues, String fieldID, String dbField) {
        if (fieldID.equals("mPackagesForNotificationsReceiver")) {
            contentValues.put(dbField, this.mPackagesForNotificationsReceiver.getIDs());
        }
    }

    public Boolean getUseDropboxBackup() {
        return mUseDropboxBackup;
    }

    public Calendar getSaveDropboxBackupSince() {
        return mSaveDropboxBackupSince;
    }

    /**
     * Computes the next backup time by moving the stored start time onto today and stepping it
     * forward once if it is already past.
     */
    public Calendar getNextSaveDropboxBackupTime() {
        Calendar result;
        Calendar currentTime = Calendar.getInstance();

        if (this.mSaveDropboxBackupSince.before(currentTime)) {
            // result refers to the stored Calendar itself, so the changes below also change
            // mSaveDropboxBackupSince.
            result = this.mSaveDropboxBackupSince;

            // Sets only year, month and day, so the hour, minute and second from the stored start
            // are kept.
            result.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));

            // Example: a stored time of 02:00 with a current time of 10:00 is behind, so one step
            // of the permanent type's days and months is added, giving the next day at 02:00 when
            // the step is one day; at 01:00 the value stays today at 02:00.
            if (result.before(currentTime)) {
                // Days are added before months, and only one step is added, so the result can
                // still lie in the past when the start lags by more than one period.
                result.add(Calendar.DAY_OF_MONTH, mDropboxBackupPermanentType.getDays());
                result.add(Calendar.MONTH, mDropboxBackupPermanentType.getMonths());
            }
        } else {
            // A start time in the future is returned unchanged as the first backup time.
            result = this.mSaveDropboxBackupSince;
        }

        return result;
    }

    public
    PermanentType getDropboxBackupPermanentType() {
        return mDropboxBackupPermanentType;
    }

    /**
     * Adds the Dropbox account link item after the base menu items.
     */
    @Override
    public
    void onCreateOptionsMenu(Context context, Menu menu, int order) {
        super.onCreateOptionsMenu(context, menu, order);

        // The string resource id also serves as the item id, which onOptionsItemSelected compares
        // against; order + 10 places it after items using the given order.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_database_dropbox_account_link, order + 10, R.string.menu_database_dropbox_account_link), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Lets the base class handle its items first, then reports the link item as handled.
     */
    @Override
    public
    boolean onOptionsItemSelected(Activity context, MenuItem item, BZEditableAdapter objectsList) {
        boolean result = super.onOptionsItemSelected(context, item, objectsList);

        if (item.getItemId() == R.string.menu_database_dropbox_account_link) {
            linkDropboxAccount(context);
            result = true;
        }

        return result;
    }

    /**
     * Writes an empty token through BZDropbox before requesting the token or starting
     * authorisation, so this order must be kept.
     */
    private void linkDropboxAccount(Context context) {
        BZDropbox.writeAccessToken(context, "");
        BZDropbox.getAccessTokenOrAuth(context);
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_profile;
    }

    public void setUseDropdownCompletionSuggestions(boolean useDropdownCompletionSuggestions) {
        this.mUseDropdownCompletionSuggestions = useDropdownCompletionSuggestions;
    }

    /**
     * Runs after every save so that alarms and jobs match the newly stored settings.
     */
    @Override
    protected void afterSave(DatabaseHelper openHelper, boolean transferMode) {
        // The alarm is set or cancelled on every Android version.
        BZProfiles.setOrCancelAlarm(openHelper);
        // Job scheduling is called only on API level 24 (Nougat) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Scheduler.scheduleOrCancelJobs(openHelper.getContext(), true);
        }
    }

    /**
     * Adds no saving step of its own; the package selection reaches the profile row as a column
     * value through putMultiObjectContentValue.
     */
    @Override
    public void saveMultiObjects(DatabaseHelper openHelper, ArrayList<String> fieldsToSave) {

    }
}
