package bme.database.adapters;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Envelopes;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlexchange.Scopes;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.AppPackages;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.sqlobjects.PermanentTransactionDetails;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Profiles;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.TransactionDetails;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;
import bme.database.virtualobjects.ExchangeableTables;
import bme.service.currency.BZCurrencyUtil;
import bme.service.currency.ExchangeRatesUpdater;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The app database. Every table is created from the CREATE query of its collection class; the
 * columns the later code reads and writes but those queries lack are added afterwards. Dates are
 * stored as yyyyMMdd numbers and times as yyyyMMddHHmmss numbers. Foreign keys are enforced, so
 * the ON DELETE CASCADE references remove the dependent rows.
 *
 * The static part copies the database file to and from backups on the external storage and on
 * Dropbox, encrypted with the profile's backup password when one is given.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "budget.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Backups waiting to be moved to Dropbox; the sync uploads every file found there and deletes
	 * it afterwards.
	 */
	public static final String SD_Directory_Cloud = BZRoutes.EXTERN_DIRECTORY + "/Cloud";

	/**
	 * Actions of BZFiles.copyFile.
	 */
	private static final int COPY_BACKUP = 1;
	private static final int COPY_RESTORE = 2;

	/**
	 * Package of the collection classes named in ExchangeableTables.TABLES.
	 */
	private static final String TABLES_PACKAGE = "bme.database.sqlobjects.";

	/**
	 * Scratch table of PermanentValues.generate: one row for each date of a recurring transaction.
	 * The PermanentTransactions triggers read and then empty it.
	 */
	private static final String CREATE_TABLE_PERMANENT_VALUES =
			"CREATE TABLE `PermanentValues`(" +
			" PermanentValues_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			" PermanentValues_Date INTEGER NOT NULL, " +
			" PermanentValues_Time INTEGER NOT NULL " +
			")";

	/**
	 * Columns that the objects and queries use but the CREATE queries of the collection classes do
	 * not have: table, column, definition. Exchangeable records carry their UUID and the node they
	 * came from; archivable ones an archived flag.
	 */
	private static final String[][] ADDED_COLUMNS = {
			{"Accounts", "DefaultIncomeUnits_ID", "INTEGER REFERENCES Units"},
			{"Accounts", "DefaultOutcomeUnits_ID", "INTEGER REFERENCES Units"},
			{"Accounts", "Accounts_UUID", "TEXT"},
			{"Accounts", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"BudgetItems", "BudgetTypes_ID", "INTEGER REFERENCES BudgetTypes"},
			{"BudgetItems", "BudgetItems_IsHidden", "INTEGER NOT NULL DEFAULT 0"},
			{"BudgetItems", "BudgetItems_Archived", "INTEGER NOT NULL DEFAULT 0"},
			{"BudgetItems", "BudgetItems_UUID", "TEXT"},
			{"BudgetItems", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"BudgetTypes", "BudgetTypes_Share", "INTEGER NOT NULL DEFAULT 0"},
			{"BudgetTypes", "BudgetTypes_MarkSharedTransactions", "INTEGER NOT NULL DEFAULT 0"},
			{"BudgetTypes", "BudgetTypes_UUID", "TEXT"},
			{"BudgetTypes", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Budgets", "Budgets_IconColor", "INTEGER"},
			{"Budgets", "BudgetTypes_ID", "INTEGER REFERENCES BudgetTypes"},
			{"Budgets", "Budgets_UUID", "TEXT"},
			{"Budgets", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Contractors", "BudgetTypes_ID", "INTEGER REFERENCES BudgetTypes"},
			{"Contractors", "Contractors_IsHidden", "INTEGER NOT NULL DEFAULT 0"},
			{"Contractors", "Contractors_Archived", "INTEGER NOT NULL DEFAULT 0"},
			{"Contractors", "Contractors_UUID", "TEXT"},
			{"Contractors", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Currencies", "Currencies_UUID", "TEXT"},
			{"Currencies", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Events", "Events_Code", "VARCHAR(50)"},
			{"Events", "Events_Time", "INTEGER"},

			{"ListViewSettings", "ListViewSettings_UseFixedPeriodStart", "INTEGER NOT NULL DEFAULT 0"},
			{"ListViewSettings", "ListViewSettings_FixedPeriodStart", "INTEGER"},
			{"ListViewSettings", "ListViewSettings_PeriodStartOffset", "INTEGER NOT NULL DEFAULT 0"},
			{"ListViewSettings", "ListViewSettings_PeriodEndOffset", "INTEGER NOT NULL DEFAULT 0"},
			{"ListViewSettings", "ListViewSettings_PeriodStartMonthsOffset", "INTEGER NOT NULL DEFAULT 0"},
			{"ListViewSettings", "ListViewSettings_PeriodEndMonthsOffset", "INTEGER NOT NULL DEFAULT 0"},

			{"Nodes", "DefaultPermanentTypes_ID", "INTEGER REFERENCES PermanentTypes"},
			{"Nodes", "DefaultSMSTunes_ID", "INTEGER REFERENCES SMSTunes"},

			{"PermanentTransactions", "Units_ID", "INTEGER REFERENCES Units"},
			{"PermanentTransactions", "PermanentTransactions_Notify", "INTEGER NOT NULL DEFAULT 0"},
			{"PermanentTransactions", "PermanentTransactions_UUID", "TEXT"},
			{"PermanentTransactions", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Profiles", "Profiles_PackagesForNotificationsReceiver", "TEXT"},
			{"Profiles", "Profiles_UseNegativeAmountForNewTransactions", "INTEGER NOT NULL DEFAULT 0"},
			{"Profiles", "Profiles_UseDropdownCompletionSuggestions", "INTEGER NOT NULL DEFAULT 1"},

			{"Projects", "BudgetTypes_ID", "INTEGER REFERENCES BudgetTypes"},
			{"Projects", "Projects_IsHidden", "INTEGER NOT NULL DEFAULT 0"},
			{"Projects", "Projects_Archived", "INTEGER NOT NULL DEFAULT 0"},
			{"Projects", "Projects_UUID", "TEXT"},
			{"Projects", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"SMSTunes", "SMSTunes_CurrencyLeftAligned", "INTEGER NOT NULL DEFAULT 0"},
			{"SMSTunes", "SMSTunes_Sources", "TEXT"},
			{"SMSTunes", "SMSTunes_UUID", "TEXT"},
			{"SMSTunes", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Transactions", "Units_ID", "INTEGER REFERENCES Units"},
			{"Transactions", "Transactions_ExternID", "TEXT"},
			{"Transactions", "Nodes_ID", "INTEGER REFERENCES Nodes"},

			{"Units", "Units_IsHidden", "INTEGER NOT NULL DEFAULT 0"},
			{"Units", "Units_Archived", "INTEGER NOT NULL DEFAULT 0"},
			{"Units", "Units_UUID", "TEXT"},
			{"Units", "Nodes_ID", "INTEGER REFERENCES Nodes"},
	};

	/**
	 * The exchange rate sources that ExchangeRatesUpdater has a reader for: name, address and the
	 * currency the national bank quotes in. Without a currency the source is secondary (precious
	 * metals, crypto-currencies) and is read besides the profile's own one.
	 */
	private static final String[][] EXCHANGE_RATES_SOURCES = {
			{"European Central Bank", "http://www.ecb.int/stats/eurofxref/eurofxref-daily.xml", "EUR"},
			{"Central Bank of Russia", "http://www.cbr.ru/scripts/XML_daily.asp", "RUB"},
			{"Central Bank of Russia, precious metals", "http://www.cbr.ru/scripts/xml_metall.asp", null},
			{"National Bank of the Republic of Belarus", "http://www.nbrb.by/api/exrates/rates?periodicity=0", "BYN"},
			{"Bank of Latvia", "http://www.bank.lv/vk/ecb.xml", "EUR"},
			{"National Bank of Kazakhstan", "http://www.nationalbank.kz/rss/rates_all.xml", "KZT"},
			{"Bank of Israel", "http://www.boi.org.il/currency.xml", "ILS"},
			{"Bank of Canada", "http://www.bankofcanada.ca/valet/observations/group/FX_RATES_DAILY/json", "CAD"},
			{"National Bank of Ukraine", "http://bank.gov.ua/NBUStatService/v1/statdirectory/exchange?json", "UAH"},
			{"BitPay", "http://bitpay.com/api/rates", null},
			{"BTC-e", "http://btc-e.com/api/3", null},
			{"Poloniex", "http://poloniex.com/public?command=returnTicker", null},
	};

	private Context mContext;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * A new format on every call: the helper is shared by the UI and the loader threads, and
	 * SimpleDateFormat is not thread safe.
	 */
	public SimpleDateFormat getDatabaseDateFormat() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US);
	}

	public SimpleDateFormat getDatabaseDateTimeFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	}

	public DecimalFormat getMoneyFormat() {
		return BZAppPreferences.getMoneyFormat(mContext);
	}

	/**
	 * Exchange rates with four fixed decimals, as in the report adapters.
	 */
	public DecimalFormat getCurrencyFormat() {
		return new DecimalFormat("0.0000");
	}

	public DecimalFormat getPercantFormat() {
		return new DecimalFormat("0.00");
	}

	public DateFormatSymbols getDateFormatSymbols() {
		return DateFormatSymbols.getInstance(Locale.getDefault());
	}

	// ------------------------------ Schema ------------------------------

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// The ON DELETE CASCADE references (transactions of a recurring transaction, connections,
		// envelopes, detail lines) work only with the foreign keys switched on.
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys = ON");
		}
	}

	/**
	 * The collection classes whose CREATE query makes a table of the database.
	 */
	private static BZObjects[] getTables() {
		return new BZObjects[] {
				new Nodes(),
				new Scopes(),
				new Actions(),
				new Envelopes(),
				new ExchangeRatesSources(),
				new Currencies(),
				new BudgetTypes(),
				new Budgets(),
				new SMSTunes(),
				new BudgetItems(),
				new Projects(),
				new Units(),
				new Contractors(),
				new Accounts(),
				new PermanentTypes(),
				new PermanentTransactions(),
				new PermanentTransactionDetails(),
				new Transactions(),
				new TransactionDetails(),
				new ConnectedTransactions(),
				new Profiles(),
				new ListViewSettings(),
				new Events(),
				new AppPackages(),
				new AppNotifications()
		};
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (BZObjects table : getTables()) {
			db.execSQL(table.getCreateTableQuery());
		}
		db.execSQL(new Nodes().getCreateTableQuery_ExchangeableTables());
		db.execSQL(CREATE_TABLE_PERMANENT_VALUES);

		for (String[] column : ADDED_COLUMNS) {
			db.execSQL("ALTER TABLE `" + column[0] + "` ADD COLUMN " + column[1] + " " + column[2]);
		}

		createTriggers(db);
		insertInitialRows(db);
	}

	/**
	 * Version 1 is the first schema, so there is nothing to upgrade yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The exchangeable tables log their changes into Actions; the own triggers of the collection
	 * classes (connections, recurring transactions, actions, nodes) come with them.
	 */
	private void createTriggers(SQLiteDatabase db) {
		for (String table : ExchangeableTables.TABLES) {
			BZObjects.getInstance(TABLES_PACKAGE + table).createTriggers(db);
		}
		new ConnectedTransactions().createTriggers(db);
		new Actions().createTriggers(db);
		new Nodes().createTriggers(db);

		createPermanentTransactionDetailsTriggers(db);
	}

	/**
	 * IDs of the transactions of the recurring transaction of the NEW or OLD detail line that are
	 * dated today or later.
	 */
	private static String getTransactionsFromTodayQuery(String row) {
		return " SELECT T.Transactions_ID " +
				"   FROM Transactions T " +
				"  WHERE T.PermanentTransactions_ID = " + row + ".PermanentTransactions_ID " +
				"    AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') ";
	}

	/**
	 * The transactions of a recurring transaction get the detail lines of the recurring
	 * transaction. Its triggers make the transactions before its lines are saved, so a new line is
	 * copied into every transaction dated today or later and into the older ones whose lines do
	 * not yet add up to their amount. A changed or deleted line changes the copies dated today or
	 * later; older transactions stay as they were.
	 */
	private void createPermanentTransactionDetailsTriggers(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TRIGGER PermanentTransactionDetailsAfterInsert_01 " +
				" AFTER INSERT ON PermanentTransactionDetails " +
				" BEGIN " +
				"	INSERT INTO TransactionDetails " +
				"		( " +
				"			Transactions_ID, " +
				"			TransactionDetails_CurrencyValue, " +
				"			Projects_ID, " +
				"			BudgetItems_ID, " +
				"			Units_ID, " +
				"			TransactionDetails_Note, " +
				"			PermanentTransactionDetails_ID " +
				"		) " +
				"		SELECT " +
				"			T.Transactions_ID, " +
				"			NEW.PermanentTransactionDetails_CurrencyValue, " +
				"			NEW.Projects_ID, " +
				"			NEW.BudgetItems_ID, " +
				"			NEW.Units_ID, " +
				"			NEW.PermanentTransactionDetails_Note, " +
				"			NEW.PermanentTransactionDetails_ID " +
				"		  FROM Transactions T " +
				"		 WHERE T.PermanentTransactions_ID = NEW.PermanentTransactions_ID " +
				"		   AND NOT EXISTS (SELECT TD.TransactionDetails_ID " +
				"		                     FROM TransactionDetails TD " +
				"		                    WHERE TD.Transactions_ID = T.Transactions_ID " +
				"		                      AND TD.PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID) " +
				"		   AND (T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') " +
				"		        OR ROUND(T.Transactions_CurrencyValue - " +
				"		                 (SELECT COALESCE(SUM(TD.TransactionDetails_CurrencyValue), 0) " +
				"		                    FROM TransactionDetails TD " +
				"		                   WHERE TD.Transactions_ID = T.Transactions_ID), 6) <> 0); " +
				" END; ");

		db.execSQL(
				"CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 " +
				" AFTER UPDATE ON PermanentTransactionDetails " +
				" BEGIN " +
				"	UPDATE TransactionDetails SET " +
				"			TransactionDetails_CurrencyValue = NEW.PermanentTransactionDetails_CurrencyValue, " +
				"			Projects_ID = NEW.Projects_ID, " +
				"			BudgetItems_ID = NEW.BudgetItems_ID, " +
				"			Units_ID = NEW.Units_ID, " +
				"			TransactionDetails_Note = NEW.PermanentTransactionDetails_Note " +
				"	 WHERE PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID " +
				"	   AND Transactions_ID IN (" + getTransactionsFromTodayQuery("NEW") + "); " +
				" END; ");

		db.execSQL(
				"CREATE TRIGGER PermanentTransactionDetailsAfterDelete_01 " +
				" AFTER DELETE ON PermanentTransactionDetails " +
				" BEGIN " +
				"	DELETE FROM TransactionDetails " +
				"	 WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID " +
				"	   AND Transactions_ID IN (" + getTransactionsFromTodayQuery("OLD") + "); " +
				" END; ");
	}

	/**
	 * The rows the app needs from the first start: the local node, the exchange rate sources, the
	 * currencies and rates of the bundled rate files with the device locale's currency, a budget
	 * type with its budget and account, the active profile reading one of the sources, and the rows with ID
	 * 1 that stand for "none" (budget item, project, unit, contractor, SMS tune). The node comes
	 * first, so the triggers stamp it on the other rows; its default values point at these rows.
	 */
	private void insertInitialRows(SQLiteDatabase db) {
		Node localNode = new Node();
		localNode.setName(Build.MODEL);
		localNode.generateCode();
		localNode.setIsLocal(true);
		localNode.save(db);

		String currencyCode = BZCurrencyUtil.getDefaultCurrencyCode();
		// The profile reads the first national bank of its currency, else the first source (the ECB).
		ExchangeRatesSource exchangeRatesSource = new ExchangeRatesSource();
		boolean sourceOfCurrency = false;
		for (String[] source : EXCHANGE_RATES_SOURCES) {
			ContentValues values = new ContentValues();
			values.put("ExchangeRatesSources_Name", source[0]);
			values.put("ExchangeRatesSources_Address", source[1]);
			values.put("ExchangeRatesSources_IsSecondary", source[2] == null ? 1 : 0);
			long sourceID = db.insert("ExchangeRatesSources", null, values);
			if (!sourceOfCurrency && (exchangeRatesSource.getID() <= 0 || currencyCode.equals(source[2]))) {
				exchangeRatesSource.setID(sourceID);
				sourceOfCurrency = currencyCode.equals(source[2]);
			}
		}

		// The bundled central bank rates give the currencies, relative to the locale's currency,
		// with no network. A currency that they don't list is made with rate 1.
		ExchangeRatesUpdater ratesUpdater = new ExchangeRatesUpdater();
		Currency currency = ratesUpdater.loadRatesFromAppResource(db, mContext, ratesUpdater.instaniateCBRReader(db), R.raw.rates_cbr);
		boolean bundledCurrency = currency != null && currency.getID() > 0;
		if (!bundledCurrency) {
			java.util.Currency systemCurrency = BZCurrencyUtil.getDefaultCurrency();
			currency = new Currency(currencyCode, BZCurrencyUtil.getCode(currencyCode), 1, BZCurrencyUtil.getSign(currencyCode));
			currency.setFullName(systemCurrency != null ? systemCurrency.getDisplayName() : currencyCode);
			currency.setDate(new Date());
			currency.setSystemFractionDigits();
			currency.save(db);
		}

		BudgetType budgetType = new BudgetType(mContext.getString(R.string.bz_budget_type));
		budgetType.save(db);

		Budget budget = new Budget(mContext.getString(R.string.bz_budget), currency, budgetType);
		budget.save(db);

		SMSTune smsTune = new SMSTune(mContext.getString(R.string.init_none), "", "", 1, 2);
		smsTune.save(db);

		BudgetItem budgetItem = new BudgetItem(mContext.getString(R.string.init_budget_name), null, budgetType, false, true, true);
		budgetItem.save(db);

		Project project = new Project(mContext.getString(R.string.init_project_none), null, budgetType);
		project.save(db);

		Unit unit = new Unit(mContext.getString(R.string.init_unit_none), null, budgetType);
		unit.save(db);

		Contractor contractor = new Contractor(mContext.getString(R.string.init_contractor_none), budgetType, project, budgetItem, budgetItem);
		contractor.getDefaultIncomeUnit().setID(unit.getID());
		contractor.getDefaultOutcomeUnit().setID(unit.getID());
		contractor.save(db);

		Account account = new Account(mContext.getString(R.string.bz_account), "", budget, currency, smsTune, project, budgetItem, contractor, unit);
		account.save(db);

		Profile profile = new Profile(mContext.getString(R.string.bz_profile), true, currency, exchangeRatesSource, false);
		profile.save(db);
		// The bundled Bitpay rates add the crypto currencies, relative to the profile's currency,
		// which the Bitpay file lists whenever the central bank's file does.
		if (bundledCurrency) {
			ratesUpdater.addRatesFromAppResource(db, mContext, ratesUpdater.instaniateBitpayReader(db), R.raw.rates_bitpay);
		}

		localNode.getDefaultBudgetType().setID(budgetType.getID());
		localNode.getDefaultBudget().setID(budget.getID());
		localNode.getDefaultAccount().setID(account.getID());
		localNode.getDefaultCurrency().setID(currency.getID());
		localNode.getDefaultProject().setID(project.getID());
		localNode.getDefaultIncomeContractor().setID(contractor.getID());
		localNode.getDefaultOutcomeContractor().setID(contractor.getID());
		localNode.getDefaultIncomeBudgetItem().setID(budgetItem.getID());
		localNode.getDefaultOutcomeBudgetItem().setID(budgetItem.getID());
		localNode.getDefaultIncomeUnit().setID(unit.getID());
		localNode.getDefaultOutcomeUnit().setID(unit.getID());
		localNode.getDefaultSMSTune().setID(smsTune.getID());
		localNode.save(db, new ArrayList<String>(Arrays.asList(
				"mDefaultBudgetType", "mDefaultBudget", "mDefaultAccount", "mDefaultCurrency",
				"mDefaultProject", "mDefaultIncomeContractor", "mDefaultOutcomeContractor",
				"mDefaultIncomeBudgetItem", "mDefaultOutcomeBudgetItem",
				"mDefaultIncomeUnit", "mDefaultOutcomeUnit", "mDefaultSMSTune")));
	}

	// ------------------------------ Backups ------------------------------

	private static String getBackupDirectory() {
		return BZRoutes.EXTERN_DIRECTORY + "/" + BZRoutes.BACKUP_DIRECTORY;
	}

	/**
	 * With a time stamp the name is unique, e.g. "biz.velrilix.budgetfree-2024-05-01_21-30-00.db";
	 * without, it is the fixed package name plus extension, e.g. "biz.velrilix.budgetfree.2pro".
	 */
	public static String getBackupFileName(String packageName, boolean withTimeStamp, String extension) {
		if (withTimeStamp) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
			return packageName + "-" + dateFormat.format(new Date()) + extension;
		}
		return packageName + extension;
	}

	/**
	 * The files in the directory (relative to the external storage), or null when it does not
	 * exist.
	 */
	public static File[] getBackupFiles(String directory) {
		File backupDirectory = new File(Environment.getExternalStorageDirectory(), directory);
		return backupDirectory.listFiles();
	}

	/**
	 * Closes the connection of the content provider; it opens the database file again on its next
	 * request. The file can then be copied and replaced as a whole.
	 */
	private static void resetDatabaseProvider(Context context) {
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(DatabaseProvider.AUTHORITY);
		if (client != null) {
			ContentProvider provider = client.getLocalContentProvider();
			if (provider instanceof DatabaseProvider) {
				((DatabaseProvider) provider).resetDatabase();
			}
			client.release();
		}
	}

	/**
	 * Copies the database file to the backup file, encrypted when the password is not empty.
	 */
	private static boolean backupDb(Context context, File backupFile, String password) {
		boolean result = false;
		resetDatabaseProvider(context);
		try {
			BZFiles.copyFile(context.getDatabasePath(DATABASE_NAME), backupFile, password, COPY_BACKUP);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			Event.write(context, e);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			Event.write(context, e);
		}
		return result;
	}

	public static boolean backupDb(Context context, boolean withTimeStamp, String extension, String password, String directory) {
		boolean result = false;
		File backupDirectory = BZFiles.getDir(context, directory);
		if (backupDirectory != null) {
			if (!backupDirectory.exists() && !backupDirectory.mkdirs()) {
				Event.write(context, R.string.events_create_file_fail, backupDirectory.getAbsolutePath(), Event.EVENT_EXCEPTION);
			}
			File backupFile = new File(backupDirectory, getBackupFileName(context.getPackageName(), withTimeStamp, extension));
			result = backupDb(context, backupFile, password);
		} else {
			Event.write(context, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
		}
		return result;
	}

	public static boolean backupDb(Context context, boolean withTimeStamp, String extension, String password) {
		return backupDb(context, withTimeStamp, extension, password, getBackupDirectory());
	}

	/**
	 * Replaces the database with the backup, decrypted with the password when it is encrypted. The
	 * backup is written to a file beside the database first, so a failed copy leaves the database
	 * as it was.
	 *
	 * @param fileName           a path, or with inBackupDirectory a file name in the backup directory
	 * @param inBackupDirectory  the file name is one of getBackupFileName in the backup directory
	 * @param deleteAfterRestore the backup is a transfer copy (a download, an export of another
	 *                           edition) that is deleted once it is restored
	 */
	public static void restoreDb(Context context, String fileName, String password, boolean inBackupDirectory, boolean deleteAfterRestore) {
		if (fileName == null) {
			return;
		}
		File backupFile;
		if (inBackupDirectory) {
			backupFile = new File(new File(Environment.getExternalStorageDirectory(), getBackupDirectory()), fileName);
		} else {
			backupFile = new File(fileName);
		}

		File databaseFile = context.getDatabasePath(DATABASE_NAME);
		File restoredFile = new File(databaseFile.getPath() + "-restore");
		try {
			BZFiles.copyFile(backupFile, restoredFile, password, COPY_RESTORE);

			resetDatabaseProvider(context);
			new File(databaseFile.getPath() + "-journal").delete();
			new File(databaseFile.getPath() + "-wal").delete();
			new File(databaseFile.getPath() + "-shm").delete();
			if (restoredFile.renameTo(databaseFile)) {
				// The provider may have opened the old file meanwhile.
				resetDatabaseProvider(context);
				if (deleteAfterRestore) {
					backupFile.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Event.write(context, e);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			Event.write(context, e);
		}
		restoredFile.delete();
	}

	// ------------------------------ Dropbox ------------------------------

	/**
	 * Writes the backup to the cache directory and uploads it to the app folder on Dropbox.
	 */
	public static boolean backupDbToDropbox(Context context, String accessToken, boolean withTimeStamp, String extension, String password) {
		boolean result = false;
		File backupFile = new File(context.getCacheDir(), getBackupFileName(context.getPackageName(), withTimeStamp, extension));
		if (backupDb(context, backupFile, password)) {
			InputStream inputStream = null;
			try {
				DbxClientV2 client = BZDropbox.getClient(accessToken);
				if (client != null) {
					inputStream = new FileInputStream(backupFile);
					client.files().uploadBuilder("/" + backupFile.getName())
							.withMode(WriteMode.OVERWRITE)
							.uploadAndFinish(inputStream);
					result = true;
				}
			} catch (DbxException e) {
				e.printStackTrace();
				Event.write(context, e);
			} catch (IOException e) {
				e.printStackTrace();
				Event.write(context, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		backupFile.delete();
		return result;
	}

	/**
	 * Names of the database backups (".db") in the app folder on Dropbox, newest first; null when
	 * the folder cannot be read.
	 */
	public static String[] getDropboxDbFileList(Context context, String accessToken) {
		String[] result = null;
		try {
			DbxClientV2 client = BZDropbox.getClient(accessToken);
			if (client != null) {
				ArrayList<String> fileNames = new ArrayList<String>();
				ListFolderResult listFolderResult = client.files().listFolder("");
				while (true) {
					for (Metadata metadata : listFolderResult.getEntries()) {
						if (metadata instanceof FileMetadata && metadata.getName().toLowerCase(Locale.US).endsWith(".db")) {
							fileNames.add(metadata.getName());
						}
					}
					if (!listFolderResult.getHasMore()) {
						break;
					}
					listFolderResult = client.files().listFolderContinue(listFolderResult.getCursor());
				}
				// The names carry the backup time, so the reverse order puts the newest first.
				Collections.sort(fileNames, Collections.<String>reverseOrder());
				result = fileNames.toArray(new String[fileNames.size()]);
			}
		} catch (DbxException e) {
			e.printStackTrace();
			Event.write(context, e);
		}
		return result;
	}

	/**
	 * Downloads the backup from the app folder on Dropbox into the cache directory and returns the
	 * path of the local copy, or null when the download fails.
	 */
	public static String loadDbFromDropbox(Context context, String accessToken, String fileName) {
		String result = null;
		File localFile = new File(context.getCacheDir(), fileName);
		OutputStream outputStream = null;
		try {
			DbxClientV2 client = BZDropbox.getClient(accessToken);
			if (client != null) {
				outputStream = new FileOutputStream(localFile);
				client.files().download("/" + fileName).download(outputStream);
				result = localFile.getAbsolutePath();
			}
		} catch (DbxException e) {
			e.printStackTrace();
			Event.write(context, e);
		} catch (IOException e) {
			e.printStackTrace();
			Event.write(context, e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
