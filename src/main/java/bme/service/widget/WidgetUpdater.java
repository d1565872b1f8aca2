/*
 * Refreshes every placed instance of one home-screen widget type. For each widget ID, run() reads
 * that widget's saved settings and turns them into three filter sets: one for totals, one for the
 * transaction list and one for a new transaction. It loads balance and turnover totals into
 * FactBriefItems and writes them into a RemoteViews with colors and sizes. Icon bitmaps are drawn
 * from a font asset, and each button gets a PendingIntent whose request code comes from the widget
 * ID. Subclasses change the provider class, layout, settings name, sizes and layout visibility
 * through the protected hooks. One DatabaseHelper serves all widgets and is closed after the loop.
 */
package bme.service.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;
import biz.velrilix.budgetlib.WidgetSettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.FactBriefItem;
import bme.database.reports.FactBriefItems;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.Period;
import bme.ui.menu.MenuView;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZPackages;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements Runnable so the whole refresh is one call to run(); everything it needs comes from
 * the context given to the constructor.
 */
public class WidgetUpdater implements Runnable {
	
	/**
	 * Used for the database, resources, preferences, intents and logging by every method that
	 * needs a context.
	 */
	private Context mContext;
	
	/**
	 * Formats every money value shown; it is assigned at the start of run() and stays null until
	 * then.
	 */
	private DecimalFormat mMoneyFormat;
	
	
	/**
	 * Only stores the context; no data is read until run() is called.
	 */
	public WidgetUpdater(Context aContext) {
		mContext = aContext;
	}	
	
