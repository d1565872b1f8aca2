/*
 * One imported CSV row whose fields are filled through column-name annotations; it can be saved as
 * a database transaction and shown as a list item grouped by account text. saveToDatabase resolves
 * the account, settles the currency and rate, and matches the named analytics. It then lets an
 * analytics parser fill or create the missing analytics, merges date and time, and saves a new
 * transaction unless one with the same external ID already exists. The account parser and
 * analytics parser are supplied from outside; the analytics parser is created on the first save if
 * none was set.
 */
package bme.formats.csv;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.views.ImportFileSettingsView;
import bme.activity.viewsplainlist.PlainListAdapter;
import bme.activity.viewsplainlist.PlainListItem;
import bme.activity.viewsplainlist.SectionablePlainListItem;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.ReadableColors;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TransactionTotals;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;
import bme.service.sms.AnalyticsParser;
import bme.ui.layout.BarsRelativeLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CSVTransaction extends SectionablePlainListItem
{
	/**
	 * Each annotation lists the header names its field accepts; account and amount are marked
	 * required.
	 */
	@CSVAvailableColumns(names={"date"})
	Date mDate;
	@CSVAvailableColumns(names={"time"})
	Date mTime;
	@CSVAvailableColumns(names={"id"})
	String mID;
	/**
	 * Zero means no rate was given; saveToDatabase then takes the currency's own rate.
	 */
	@CSVAvailableColumns(names={"rate","exchange rate"})
	double mRate;
	@CSVAvailableColumns(names={"notes","note"})
	String mNote;
	@CSVAvailableColumns(names={"category"})
	String mBudgetItem;
	@CSVAvailableColumns(names={"payee","payer","contractor"})
	String mContractor;
	@CSVAvailableColumns(names={"project"})
	String mProject;
	@CSVAvailableColumns(names={"unit","person"})
	String mUnit;
	@CSVAvailableColumns(names={"account"}, required = true)
	String mAccount;
	/**
	 * A separate currency column; used only when mCurrency is still null at save time.
	 */
	@CSVAvailableColumns(names={"currency"})
	Currency mStandaloneCurrency;
	/**
	 * Shares the amount column name with mValue below, so that column can supply both a currency
	 * and a number.
	 */
	@CSVAvailableColumns(names={"amount"})
	Currency mCurrency;
	@CSVAvailableColumns(names={"amount"}, required = true)
	double mValue;
	/**
	 * Saved as planned only when exactly 1, while setupView colours any positive value as planned.
	 */
	@CSVAvailableColumns(names={"plan","planned"})
	int mPlan;
	
	private boolean mUseEventsLog;
	private AnalyticsParser mAnalyticsParser;
	/**
	 * When set, this text is lowercased and passed to the analytics parser, and it is stored with
	 * the transaction.
	 */
	private String mSource;
	/**
	 * When set, accounts are looked up and created through it; otherwise detectAccount queries the
	 * database directly.
	 */
	private AccountParser mAccountParser;
	
	public CSVTransaction()
	{
	}
	
	public CSVTransaction(final Transaction transaction, final boolean useEventsLog)
	{
	}
	
	private void writeEvent(final DatabaseHelper databaseHelper, final String message, final String event)
	{
		if(mUseEventsLog)
		{
			Event.write(databaseHelper, message, event);
		}
	}
	
	private void writeEvent(final DatabaseHelper databaseHelper, final int messageResourceID, final String event)
	{
		if(mUseEventsLog)
		{
			Event.write(databaseHelper, messageResourceID, event);
		}
	}
	
	/**
	 * Matches either an account name exactly or any entry of the number column, read as a
	 * comma-separated list that is lowercased with spaces removed. Example: a number of "1234,
	 * 5678" becomes ",1234,5678," and the text "5678" matches. One match is returned, several are
	 * logged under the SMS event category, and none returns null without a log entry.
	 */
	private Account detectAccount(final DatabaseHelper databaseHelper, final String accountData)
	{
		Accounts accounts;
		Account result = null;
		
		// кавычки экранируем для SQL
		final String escapedData = String.valueOf(accountData).replace("'", "''");
		accounts = new Accounts();
		accounts.getObjects(databaseHelper, "',' || replace(lower(A.Accounts_Number), ' ', '') || ',' " +
				"LIKE '%," + escapedData + ",%' " +
				"OR A.Accounts_Name = '" + escapedData + "'");
		if(accounts.getCount() == 1)
		{
			result = (Account)accounts.getObject(0);
		}
		else
			if(accounts.getCount() > 1)
			{
				writeEvent(databaseHelper, databaseHelper.getContext().getText(R.string.events_more_than_one_account).toString() + " (" + accountData + ")", Event.EVENT_SMS);
			}
		
		return result;
	}
	
	/**
	 * Instantiates the given collection class and queries its Name column for an exact match. Null
	 * or empty text, a failed instantiation, or anything other than exactly one match gives null.
	 * A single match is reloaded by ID so all its fields are filled.
	 */
	private BZCodedObject detectNamedObject(final DatabaseHelper databaseHelper, final String data, final Class<?> clazz)
	{
		BZCodedObjects items = null;
		BZCodedObject result = null;
		
		if((data != null) && !data.isEmpty())
		{
			try
			{
				items = (BZCodedObjects)clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		
		if(items != null)
		{
			// Builds a condition of the form alias.Table_Name = 'text' from the collection's alias
			// and table name, doubling any quotes in the text.
			items.getSimpleObjects(databaseHelper, items.getAlias("").concat(".").concat(items.getTableName()).concat("_").concat("Name").concat(" = '").concat(data.replace("'", "''")).concat("'"));
			
			if(items.getCount() == 1)
			{
				result = (BZCodedObject)items.getObject(0);
				if(result != null)
				{
					result.selectID(databaseHelper, result.getID());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A row whose account cannot be resolved or created is skipped and logged; the import options
	 * decide which missing records may be created.
	 */
	public void saveToDatabase(DatabaseHelper databaseHelper, final ImportFileSettingsView.ImportOptions importOptions)
	{
		Account account;
		
		if(mAccountParser != null)
		{
			account = mAccountParser.parse(mAccount, Event.EVENT_CSV);
		}
		else
		{
			account = detectAccount(databaseHelper, mAccount);
		}
		
		if(account == null && importOptions.getCreateAccounts())
		{
			account = mAccountParser.createAccount(mAccount, importOptions.getDefaultBudget());
		}
		if(account != null)
		{
			// обеспечим совпадение исходной и пересчитываемой валюты
			if(mCurrency == null)
			{
				if(mStandaloneCurrency == null)
				{
					mCurrency = account.getCurrency();
				}
				else
				{
					mCurrency = mStandaloneCurrency;
				}
			}
			// The rate is forced to 1 when the row's currency equals the account's. Otherwise a
			// rate read from the file is kept, and only a zero rate is taken from the currency.
			// Example: an amount in another currency with rate 0 uses that currency's stored rate.
			if(mCurrency.equals(account.getCurrency()))
			{
				mRate = 1.0;
			}
			else
			{
				if(mRate == 0.0)
				{
					mRate = mCurrency.getRate();
				}
			}
			
			// Each lookup returns null unless the text names exactly one record.
			final Contractor contractor = (Contractor)detectNamedObject(databaseHelper, mContractor, Contractors.class);
			final BudgetItem budgetItem = (BudgetItem)detectNamedObject(databaseHelper, mBudgetItem, BudgetItems.class);
			final Project project = (Project)detectNamedObject(databaseHelper, mProject, Projects.class);
			final Unit unit = (Unit)detectNamedObject(databaseHelper, mUnit, Units.class);

			// проверим, инициализирован ли парсер и готов ли к применению
			if(mAnalyticsParser == null)
			{
				// Created once and kept in the field, so later rows reuse its prepared patterns.
				mAnalyticsParser = new AnalyticsParser(databaseHelper, mUseEventsLog);
				mAnalyticsParser.preparePatterns();
			}
			
			// попробуем заполнить из шаблона для смс
			mAnalyticsParser.setContractor(contractor);
			mAnalyticsParser.setBudgetItem(budgetItem);
			mAnalyticsParser.setProject(project);
			mAnalyticsParser.setUnit(unit);
			if(mSource != null)
			{
				// Line breaks and tabs become spaces, so the patterns see a single lowercased
				// line.
				final String smsLowercased = mSource.toLowerCase(Locale.US).replaceAll("\\n|\\r|\t", " ");
				mAnalyticsParser.parse(smsLowercased);
			}
			
			// заполним пустые значения
			final int direction = (int)Math.signum(mValue);
			
			// Each create call receives the row's raw text and runs only when its option is on.
			if(importOptions.getCreateContractors())
			{
				mAnalyticsParser.createContractor(account, mContractor);
			}
			
			if(importOptions.getCreateProjects())
			{
				mAnalyticsParser.createProject(account, mProject);
			}
			
			if(importOptions.getCreateUnits())
			{
				mAnalyticsParser.createUnit(account, mUnit);
			}
			
			if(importOptions.getCreateBudgetItems())
			{
				mAnalyticsParser.createBudgetItem(account, mBudgetItem);
			}
			
			// Contractor is chosen first because project, budget item and unit all take it.
			// direction is the sign of the amount, so -25 gives -1, 40 gives 1 and 0 gives 0.
			final Contractor finalContractor = mAnalyticsParser.getContractor(account, direction);
			final Project finalProject = mAnalyticsParser.getProject(account, finalContractor);
			final BudgetItem finalBudgetItem = mAnalyticsParser.getBudgetItem(account, false, finalContractor, direction);
			final Unit finalUnit = mAnalyticsParser.getUnit(account, finalContractor, direction);
			
			// запишем транзакцию в базу
			if(mDate == null)
			{
				mDate = new Date();
			}
			
			// Runs after the default date is set, so a row that has only a time lands on the
			// current date.
			applyTime();
			
			// Passes the amount multiplied by the rate, then the rate and the raw amount; for
			// example, 100 at rate 0.5 gives 50.
			final Transaction newTransaction = new Transaction(
					mDate,
					account,
					finalBudgetItem,
					finalProject,
					finalContractor,
					finalUnit,
					mValue * mRate,
					mRate,
					mValue,
					mCurrency,
					Boolean.valueOf(mPlan == 1),
					mNote,
					mSource);
			
			newTransaction.addModifiedField("mProject");
			newTransaction.addModifiedField("mBudgetItem");
			newTransaction.addModifiedField("mUnit");
			newTransaction.addModifiedField("mCurrencyValue");
			
			if(mID != null && !mID.isEmpty())
			{
				// идентификатор из файла обмена
				newTransaction.setExternID(mID);
				
				// ищем транзакцию; если она уже есть, то не трогаем ее
				newTransaction.synchronizeID(databaseHelper, "Transactions_ExternID = '" + mID.replace("'", "''") + "'");
			}
			
			// A negative ID means no stored transaction was matched, so only then is the new one
			// saved.
			if(newTransaction.getID() < 0)
			{
				newTransaction.save(databaseHelper, true);
			}
		}
		else
		{
			writeEvent(databaseHelper, R.string.events_new_transaction_fail_no_account, Event.EVENT_CSV);
		}
	}
	
	/**
	 * Copies hour, minute, second and millisecond from mTime onto the day of mDate in the default
	 * time zone. Example: a date at midnight and a time of 14:30 give that day at 14:30.
	 */
	private void applyTime()
	{
		if(mTime != null)
		{
			// установить время
			final Calendar date = Calendar.getInstance();
			date.setTime(mDate);
			
			final Calendar time = Calendar.getInstance();
			time.setTime(mTime);
			
			date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			date.set(Calendar.SECOND, time.get(Calendar.SECOND));
			date.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
			
			mDate = date.getTime();
		}
	}

	public void setAnalyticsParser(final AnalyticsParser analyticsParser)
	{
		mAnalyticsParser = analyticsParser;
	}

	public void setUseEventsLog(final boolean value)
	{
		mUseEventsLog = value;
	}

	public void setSource(final String sourceText)
	{
		mSource = sourceText;
	}
	
	/**
	 * Merges the time the same way as applyTime but on a copy, so rendering leaves mDate
	 * unchanged. Returns an empty string when no date is set.
	 */
	private String getDateString(final Context context)
	{
		String result = "";
		if(mDate != null)
		{
			Date outputDate;
			if(mTime != null)
			{
				// установить время
				final Calendar date = Calendar.getInstance();
				date.setTime(mDate);
				
				final Calendar time = Calendar.getInstance();
				time.setTime(mTime);
				
				date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
				date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				date.set(Calendar.SECOND, time.get(Calendar.SECOND));
				date.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
				
				outputDate = date.getTime();
			}
			else
			{
				outputDate = mDate;
			}
			result = DateUtils.formatDateTime(context, outputDate.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
		}
		return result;
	}

	@Override
	public int getViewItemResource()
	{
		return R.layout.transactions_item;
	}

	@Override
	public void setupView(final PlainListAdapter listAdapter, final int position, final PlainListItem listItem, final ExpandableReportTotals totals, final View currentView, final ViewGroup parent)
	{
		setupSectionView(listAdapter.getContext(), currentView, (SectionablePlainListItem)listItem, true);
		
		// выводим значения
		final int color = mPlan > 0 ? BZAppColors.PRIMARY_PLAN_TEXT_COLOR : BZAppColors.PRIMARY_TEXT_COLOR;

		ViewsHelper.setGone(currentView, R.id.item_connected_account);
		listAdapter.setTextOrGone(currentView, R.id.item_name, getDateString(listAdapter.getContext()), color);
		listAdapter.setTextOrGone(currentView, R.id.item_note, mNote, color);
		listAdapter.setTextOrGone(currentView, R.id.item_budget_item, mBudgetItem, color);
		listAdapter.setTextOrGone(currentView, R.id.item_contractor, mContractor, color);
		listAdapter.setTextOrGone(currentView, R.id.item_project, mProject, color);
		listAdapter.setTextOrGone(currentView, R.id.item_unit, mUnit, color);
		listAdapter.setTextOrGone(currentView, R.id.item_node, null, color);

		((TextView)currentView.findViewById(R.id.item_total)).setVisibility(View.GONE);
		
		// выводим валюту
		String currencyName = null;
		// Shows mCurrency if set, otherwise mStandaloneCurrency, followed by the rate in brackets,
		// such as a name followed by (1.00).
		if(mCurrency != null || mStandaloneCurrency != null)
		{
			if(mCurrency != null)
			{
				currencyName = mCurrency.getName();
			}
			else
			{
				if(mStandaloneCurrency != null)
				{
					currencyName = mStandaloneCurrency.getName();
				}
			}
			if(currencyName != null)
			{
				currencyName = currencyName.concat(" (").concat(listAdapter.getMoneyFormat().format(mRate)).concat(")");
			}
		}
		
		listAdapter.setTextOrGone(currentView, R.id.item_currency, currencyName, BZAppColors.PRIMARY_TEXT_COLOR);

		// выводим значение, определяя цвет шрифта
		final TextView textView = (TextView)currentView.findViewById(R.id.item_value);
		textView.setText(listAdapter.getMoneyFormat().format(mValue));
		// Only values below minus ZERO get the outcome colour, so tiny negative values show as
		// income.
		if(mValue < -ViewsHelper.ZERO)
		{
			textView.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
		}
		else
		{
			textView.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
		}
		
		// настраиваем полосу
		final BarsRelativeLayout barsLayout = (BarsRelativeLayout)currentView.findViewById(R.id.transactions_layout);
		// The bar length is the absolute value relative to mMaxValue, which accumulateinTotals
		// raised over the list; with no totals the bar is hidden.
		if(totals != null)
		{
			barsLayout.setMarkerColor(ReadableColors.getColor(position));
			if(mValue < 0)
			{
				barsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
			}
			else
			{
				barsLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
			}
			barsLayout.setBarWidthRatio(Math.abs(mValue), ((TransactionTotals)totals).mMaxValue);
		}
		else
		{
			barsLayout.setBarVisible(false);
		}
	}

	@Override
	public ExpandableReportTotals instaniateTotals()
	{
		return new TransactionTotals();
	}

	@Override
	public void accumulateinTotals(final ExpandableReportTotals totals)
	{
		final TransactionTotals transactionTotals = (TransactionTotals)totals;
		// Keeps the largest absolute amount, so the biggest row gets the full bar.
		transactionTotals.mMaxValue = Math.max(transactionTotals.mMaxValue, Math.abs(mValue));
	}

	@Override
	public String getSectionName()
	{
		// Rows are grouped by the raw account text, not by the resolved account.
		return mAccount;
	}

	@Override
	protected String formatSectionName(Context context)
	{
		return mAccount;
	}

	/**
	 * When this is not called, saveToDatabase falls back to detectAccount.
	 */
	public void setAccountParser(final AccountParser accountParser)
	{
		mAccountParser = accountParser;
	}
}
