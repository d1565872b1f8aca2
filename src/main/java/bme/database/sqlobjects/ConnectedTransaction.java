/*
 * Represents one link between two transactions, a start and an end, stored as a
 * ConnectedTransactions row holding their IDs. Only the IDs are loaded from the row; the date,
 * currency, rate and value shown for the link are then read through the start transaction with the
 * DatabaseHelper passed in. Editing offers both transactions as fields, and improveParentFilters
 * narrows the end-transaction choices to non-planned transactions whose currency value mirrors the
 * start's. save writes nothing until both IDs are positive.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ConnectedTransactionIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class ConnectedTransaction extends BZNamedObject {
	
	/**
	 * Source of the date, currency, rate and value reported for the whole link.
	 */
	@Element(required = true, type = XMLNamedObject.class)
	private Transaction mStartTransaction;
	/**
	 * Counterpart transaction; this class only sets and reads its ID.
	 */
	@Element(required = true, type = XMLNamedObject.class)
	private Transaction mEndTransaction;
	
	
	public ConnectedTransaction()
	{
		super();
		setTableName("ConnectedTransactions");
		
		// Both ends exist from construction, so setObjectFromResultSet and the getters call them
		// without a null check.
		mStartTransaction = new Transaction(false);
		mEndTransaction = new Transaction(false);
	}
	
	public ConnectedTransaction(long pStart, long pEnd)
	{
		super();
		setTableName("ConnectedTransactions");
		
		mStartTransaction = new Transaction(false);
		mEndTransaction = new Transaction(false);
		
		mStartTransaction.setID(pStart);
		mEndTransaction.setID(pEnd);
	}
	
	@Override
	public int getTypeTitleId()
	{
		return R.string.bz_connected_transactions;
	}
	
	@Override
	public boolean fieldHasDefaultValue(String pFieldName)
	{
		return false;
	}
	
	@Override
	public int getFlexLayoutResource()
	{
		return R.layout.flex_connected_transactions;
	}
	
	@Override
	protected void initFields(Context pContext, String pAction, LinkedHashMap<String, String> pFields)
	{	
		// Any action other than edit leaves the field map empty, so no editable fields are offered
		// then.
		pFields.clear();
			
		if (pAction.equals("edit"))
		{
			pFields.put("mStartTransaction", pContext.getString(R.string.bz_transaction));
			pFields.put("mEndTransaction", pContext.getString(R.string.bz_transaction));
		}
	}
	
	@Override
	public boolean isFieldCompletionable(String pFieldName)
	{
		return false;
	}
	
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pFieldsMap)
	{
		super.initDBFieldsMap(pFieldsMap);
		
		// The table has no Name column, since the list query computes the name from account names,
		// so mName is not mapped to a column here.
		pFieldsMap.remove("mName");
		pFieldsMap.put("mStartTransaction", "StartTransactions_ID");
		pFieldsMap.put("mEndTransaction", "EndTransactions_ID");
	}
	
	@Override
	protected String getSelectQuery(long pObjectID)
	{
		// Reads only the ID, UUID and both transaction IDs of one row; no name is selected.
		String Query = null;
		if (mTableName != "")
			Query = "SELECT CT.ConnectedTransactions_ID," +
					"       CT.ConnectedTransactions_UUID," +
					"       CT.StartTransactions_ID," +
					"       CT.EndTransactions_ID" +
					" FROM ConnectedTransactions CT" +
					" WHERE CT.ConnectedTransactions_ID = " + String.valueOf(pObjectID);
		
		return Query;
	}
	
	@Override
	protected BZFilters improveParentFilters(DatabaseHelper pDatabaseHelper, String pFieldName, BZFilters pFilters)
	{
		BZFilters Filters = new BZFilters();
		
		// -1 keeps the currency-value filter off unless an end transaction is being chosen against
		// a start that already has a positive ID.
		long TransactionID = -1;
		double CurrencyValue = 0;
		if (pFieldName.equals("mStartTransaction"))
		{
		}
		else if (pFieldName.equals("mEndTransaction"))
		{
			// The end candidate must carry the opposite amount: a start of -250.00 yields the
			// filter Transactions_CurrencyValue = 250.00.
			TransactionID = mStartTransaction.getID();
			CurrencyValue = -mStartTransaction.getCurrencyValue(pDatabaseHelper);
		}
		if (TransactionID > 0)
		{
			Filters.addFilter("#Virtual_TransactionsCurrencyValue", "", "Transactions_CurrencyValue", "T",  true, BZConditions.EQUAL, CurrencyValue);
		}
		// Planned transactions are excluded whichever field is being chosen.
		Filters.addFilter("#Virtual_TransactionsPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, 0);
		return Filters;
	}
	
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance()		
	{
		return new ConnectedTransactionIndexes();
	}
		
	@Override
	protected void setCacheForColumnsIndexes(Cursor pCursor, BZCursorColumnsIndexes pColumnsIndexes)
	{
		super.setCacheForColumnsIndexes(pCursor, pColumnsIndexes);
		
		// Column positions are looked up only while the index cache is uninitialized; an
		// initialized cache skips the lookups.
		if (!pColumnsIndexes.getInitialized())
		{
			ConnectedTransactionIndexes ConnectedTransactionsIndexes  = (ConnectedTransactionIndexes)pColumnsIndexes;
		
			ConnectedTransactionsIndexes.StartTransaction =  pCursor.getColumnIndex("StartTransactions_ID");
			ConnectedTransactionsIndexes.EndTransaction =  pCursor.getColumnIndex("EndTransactions_ID");
		}
	}
	
	@Override
	public void setObjectFromResultSet(Cursor pCursor, DatabaseHelper pDatabaseHelper, Boolean pSetCacheIfNecessary)
	{
		super.setObjectFromResultSet(pCursor, pDatabaseHelper, pSetCacheIfNecessary);
		
		ConnectedTransactionIndexes ConnectedTransactionsIndexes  = (ConnectedTransactionIndexes)getCursorColumnsIndexes();
		
		// Only a positive column index is read; otherwise the transaction keeps the ID it already
		// has.
		if (ConnectedTransactionsIndexes.StartTransaction > 0)
			mStartTransaction.setID(pCursor.getLong(ConnectedTransactionsIndexes.StartTransaction));
		if (ConnectedTransactionsIndexes.EndTransaction > 0)
			mEndTransaction.setID(pCursor.getLong(ConnectedTransactionsIndexes.EndTransaction));
	}
	
	public String getSummary(DatabaseHelper pDatabaseHelper) 
	{
		// Empty when the start transaction has no date; otherwise abbreviated weekday, numeric
		// date with year, and time, formatted by DateUtils for the context's locale.
		String Summary = "";
		Date TransactionDate = mStartTransaction.getDateTime(pDatabaseHelper);
		if (TransactionDate != null)
		{
			Context context = pDatabaseHelper.getContext();
			Summary = DateUtils.formatDateTime(
					context, TransactionDate.getTime(), 
			    	DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR|
			    	DateUtils.FORMAT_SHOW_TIME);
		}
		
		return Summary;
	}
	
	
	
	public String getCurrency(DatabaseHelper pDatabaseHelper)
	{
		return mStartTransaction.getCurrency(pDatabaseHelper);
	}
	
	public double getValue(DatabaseHelper pDatabaseHelper)
	{
		// The start's signed amount is made positive, so an outflow of -80 displays as 80.
		double Value = mStartTransaction.getCurrencyValue(pDatabaseHelper);
		return Math.abs(Value);
	}
	
	public double getCurrencyRate(DatabaseHelper pDatabaseHelper)
	{
		return mStartTransaction.getCurrencyRate(pDatabaseHelper);
	}
	
	public long getCurrencyID(DatabaseHelper pDatabaseHelper)
	{
		return mStartTransaction.getCurrencyID(pDatabaseHelper);
	}
	
	@Override
	public void save(DatabaseHelper pDatabaseHelper, boolean pSaveNodeObjectFields)
	{
		// Unless both IDs are positive, nothing is saved and no error is raised.
		if ((mStartTransaction.getID() > 0) && (mEndTransaction.getID()> 0))
			super.save(pDatabaseHelper, pSaveNodeObjectFields);
	}

	public boolean existTransactions(DatabaseHelper pDatabaseHelper, long pStartDateTime, long pEndDateTime, 
										Account pStartAccount, Account pEndAccount) 
	{	
		// Locale.US keeps the digits ASCII, so each bound is written into the SQL as a plain
		// 14-digit yyyyMMddHHmmss number.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		
		// Matches a link between the two accounts in either direction, and only the start
		// transaction's time must fall inside the inclusive BETWEEN range.
		String query = "SELECT CT.ConnectedTransactions_ID " +
				" FROM ConnectedTransactions CT " +
				"	JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID " +
				"	JOIN Transactions TE ON CT.EndTransactions_ID 	= TE.Transactions_ID" +
				"	JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
				"	JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID" +
				" WHERE ((TS.Accounts_ID = " + String.valueOf(pStartAccount.getID()) + " " + 
				"		 AND TE.Accounts_ID = " + String.valueOf(pEndAccount.getID()) + "" +
				"		)" +
				"		OR (TE.Accounts_ID = " + String.valueOf(pStartAccount.getID()) + " " + 
				"		 AND TS.Accounts_ID = " + String.valueOf(pEndAccount.getID()) + "" +
				"		))" + 
				"	AND TS.Transactions_Time BETWEEN " + sdf.format(pStartDateTime) + 
				" AND " + sdf.format(pEndDateTime);      
		
		boolean result = false;		
		
		Cursor Cur = this.getCursor(pDatabaseHelper, query, new String[] {});
		if (Cur != null)
		{
			// True when at least one such link exists; a null cursor reports false.
			result = Cur.moveToFirst();
			
			Cur.close();
			this.closeDatabase(pDatabaseHelper);
		}
		
		return result;
	}	
	
	@Override
	public boolean setupAdditionalFilter(Context pContext, BZFilter pFilter, BZFilters pAllFilters)
	{
		String Key = pFilter.getKey();
		// Date filters are redirected to the start transaction's time column under alias TS, the
		// alias the list query uses; other keys pass through unchanged, and true is returned for
		// every key.
		if (Key.equals("mDateTime") || 
			Key.equals("mDateTime_01"))
		{
			pFilter.setFieldName("Transactions_Time");
			pFilter.setTableAlias("TS");
		}
			
		return true;
	}
	
	public String getFirstLetterOfName()
	{
		// A name of zero or one character is returned whole; longer names give their first
		// character, so "Cash" gives "C".
		if (getName().length() < 2)
			return getName();
		else return getName().substring(0, 1);
	}
	
	@Override
	public String getLongName(Context pContext)
	{
		// Prefixes the name with the current clock time, not the transaction's time.
		Date CurrentDate = new Date();
		
		String Summary = DateUtils.formatDateTime(
				pContext, CurrentDate.getTime(), 
		    	DateUtils.FORMAT_SHOW_TIME);
		
		Summary =Summary.concat(" ").concat(getName());
		
		return Summary;
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter pAdapter, RecyclerView.ViewHolder pHolder, int pPosition, List pPayloads) 
	{
		super.bindViewHolder(pAdapter, pHolder, pPosition, pPayloads);
		
		// Assumes the adapter is a BZFlexibleExpandableAdapter and the holder a BZNamedViewHolder;
		// any other type throws ClassCastException.
		BZFlexibleExpandableAdapter flexAdapter = (BZFlexibleExpandableAdapter) pAdapter;
		
		DatabaseHelper databaseHelper = flexAdapter.getDatabaseHelper();
		BZNamedViewHolder MyHolder = (BZNamedViewHolder)pHolder;
		View contentView = MyHolder.getContentView();
						
		DecimalFormat MoneyFormat = flexAdapter.getMoneyFormat();
		
		String CurrencyText;
		// The currency label, the currency followed by the rate in parentheses, is built only when
		// the start's currency differs from the profile currency; otherwise null is passed to
		// setTextOrGone.
		if (flexAdapter.getProfileCurrencyId(databaseHelper) != getCurrencyID(databaseHelper))
		{	
			double CurrencyRate = getCurrencyRate(databaseHelper);
			
			CurrencyText = getCurrency(databaseHelper);
			if (CurrencyText != null)
				CurrencyText = CurrencyText.concat(" (").concat(MoneyFormat.format(CurrencyRate)).concat(")");
		}
		else CurrencyText = null;	
		ViewsHelper.setTextOrGone(contentView, R.id.item_currency, CurrencyText, BZAppColors.PRIMARY_TEXT_COLOR);
									
		TextView tv = (TextView) contentView.findViewById(R.id.item_value);
		tv.setText(MoneyFormat.format(getValue(databaseHelper)));
    }

}