	/**
	 * Provider class whose widget IDs are refreshed; a subclass overrides it together with
	 * getLayoutResourceId and getSettingsName so that it updates only its own instances.
	 */
	protected Class<?> getWidgetClass() {
				
		return WidgetProvider.class;
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		
		Context context = mContext;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Read once per run, so all widgets updated in this pass share the same format.
		mMoneyFormat = BZAppPreferences.getMoneyFormat(mContext);
		
		WidgetSettingsProvider widgetSettings;

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Profile activeProfile = new Profile();
		
		// Both objects are reused for every widget; each iteration sets currency, credit-limit
		// flag, period and transaction types again before loading, so no value carries over from
		// the previous widget.
		FactBriefItems factItems = new FactBriefItems();
		Account account = new Account();
				
		String packageName = context.getPackageName();
		// Decides below whether any settings beyond the account list and font size are read.
		int packageID = BZProfiles.getPackageId(context);
		// Declared outside the loop, so when packageID is 1 these keep their initial values for
		// every widget: no ID constraints, no name, no default amount and period 1.
		String budgetsTypesIDs = null;
		String budgetsIDs = null;
		String accountsIDs = null;
		String budgetItemsIDs = null;
		String contractorsIDs = null;
		String projectsIDs = null;
		String unitsIDs = null;
		String transactionsTypesIDs = null;
		String widgetName = null;
		double defaultAmount = 0;
		long accountID;
		long periodID = 1;
		
		// The active profile's currency is the fallback used when a widget has no currency of its
		// own.
		activeProfile.findByCondition(dbHelper, "Profiles_Active = 1");
			
		// Theme colors must be loaded before the loop, because every color below is read from the
		// static BZAppColors fields.
		int theme = MenuView.getTheme(context);
		MenuView.setTheme(context);	
		
		BZAppColors.loadThemeColors(context, theme);

		ComponentName widgetName1 = new ComponentName(context, getWidgetClass());
		// May be empty; the loop is then skipped, but logging and closing the database still run.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetName1);
		
		beforeUpdate(appWidgetIds);
		
		int numWidgets = appWidgetIds.length;
		for (int index = 0; index < numWidgets; index++) {
			
			int widgetID = appWidgetIds[index];
			// A fresh provider per widget, keyed by getSettingsName() so that a subclass reads its
			// own stored settings.
			widgetSettings = new WidgetSettingsProvider(getSettingsName());
			widgetSettings.read(context, widgetID);
			
			accountsIDs = widgetSettings.getAccountIds();
			int fontSize = widgetSettings.getFontSize();
						
			if (packageID == 1) {
				// Package 1 reads no further widget settings
			}
			else {
				
				budgetsTypesIDs = widgetSettings.getBudgetTypeIds();
				budgetsIDs = widgetSettings.getBudgetIds();
				budgetItemsIDs = widgetSettings.getBudgetItemsIds();
				contractorsIDs = widgetSettings.getContractorsIds();
				projectsIDs = widgetSettings.getProjectsIds();
				unitsIDs = widgetSettings.getUnitIds();
				widgetName = widgetSettings.getName();
				transactionsTypesIDs = widgetSettings.getTransactionTypeIds();
				defaultAmount = widgetSettings.getDefaultAmount();
				periodID = widgetSettings.getPeriodId();

			}

			// A single account, separate from the accountsIDs list; it drives the new-transaction
			// button color and that transaction's filter.
			accountID = widgetSettings.getAccountId();
			
			// Period 0 adds no date conditions here, because totals are limited by
			// factItems.setPeriod instead. All three filters pass false for planned, which adds a
			// planned-equals-false condition.
			BZFilters accountsAmountFilter = createAccountFilter(context, 
					budgetsTypesIDs, budgetsIDs,
					accountsIDs, budgetItemsIDs, contractorsIDs, 
					projectsIDs, unitsIDs, 0, false, 0);
			// Same constraints as the totals filter, plus inclusive start and end bounds of the
			// chosen period, for the list opened from the turnovers area.
			BZFilters transactionsFilter = createAccountFilter(context,
					budgetsTypesIDs, budgetsIDs,
					accountsIDs, budgetItemsIDs, contractorsIDs,
					projectsIDs, unitsIDs, 0, false, periodID);
			// Prefills a new transaction with the one account, the shared ID constraints and a
			// date range running from the start of the previous week to the end of today.
			BZFilters newTransactionsFilter = createAccountFilter(context,
					accountID, budgetItemsIDs, contractorsIDs,
					projectsIDs, unitsIDs, 0, false, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
			
			// A default amount of 0 means none; any other value becomes the prefilled currency
			// value of the new transaction.
			if (defaultAmount != 0) {
				newTransactionsFilter.addUserModifiedDefaultValue("mCurrencyValue", defaultAmount, true);
			}
			
			// A currency ID of 0 or less means the widget has none of its own, so the active
			// profile's currency is used.
			if (widgetSettings.getCurrencyId() > 0) {
				factItems.setCurrencyId(dbHelper, widgetSettings.getCurrencyId());
			}
			else {
				factItems.setCurrencyId(dbHelper, activeProfile.getCurrency().getID());				
			}
			
			factItems.setBalanceContainsCreditLimit(widgetSettings.getBalanceContainsCreditLimit());
			factItems.setPeriod(periodID);
			
			// Null, empty and "0" all mean no restriction; passing null explicitly clears types
			// set for a previous widget.
			if (hasConstraint(transactionsTypesIDs) == true) {
				factItems.setTransactionTypeIds(transactionsTypesIDs);
			}
			else {
				factItems.setTransactionTypeIds(null);
			}

			// All values shown below for this widget come from factItems after this call.
			factItems.getObjects(dbHelper, accountsAmountFilter.getConditions(context, true));
			
			RemoteViews updateViews = new RemoteViews(packageName, getLayoutResourceId());
			
			float backgroundOpacity = widgetSettings.getBackgroundOpacity();
			
			// Alpha is opacity times 255, truncated and shifted into the top byte, with the theme
			// color's RGB kept: opacity 0.5 gives 127 (0x7f), so the color becomes 0x7fRRGGBB.
			updateViews.setInt(R.id.widgetLayout, "setBackgroundColor", ((int) (backgroundOpacity * 0xff) << 24) | (0xffffff & BZAppColors.WINDOW_BACKGROUND_COLOR));
			updateViews.setTextColor(R.id.widget_name, BZAppColors.PRIMARY_TEXT_COLOR);

			// The divider uses the same alpha as the background, so both fade together.
			updateViews.setInt(R.id.divider, "setBackgroundColor", ((int) (backgroundOpacity * 0xff) << 24) | (0xffffff & BZAppColors.WIDGET_SETTINGS_COLOR));

			// Hook that does nothing in the base class; subclasses show or hide parts of their
			// layout here.
			setLayoutsVisibility(updateViews, widgetSettings);
			
			// Hides the title view when the widget has no name.
			setName(updateViews, widgetName);
			
			boolean turnoverIsVisible = false;
			
			// The base isLayoutVisible returns true for every resource, so both areas are always
			// filled here unless a subclass overrides it.
			if (isLayoutVisible(R.id.layout_balance, widgetSettings) == true) {
				
				updateViews.setInt(R.id.layout_balance, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);

				if (widgetSettings.getShowBalance() == true) {
					
					updateViews.setTextViewText(R.id.balance_value, mMoneyFormat.format(factItems.getBalance()));
					
					// Only a negative balance takes the negative color; zero counts as positive.
					if (factItems.getBalance() < 0) {
						updateViews.setTextColor(R.id.balance_value, BZAppColors.NEGATIVE_AMOUNT_COLOR);
					}
					else {
						updateViews.setTextColor(R.id.balance_value, BZAppColors.POSITIVE_AMOUNT_COLOR);
					}
					
					updateViews.setViewVisibility(R.id.balance_value, View.VISIBLE);
				} 
				else {
					
					updateViews.setViewVisibility(R.id.balance_value, View.GONE);
				}

				if (widgetSettings.getShowCurrency() == true) {
					
					updateViews.setTextViewText(R.id.balance_currency,
							factItems.getCurrency().getLongName(mMoneyFormat));
					updateViews.setTextColor(R.id.balance_currency, BZAppColors.SECONDARY_TEXT_COLOR);
					
					setTextViewFontSize(updateViews, R.id.balance_currency, fontSize, 0);
					
					updateViews.setViewVisibility(R.id.balance_currency, View.VISIBLE);
				} else {
					updateViews.setViewVisibility(R.id.balance_currency, View.GONE);
				}
				
				
				// With turnovers shown, the balance is one size step larger: a font size setting
				// of 0 becomes the default 14 and then 15 sp, against 14 sp when the balance is
				// shown alone.
				turnoverIsVisible = isLayoutVisible(R.id.layout_turnovers, widgetSettings);				
				if (turnoverIsVisible == true) {

					setTextViewFontSize(updateViews, R.id.balance_value, fontSize, 1);
				}
				else {
					
					setTextViewFontSize(updateViews, R.id.balance_value, fontSize, 0);
				}
			}
			
			if (isLayoutVisible(R.id.layout_turnovers, widgetSettings) == true) {

				updateViews.setInt(R.id.layout_turnovers, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
				
				updateViews.setTextViewText(R.id.textViewOutcomeActualValue, 
						mMoneyFormat.format(factItems.getOutcomeActualValue()));
				
				updateViews.setTextViewText(R.id.textViewIncomeActualValue, 
						mMoneyFormat.format(factItems.getIncomeActualValue()));
				
				updateViews.setTextColor(R.id.textViewOutcomeActualValue, BZAppColors.OUTCOME_TEXT_COLOR);
				updateViews.setTextColor(R.id.textViewIncomeActualValue, BZAppColors.INCOME_TEXT_COLOR);
				
				setTextViewFontSize(updateViews, R.id.textViewOutcomeActualValue, fontSize, 0);
				setTextViewFontSize(updateViews, R.id.textViewIncomeActualValue, fontSize, 0);
			}
			
			// An account icon color of -1 leaves the button as the layout defines it; color 0 is
			// replaced with the secondary text color inside prepareNewTransactionButton.
			if (accountID > 0) {
				
				account.selectID(dbHelper, accountID, false);
				
				if (account.getIconColor() != -1) {
					
					prepareNewTransactionButton(context, updateViews, R.id.buttonNewTransaction, account.getIconColor(), 0);
				}
			}
						
			// Null is returned when there are no icons; the launcher image is then set to
			// transparent.
			Bitmap firstRowBitmap = getIconsBitmap(context, factItems, getShowIncomeOutcomeIconsOnly(), getIconsFontSize() + 0);
			
			if (firstRowBitmap != null) {
				updateViews.setImageViewBitmap(R.id.buttonLauncher, firstRowBitmap);
			}
			else {
				updateViews.setImageViewResource(R.id.buttonLauncher, android.R.color.transparent);
			}
			
			// getFontBitmap returns null when the glyph's measured bounds are empty, hence the
			// transparent fallback.
			Bitmap settingsBitmap = getFontBitmap(context, "\uf013", BZAppColors.SECONDARY_TEXT_COLOR, getButtonsFontSize() - 0);
			
			if (settingsBitmap != null) {
				updateViews.setImageViewBitmap(R.id.buttonSettings, settingsBitmap);
			}
			else {
				updateViews.setImageViewResource(R.id.buttonSettings, android.R.color.transparent);
			}
			
			updateViews.setInt(R.id.buttonSettings, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
			
			Intent launchIntent = createTransactionIntent(context, -1, newTransactionsFilter);
			// Request codes widgetID*10+1 to +4 keep each button of each widget distinct.
			// PendingIntents that differ only in extras are otherwise matched and reused, and one
			// widget's filters would replace another's. Widget 7 gets 71 to 74, and
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
			PendingIntent newTransactionPendingIntent = PendingIntent.getActivity(context, widgetID * 10 + 1, 
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.buttonNewTransaction, newTransactionPendingIntent);		

			launchIntent = createTransactionsIntent(context, transactionsFilter);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID * 10 + 2,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.layout_turnovers, pendingIntent);
			
			launchIntent = createMainActivityIntent(context);
			pendingIntent = PendingIntent.getActivity(context, widgetID * 10 + 3,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			updateViews.setOnClickPendingIntent(R.id.layout_balance, pendingIntent);

			launchIntent = createWidgetSettingsActivityIntent(context, widgetID);
			pendingIntent = PendingIntent.getActivity(context, widgetID * 10 + 4,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			updateViews.setOnClickPendingIntent(R.id.buttonSettings, pendingIntent);

			// The icon strip reuses the new-transaction PendingIntent, so tapping it opens the
			// same editor as the button.
			updateViews.setOnClickPendingIntent(R.id.buttonLauncher, newTransactionPendingIntent);		

			// Tell the widget manager
			appWidgetManager.updateAppWidget(widgetID, updateViews);
		}
		
		// Closed only after all widgets are done, since each iteration queries through the same
		// helper.
		dbHelper.close();
		
		afterUpdate(appWidgetIds);
	}

	/**
	 * Writes a log event only when the widget log section is enabled; Arrays.toString renders the
	 * IDs as in "[3, 7]".
	 */
	protected void beforeUpdate(int[] appWidgetIDs) {
		
		Context context = mContext;
		
		if (Events.getLogSection(context, "log_details_appwidget") == true) {
			
			String log = String.format(context.getString(R.string.events_widget_updating_started), Arrays.toString(appWidgetIDs));
			
			Event.write(context, log, Event.EVENT_APPWIDGET);
		}
	}

	protected void afterUpdate(int[] appWidgetIDs) {
		
		Context context = mContext;
		
		if (Events.getLogSection(context, "log_details_appwidget") == true) {
			
			String log = String.format(context.getString(R.string.events_widget_updating_finished), Arrays.toString(appWidgetIDs));
			
			Event.write(context, log, Event.EVENT_APPWIDGET);
		}
	}
	
	/**
	 * Sizes in dip for the drawn bitmaps; convertDiptoPix turns them into pixels.
	 */
	protected int getButtonsFontSize() {
		
		return 22;
	}
	
	/**
	 * Font size in sp used whenever a widget's font size setting is 0.
	 */
	protected int getDefaultFontSize() {
		
		return 14;
	}

	protected int getIconsFontSize() {
		
		return 18;
	}

	/**
	 * Key of the stored settings; the settings activity gets the same name, so it edits exactly
	 * what run() reads.
	 */
	protected String getSettingsName() {
		
		return "WidgetActual";
	}
	
	/**
	 * Layout inflated for each widget; every view ID used in run() must exist in it.
	 */
	protected int getLayoutResourceId() {
		
		return R.layout.widget_actual_in_out;
	}

	/**
	 * When true, the icon strip uses only income/outcome icons and skips items with no turnover.
	 */
	protected boolean getShowIncomeOutcomeIconsOnly() {
		
		return false;
	}
	
	/**
	 * Base class shows every area; subclasses decide per layout resource ID.
	 */
	protected boolean isLayoutVisible(int resId, WidgetSettingsProvider widgetSettings) {
		
		return true;
	}

	protected void setLayoutsVisibility(RemoteViews updateViews, WidgetSettingsProvider widgetSettings) {
		
	}
	
	/**
	 * Tints the button icon through setColorFilter. Color 0 falls back to the secondary text
	 * color, and any other color is lightened unless the theme factor is exactly 1.0.
	 */
	protected void prepareNewTransactionButton(Context context, RemoteViews updateViews, int viewID, int iconColor, int intensity) {
		
		if (iconColor == 0) {
			
			iconColor = BZAppColors.SECONDARY_TEXT_COLOR;
		}
		else {
			
			if (BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS != 1.0F) {
				
				iconColor = BZAppColors.getLighterColor(iconColor, BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS);
			}
		}
		
		updateViews.setInt(viewID, "setColorFilter", iconColor);

		updateViews.setInt(viewID, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
	}
	
	/**
	 * A font size of 0 means the default size. Below API 16, setTextViewTextSize does not exist,
	 * so TextView.setTextSize(float) is called by name; it also reads the value as sp, giving the
	 * same result on both paths.
	 */
	@SuppressLint("NewApi")
	private void setTextViewFontSize(RemoteViews updateViews, int viewID, int fontSize, int correctionFactor) {
		
		if (fontSize == 0) {
			
			fontSize = getDefaultFontSize();
		}
		
		if (Build.VERSION.SDK_INT < 16) {
			
			updateViews.setFloat(viewID, "setTextSize", fontSize + correctionFactor);
		}
		else {			

			updateViews.setTextViewTextSize(viewID, TypedValue.COMPLEX_UNIT_SP, fontSize + correctionFactor);
		}		
	}

	/**
	 * "0" is treated like an empty value: it puts no restriction in place.
	 */
	private boolean hasConstraint(String value) {
		
		return (value != null && value.isEmpty() == false && value.equals("0") == false);
	}
	
	/**
	 * Builds a filter set where each ID list that is not null, empty or "0" adds an IN condition
	 * on its column under the given table alias. A null isPlanned adds no planned condition. A
	 * period ID above 0 adds inclusive start and end bounds from Period.
	 */
	public BZFilters createAccountFilter(Context context, String budgetsTypesIDs, String budgetsIDs,
			String accountsIDs, String budgetItemsIDs, String contractorsIDs, 			
			String projectsIDs, String unitsIDs, int transactionsTypes, Boolean isPlanned, long periodID) {
		
		BZFilters filters = new BZFilters();
		
		//TODO Summarize conditions
		
		if (budgetsTypesIDs != null && budgetsTypesIDs.isEmpty() == false
				&& budgetsTypesIDs.equals("0") == false) {
			BudgetType budgetsTypes = new BudgetType();
			budgetsTypes.setIDs(budgetsTypesIDs);

			filters.addFilter("mBudgetType", context.getString(R.string.bz_budget_type), 
					"BudgetTypes_ID", "B", true, 
					BZConditions.IN, budgetsTypes);
		}
		if (budgetsIDs != null && budgetsIDs.isEmpty() == false
				&& budgetsIDs.equals("0") == false) {
			Budget budgets = new Budget();
			budgets.setIDs(budgetsIDs);

			filters.addFilter("mBudget", context.getString(R.string.bz_budget), 
					"Budgets_ID", "B", true, 
					BZConditions.IN, budgets);
		}
		if (accountsIDs != null && accountsIDs.isEmpty() == false
				&& accountsIDs.equals("0") == false) {
			Account parentAccount = new Account();
			parentAccount.setIDs(accountsIDs);
			
			filters.addFilter("mAccount", context.getString(R.string.bz_account), 
					"Accounts_ID", "T", true, 
					BZConditions.IN, parentAccount);
		}
		if (budgetItemsIDs != null && budgetItemsIDs.isEmpty() == false
				&& budgetItemsIDs.equals("0") == false) {
			BudgetItem budgetItems = new BudgetItem();
			budgetItems.setIDs(budgetItemsIDs);

			filters.addFilter("mBudgetItem", context.getString(R.string.bz_budget_item), 
					"BudgetItems_ID", "TD", true, 
					BZConditions.IN, budgetItems);
		}
		if (contractorsIDs != null && contractorsIDs.isEmpty() == false
				&& contractorsIDs.equals("0") == false) {
			Contractor contractors = new Contractor();
			contractors.setIDs(contractorsIDs);	
			
			filters.addFilter("mContractor", context.getString(R.string.bz_contractor), 
					"Contractors_ID", "T", true, 
					BZConditions.IN, contractors);
		}
		if (projectsIDs != null && projectsIDs.isEmpty() == false
				&& projectsIDs.equals("0") == false) {
			Project projects = new Project();
			projects.setIDs(projectsIDs);

			filters.addFilter("mProject", context.getString(R.string.bz_project), 
					"Projects_ID", "TD", true, 
					BZConditions.IN, projects);
		}
		if (unitsIDs != null && unitsIDs.isEmpty() == false
				&& unitsIDs.equals("0") == false) {
			Unit units = new Unit();
			units.setIDs(unitsIDs);
			
			filters.addFilter("mUnit", context.getString(R.string.bz_unit), 
					"Units_ID", "TD", true, 
					BZConditions.IN, units);
		}
		if (isPlanned != null) {
			filters.addFilter("mPlanned", context.getString(R.string.transaction_planned), 
					"Transactions_Planned", "T", true, 
					BZConditions.EQUAL, isPlanned);
		}
		
		// The two date conditions use different field names, mDateTime and mDateTime_01, so both
		// bounds stay in the set together.
		if (periodID > 0) {
			
			filters.addFilter("mDateTime", context.getString(R.string.date), 
					"Transactions_Time", "T", true, 
					BZConditions.GREATER_OR_EQUAL, Period.getPeriodStart((int) periodID));

			filters.addFilter("mDateTime_01", context.getString(R.string.date), 
					"Transactions_Time", "T", true, 
					BZConditions.LESS_OR_EQUAL, Period.getPeriodEnd((int) periodID));
		}
		
		return filters;
	}

	/**
	 * Variant for one account and an explicit date range. An ID of 0 or less adds no account
	 * condition, and a null from or to leaves that side of the range open.
	 */
	public BZFilters createAccountFilter(Context context, long ID, String budgetItemsIDs, String contractorsIDs, 			
			String projectsIDs, String unitsIDs, int transactionsTypes, Boolean isPlanned, Calendar from, Calendar to) {
		
		BZFilters filters = new BZFilters();
		
		if (ID > 0) {
			// Uses the short addFilter form that takes only the field name, unlike the labelled
			// column conditions below.
			filters.addFilter("mAccount", true, BZConditions.EQUAL, ID);			
		}

		if (budgetItemsIDs != null && budgetItemsIDs.isEmpty() == false
				&& budgetItemsIDs.equals("0") == false) {
			BudgetItem budgetItems = new BudgetItem();
			budgetItems.setIDs(budgetItemsIDs);
			
			filters.addFilter("mBudgetItem", context.getString(R.string.bz_budget_item), 
					"BudgetItems_ID", "TD", true, 
					BZConditions.IN, budgetItems);
		}
		if (contractorsIDs != null && contractorsIDs.isEmpty() == false
				&& contractorsIDs.equals("0") == false) {
			Contractor contractors = new Contractor();
			contractors.setIDs(contractorsIDs);	
			
			filters.addFilter("mContractor", context.getString(R.string.bz_contractor), 
					"Contractors_ID", "T", true, 
					BZConditions.IN, contractors);
		}
		if (projectsIDs != null && projectsIDs.isEmpty() == false
				&& projectsIDs.equals("0") == false) {
			Project projects = new Project();
			projects.setIDs(projectsIDs);
			
			filters.addFilter("mProject", context.getString(R.string.bz_project), 
					"Projects_ID", "TD", true, 
					BZConditions.IN, projects);
		}
		if (unitsIDs != null && unitsIDs.isEmpty() == false
				&& unitsIDs.equals("0") == false) {
			Unit units = new Unit();
			units.setIDs(unitsIDs);
			
			filters.addFilter("mUnit", context.getString(R.string.bz_unit), 
					"Units_ID", "TD", true, 
					BZConditions.IN, units);
		}
		if (isPlanned != null) {
			filters.addFilter("mPlanned", context.getString(R.string.transaction_planned), 
					"Transactions_Planned", "T", true, 
					BZConditions.EQUAL, isPlanned);
		}
		
		if (from != null) {
			
			filters.addFilter("mDateTime", context.getString(R.string.date), 
					"Transactions_Time", "T", true, 
					BZConditions.GREATER_OR_EQUAL, from);
		}
		if (to != null) {
			
			filters.addFilter("mDateTime_01", context.getString(R.string.date), 
					"Transactions_Time", "T", true, 
					BZConditions.LESS_OR_EQUAL, to);
		}

		return filters;
	}
	
	/**
	 * Opens the object editor for a Transaction in edit mode with the given ID; run() passes -1.
	 * The filters go along as the parentFilters extra.
	 */
	private Intent createTransactionIntent(Context context, long id, BZFilters filters) {
		
		String className = Transaction.class.getName();
		Intent launchIntent = new Intent(context, ObjectEditorActivity.class);

		// NEW_TASK is required because the activity is started from a widget rather than from an
		// activity; together with MULTIPLE_TASK and EXCLUDE_FROM_RECENTS, each launch opens a
		// separate task kept out of the recents list.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		launchIntent.putExtra("className", className);					
		launchIntent.putExtra("objectID", id);
		launchIntent.putExtra("activityID", "edit");
		launchIntent.putExtra("parentFilters", filters);
		
		return launchIntent;
	}

	private Intent createTransactionsIntent(Context context, BZFilters filters) {
		
		Intent launchIntent = new Intent(context, TransactionsActivity.class);

		launchIntent.putExtra("className", Transactions.class.getName());
		launchIntent.putExtra("parentFilters", filters);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		return launchIntent;
	}		

	/**
	 * The balance area opens whatever launch activity BZPackages reports for this application.
	 */
	private Intent createMainActivityIntent(Context context) {

		return BZPackages.getApplicationsLaunchActivity(context);
	}			

	/**
	 * Passes both the widget ID and the settings name, so the settings screen edits the same
	 * stored settings that run() reads.
	 */
	private Intent createWidgetSettingsActivityIntent(Context context, int appWidgetID) {
		
		Intent launchIntent = new Intent(context, WidgetSettingsActivity.class);
		
		launchIntent.putExtra("appWidgetId", appWidgetID);
		launchIntent.putExtra("settingsName", getSettingsName());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		return launchIntent;
	}
	
	/**
	 * Returns true only when a name was set and shown.
	 */
	private boolean setName(RemoteViews updateViews, String widgetName) {
		
		boolean isNotEmpty = false;
		
		if (widgetName != null && widgetName.isEmpty() == false) {
			
			updateViews.setTextViewText(R.id.widget_name, widgetName);
			updateViews.setViewVisibility(R.id.widget_name, View.VISIBLE);
			
			isNotEmpty = true;
		}
		else {
			
			updateViews.setViewVisibility(R.id.widget_name, View.GONE);
		}
		
		return isNotEmpty;
	}

	/**
	 * Draws the icons of all fact items side by side in one bitmap. A downward triangle marks
	 * outcome and an upward one marks income, and the two overlap in the icon's middle. Width is
	 * padding on both sides plus the text width plus 4 px per gap. Height adds 6 px below the text
	 * for the triangles. With textSize 36, padding is 4, and 3 icons measuring 100x30 give a
	 * 116x44 bitmap. Returns null when the icon string is empty.
	 */
	private static Bitmap getIconsBitmap(Context context, FactBriefItems factItems, boolean showIncomeAndOutcomeOnly, float iconsFontSize) {
		
		float left;
		float bottom;
        String icon;
        Bitmap resault = null;
        int top;
        int factItemColor;
        Rect bounds;
        Canvas canvas;
        FactBriefItem factItem;
        
        String iconsString;
        if (showIncomeAndOutcomeOnly == true) {
        	
        	iconsString = factItems.getIncomeOutcomeIcons();
        }
        else {
        	
        	iconsString = factItems.getIcons();
        }
        
        int numIcons = iconsString.length();
        if (numIcons > 0) {
        	        	
			// Padding on each side is one ninth of the text size in pixels, so 36 px gives 4.
			int textSize = convertDiptoPix(context, iconsFontSize);
			
			int bounding = textSize / 9;
			
			bounds = new Rect();
			Paint paint = new Paint();
			Typeface typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			paint.setTextSize(textSize);
			paint.getTextBounds(iconsString, 0, iconsString.length(), bounds);
			int height = bounds.height();
			int width = bounds.width();
			
			int width1 = bounding * 2 + width;
			int height1 = bounding * 2 + height + 6;
			width1 += (numIcons - 1) * 4;
			// ARGB_4444 stores each pixel in two bytes.
			resault = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_4444);
			canvas = new Canvas(resault);
			
			// drawText takes a baseline, so using the text height as the baseline keeps the glyphs
			// at the top and leaves the padding and 6 px below them for the triangles.
			bottom = height;
			left = bounding;
			
			for (int index = 0; index < factItems.getCount(); index++) {
				
				factItem = (FactBriefItem) factItems.getObject(index);
				
				// In income/outcome mode, items with neither kind of turnover are left out, and
				// they do not advance the drawing position.
				if (showIncomeAndOutcomeOnly == true
						&& (factItem.getIncomeActualValue() == 0
							&& factItem.getOutcomeActualValue() == 0)) {
					continue;
				}
				
				icon = factItem.getIcon();
				
				// Items without an icon are skipped as well and take no space.
				if (icon.isEmpty() == true) {
					continue;
				}
				
				// Each icon's own advance width positions its triangles and the next icon.
				width = (int) paint.measureText(icon);
				
				factItemColor = factItem.getIconColor();
				
				if (factItemColor == 0) {
					factItemColor = BZAppColors.SECONDARY_TEXT_COLOR;
				}
				
				paint.setColor(factItemColor);
				
				canvas.drawText(icon, left, bottom, paint);
				
				// Outcome base runs along top from left to just past the middle, with its apex at
				// the bottom. For a width of 20 that is x 0 to 12, apex at 6.
				if (factItem.getOutcomeActualValue() != 0) {
					
					top = height + bounding;
					
					drawTriangle(canvas, paint, BZAppColors.OUTCOME_TEXT_COLOR, 
							(int) (left), top, (int) (left + width / 2 + width / 8), height1);
				}									
				// Income base runs along the bottom from just before the middle to the right edge,
				// with its apex at top. For a width of 20 that is x 8 to 20, apex at 14,
				// overlapping the outcome triangle between 8 and 12.
				if (factItem.getIncomeActualValue() != 0) {
					
					top = height + bounding;
					
					drawTriangle(canvas, paint, BZAppColors.INCOME_TEXT_COLOR, 
							(int) (left + width / 2 - width / 8), height1, (int) (left + width), top);
				}
				
				// The 4 px gap matches the (numIcons - 1) * 4 added to the bitmap width.
				left += width + 4;
			}
        }
        
		return resault;
	}
	
	/**
	 * Fills a triangle with its base from (x1,y1) to (x2,y1) and its apex at the midpoint x on y2.
	 * It changes the shared paint's color and style, so the caller sets the color again before
	 * drawing the next icon.
	 */
	private static void drawTriangle(Canvas canvas, Paint paint,
			int color, int x1, int y1, int x2, int y2) {
		
	    Path path = new Path();
	    path.moveTo(x1, y1);
	    path.lineTo(x2, y1);
	    int dX = (x2 - x1) / 2;
	    path.lineTo(x1 + dX, y2);
	    path.lineTo(x1, y1);
	    
	    paint.setColor(color);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawPath(path, paint);
	}
	
	/**
	 * Renders one glyph of the icon font into a tight bitmap with sp/9 padding on each side, drawn
	 * at the baseline equal to its height. Color 0 falls back to the secondary text color. Returns
	 * null when the measured width or height is not positive, because a bitmap cannot be created
	 * with a zero size.
	 */
	protected static Bitmap getFontBitmap(Context context, String unicode, int iconColor, float iconFontSize) {
		
		if (iconColor == 0) {
			
			iconColor = BZAppColors.SECONDARY_TEXT_COLOR;
		}
        
        int sp = convertDiptoPix(context, iconFontSize);
        
        int bounding = sp / 9;
        
        Rect bounds = new Rect();        
        Paint paint = new Paint();
        
        Typeface typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(iconColor);
        paint.setTextSize(sp);
        
        paint.getTextBounds(unicode, 0, unicode.length(), bounds);
    	
		int height = bounds.height();
		int width = bounds.width();
		
		int width1 = bounding * 2 + width;
		int height1 = bounding * 2 + height;
		
		Bitmap bitmap;
		
		if (width1 > 0 && height1 > 0) {

			bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
	        canvas.drawText(unicode, bounding, height, paint);
		}
		else {
			
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Multiplies dip by the display density and truncates to whole pixels: 18 dip at density 2.0
	 * gives 36, and 22 dip at 1.5 gives 33.
	 */
	public static int convertDiptoPix(Context context, float dip) {
		
		Resources r = context.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, 
				r.getDisplayMetrics());
		
		return px;
	}
}
