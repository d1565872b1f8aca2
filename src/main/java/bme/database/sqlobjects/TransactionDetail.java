/*
 * Models one line of a split transaction: a signed amount in the transaction's currency, with a
 * note, budget item, project and unit, stored in the TransactionDetails table and serialized to
 * XML. The editor calls its hooks: setDefaultValues fills unset references from an account filter
 * or an exchange node, improveParentFilters narrows picker lists to the budget's types, and
 * afterFieldChanged keeps the parent Transaction and its first detail in step. The detail at index
 * 0 is special: other details' changes rebalance its amount, and its budget item, project and unit
 * are copied onto the transaction, so those fields are hidden or disabled for it.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.activity.adapters.ObjectEditorView;
import bme.activity.adapters.ViewsPageAdapter;
import bme.database.adapters.AutocompleteTextAdapter;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLCodedObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class TransactionDetail extends BZDetail {
	/**
	 * Stored in XML as an XMLCodedObject; required=false lets a detail load even when the element
	 * is absent.
	 */
	@Element(required=false, type=XMLCodedObject.class)
	private Project mProject;
	
	@Element(required=false, type=XMLCodedObject.class)
	private BudgetItem mBudgetItem;
	
	@Element(required=false, type=XMLCodedObject.class)
	private Unit mUnit;
	
	@Element(required=false)
	private String mNote;
	
	/**
	 * Signed amount in the transaction's currency: positive values are treated as income and zero
	 * or negative ones as outcome throughout this class.
	 */
	@Element(required=false)
	private double mCurrencyValue;
	
	/**
	 * Starts with empty reference objects rather than null, so later code can call getID() on
	 * them; setDefaultValues treats a negative ID as not yet chosen.
	 */
	public TransactionDetail() {
		super();
		setTableName("TransactionDetails");
		mProject = new Project();
		mBudgetItem = new BudgetItem();
		mUnit = new Unit();
		mNote = "";
		mCurrencyValue = 0.d;
	}
	
	/**
	 * Assigns the very Project, BudgetItem and Unit objects held by pDetail, so both details share
	 * them; with pChangeSign the amount is negated, e.g. 25.0 becomes -25.0.
	 */
	public TransactionDetail(TransactionDetail pDetail, boolean pChangeSign) {
		super();
		setTableName("TransactionDetails");
		mProject = pDetail.getProject();
		mBudgetItem = pDetail.getBudgetItem();
		mUnit = pDetail.getUnit();
		mNote = pDetail.getNote();
		if (pChangeSign)
			mCurrencyValue = -pDetail.getCurrencyValue();
		else
			mCurrencyValue = pDetail.getCurrencyValue();
	}
	
	/**
	 * Only the "edit" screen gets fields; any other screen name leaves the map empty, because it
	 * is cleared first.
	 */
	@Override
	protected void initFields(Context pContext,	String pScreenName,	LinkedHashMap<String, String> pFieldsMap) {
		pFieldsMap.clear();
		if (pScreenName.equals("edit")) {
			pFieldsMap.put("mCurrencyValue", pContext.getString(R.string.transaction_currency_value));
			pFieldsMap.put("mNote",	pContext.getString(R.string.note));
			pFieldsMap.put("mBudgetItem", pContext.getString(R.string.bz_budget_item));
			pFieldsMap.put("mProject", pContext.getString(R.string.bz_project));
			pFieldsMap.put("mUnit", pContext.getString(R.string.bz_unit));
		}
	}

	/**
	 * The amount and note columns are built from the table name, giving
	 * TransactionDetails_CurrencyValue and TransactionDetails_Note, which must match the column
	 * names in getSelectQuery.
	 */
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pDBFieldsMap) {
		super.initDBFieldsMap(pDBFieldsMap);
		pDBFieldsMap.put("mBudgetItem", "BudgetItems_ID");
		pDBFieldsMap.put("mProject", "Projects_ID");
		pDBFieldsMap.put("mUnit", "Units_ID");
		pDBFieldsMap.put("mCurrencyValue", mTableName.concat("_CurrencyValue"));
		pDBFieldsMap.put("mNote", mTableName.concat("_Note"));
	}

	@Override
	protected String getSelectQuery(long pId) {
		String lSelectQuery;
		
        lSelectQuery = "SELECT  TD.Transactions_ID" +
    			",  TD.TransactionDetails_ID" +
    			",  TD.TransactionDetails_CurrencyValue" + 
				", TD.TransactionDetails_Note" +
    			", TD.BudgetItems_ID" +
    			", TD.Projects_ID" + 
    			",  TD.Units_ID" +
    			"  FROM TransactionDetails TD";

		// pId is a long, so the WHERE clause always holds a plain number.
		lSelectQuery += "  WHERE TD." + mIdFieldName + " = " + pId;
		return lSelectQuery;
	}
	
	/**
	 * Defaults are filled only when the filters carry an "mAccount" entry, whose value may be an
	 * Account or just its Long ID.
	 */
	@Override
	public void setDefaultValues(BZEditableAdapter pEditableAdapter,DatabaseHelper pDBHelper, BZFilters pFilters) {
		Account lAccount;

		super.setDefaultValues(pEditableAdapter, pDBHelper, pFilters);

		if (pFilters != null) {
			BZFilter lFilter = pFilters.getFilter("mAccount");
			if (lFilter != null) {
				// A bare ID is wrapped in a new Account so that the account's defaults can be read
				// after selectID loads it.
				if (Long.class.isAssignableFrom(lFilter.getValue().getClass())) {
					lAccount = new Account();
					lAccount.setID((Long)lFilter.getValue());
				} else
					lAccount = (Account)lFilter.getValue();
				if (!lAccount.getSelectedFromDB())
					lAccount.selectID(pDBHelper, lAccount.getID());
				
				// The sign of the "mCurrencyValue" filter decides between income and outcome
				// defaults; a value that is not a Double counts as 0 and so takes the outcome
				// path.
				lFilter = pFilters.getFilter("mCurrencyValue");
				if (lFilter != null) {
					double lCurrencyValue;
					
					if (Double.class.isAssignableFrom(lFilter.getValue().getClass()))
						lCurrencyValue = (double)lFilter.getValue();
					else
						lCurrencyValue = 0.d;
					// Only an unset budget item is replaced, so a value chosen earlier survives.
					if (mBudgetItem.getID() < 0) {
						if (lCurrencyValue > 0.d)
							mBudgetItem.selectID(pDBHelper, lAccount.getDefaultIncomeBudgetItem().getID());
						else {
							mBudgetItem.selectID(pDBHelper, lAccount.getDefaultOutcomeBudgetItem().getID());
							// Storing negative zero marks the detail as outcome without giving it
							// an amount; it still compares equal to 0.0, so isEmpty stays true.
							mCurrencyValue = -0.d;
						}
					}
					if (mUnit.getID() < 0) {
						if (lCurrencyValue > 0.d)
							mUnit.selectID(pDBHelper, lAccount.getDefaultIncomeUnit().getID());
						else {
							mUnit.selectID(pDBHelper, lAccount.getDefaultOutcomeUnit().getID());
							mCurrencyValue = -0.d;
						}
					}
					
				}
				// Unlike the budget item and unit, the project is set from the account's default
				// whenever an account filter is present.
				mProject.selectID(pDBHelper, lAccount.getDefaultProject().getID());
			}
		}
	}

	/**
	 * Builds a fresh filter set for the budget item, project and unit pickers and returns it empty
	 * for any other field. The budget type comes from the parent transaction's account when it has
	 * a positive ID, otherwise from a "mBudget" filter, otherwise from a "mAccount" filter.
	 */
	@Override
	protected BZFilters improveParentFilters(DatabaseHelper pDBHelper, String pFieldName,	BZFilters pFilters) {
		BZFilters lFilters;
		
		lFilters = new BZFilters();
		// The non-short-circuit | only evaluates all three equals calls; the outcome matches ||.
		if (pFieldName.equals("mBudgetItem") |
			pFieldName.equals("mProject") |
			pFieldName.equals("mUnit")) {
			Transaction lTransaction = (Transaction)getMasterObject();
			if ((lTransaction != null) && (lTransaction.getAccount().getID() > 0)) {
				Account lAccount = lTransaction.getAccount();
				fastSelect(lAccount, pDBHelper);
				Budget lBudget = lAccount.getBudget();
				fastSelect(lBudget, pDBHelper);
				String lStringBudgetTypeIds = lBudget.getBudgetType().getIDAndSharedIDs(pDBHelper);
				// Limits choices to the budget's type plus the IDs getIDAndSharedIDs returns,
				// using an IN condition on BudgetTypes_ID.
				lFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, lStringBudgetTypeIds);
				if (pFieldName.equals("mBudgetItem")) {
					// Order for a positive amount: income-only items score 2, items that are both
					// score 1, neither 0 and outcome-only -1, so income items come first. A zero
					// amount leaves the default order.
					if (mCurrencyValue > 0) 
						lFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
					else if (mCurrencyValue < 0) {
						// Mirror of the income order: outcome-only 2, both 1, neither 0,
						// income-only -1, so outcome items lead for negative amounts.
						lFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
					}
				}
			} else if (pFilters != null) {
				BZFilter lFilter; 
				Budget lBudget;

				// может быть, у нас указан бюджет
				//
				lFilter = pFilters.getFilter("mBudget");
				if ((lFilter != null) && (((Budget)lFilter.getValue()).getID() > 0)) {
					lBudget = (Budget)lFilter.getValue();
					if (!lBudget.getSelectedFromDB())
						lBudget.selectID(pDBHelper, lBudget.getID());
					BudgetType lBudgetType = lBudget.getBudgetType();
					// если обычный объект, заполняем его данные из базы
					if (!lBudget.getSelectedFromDB())
						lBudget.selectID(pDBHelper, lBudget.getID());
					String lStringBudgetTypeIds = lBudgetType.getIDAndSharedIDs(pDBHelper);
					lFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, lStringBudgetTypeIds);
					if (pFieldName.equals("mBudgetItem")) {
						if (mCurrencyValue > 0) 
							lFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
						else if (mCurrencyValue < 0) {
							lFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
						}
					}
				} else { // тогда, возможно счет
					// определяем, или с чем мы работаем: со счетом или его id
					//
					Account lAccount;
					// As in setDefaultValues, the account filter may hold an Account object or a
					// Long ID.
					lFilter = pFilters.getFilter("mAccount");
					if (Long.class.isAssignableFrom(lFilter.getValue().getClass())) {
						lAccount = new Account();
						lAccount.setID((Long)lFilter.getValue());
					} else
						lAccount = (Account)lFilter.getValue();
					// если обычный объект, заполняем его данные из базы
					if (!lAccount.getSelectedFromDB())
						lAccount.selectID(pDBHelper, lAccount.getID());
					lBudget = lAccount.getBudget();
					if (!lBudget.getSelectedFromDB())
						lBudget.selectID(pDBHelper, lBudget.getID());
					BudgetType lBudgetType = lBudget.getBudgetType();
					String lStringBudgetTypeIds = lBudgetType.getIDAndSharedIDs(pDBHelper);
					lFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, lStringBudgetTypeIds);
					if (pFieldName.equals("mBudgetItem")) {
						if (mCurrencyValue > 0) 
							lFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
						else if (mCurrencyValue < 0) {
							lFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
						}
					}
				}
			}
		}	
		
		return lFilters;
	}
	
	/**
	 * Reaches the transaction's own editor adapter through the pager, returning null when the
	 * pager is not a DetailsEditorPageAdapter.
	 */
	private BZEditableAdapter getMasterAdapter(BZEditableAdapter pEditableAdapter) {
		BZEditableAdapter lMasterAdapter = null;
		PagerAdapter lPagerAdapter = pEditableAdapter.getMasterAdapter();
		if (DetailsEditorPageAdapter.class.isAssignableFrom(lPagerAdapter.getClass()))
			lMasterAdapter = (BZEditableAdapter)((DetailsEditorPageAdapter)lPagerAdapter).getMasterAdapter();
		return lMasterAdapter;
	}
	
	/**
	 * Returns the detail at index 0 of the parent transaction's detail list; the other methods
	 * compare it with this by identity to spot the first detail.
	 */
	private TransactionDetail getFirstDetail() {
		TransactionDetails lDetails = (TransactionDetails)((Transaction)getMasterObject()).getDetails(false);
		return (TransactionDetail)lDetails.getObject(0);
	}
	
	@Override
	public boolean getFieldVisibility(String pFieldName, boolean pForEdit) {
		// The first detail's budget item, project and unit are not shown here, because
		// afterFieldChanged copies them onto the transaction.
		if (getFirstDetail() == this)
			if (pFieldName.equals("mBudgetItem") | pFieldName.equals("mProject") | pFieldName.equals("mUnit"))
				return false;
		return true;
	}
	
	@Override
	public boolean getFieldEnabled(String pFieldName) {
		boolean lResult = super.getFieldEnabled(pFieldName);
		// The first detail's amount is read-only, since it is derived as the transaction amount
		// minus the other details.
		if (lResult && (getFirstDetail() == this))
			if (pFieldName.equals("mCurrencyValue"))
				lResult = false;
		return lResult;
	}
	
	@Override
	public void afterFieldChanged(BZEditableAdapter pEditableAdapter, String pFieldName) {
		Transaction lTransaction = (Transaction)getMasterObject();
		TransactionDetails lDetails = (TransactionDetails)lTransaction.getDetails(false);
		int lIndex = lDetails.getIndex(this);
		BZEditableAdapter lMasterAdapter;
		BZEditableAdapter lFirstDetailAdapter;
		
		// Amount changes flow in two directions. When the first detail changes, the transaction's
		// currency value is recalculated from the details and pushed to the master editor together
		// with the value getValue() then returns. When any other detail changes, the first detail
		// absorbs the difference.
		if (pFieldName.equals("mCurrencyValue")) {
			if (lIndex == 0) {
				double lNewCurrencyValue = lDetails.getTotalCurrencyValueExceptOne(null);
				lTransaction.setCurrencyValue(lNewCurrencyValue);
				lTransaction.addModifiedField("totalCurrencyValue");
				lMasterAdapter = getMasterAdapter(pEditableAdapter);
				if (lMasterAdapter != null) {
					lMasterAdapter.updateFieldsView("mCurrencyValue", lNewCurrencyValue);
					lMasterAdapter.addUserModifiedFieldName("mCurrencyValue");
					lMasterAdapter.updateFieldsView("mValue", lTransaction.getValue());
					lMasterAdapter.addUserModifiedFieldName("mValue");
				}
			} else {
				TransactionDetail lFirstDetail = (TransactionDetail)lDetails.getObject(0);
				if (lFirstDetail != null) {
					double lNewCurrencyValue = lDetails.getTotalCurrencyValueExceptOne(lFirstDetail);
					// Example: if the transaction holds 100 and the other details total 30 + 20 =
					// 50, the first detail is set to 100 - 50 = 50.
					lNewCurrencyValue = lTransaction.getCurrencyValue() - lNewCurrencyValue;
					lFirstDetail.setCurrencyValue(lNewCurrencyValue);
					lFirstDetail.addModifiedField("mCurrencyValue");
					lFirstDetail.addUserModifiedField("mCurrencyValue");
					lFirstDetailAdapter = null;
					// The first detail's editor is found by pager type: page 0 of a
					// DetailsEditorPageAdapter, or the ObjectEditorView at page 1 of a
					// ViewsPageAdapter; with any other pager the model is updated but no view is
					// refreshed.
					PagerAdapter lPagerAdapter = pEditableAdapter.getMasterAdapter();
					if (DetailsEditorPageAdapter.class.isAssignableFrom(lPagerAdapter.getClass()))
						lFirstDetailAdapter = ((DetailsEditorPageAdapter)lPagerAdapter).
																	getObjectAdapter(0);
					else if (ViewsPageAdapter.class.isAssignableFrom(lPagerAdapter.getClass()))
						lFirstDetailAdapter = ((ObjectEditorView)((ViewsPageAdapter)lPagerAdapter).getView(1)).getAdapter();
					if (lFirstDetailAdapter != null) {
						lFirstDetailAdapter.updateFieldsView("mCurrencyValue", lNewCurrencyValue);
						lFirstDetailAdapter.addUserModifiedFieldName("mCurrencyValue");
					}
				}
			}
		}
		
		// Budget item, project and unit edits on the first detail are copied to the transaction
		// and its editor, so the transaction mirrors its first line.
		if (pFieldName.equals("mBudgetItem") && (lIndex == 0)) {
			lTransaction.setBudgetItem(mBudgetItem);
			lTransaction.addModifiedField("mBudgetItem");
			lMasterAdapter = getMasterAdapter(pEditableAdapter);
			if (lMasterAdapter != null) {
				lMasterAdapter.updateFieldsView("mBudgetItem", mBudgetItem);
				lMasterAdapter.addUserModifiedFieldName("mBudgetItem");
			}
		}
		
		if (pFieldName.equals("mProject") && (lIndex == 0)) {
			lTransaction.setProject(mProject);
			lTransaction.addModifiedField("mProject");
			lMasterAdapter = getMasterAdapter(pEditableAdapter);
			if (lMasterAdapter != null) {
				lMasterAdapter.updateFieldsView("mProject", mProject);
				lMasterAdapter.addUserModifiedFieldName("mProject");
			}
		}
		
		if (pFieldName.equals("mUnit") && (lIndex == 0)) {
			lTransaction.setUnit(mUnit);
			lTransaction.addModifiedField("mUnit");
			lMasterAdapter = getMasterAdapter(pEditableAdapter);
			if (lMasterAdapter != null) {
				lMasterAdapter.updateFieldsView("mUnit", mUnit);
				lMasterAdapter.addUserModifiedFieldName("mUnit");
			}
		}

		// Runs after every field change, so the summaries and the sign button always match the
		// current values.
		updateSummary(pEditableAdapter);
	}
	
	/**
	 * fastSelect loads each reference before its budget type is read, so the summary compares real
	 * budget types.
	 */
	private void updateSummary(BZEditableAdapter pEditableAdapter) {
		fastSelect(mBudgetItem, pEditableAdapter.getDatabaseHelper());
		updateSummary(pEditableAdapter, mBudgetItem.getBudgetType(), "mBudgetItem");
		fastSelect(mProject, pEditableAdapter.getDatabaseHelper());
		updateSummary(pEditableAdapter, mProject.getBudgetType(), "mProject");
		fastSelect(mUnit, pEditableAdapter.getDatabaseHelper());
		updateSummary(pEditableAdapter, mUnit.getBudgetType(), "mUnit");
		updateCurrencySummary(pEditableAdapter);
		updateButton(pEditableAdapter, mCurrencyValue, "mCurrencyValue");
	}
	
	/**
	 * When the account's currency differs from the transaction's, both currency names are shown as
	 * summaries beside the amount fields; otherwise both summaries are hidden. Without a parent
	 * transaction or account nothing changes.
	 */
	private void updateCurrencySummary(BZEditableAdapter pEditableAdapter) {
		Transaction lTransaction = (Transaction)getMasterObject();
		if (lTransaction == null)
			return;
		
		Account lAccount = lTransaction.getAccount();
		if (lAccount == null)
			return;
		fastSelect(lAccount, pEditableAdapter.getDatabaseHelper());
		Currency lAccountCurrency = lAccount.getCurrency();
		Currency lTransactionCurrency = lTransaction.getCurrency();
		if (!lAccountCurrency.equals(lTransactionCurrency)) {
			fastSelect(lTransactionCurrency, pEditableAdapter.getDatabaseHelper());
			fastSelect(lAccountCurrency, pEditableAdapter.getDatabaseHelper());
			pEditableAdapter.showSummary("mCurrencyValue", lTransactionCurrency.getName());
			pEditableAdapter.showSummary("mValue", lAccountCurrency.getName());
		} else {
			pEditableAdapter.hideSummary("mCurrencyValue");
			pEditableAdapter.hideSummary("mValue");
		}
	}
	
	/**
	 * Shows the budget type's name next to a reference field only when it differs from the
	 * account's budget type and that type has active accounts; in every other case the summary is
	 * hidden.
	 */
	private void updateSummary(BZEditableAdapter pEditableAdapter, BudgetType pBudgetType, String pAdapterKey) {
		Transaction lTransaction = (Transaction)getMasterObject();
		if (lTransaction == null)
			return;
		
		Account lAccount = lTransaction.getAccount();
		if (lAccount == null)
			return;
		if (lAccount.getBudgetTypeId(pEditableAdapter.getDatabaseHelper()) != pBudgetType.getID()) {
			if (pBudgetType.hasActiveAccounts(pEditableAdapter.getDatabaseHelper())) {
				fastSelect(pBudgetType, pEditableAdapter.getDatabaseHelper());
				pEditableAdapter.showSummary(pAdapterKey, pBudgetType.getName());
			} else
				pEditableAdapter.hideSummary(pAdapterKey);
		} else
			pEditableAdapter.hideSummary(pAdapterKey);
			
	}
	
	/**
	 * A positive amount gets the remove icon and zero or a negative amount gets the add icon,
	 * which hints which way a tap will flip the sign.
	 */
	private void updateButton(BZEditableAdapter pEditableAdapter, double pValue, String pAdapterKey) {
		if (pValue > 0.d)
			pEditableAdapter.setDrawable(pAdapterKey, R.attr.ic_action_remove_circle_outline, R.drawable.ic_action_remove_circle_outline);
		else
			pEditableAdapter.setDrawable(pAdapterKey, R.attr.ic_action_add_circle_outline, R.drawable.ic_action_add_circle_outline);
	}
	
	
	@Override
	public void afterViewCreate(BZEditableAdapter pAdapter) {
		super.afterViewCreate(pAdapter);
		updateSummary(pAdapter);
	}
	
	/**
	 * Only non-first details get the sign button on their amount, since the first detail's amount
	 * is derived.
	 */
	@Override
	public boolean isButtonField(String pFieldName) {
		if (getFirstDetail() == this)
			return false;
		return pFieldName.equals("mCurrencyValue");
	}

	@Override
	public void setupButton(Context pContext, ImageView pButton,
							final String pFieldName, final BZEditableAdapter pAdapter) {
		if (pFieldName.equals("mCurrencyValue")) {
			pButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap negates the current value, e.g. 12.5 becomes -12.5, then updates
					// the model, the view and the modified-field set together so that they stay in
					// step.
					double lValue = -(double)getFieldValue(pFieldName);
					setFieldValue(pFieldName, lValue);
					pAdapter.updateFieldsView(pFieldName, lValue);
					pAdapter.addUserModifiedFieldName(pFieldName);
				}
			});
		}
	}

	/**
	 * Formats the amount and appends the transaction's currency name after a space when it is
	 * non-empty; for example, a format that gives "12.50" and currency "EUR" yield "12.50 EUR".
	 */
	@Override
	public String getName(BZObject pTransaction, DecimalFormat pNumberFormat) {
		String lCurrencyName;
		
		lCurrencyName = ((Transaction)pTransaction).getCurrency().getName();
		String lName = pNumberFormat.format(mCurrencyValue);
		if (!lCurrencyName.isEmpty())
			lName += " " + lCurrencyName;
		return lName;
	}

	@Override
	public boolean isEmpty() {
		// True for 0.0 and for -0.0, since the two compare equal.
		return mCurrencyValue == 0.d;
	}

	
	public Project getProject() {
		return mProject;
	}
	
	public void setProject(Project pProject) {
		mProject = pProject;
	}
	
	public BudgetItem getBudgetItem() {
		return mBudgetItem;
	}
	
	public void setBudgetItem(BudgetItem pBudgetItem) {
		mBudgetItem = pBudgetItem;
	}
	
	public double getCurrencyValue() {
		return mCurrencyValue;
	}
	
	public void setCurrencyValue(double pCurrencyValue) {
		mCurrencyValue = pCurrencyValue;
	}
	
	public String getNote() {
		return mNote;
	}

	public void setNote(String pNote) {
		mNote = pNote;
	}

	public void setUnit(Unit pUnit) {
		mUnit = pUnit;
	}
	
	public Unit getUnit() {
		return mUnit;
	}

	/**
	 * Same income/outcome rule as the editor defaults, but taken from an exchange Node and setting
	 * IDs only, without loading the objects; a zero amount gets the outcome defaults.
	 */
	@Override
	protected void setDefaultValues(DatabaseHelper pDBHelper, Node pDatabaseNode) {
		if (mBudgetItem.getID() < 0 )
			if (mCurrencyValue > 0.d)
				mBudgetItem.setID(pDatabaseNode.getDefaultIncomeBudgetItem().getID());
			else
				mBudgetItem.setID(pDatabaseNode.getDefaultOutcomeBudgetItem().getID());
		
		if (mUnit.getID() < 0 )
			if (mCurrencyValue > 0.d)
				mUnit.setID(pDatabaseNode.getDefaultIncomeUnit().getID());
			else
				mUnit.setID(pDatabaseNode.getDefaultOutcomeUnit().getID());
		
		if (mProject.getID() < 0)
			mProject.setID(pDatabaseNode.getDefaultProject().getID());
	}

	public void changeSign()  {
		mCurrencyValue = -mCurrencyValue;
	}
	
	@Override
	public boolean isAutoCompleteField(String pFieldName) {
		return pFieldName.equals("mNote");
	}

	@Override
	public CursorAdapter getAutoCompleteAdapterForField(Context pContext, String pFieldName) {
		CursorAdapter lResult = null;

		// Suggests notes used in the last 365 days, drawn from both transactions and their
		// details.
		if (pFieldName.equals("mNote")) {
			AutocompleteTextAdapter lAutocompleteTextAdapter;
			Cursor lCursor;

			// Ограничим выборку за последний год
			//
			SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			Date lCurrentDate;
			Date lDateBack;
			lCurrentDate = new Date();
			// 31536000000 ms is 365 × 24 × 3600 × 1000, that is 365 days.
			lDateBack = new Date(lCurrentDate.getTime() - 31536000000L);

			// UNION ALL merges both note sources; SQLite names the combined columns after the
			// first SELECT, so the outer query and the adapter can refer to Transactions_Note for
			// notes from either table.
			String lQuery = 
							"SELECT MIN(T._id) AS _id ," +
							"		T.Transactions_Note " +
							" FROM  ( " +
							"SELECT T.Transactions_ID AS _id," +
							"		T.Transactions_Note " +
							" FROM Transactions T WHERE T.Transactions_Note <> '' AND T.Transactions_Date >= " + lDateFormat.format(lDateBack) +
							" UNION ALL " +
							"SELECT TD.TransactionDetails_ID AS _id," +
							"		TD.TransactionDetails_Note " +
							" FROM TransactionDetails TD " +
							" 		JOIN Transactions T ON T.Transactions_ID = TD.Transactions_ID" +
							" WHERE TD.TransactionDetails_Note <> '' AND T.Transactions_Date >= " + lDateFormat.format(lDateBack) +
							" ) AS T";
			
			DatabaseHelper lHelper = new DatabaseHelper(pContext);
			lCursor = getCursor(lHelper, lQuery, null);
			lAutocompleteTextAdapter = new AutocompleteTextAdapter(pContext, lCursor, true);
			lAutocompleteTextAdapter.setContentUri(getContentUri());
			lAutocompleteTextAdapter.setSelectQuery(lQuery);
			// Filtering uses the outer alias T, which covers both transaction and detail notes.
			lAutocompleteTextAdapter.setConstraintFieldName("T.Transactions_Note");
			lAutocompleteTextAdapter.setHasCustomConition(false);
			lAutocompleteTextAdapter.setHasGroupBy(true);
			
			lResult = lAutocompleteTextAdapter;
		}
		
		return lResult;
	}
	
}
