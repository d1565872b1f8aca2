/*
 * Resolves account text read from an imported file to a stored account, and can create new
 * accounts together with their default linked records. parse caches each resolved account under
 * the raw text, so repeated rows cost one lookup. Text that is not resolved is not cached, so it
 * is searched and logged again on every call. The createAccount overloads build an account through
 * createAccountInMemory, which fetches or creates the default project, budget item, contractor,
 * unit and SMS tune, and then save it.
 */
package bme.formats.csv;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.Unit;

import java.util.HashMap;

public class AccountParser
{
	/**
	 * Keys are the exact text passed to parse, case-sensitive and untrimmed, so "Cash" and "cash"
	 * are cached separately even though the number match ignores case.
	 */
	private HashMap< String, Account > mAccounts;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * When false, writeEvent drops every message, so lookup failures are silent.
	 */
	private boolean mUseEventsLog;
	
	public AccountParser(final DatabaseHelper databaseHelper, final boolean useEventsLog)
	{
		super();
		mDatabaseHelper = databaseHelper;
		mUseEventsLog = useEventsLog;
		mAccounts = new HashMap< String, Account >();
	}
	
	/**
	 * Tries the cache first, then a case-insensitive match on account number, then an exact name
	 * match that must hit exactly one account. Example: text "Wallet" with two accounts named
	 * Wallet logs the more-than-one message and returns null. The event argument is only the
	 * category written to the log.
	 */
	public Account parse(final String accountString, final String event)
	{
		Account account = mAccounts.get(accountString);
		if(account == null)
		{
			final Accounts accounts = new Accounts();
			// Loads only accounts whose number is non-empty, so an empty cell cannot match an
			// account with a blank number.
			accounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Number <> ''");
			account = accounts.findByNumberIgnoreCase(accountString);
			if(account == null)
			{
				// кавычки в имени экранируем для SQL
				accounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Name = '" + String.valueOf(accountString).replace("'", "''") + "'");
				// String.valueOf turns a null text into the name "null" for the query above; only
				// a single name match is accepted.
				if(accounts.getCount() == 1)
				{
					account = (Account)accounts.getObject(0);
				}
				else
				{
					if(accounts.getCount() > 1)
					{
						writeEvent(mDatabaseHelper, mDatabaseHelper.getContext().getText(R.string.events_more_than_one_account).toString() + " (" + accountString + ")", event);
					}
					else
					{
						writeEvent(mDatabaseHelper, mDatabaseHelper.getContext().getText(R.string.events_new_transaction_fail_no_account).toString() + " (" + accountString + ")", event);
					}
				}
			}
			if(account != null)
			{
				// Reloads the full record by its own ID, since the list queries above are simple
				// loads. Only a found account is cached, so failed lookups are retried on later
				// calls.
				account.selectID(mDatabaseHelper, account.getID());
				mAccounts.put(accountString, account);
			}
		}
		return account;
	}
	
	private void writeEvent(final DatabaseHelper databaseHelper, final String message, final String event)
	{
		if(mUseEventsLog)
		{
			Event.write(databaseHelper, message, event);
		}
	}
	
	/**
	 * Finds the SMS tune by the localized none name and saves a new one when it is absent; unlike
	 * the other defaults there is no fallback to ID 1.
	 */
	private SMSTune getDefaultSMSTune()
	{
		final String defaultSMSTuneName = mDatabaseHelper.getContext().getString(R.string.init_none);
		final SMSTune defaultSMSTune = new SMSTune();
		defaultSMSTune.findByName(mDatabaseHelper, defaultSMSTuneName);
		if(defaultSMSTune.getID() < 0)
		{
			defaultSMSTune.setName(defaultSMSTuneName);
			defaultSMSTune.save(mDatabaseHelper);
		}
		return defaultSMSTune;
	}
	
	/**
	 * Looks up by localized name, then falls back to the record with ID 1, and only when both miss
	 * saves a new unit tied to the given budget type. The project, budget item and contractor
	 * defaults follow the same three steps, so a renamed first record is still reused.
	 */
	private Unit getDefaultUnit(final BudgetType budgetType)
	{
		final String defaultUnitName = mDatabaseHelper.getContext().getString(R.string.init_unit_none);
		final Unit defaultUnit = new Unit();
		defaultUnit.findByName(mDatabaseHelper, defaultUnitName);
		if(defaultUnit.getID() < 0)
		{
			defaultUnit.selectID(mDatabaseHelper, 1l);
			if(defaultUnit.getID() < 0)
			{
				defaultUnit.setName(defaultUnitName);
				defaultUnit.getBudgetType().setID(budgetType.getID());
				defaultUnit.save(mDatabaseHelper);
			}
		}
		return defaultUnit;
	}
	
