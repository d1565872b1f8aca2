/*
 * Manages the ConnectedTransactions table: its schema, the triggers that keep each transaction in
 * at most one link, and the list query that names each link by its two accounts and groups it by
 * the start transaction's date. setupListViewItem fills one item view per ConnectedTransaction,
 * reading currency and value through the item and comparing its currency with the profile
 * currency, which is fetched once and then cached.
 */
package bme.database.sqlobjects;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ConnectedTransactionIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

public class ConnectedTransactions extends BZNamedObjects {
	
	/**
	 * Filled lazily by getProfileCurrencyId; 0 means not yet loaded.
	 */
	private long mProfileCurrencyId;
	
	public ConnectedTransactions()
	{
		setTableName("ConnectedTransactions");
	}

	@Override
	public int getTitleId()
	{
		return R.string.bz_connected_transactions;
	}
	
	@Override
	public String getExchangeMasterTableName()
	{
		return "Transactions";
	}
	
	@Override
	public String getCreateTableQuery()
	{
		// There is no Name column, because names are computed in the select. Both transaction
		// references are declared ON DELETE CASCADE.
		String query = "CREATE TABLE `" + mTableName + "`(" + 
						mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
						" StartTransactions_ID INTEGER NOT NULL REFERENCES Transactions ON DELETE CASCADE, " +
						" EndTransactions_ID INTEGER NOT NULL REFERENCES Transactions ON DELETE CASCADE, " +
						mTableName + "_UUID TEXT, " +
						"Nodes_ID INTEGER REFERENCES Nodes);";
		
		return query;
	}

	@Override
	public void createTriggers(SQLiteDatabase pDB)
	{
		super.createTriggers(pDB);
		
		// Rejects a row that connects a transaction to itself.
		String Trigger = " CREATE TRIGGER ConnectedTransactionsBeforeInsert_01 " +
					  " BEFORE INSERT " +
					  " ON ConnectedTransactions " +
					  " WHEN NEW.StartTransactions_ID = NEW.EndTransactions_ID" +
					  " BEGIN " +
					  "   SELECT RAISE (ABORT, 'Invalid connection');" +
					  " END; ";
		pDB.execSQL(Trigger);
		
		// Rejects a new link if either of its transactions already appears at either end of any
		// stored link; with (5, 9) stored, inserting (9, 12) aborts with 'Connection exists'.
		Trigger = " CREATE TRIGGER ConnectedTransactionsBeforeInsert_02 " +
				  " BEFORE INSERT " +
				  " ON ConnectedTransactions " +
				  " WHEN EXISTS (SELECT CT.ConnectedTransactions_ID" +
				  "           	FROM ConnectedTransactions CT" +
				  "               WHERE CT.StartTransactions_ID = NEW.StartTransactions_ID" +
				  "                   	OR CT.EndTransactions_ID = NEW.StartTransactions_ID" +
				  "                   	OR CT.StartTransactions_ID = NEW.EndTransactions_ID" +
				  "                   	OR CT.EndTransactions_ID = NEW.EndTransactions_ID)" +
				  " BEGIN " +
				  "   SELECT RAISE (ABORT, 'Connection exists');" +
				  " END; ";
		pDB.execSQL(Trigger);
		
		Trigger = " CREATE TRIGGER ConnectedTransactionsBeforeUpdate_01 " +
				  " BEFORE UPDATE " +
				  " ON ConnectedTransactions " +
				  " WHEN NEW.StartTransactions_ID = NEW.EndTransactions_ID" +
				  " BEGIN " +
				  "   SELECT RAISE (ABORT, 'Invalid connection');" +
				  " END; ";
		pDB.execSQL(Trigger);
		
		// Same check as on insert, but the row being updated is excluded by OLD's ID, so re-saving
		// a link with unchanged ends does not conflict with itself.
		Trigger = " CREATE TRIGGER ConnectedTransactionsBeforeUpdate_02 " +
				  " BEFORE UPDATE " +
				  " ON ConnectedTransactions " +
				  " WHEN EXISTS (SELECT CT.ConnectedTransactions_ID" +
				  "           	FROM ConnectedTransactions CT" +
				  "               WHERE (CT.StartTransactions_ID = NEW.StartTransactions_ID" +
				  "                   	OR CT.EndTransactions_ID = NEW.StartTransactions_ID" +
				  "                   	OR CT.StartTransactions_ID = NEW.EndTransactions_ID" +
				  "                   	OR CT.EndTransactions_ID = NEW.EndTransactions_ID" +
				  "                  )" +
				  "               AND CT.ConnectedTransactions_ID <> OLD.ConnectedTransactions_ID" +
				  "               )" +
				  " BEGIN " +
				  "   SELECT RAISE (ABORT, 'Connection exists');" +
				  " END; ";
		pDB.execSQL(Trigger);
	}
	
