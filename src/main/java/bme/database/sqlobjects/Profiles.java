/*
 * Defines the Profiles table and how its rows are listed and kept in step with background work.
 * getCreateTableQuery builds the table's DDL. getSelectQuery builds the listing SELECT from a
 * fixed column list, an optional caller filter, an active-only limit for one adapter, and ordering
 * by name. After every save or delete, the alarm handled by BZProfiles is set or cancelled again,
 * and on Android N and later the Scheduler jobs are rescheduled or cancelled too, so profile
 * changes reach that background work.
 */
package bme.database.sqlobjects;

import android.content.Intent;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZProfiles;

public class Profiles extends BZNamedObjects {
	public Profiles() {
		super();
		// The base class keeps this name in mTableName, which getCreateTableQuery uses as the
		// table name.
		setTableName("Profiles");
	}

	static Intent intentAlarm;

	@Override
	public String getCreateTableQuery() {
		// Flag columns are plain INTEGERs, and only Profiles_Active has a default, which is 0.
		// Currencies_ID, ExchangeRatesSources_ID and DropboxBackupPermanentTypes_ID reference
		// other tables.
		return "CREATE TABLE `" + mTableName + "`(" + mIdFieldName +
				" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + getNameFieldName() +
				" VARCHAR(400) NOT NULL, " +
				" Profiles_Active INTEGER NOT NULL DEFAULT 0, " +
				"Currencies_ID INTEGER REFERENCES Currencies, " +
				" ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources, " +
				" Profiles_LoadExhangeRatesWhenWiFiConnection  INTEGER, " +
				" Profiles_LoadExhangeRatesWhenOtherConnection INTEGER, " +

				" Profiles_UseBackupEncryption INTEGER, " +
				" Profiles_BackupEncryptionPassword VARCHAR(200), " +

				" Profiles_UseDropboxBackup  INTEGER, Profiles_SaveDropboxBackupSince  INTEGER, DropboxBackupPermanentTypes_ID INTEGER REFERENCES PermanentTypes, Profiles_UseDropboxSyncWhenWiFiConnection   INTEGER, Profiles_UseDropboxSyncWhenOtherConnection  INTEGER, Profiles_UsePaymentNotifications   INTEGER, Profiles_PaymentNotificationsDays  INTEGER, Profiles_UseIncomeRingtoneOnSMSPush  INTEGER, Profiles_IncomeRingtonePathOnSMSPush  VARCHAR(500), Profiles_UseOutcomeRingtoneOnSMSPush  INTEGER, Profiles_OutcomeRingtonePathOnSMSPush VARCHAR(500), Profiles_UseOtherRingtoneOnSMSPush  INTEGER, Profiles_OtherRingtonePathOnSMSPush VARCHAR(500), Profiles_UseTransferRingtoneOnSMSPush  INTEGER, Profiles_TransferRingtonePathOnSMSPush  VARCHAR(500), Profiles_AccessLockPattern VARCHAR(200), " +
				" Profiles_UseSMSReceiver INTEGER, " +
				" Profiles_UseDataExchange INTEGER, " +
				" Profiles_UseSMSTunesExchangeWhenWiFiConnection  " +
				" INTEGER, Profiles_UseSMSTunesExchangeWhenOtherConnection  INTEGER" +
				")"

				;
	}

	@Override
	protected String getSelectQuery(DatabaseHelper sdah, BZEditable bzeMasterObject, String sAdapterClassName, String sFilterWithoutParentFilter) {
		String query =
				"SELECT  P.Profiles_ID, " +
						"P.Profiles_Name, " +
						"P.Profiles_Active, " +
						"P.Currencies_ID,  " +
						"P.ExchangeRatesSources_ID, " +
						"P.Profiles_LoadExhangeRatesWhenWiFiConnection, " +
						"P.Profiles_LoadExhangeRatesWhenOtherConnection, " +
						"P.Profiles_UseBackupEncryption, " +
						"P.Profiles_BackupEncryptionPassword, " +
						"P.Profiles_UseDropboxBackup, " +
						"P.Profiles_SaveDropboxBackupSince, " +
						"P.DropboxBackupPermanentTypes_ID, " +
						"P.Profiles_UseDropboxSyncWhenWiFiConnection, " +
						"P.Profiles_UseDropboxSyncWhenOtherConnection, " +
						"P.Profiles_UsePaymentNotifications, " +
						"P.Profiles_PaymentNotificationsDays, " +

						"P.Profiles_UseIncomeRingtoneOnSMSPush,  " +
						"P.Profiles_UseOutcomeRingtoneOnSMSPush,  " +
						"P.Profiles_UseTransferRingtoneOnSMSPush,  " +
						"P.Profiles_UseOtherRingtoneOnSMSPush,  " +
						"P.Profiles_IncomeRingtonePathOnSMSPush,  " +
						"P.Profiles_OutcomeRingtonePathOnSMSPush, " +
						"P.Profiles_TransferRingtonePathOnSMSPush, " +
						"P.Profiles_OtherRingtonePathOnSMSPush,  " +

						"P.Profiles_AccessLockPattern, " +

						"P.Profiles_UseSMSReceiver, " +
						"P.Profiles_PackagesForNotificationsReceiver, " +
						"P.Profiles_UseDataExchange, " +
						"P.Profiles_UseNegativeAmountForNewTransactions, " +

						"P.Profiles_UseSMSTunesExchangeWhenWiFiConnection, " +
						"P.Profiles_UseSMSTunesExchangeWhenOtherConnection,  " +

						"P.Profiles_UseDropdownCompletionSuggestions " +

						" FROM Profiles P WHERE 1 = 1 ";

		// WHERE 1 = 1 lets each extra condition start with AND. The caller's filter is appended as
		// is, and a null or empty filter adds nothing.
		if(sFilterWithoutParentFilter != null && !sFilterWithoutParentFilter.isEmpty())
			query =  query  + " AND " + sFilterWithoutParentFilter;

		// sAdapterClassName must not be null because equals is called on it. Only the exact name
		// "BZObjectAdapter" limits the list to active profiles. Example: filter "P.Profiles_ID =
		// 3" with that adapter gives "... WHERE 1 = 1  AND P.Profiles_ID = 3 AND P.Profiles_Active
		// = 1 ORDER BY" plus the name field.
		if(sAdapterClassName.equals("BZObjectAdapter"))
			query =  query  + " AND P.Profiles_Active = 1";

		query =  query  + " ORDER BY " + getNameFieldName();

		return query;
	}

	@Override
	public void afterSave(DatabaseHelper sdah) {
		// The alarm is set or cancelled first, on every API level. Job scheduling runs only on API
		// 24 (N) and above, so on older devices only the alarm call runs.
		BZProfiles.setOrCancelAlarm(sdah);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Scheduler.scheduleOrCancelJobs(sdah.getContext(), true);
		}
	}

	@Override
	protected void afterDelete(DatabaseHelper sdah, boolean bIsSelectedForDelete) {
		// Does the same as afterSave, so deleting a profile also updates the alarm and the
		// scheduled jobs.
		BZProfiles.setOrCancelAlarm(sdah);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Scheduler.scheduleOrCancelJobs(sdah.getContext(), true);
		}
	}

	@Override
	protected String getTableAliasForField(String sField) {
		// Every field maps to alias P, matching "FROM Profiles P" in getSelectQuery.
		return "P";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_profiles;
	}
}
