/*
 * Loads lists of budget items from BudgetItems, with each item's budget type joined in.
 * getSelectQuery builds one of two column sets depending on the adapter name. It then adds an
 * optional WHERE condition and an order that starts with any custom order from the filters.
 * getMasterFilters limits the list to the master budget type, and getMastersClassName names that
 * master collection.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.ui.view.BZAppColors;

public class BudgetItems extends BZTreeObjects {
	public BudgetItems() {
		super();
		setTableName("BudgetItems");
	}

	/**
	 * Makes the table with an autoincrement ID, a name, a code, a self-referencing Parent_ID and
	 * the flag columns. Eliminable defaults to 0, and the other flags are created without a
	 * declared type.
	 */
	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" +
				mTableName + 
				"`(" +
				mTableName + 
				"_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				getNameFieldName() + 
				" VARCHAR(50) NOT NULL, " +
				getCodeFieldName() + 
				" VARCHAR(400), " +
				"Parent_ID INTEGER REFERENCES " +
				mTableName + 
				", " +
				"BudgetItems_Eliminable  INTEGER DEFAULT 0," +
				"BudgetItems_IsIncome, " +
				"BudgetItems_IsOutcome, " +
				"BudgetItems_IsSummary )";
	}	

	/**
	 * "BZObjectAdapter" gets a short row, with the budget type renamed to Sections_ID and
	 * Sections_Name. Every other adapter gets the full item row, the same as BudgetItem's
	 * single-row query. The inner JOIN leaves out items that have no matching budget type. "WHERE
	 * 1 = 1" lets later conditions always start with AND.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper pDatabaseHelper, BZEditable pBZEditable, String pNameAdapter, String pWhereOnly) {
		String lQueryText;
		
		if (pNameAdapter.equals("BZObjectAdapter"))
			lQueryText = "SELECT BI.BudgetItems_ID, " +
					"	CASE " + 
					"		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1 " +//признак учёта в обеих статьях
					"		THEN " + BudgetItem.ICON_INCOME_OUTCOME +
					"		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0 " +//признак не учёта в обеих статьях
					"		THEN " + BudgetItem.ICON_NONE + 
					"		WHEN BI.BudgetItems_IsIncome = 1 " +
					"		THEN " + BudgetItem.ICON_INCOME + 
					"		WHEN BI.BudgetItems_IsOutcome = 1 " +
					"		THEN " + BudgetItem.ICON_OUTCOME + 
					"	END " +  
					"   || " +
					"	CASE " +  
					"		WHEN BI.BudgetItems_IsSummary = 1 " +
					"		THEN ' ' || " + BudgetItem.ICON_SUMMARY + 
					"		ELSE '' " +
					"	END " +  
					"	AS BudgetItems_Icon, " +
					"	CASE " + 
					"		WHEN BI.BudgetItems_Eliminable = 1 " +
					"		THEN " + BZAppColors.ELIMINABLE_ICON_COLOR +
					"	END AS BudgetItems_IconColor, " + 
					" 	BI.BudgetItems_Archived," +
					" 	BI.BudgetItems_Name," + 
					"  BT.BudgetTypes_ID As Sections_ID, " +
					"  BT.BudgetTypes_Name As Sections_Name" +
					" FROM BudgetItems BI" +
					"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = BI.BudgetTypes_ID)" +
					" WHERE 1 = 1 ";
		else
			lQueryText = "SELECT BI.BudgetItems_ID, " +
					"\tBI.BudgetItems_UUID, " + 
					"	\tBI.Parent_ID, " +
					"	CASE " +  
					"		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1 " +//признак учёта в обеих статьях
					"		THEN " + BudgetItem.ICON_INCOME_OUTCOME +
					"		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0 " +//признак не учёта в обеих статьях
					"		THEN " + BudgetItem.ICON_NONE + 
					"		WHEN BI.BudgetItems_IsIncome = 1 " +
					"		THEN " + BudgetItem.ICON_INCOME + 
					"		WHEN BI.BudgetItems_IsOutcome = 1 " +
					"		THEN " + BudgetItem.ICON_OUTCOME + 
					"	END " +  
					"   || " +
					"	CASE " +  
					"		WHEN BI.BudgetItems_IsSummary = 1 " +
					"		THEN ' ' || " + BudgetItem.ICON_SUMMARY + 
					"		ELSE '' " +
					"	END " +  
					"	AS BudgetItems_Icon, " +
					"	CASE " + 
					"		WHEN BI.BudgetItems_Eliminable = 1 " +
					"		THEN " + BZAppColors.ELIMINABLE_ICON_COLOR +
					"	END AS BudgetItems_IconColor, " + 
					" 	BI.BudgetItems_Name, " +
					" 	BI.BudgetItems_Code, " +
					" 	BI.BudgetItems_Archived, " +
					" 	BI.BudgetItems_Eliminable, " +
					" 	BI.BudgetItems_IsIncome, " +
					" 	BI.BudgetItems_IsOutcome, " +
					" 	BI.BudgetItems_IsSummary, " +
					" 	BI.BudgetItems_IsHidden, " +
					" 	BI.BudgetTypes_ID " +
					" FROM BudgetItems BI" +
					"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = BI.BudgetTypes_ID)" +
					" WHERE 1 = 1 ";
		
		// A null or empty condition is skipped. The parentheses keep an OR inside the caller's
		// condition from mixing with the conditions before it.
		if (pWhereOnly != null)
		{
			if (!pWhereOnly.isEmpty()){
				lQueryText = lQueryText + " AND (" + pWhereOnly + ")";
			}
		}
		
		String lOrderBy = null;

		// A custom order is read only when the editable object is a BZFilters instance.
		if (pBZEditable != null)
		{
			if (BZFilters.class.isAssignableFrom(pBZEditable.getClass())){
				lOrderBy = ((BZFilters)pBZEditable).getCustomOrder();
			}
		}
		
		// The fixed keys always end the order. Example: a custom order "BI.BudgetItems_Code" gives
		// "ORDER BY BI.BudgetItems_Code,  BT.BudgetTypes_Name, BT.BudgetTypes_ID,
		// BI.BudgetItems_Archived, " followed by the name column.
		lQueryText = lQueryText.concat(" ORDER BY ");
		
		if (lOrderBy != null){
			if (!lOrderBy.isEmpty()){
				lQueryText = lQueryText.concat(lOrderBy).concat(", ");
			}
			
		} 
		return lQueryText.concat(" BT.BudgetTypes_Name, BT.BudgetTypes_ID, BI.BudgetItems_Archived, ").concat(getNameFieldName());
	}

	/**
	 * Adds an EQUAL condition on BudgetTypes_ID with the master's ID, on top of the filters from
	 * the base class.
	 */
	@Override
	public BZFilters getMasterFilters(BZObject pMaster, BZFilters pMasterFilters) {
		
		BZFilters lFilters = super.getMasterFilters(pMaster, pMasterFilters);
		
		lFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.EQUAL, pMaster.getID());
		
		return lFilters;
	}	
	
	@Override
	public int getTitleId() {
		return R.string.bz_budget_items;
	}
	
	@Override
	public String getMastersClassName(){
		return "bme.database.sqlobjects.BudgetTypes";
	}
	
	/**
	 * Every field gets the "BI" prefix, the alias both queries use for BudgetItems.
	 */
	@Override
	protected String getTableAliasForField(String pFieldName){
		return  "BI";
	}
	
}