	private Project getDefaultProject(final BudgetType budgetType)
	{
		final String noneName = mDatabaseHelper.getContext().getString(R.string.init_project_none);
		final Project defaultProject = new Project();
		defaultProject.findByName(mDatabaseHelper, noneName);
		if(defaultProject.getID() < 0)
		{
			// поищем проект по кодовому идентификатору
			defaultProject.selectID(mDatabaseHelper, 1l);
			if(defaultProject.getID() < 0)
			{
				defaultProject.setName(noneName);
				defaultProject.getBudgetType().setID(budgetType.getID());
				defaultProject.save(mDatabaseHelper);
			}
		}
		return defaultProject;
	}
	
	private BudgetItem getDefaultBudgetItem(final BudgetType budgetType)
	{
		final String noneName = mDatabaseHelper.getContext().getString(R.string.init_budget_name);
		final BudgetItem defaultBudgetItem = new BudgetItem();
		defaultBudgetItem.findByName(mDatabaseHelper, noneName);
		if(defaultBudgetItem.getID() < 0)
		{
			// поищем статью расхода по кодовому идентификатору
			defaultBudgetItem.selectID(mDatabaseHelper, 1l);
			if(defaultBudgetItem.getID() < 0)
			{
				defaultBudgetItem.setName(noneName);
				defaultBudgetItem.getBudgetType().setID(budgetType.getID());
				// A created default budget item is marked as both income and outcome so it can
				// back transactions of either sign.
				defaultBudgetItem.setIsIncome(true);
				defaultBudgetItem.setIsOutcome(true);
				defaultBudgetItem.save(mDatabaseHelper);
			}
		}
		return defaultBudgetItem;
	}
	
	/**
	 * When it must be created, the contractor's default project, both default budget items and
	 * both default units point at the given defaults, so those are resolved first;
	 * createAccountInMemory passes them in that order.
	 */
	private Contractor getDefaultContractor(final BudgetType budgetType, final BudgetItem defaultBudgetItem, final Project project)
	{
		final String noneName = mDatabaseHelper.getContext().getString(R.string.init_contractor_none);
		final Contractor contractor = new Contractor();
		contractor.findByName(mDatabaseHelper, noneName);
		if(contractor.getID() < 0)
		{
			// поищем контрагента по кодовому идентификатору
			contractor.selectID(mDatabaseHelper, 1l);
			if(contractor.getID() < 0)
			{
				final Unit defaultUnit = getDefaultUnit(budgetType);
				contractor.setName(noneName);
				contractor.getBudgetType().setID(budgetType.getID());
				contractor.getDefaultProject().setID(project.getID());
				contractor.getDefaultIncomeBudgetItem().setID(defaultBudgetItem.getID());
				contractor.getDefaultOutcomeBudgetItem().setID(defaultBudgetItem.getID());
				contractor.getDefaultIncomeUnit().setID(defaultUnit.getID());
				contractor.getDefaultOutcomeUnit().setID(defaultUnit.getID());
				contractor.save(mDatabaseHelper);
			}
		}
		return contractor;
	}
	
	/**
	 * Resolves every default against the budget's type and returns an unsaved account with an
	 * empty number and the budget's currency.
	 */
	private Account createAccountInMemory(final String name, final long budgetID)
	{
		final Budget budget = new Budget();
		budget.selectID(mDatabaseHelper, budgetID);
		
		final Project defaultProject = getDefaultProject(budget.getBudgetType());
		final BudgetItem defaultBudgetItem = getDefaultBudgetItem(budget.getBudgetType());
		final Contractor defaultContractor = getDefaultContractor(budget.getBudgetType(), defaultBudgetItem, defaultProject);
		final Unit defaultUnit = getDefaultUnit(budget.getBudgetType());
		
		return new Account(name, "", budget, budget.getCurrency(), getDefaultSMSTune(), defaultProject, defaultBudgetItem, defaultContractor, defaultUnit);
	}

	/**
	 * Only a currency that the money parser resolves to a positive ID replaces the budget's
	 * currency; a null, empty or unknown name keeps it. The account is saved before it is
	 * returned.
	 */
	public Account createAccount(final DatabaseHelper databaseHelper, final boolean useEventsLog, final String name, final String number, final String currencyName, final long budgetID)
	{
		final Account newAccount = createAccountInMemory(name, budgetID);
		newAccount.setNumber(number);
		
		if(currencyName != null && !currencyName.isEmpty())
		{
			final SimpleMoneyParser parser = new SimpleMoneyParser(databaseHelper, useEventsLog, false, false);
			final Currency currency = parser.parseCurrency(currencyName);
			if(currency != null && currency.getID() > 0)
			{
				newAccount.getCurrency().setID(currency.getID());
			}
		}
		
		newAccount.save(mDatabaseHelper);
		return newAccount;
	}
	
	/**
	 * Used by saveToDatabase when account creation is on: the row's account text becomes the name
	 * and the budget's currency is kept.
	 */
	public Account createAccount(final String name, final long budgetID)
	{
		final Account newAccount = createAccountInMemory(name, budgetID);
		newAccount.save(mDatabaseHelper);
		return newAccount;
	}
}
