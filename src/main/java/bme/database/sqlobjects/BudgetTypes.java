/*
 * Lists budget types from the BudgetTypes table sorted by name, and answers whether any type both
 * shares and marks shared transactions. Both queries go through the inherited getCursor, and the
 * yes/no check closes its cursor and the database itself.
 */
package bme.database.sqlobjects;

import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class BudgetTypes extends BZNamedObjects {

	public BudgetTypes()
	{
		setTableName("BudgetTypes");
	}
	
	@Override
	public int getTitleId()
	{
		return R.string.bz_budget_types;
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable pMasterObject, String pOrderBy, String pSelectionClause) 
	{
		String BudgetTypes_Query = "SELECT BudgetTypes_ID,"
			+ " BudgetTypes_UUID,"
			+ " BudgetTypes_Name,"
			+ " BudgetTypes_Share,"
			+ " BudgetTypes_MarkSharedTransactions"
			+ " FROM BudgetTypes BT";
		// A null or empty selection clause yields all types; otherwise the clause is spliced in
		// verbatim after WHERE, ahead of the fixed ordering by name.
		String Query = (pSelectionClause == null || pSelectionClause.isEmpty()) ? BudgetTypes_Query : BudgetTypes_Query + " WHERE " + pSelectionClause;
		Query = Query + " ORDER BY BT.BudgetTypes_Name";	
		
		return Query;
	}
	
	public boolean hasMarkSharedTransactions(DatabaseHelper databaseHelper)
	{
		String query = 	"SELECT BT.BudgetTypes_ID " +
						" FROM BudgetTypes BT " +
						"WHERE BT.BudgetTypes_Share = 1" +
						"	  AND BT.BudgetTypes_MarkSharedTransactions = 1";
		
		boolean result = false;	
		
		Cursor Cur = this.getCursor(databaseHelper, query, new String[]{}); 
				
		if (Cur != null)
		{
			// moveToFirst is true when at least one type has both flags set to 1; a null cursor
			// leaves the result false.
			result = Cur.moveToFirst();
				
			Cur.close();
			this.closeDatabase(databaseHelper);
		}

		return result;
	}

}
