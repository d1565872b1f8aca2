/*
 * Manages the currency list: it defines the Currencies table and its action triggers, loads every
 * currency with a count of the accounts that use it, and shows rate and date under each list row.
 * Its menu adds a rate-update command and a link to profiles. The update shows an indeterminate
 * progress dialog through the activity's handler and runs ExchangeRatesUpdater on a background
 * RatesUpdater thread, which then posts messages 3 and 4 to that handler. Handling either menu
 * command expects the context to be a NamedObjectsActivity.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.CurrencyIndexes;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Action;
import bme.service.currency.ExchangeRatesUpdater;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;

public class Currencies extends BZCodedObjects {

	private class RatesUpdater extends ProgressThread {
		
		public RatesUpdater(Context aContext, ProgressDialogHandler aHandler) {
			super(aContext, aHandler);
		}

		@Override
		public void run() {
			// Runs on the worker thread, using the context and handler kept by ProgressThread. The
			// two messages are posted only after updateRates returns.
			ExchangeRatesUpdater updater = new ExchangeRatesUpdater();
			updater.updateRates(getContext(), getHandler());
			getHandler().obtainMessage(3, 0).sendToTarget();
			getHandler().obtainMessage(4, 0).sendToTarget();
		}
	}
	
	public Currencies() {
		this.setTableName("Currencies");
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		// Rows are read with currency-specific column indexes instead of the base ones.
		return new CurrencyIndexes();
	}
	
	@Override
	public String getCreateTableQuery() {
		// The rate defaults to 1, and Currencies_Date defaults to the local date as a yyyymmdd
		// integer through strftime. Fraction digits and the rate source reference may be null.
		return "CREATE TABLE `" + mTableName + "`(" +
				mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				mTableName + "_Name VARCHAR(50) NOT NULL, "+
				"Currencies_Code VARCHAR(100)," +
				"Currencies_Rate FLOAT NOT NULL DEFAULT 1, " +
				"Currencies_Date INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime'))," +
				"Currencies_Presentation VARCHAR(5), " +
				"Currencies_FullName VARCHAR(150), " +
				"ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources, " +
				"Currencies_FractionDigits INTEGER)";
	}

	@Override
	public void createTriggers(SQLiteDatabase aWritableDatabase) {
		// The insert and update triggers get the condition NEW.ExchangeRatesSources_ID IS NULL.
		// The delete trigger works on the OLD row with an empty condition.
		createActionsTrigger(aWritableDatabase, "AfterInsert_90", "AFTER INSERT", "NEW", Action.ACTION_INSERT, "NEW.ExchangeRatesSources_ID IS NULL");
		createActionsTrigger(aWritableDatabase, "AfterUpdate_90", "AFTER UPDATE", "NEW", Action.ACTION_UPDATE, "NEW.ExchangeRatesSources_ID IS NULL");
		createActionsTrigger(aWritableDatabase, "AfterDelete_90", "AFTER DELETE", "OLD", Action.ACTION_DELETE, "");		
	}

	@Override
	protected String getSelectQuery(DatabaseHelper aDBHelper, BZEditable aMasterObject, String aMode, String filterWhereString) {
		// UsageCount counts the accounts whose Currencies_ID is this currency, so the most used
		// currencies come first and ties go by name. There is no 1 = 1 here, so the filter text
		// follows WHERE directly and must be a complete condition.
		return ((filterWhereString == null || filterWhereString.isEmpty()) ? 
				"SELECT C.Currencies_ID," +
				"       C.Currencies_UUID," +
				"       C.Currencies_Name," + 
				"       C.Currencies_FullName," +
				"		C.Currencies_Code," + 
				"       C.Currencies_Rate," + 
				"       C.Currencies_Date," +
				"		C.Currencies_Presentation," +
				"		C.Currencies_FractionDigits, " +
				"		C.ExchangeRatesSources_ID, " +
				"		(SELECT COUNT(A.Accounts_ID) FROM Accounts A WHERE A.Currencies_ID = C.Currencies_ID) AS UsageCount " +
				"FROM Currencies C  " +
				"	" : "SELECT C.Currencies_ID," +
				"       C.Currencies_UUID," +
				"       C.Currencies_Name," + 
				"       C.Currencies_FullName," +
				"		C.Currencies_Code," + 
				"       C.Currencies_Rate," + 
				"       C.Currencies_Date," +
				"		C.Currencies_Presentation," +
				"		C.Currencies_FractionDigits, " +
				"		C.ExchangeRatesSources_ID, " +
				"		(SELECT COUNT(A.Accounts_ID) FROM Accounts A WHERE A.Currencies_ID = C.Currencies_ID) AS UsageCount " +
				"FROM Currencies C  " +
				"	 WHERE " + filterWhereString) + " ORDER BY UsageCount DESC, C.Currencies_Name";
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		// Every filter field resolves against the C alias of the query above.
		return "C";
	}

	@Override
	public String getObjectClassName() {
		return Currency.class.getName();
	}
	
	@Override 
	public void onCreateOptionsMenu(final Context context, Menu aMenu, int aFragmentId) {
		super.onCreateOptionsMenu(context, aMenu, aFragmentId);
		// Two items share the rate-update ID: the one at order 9 always shows as an icon, and the
		// one at order 20 shows with text. onOptionsItemSelected treats both the same way. The
		// profiles item comes last at order 60.
		MenuItem aCurrenciesUpdateMenuItem = aMenu.add(Menu.NONE, R.string.menu_currency_rates_update, 9, R.string.menu_currency_rates_update);
		MenuItemCompat.setShowAsAction(aCurrenciesUpdateMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(aCurrenciesUpdateMenuItem, context, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);
		aCurrenciesUpdateMenuItem = aMenu.add(Menu.NONE, R.string.menu_currency_rates_update, 20, R.string.menu_currency_rates_update);
		MenuItemCompat.setShowAsAction(aCurrenciesUpdateMenuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
		final MenuItem profilesMenuItem = aMenu.add(Menu.NONE, R.string.bz_profiles, 60, R.string.bz_profiles);
		MenuItemCompat.setShowAsAction(profilesMenuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public boolean onOptionsItemSelected(final Context context, MenuItem item) {
		// The base class's result is kept unless one of these two IDs matches. Both branches cast
		// context to NamedObjectsActivity, so any other context throws ClassCastException.
		boolean result = super.onOptionsItemSelected(context, item);
		int menuItemId = item.getItemId();
		if (menuItemId == R.string.menu_currency_rates_update) {
			updateCurrenciesRates((NamedObjectsActivity) context);
			result = true;
		} else if (menuItemId == R.string.bz_profiles) {
			listProfiles((NamedObjectsActivity) context);
			result = true;
		}
		return result;		
	}

	public void updateCurrenciesRates(RetainActivity retainActivity) {
		// The dialog is configured and shown before the thread starts, so it is ready before the
		// worker can post to the handler.
		ProgressDialogHandler dialogHandler = retainActivity.getProgressDialogHandler();
		dialogHandler.setDialogIndeterminate(true);
		dialogHandler.setDialogMessage(retainActivity.getString(R.string.message_rates_reading));
		dialogHandler.startProgressDialog();
		final RatesUpdater updater = new RatesUpdater(retainActivity, dialogHandler);
		updater.start();
	}
	
	public void listProfiles(NamedObjectsActivity namedObjectsActivity) {
		// Opens the generic named-objects screen for Profiles, using REQUEST_REFRESH_DATA as the
		// request code for the result.
		Intent i = new Intent(namedObjectsActivity, NamedObjectsActivity.class);
		i.putExtra("className", Profiles.class.getName());
		namedObjectsActivity.startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
		
	}
	
	@Override
	public void setupListViewItem(BZObjectsAdapter aAdapter, int pos, View view, int aPrefferedIconSize, BZNamedObject anItem) {
		// The placeholder row with ID_EMPTY hides the rate line. Every other item is cast to
		// Currency and fills the rate and date only where those views exist. layout_rate is used
		// without a null check, so every row layout passed here needs it.
		super.setupListViewItem(aAdapter, pos, view, aPrefferedIconSize, anItem);
		if (anItem.getID() != BZObject.ID_EMPTY) { 
			Currency currency = (Currency)anItem;
			TextView rateView = (TextView) view.findViewById(R.id.item_rate);
			if (rateView != null) {
				rateView.setText(currency.getRate(aAdapter.getCurrencyFormat()));
				rateView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}
			TextView dateView = (TextView) view.findViewById(R.id.item_date);
			if (dateView != null) {
				dateView.setText(currency.getDate(aAdapter.getContext()));
				dateView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}
			LinearLayout onelineLayout = (LinearLayout) view.findViewById(R.id.layout_rate);
			onelineLayout.setVisibility(View.VISIBLE);
		} else {
			LinearLayout onelineLayout = (LinearLayout) view.findViewById(R.id.layout_rate);
			onelineLayout.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public int getListViewItemResource() {
		// This row layout must contain the layout_rate view that setupListViewItem shows or hides.
		return R.layout.namedobjects_item_currency;
	}
	


	@Override
	public int getTitleId() {
		return R.string.bz_currencies;
	}

}
