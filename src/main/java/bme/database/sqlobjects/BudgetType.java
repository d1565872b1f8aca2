/*
 * Represents one budget type row of BudgetTypes, with a shared-budget flag and a flag for marking
 * transactions moved to accounts of other budgets. Besides the field mapping and the single-row
 * select, it runs reads that span tables. They list this type's ID together with the other shared
 * types, check whether any open account belongs to a budget of this type, and list the type's
 * budget names for the list summary. Each read closes its cursor and then the database.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class BudgetType extends BZNamedObject {
	@Element(required = false)
	Boolean mShare; //флаг общего бюджета
	@Element(required = false)
	Boolean mMarkSharedTransactions;//флаг отметки операций при переносе на счета других бюджетов
	
	/**
	 * Both flags start false, so a new type is neither shared nor marks transactions.
	 */
	public BudgetType(){
		super();
		
		setTableName("BudgetTypes");
		
		mShare = false;
		mMarkSharedTransactions = false;
		
	}
	
	public BudgetType(String pName){
		super(pName);
		
		setTableName("BudgetTypes");
		
		mShare = false;
		mMarkSharedTransactions = false;
	}
	
	@Override
	protected String getSelectQuery(long pID) {
		return (mTableName != "") ?
		    "SELECT BudgetTypes_ID, " +
			" BudgetTypes_UUID, " +
		    " BudgetTypes_Name, " +
			" BudgetTypes_Share, " +
			" BudgetTypes_MarkSharedTransactions " +
			" FROM BudgetTypes BT" +
		    " WHERE BudgetTypes_ID = " + pID
		: null;
	}
	
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pFields) {
		super.initDBFieldsMap(pFields);

	    pFields.put("mShare", "BudgetTypes_Share");
	    pFields.put("mMarkSharedTransactions", "BudgetTypes_MarkSharedTransactions");
	}
	
	/**
	 * The map is cleared first. "editObjects" leaves out the name, and any other screen name gets
	 * no fields.
	 */
	@Override
	protected void initFields(Context pContext, String pClassName, LinkedHashMap<String, String> pFields) {
		pFields.clear();
		
		if (pClassName.equals("edit")){
			pFields.put("mName", pContext.getString(R.string.name));
			pFields.put("mShare", pContext.getString(R.string.bz_budget_types_share));
			pFields.put("mMarkSharedTransactions", pContext.getString(R.string.bz_budget_types_mark_foreign_transactions));
		} 
		else if (pClassName.equals("editObjects")){
			pFields.put("mShare", pContext.getString(R.string.bz_budget_types_share));
			pFields.put("mMarkSharedTransactions", pContext.getString(R.string.bz_budget_types_mark_foreign_transactions));
		}
	}

	/**
	 * Gives this type's ID first, then the ID of every other type with BudgetTypes_Share = 1,
	 * joined by commas. Example: ID 3 with shared types 1 and 5 gives "3,1,5". The order of the
	 * shared IDs is not fixed. Because the own ID always comes first, the builder is never empty
	 * and a comma comes before each shared ID. If the cursor is null, only the own ID is returned.
	 */
	public String getIDAndSharedIDs(DatabaseHelper pDatabaseHelper){
		String lIDAndSharedIDs = "";
		StringBuilder lIDBuilder = new StringBuilder();
		lIDBuilder.append(getID());
		
		Cursor lCursor = getCursor(pDatabaseHelper, 
			"SELECT BT.BudgetTypes_ID " +  
		  " FROM BudgetTypes BT" +
		  " WHERE BT.BudgetTypes_Share = 1" +
		" 	      AND BT.BudgetTypes_ID <> " + getID(), new String[0]);
		
		if (lCursor != null) 
		{
			if (lCursor.moveToFirst()) {
				do {
					if (lIDBuilder.length() > 0)
						lIDBuilder.append(",");
							
					lIDBuilder.append(lCursor.getString(0));
				} while (lCursor.moveToNext());
			}
		      
			lCursor.close();

			closeDatabase(pDatabaseHelper);
		}
		
		lIDAndSharedIDs = lIDBuilder.toString();
		
		return lIDAndSharedIDs;
	}

	/*
	 * Проверяет, есть ли в типе бюджета открытые счета 
	 * */
	public boolean hasActiveAccounts(DatabaseHelper pDatabaseHelper){
		// Counts accounts with Accounts_Closed = 0 across every budget of this type. The result is
		// false when the count is 0, when there is no row or when the cursor is null.
		String lQueryText = 
				"SELECT COUNT(A.Accounts_ID) " +
				" FROM BudgetTypes BT " +
				"	JOIN Budgets B ON B.BudgetTypes_ID = BT.BudgetTypes_ID " +
				"	JOIN Accounts A ON A.Budgets_ID = B.Budgets_ID" +
				 " WHERE A.Accounts_Closed = 0 " +
				"		AND BT.BudgetTypes_ID = " + getID();	
				
		boolean lResult = false;
		Cursor lCursor = getCursor(pDatabaseHelper, lQueryText, new String[0]);
		
		if (lCursor != null) 
		{
			if (lCursor.moveToFirst()) {
				//Есть активные счета
				lResult = lCursor.getInt(0) > 0;
			}
		      
			lCursor.close();

			closeDatabase(pDatabaseHelper);
		}
		
		return lResult;
	}	
	
	public void setShare(boolean pShare) {
		mShare = pShare;	
	}
	
	public void setMarkSharedTransactions(boolean pMarkSharedTransactions) {
		mMarkSharedTransactions = pMarkSharedTransactions;
	}
	
	/*
	 * Возвращает список бюджетов 
	 * */
	public String getListOfBudgets(DatabaseHelper pDatabaseHelper){
		// Joins the names of every budget of this type with ", ". It returns an empty string when
		// there are none.
		StringBuilder lListOfBudgets = new  StringBuilder();

		String lQueryText =	" SELECT B.Budgets_Name " +
							"  FROM Budgets B" +
							"  WHERE B.BudgetTypes_ID = " + getID();

		Cursor lCursor = getCursor(pDatabaseHelper, lQueryText, new String[0]);
		
		if (lCursor != null) 
		{
			if (lCursor.moveToFirst()) {
				do {
					if (lListOfBudgets.length() > 0)
						lListOfBudgets.append(", ");

					lListOfBudgets.append(lCursor.getString(0));
				} while (lCursor.moveToNext());
			}
		      
			lCursor.close();

			closeDatabase(pDatabaseHelper);
		}
		
		return lListOfBudgets.toString();		
	}

	/**
	 * The summary shows this type's budget names. The adapter must be a BZFlexibleListAdapter, or
	 * the cast throws.
	 */
	@Override
	protected String getFlexSummary(Context pContext, FlexibleAdapter pFlexibleAdapter){
		BZFlexibleListAdapter lFlexibleAdapter = (BZFlexibleListAdapter)pFlexibleAdapter;
		return getListOfBudgets(lFlexibleAdapter.getDatabaseHelper());
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_budget_type;
	}
}
