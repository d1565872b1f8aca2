/*
 * Builds the SQL for the contractor list. It covers the table definition, a listing query that
 * joins each contractor to its budget type and exposes that type as the list section, and a master
 * filter that keeps only contractors of one budget type. Filter text from the base class is added
 * to the listing query, and every field resolves against the CS alias.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

public class Contractors extends BZCodedObjects {

	public Contractors() {
		this.setTableName("Contractors");
	}

	@Override
	public String getCreateTableQuery() {
		// The name and code column names come from the base class helpers. The default-value
		// columns are nullable foreign keys into projects, budget items and units.
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"" + getNameFieldName()            + " VARCHAR(150) NOT NULL, "+
				"" + getCodeFieldName()            + " VARCHAR(400) NOT NULL, " +
				" DefaultProjects_ID INTEGER REFERENCES Projects, " +
				"DefaultIncomeBudgetItems_ID  INTEGER REFERENCES BudgetItems, " +
				"DefaultOutcomeBudgetItems_ID INTEGER REFERENCES BudgetItems," +
				"DefaultIncomeUnits_ID INTEGER REFERENCES Units," +
				"DefaultOutcomeUnits_ID INTEGER REFERENCES Units" +
				")";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper aDBHelper, BZEditable aParentObject, String aMode, String filterWhereString) {
		// The inner join drops contractors whose BudgetTypes_ID matches no budget type. WHERE 1 =
		// 1 lets a filter be appended with AND. Both branches share one ORDER BY that groups by
		// type name, then type ID, then puts lower Contractors_Archived values first, then sorts
		// by name.
		return ((filterWhereString == null || filterWhereString.isEmpty()) ? 
				"SELECT " +
				"	CS.Contractors_ID, " +
				"	CS.Contractors_UUID, " +
				"	CS.Contractors_Name, " + 
				"	CS.Contractors_Code, " + 
				"	CS.Contractors_Archived, " +
				"	CS.Contractors_IsHidden, " +
				"	CS.BudgetTypes_ID, " + 
				"	CS.DefaultProjects_ID," +
				"	CS.DefaultIncomeBudgetItems_ID," + 
				"	CS.DefaultOutcomeBudgetItems_ID," +
				"	CS.DefaultIncomeUnits_ID," +
				"	CS.DefaultOutcomeUnits_ID, " +
				"BT.BudgetTypes_ID As Sections_ID, " + 
				"BT.BudgetTypes_Name As Sections_Name " +
				"FROM Contractors CS" +
				"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = CS.BudgetTypes_ID) " +
				" WHERE 1 = 1 " : 
					"SELECT " +
					"	CS.Contractors_ID, " +
					"	CS.Contractors_UUID, " +
					"	CS.Contractors_Name, " + 
					"	CS.Contractors_Code, " + 
					"	CS.Contractors_Archived, " +
					"	CS.Contractors_IsHidden, " +
					"	CS.BudgetTypes_ID, " + 
					"	CS.DefaultProjects_ID," +
					"	CS.DefaultIncomeBudgetItems_ID," + 
					"	CS.DefaultOutcomeBudgetItems_ID," +
					"	CS.DefaultIncomeUnits_ID," +
					"	CS.DefaultOutcomeUnits_ID, " +
					"BT.BudgetTypes_ID As Sections_ID, " + 
					"BT.BudgetTypes_Name As Sections_Name " +
					"FROM Contractors CS" +
					"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = CS.BudgetTypes_ID) " +
					" WHERE 1 = 1 "  + " AND (" + filterWhereString + ")") +
				" ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, CS.Contractors_Archived ASC, " + getNameFieldName();
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		return "CS";
	}

	@Override
	public BZFilters getMasterFilters(BZObject master, BZFilters filters) {
		BZFilters currFilters = super.getMasterFilters(master, filters);
		// The master is a budget type, as getMastersClassName states, so its ID is compared with
		// the contractor's BudgetTypes_ID. This condition is added on top of the base class's
		// filters.
		currFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "",  true, BZConditions.EQUAL, master.getID());
		return currFilters;
	}

	@Override
	public String getMastersClassName() {
		return BudgetTypes.class.getName();
	}

	@Override
	public int getTitleId() {
		return R.string.bz_contractors;
	}
}
