/*
 * Represents one budget row of the Budgets table, with its budget type, currency and planning
 * horizon. initDBFieldsMap ties each field to its column, and getSelectQuery reads a single row
 * back by ID. initFields chooses which fields an editor shows and how they are labelled. When a
 * new budget is created, setDefaultValues fills in the currency from the active profile.
 * getFlexSummary shows the names of the budget's accounts as the list summary.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.spinner.IconSpinner;
import bme.utils.io.BZProfiles;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Budget extends BZNamedObject {
	/**
	 * Only the budget type's ID is stored, in the BudgetTypes_ID column. In XML the type is
	 * written as a named object.
	 */
	@Element(required = false, type = XMLNamedObject.class)
        private BudgetType mBudgetType;
	@Element(required = false, type = XMLCodedObject.class)
	private Currency mCurrency;
	/**
	 * Every constructor sets this to 45, and it is saved in Budgets_PlanningHorizon.
	 */
	@Element(required = false)
	private int mPlanningHorizon;

	/**
	 * Both nested objects are created here, so a budget built this way never starts with a null
	 * type or currency.
	 */
	public Budget() {
		super();

		setTableName("Budgets");
		
		mBudgetType = new BudgetType();
		mCurrency = new Currency();
		mPlanningHorizon = 45;
	}
	
	/**
	 * This constructor keeps the currency object the caller passes in, instead of making a new
	 * one.
	 */
	public Budget(String pName, Currency pCurrency){
		super(pName);

		setTableName("Budgets");
		
		mBudgetType = new BudgetType();
		mCurrency = pCurrency;
		mPlanningHorizon = 45;
	}

	public Budget(String pName, Currency pCurrency, BudgetType pBudgetType) {
		super(pName);

		setTableName("Budgets");

		mBudgetType = pBudgetType;
		mCurrency = pCurrency;
		mPlanningHorizon = 45;
	}

	
	/**
	 * Loads every account whose Budgets_ID equals this budget's ID. The ID is put straight into
	 * the filter text.
	 */
	public Accounts getAccounts(DatabaseHelper pDatabaseHelper) {
		Accounts lAccounts = new Accounts();
		lAccounts.getObjects(pDatabaseHelper, "Budgets_ID = " + getID());
		
		return lAccounts;
	}
	
	
	/**
	 * Adds the three columns of this class to the ones the base class maps.
	 */
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pFields) {
		super.initDBFieldsMap(pFields);
		
		pFields.put("mBudgetType", "BudgetTypes_ID");
		pFields.put("mCurrency","Currencies_ID");
		pFields.put("mPlanningHorizon", "Budgets_PlanningHorizon");
	}


	/**
	 * The map is cleared first, so any screen name other than "edit" or "editObjects" gets no
	 * fields. "editObjects" shows only the type and the currency, without the name or the icon.
	 */
	@Override
	protected void initFields(Context pContext, String pClassName, LinkedHashMap<String, String> pFields) {
		pFields.clear();
		
		if (pClassName.equals("edit")){
			pFields.put("mName", pContext.getString(R.string.name));
			pFields.put("mIcon", pContext.getString(R.string.icon));
			pFields.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFields.put("mCurrency", pContext.getString(R.string.bz_currency));
		} 
		else if (pClassName.equals("editObjects")){
			pFields.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFields.put("mCurrency", pContext.getString(R.string.bz_currency));
		}
	}

	/**
	 * Selects the same columns that initDBFieldsMap and the base class map, for exactly one row.
	 */
	@Override
	protected String getSelectQuery(long pID) {
		return (mTableName != "") ?
			"SELECT B.Budgets_ID, " +
			"		B.Budgets_UUID, " +
			"       B.Budgets_Icon, " +
			"       B.Budgets_IconColor, " +
			"       B.Budgets_Name, " +
			"       B.Budgets_PlanningHorizon, " +
			"\t\tB.BudgetTypes_ID, " +
			"\t\tB.Currencies_ID " +
			"FROM Budgets B " +
			"WHERE B.Budgets_ID = " + pID
		: null;
	}
	
	public Currency getCurrency(){
		return mCurrency;
	}
		
	/**
	 * Loads the currency from the database only once, using the ID it already holds. Calls after
	 * that return the loaded object without another query.
	 */
	public Currency getCurrency(DatabaseHelper pDatabaseHelper){
		if (!mCurrency.getSelectedFromDB()){
			mCurrency.selectID(pDatabaseHelper, mCurrency.getID());
		}
		
		return mCurrency;
	}
	
	public int getPlanningHorizon(){
		return mPlanningHorizon;
	}
	
	public BudgetType getBudgetType(){
		return mBudgetType;
	}
	 
	/**
	 * Reloads the existing currency object in place with the profile's currency ID. If the active
	 * profile has no positive ID, the currency is left as it is.
	 */
	private void setDefaultCurrency(DatabaseHelper pDatabaseHelper){
		Profile lProfile = BZProfiles.getActiveProfile(pDatabaseHelper);
		if (lProfile.getID() > 0) {
			Currency lCurrency = lProfile.getCurrency();
            mCurrency.selectID(pDatabaseHelper, lCurrency.getID());
		}
	}
	
	/**
	 * The profile currency is used unless the master filters hold an active "mCurrency" filter. So
	 * it applies when there are no filters, when there is no currency filter, and when that filter
	 * is inactive. Example: a budget created from a list filtered on one active currency keeps the
	 * currency left by the base defaults.
	 */
	@Override
	public void setDefaultValues(BZEditableAdapter pSource, DatabaseHelper pDatabaseHelper, BZFilters pMasterObjectFilters) {
		super.setDefaultValues(pSource, pDatabaseHelper, pMasterObjectFilters);

		if (pMasterObjectFilters != null){
			//Фильтры содержат отбор по мастер-объекту? 
			BZFilter lFilterCurrency
			= pMasterObjectFilters.getFilter("mCurrency");
			if (lFilterCurrency != null){
				if (!lFilterCurrency.getActive())
					setDefaultCurrency(pDatabaseHelper);
			}
			else
				setDefaultCurrency(pDatabaseHelper);
		}
		else
			setDefaultCurrency(pDatabaseHelper);
	}
	
	@Override
	public void prepareIconSet(IconSpinner.CharactersAdapter pIconAdapter) {
		pIconAdapter.addCategoryResource(R.array.fa_category_budget);
		pIconAdapter.addCategoryResource(R.array.fa_category_currency);
		pIconAdapter.addCategoryResource(R.array.fa_category_payment);
	}

	/*
	 * Возвращает список счетов бюджета
	 * */
	public String getListOfAccounts(DatabaseHelper pDatabaseHelper){
		// Joins the account names with ", ", for example "Cash, Card". It returns an empty string
		// when there are no accounts or when the cursor is null.
		StringBuilder lListOfAccounts = new  StringBuilder();

		String lQueryText =	" SELECT A.Accounts_Name " +
							"  FROM Accounts A" +
							"  WHERE A.Budgets_ID = " + getID();

		Cursor lCursor = getCursor(pDatabaseHelper, lQueryText, new String[0]);
		
		if (lCursor != null) 
		{
			if (lCursor.moveToFirst()) {
				do {
					if (lListOfAccounts.length() > 0)
						lListOfAccounts.append(", ");

					lListOfAccounts.append(lCursor.getString(0));
				} while (lCursor.moveToNext());
			}
		      
			lCursor.close();

			// The database is closed only on the path where a cursor was returned.
			closeDatabase(pDatabaseHelper);
		}
		
		return lListOfAccounts.toString();		
	}
	
	/**
	 * The cast means this only works with a BZFlexibleListAdapter. Any other adapter throws
	 * ClassCastException.
	 */
	@Override
	protected String getFlexSummary(Context pContext, FlexibleAdapter pFlexibleAdapter){
		BZFlexibleListAdapter lFlexibleAdapter = (BZFlexibleListAdapter)pFlexibleAdapter;
		return getListOfAccounts(lFlexibleAdapter.getDatabaseHelper());
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_budget;
	}
	
	@Override
	protected boolean hasIcon() {
		return true;
	}

}
