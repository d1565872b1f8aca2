/*
 * Maps budgets to their table and loads them grouped under their budget type, which serves as the
 * list section. When a budget type is the master object, getMasterFilters narrows the rows to that
 * type, and every filter field is resolved against the B alias used in the select.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

public class Budgets extends BZNamedObjects {

	public Budgets()
	{
		setTableName("Budgets");
	}

	@Override
	public int getTitleId() 
	{
		return R.string.bz_budgets;
	}

	@Override
	public String getCreateTableQuery()
	{
		String query = "CREATE TABLE `" + mTableName + "`(" + 
							   mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
							   mTableName + "_Name VARCHAR(50) NOT NULL, " +
							   mTableName + "_Icon VARCHAR(1),  " +
							   mTableName + "_PlanningHorizon INTEGER NOT NULL DEFAULT 45, " +
							   "Currencies_ID INTEGER REFERENCES Currencies )";
		
		return query;
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable pMasterObject, String pOrderBy, String pSelectionClause)
	{
		// The inner JOIN drops budgets whose BudgetTypes_ID has no matching type; the type's ID
		// and name are aliased as Sections_ID and Sections_Name so budgets are grouped by type.
		String Budgets_Query =  "SELECT  B.Budgets_ID," +
								" 				 B.Budgets_UUID," +
								" 				 B.Budgets_Name," +
								" 				 B.Budgets_Icon," +
								" 				 B.Budgets_IconColor," +
								"		 			 B.Currencies_ID," +
								" 				 B.BudgetTypes_ID," +
								" 				 B.Budgets_PlanningHorizon," +
								" 				 BT.BudgetTypes_ID As Sections_ID," + 
								"		 		 BT.BudgetTypes_Name As Sections_Name" +
								"	 FROM Budgets B" +
								" 		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) ";
		
		String Query = (pSelectionClause == null || pSelectionClause.isEmpty() ? Budgets_Query : Budgets_Query + " WHERE " + pSelectionClause);
		// Sorting by type ID after type name keeps two types with the same name in separate,
		// contiguous groups before the budgets inside each group are sorted by name.
		Query = Query + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, B.Budgets_Name";	
						
		return Query;
	}
	
	@Override
	public BZFilters getMasterFilters(BZObject pMasterObject, BZFilters pFilters)
	{
		BZFilters MasterFilters = super.getMasterFilters(pMasterObject, pFilters);
		
		// Adds an equality filter on BudgetTypes_ID with the master's ID, on top of whatever
		// filters the base class returned.
		MasterFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.EQUAL, pMasterObject.getID());
		return MasterFilters;
	}

	@Override
	public String getMastersClassName()
	{
		return BudgetTypes.class.getName();
	}

	@Override
	protected String getTableAliasForField(String pFieldName) 
	{
		return "B";
	}

}