	@Override
	public void dropTriggers(SQLiteDatabase pDB)
	{
		super.dropTriggers(pDB);
		
		// IF EXISTS lets each drop run even when that trigger was never created.
		String Trigger = "DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeInsert_01";
		pDB.execSQL(Trigger);
		
		Trigger = "DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeInsert_02";
		pDB.execSQL(Trigger);
		
		Trigger = "DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeUpdate_01";
		pDB.execSQL(Trigger);
		
		Trigger = "DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeUpdate_02";
		pDB.execSQL(Trigger);
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable pMasterObjects, String pOrderBy, String pSelectionClause)
	{
		String Query = null;
		if (mTableName != "")
		{
			// The arrow follows the money: when the start amount is negative the name reads start
			// account → end account, otherwise end → start, so -100 leaving Cash for Bank gives
			// 'Cash → Bank'. Sections and day groups both key on the start transaction's date.
			String ConnectedTransactions_Query = "SELECT CT.ConnectedTransactions_ID," +
						           			     "       CT.ConnectedTransactions_UUID," +
						           			     "       CASE" +
						           			     "           WHEN TS.Transactions_CurrencyValue < 0" +
						           			     "           THEN ACS.Accounts_Name || ' \u2192 ' || ACE.Accounts_Name" +
						           			     "           ELSE ACE.Accounts_Name || ' \u2192 ' || ACS.Accounts_Name" +
						           			     "       END AS ConnectedTransactions_Name," +
						           			     "       TS.Transactions_Date As Sections_ID," +
						           			     "       TS.Transactions_Date As Sections_Name," + 
						           			     "       CT.StartTransactions_ID," +
						           			     "       CT.EndTransactions_ID," +
						           			     "       TS.Transactions_Date As ConnectedTransactionDays_ID," +
						           			     "       TS.Transactions_Date As ConnectedTransactionDays_Name" +
					           			         "  FROM ConnectedTransactions CT" +
					           			         "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID" +
					           			         "   JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID" +
					           			         "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
					           			         "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID";
			
			// A null or empty clause lists every link; otherwise the clause is appended verbatim
			// after WHERE.
			Query = (pSelectionClause == null || pSelectionClause.isEmpty()) ? ConnectedTransactions_Query : ConnectedTransactions_Query + " WHERE " + pSelectionClause;
			
			// Links with the newest start transactions come first.
			Query = Query + " ORDER BY TS.Transactions_Time DESC ";
		}
		return Query;
	}
	
	protected long getProfileCurrencyId(DatabaseHelper databaseHelper)
	{
		// A profile currency ID of 0 is never cached, so in that case the profile lookup repeats
		// on every call.
		if (mProfileCurrencyId == 0)
		{
			Profile profile = new Profile();
			
			mProfileCurrencyId = profile.getCurrencyId(databaseHelper);
		}
		
		return mProfileCurrencyId;
	}
	
	@Override
	public void setupListViewItem(BZObjectsAdapter pObjectAdapter, int pCurrentPosition, View pView, int pRawPosition, BZNamedObject pNamedObject)
	{
		DecimalFormat MoneyFormat = BZAppPreferences.getMoneyFormat(pObjectAdapter.getContext());
		
		// The section header is set up from the raw position, the same index stored as the name
		// view's tag.
		setupSectionView(pObjectAdapter.getContext(), pView, pRawPosition, pNamedObject, true);
		
		ConnectedTransaction Item = (ConnectedTransaction)pNamedObject;
		
		DatabaseHelper databaseHelper = pObjectAdapter.getDatabaseHelper(); 
		
		TextView NameText = (TextView)pView.findViewById(R.id.item_name);
		NameText.setTag(Integer.valueOf(pRawPosition));
		NameText.setText(Item.getName());
		
		String SummaryText = Item.getSummary(databaseHelper);
		TextView SummaryTextView = (TextView) pView.findViewById(R.id.item_summary);
		SummaryTextView.setText(SummaryText);
		
		String CurrencyText;
		// The currency label, such as 'USD (1.25)', appears only when the item's currency differs
		// from the profile's; otherwise null is passed, as in ConnectedTransaction.bindViewHolder.
		if (getProfileCurrencyId(databaseHelper) != Item.getCurrencyID(databaseHelper))
		{	
			double CurrencyRate = Item.getCurrencyRate(databaseHelper);
			
			CurrencyText = Item.getCurrency(databaseHelper);
			if (CurrencyText != null)
				CurrencyText = CurrencyText.concat(" (").concat(MoneyFormat.format(CurrencyRate)).concat(")");
		}
		else CurrencyText = null;	
		ViewsHelper.setTextOrGone(pView, R.id.item_currency, CurrencyText, BZAppColors.PRIMARY_TEXT_COLOR);
						
		TextView tv = (TextView) pView.findViewById(R.id.item_value);
		// Shows the absolute amount of the start transaction.
		tv.setText(MoneyFormat.format(Item.getValue(databaseHelper)));
	}
		
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance()		
	{
		// Supplies the same index type that ConnectedTransaction casts to when it caches the start
		// and end column positions.
		return new ConnectedTransactionIndexes();
	}

	@Override
	public int getListViewItemResource()
	{
		return R.layout.namedobjects_item_connected_transactions;
	}
}
