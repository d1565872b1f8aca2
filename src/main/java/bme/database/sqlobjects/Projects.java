/*
 * Builds the project list: each project is joined to its budget type, which is exposed as
 * Sections_ID and Sections_Name. Rows are ordered by section, then archived state, then name.
 * getMastersClassName names BudgetTypes as the master collection, and getMasterFilters adds an
 * equality filter on BudgetTypes_ID so that only the master object's projects are listed.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObjects;

public class Projects extends BZTreeObjects {

	/**
	 * Создание пустой коллекции проектов.
	 */
	public Projects()
	{
		super();
		setTableName("Projects");
	}

	@Override
	protected String getSelectQuery(DatabaseHelper sdah, BZEditable bzeMaster, String sAdapterClassName, String sFilter) {
		// The inner join leaves out any project whose BudgetTypes_ID has no matching BudgetTypes
		// row, including a null one.
		String query =
				"SELECT P.Projects_ID, " +
				"P.Projects_UUID, P.Projects_Name, P.Projects_Code, P.Projects_Archived, P.Projects_IsHidden, P.BudgetTypes_ID, BT.BudgetTypes_ID As Sections_ID, BT.BudgetTypes_Name As Sections_Name " +
				"FROM Projects P" +
				"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = P.BudgetTypes_ID) " +
				" WHERE 1 = 1 "
		; 

		// The filter is wrapped in parentheses so that any OR inside it stays grouped under the
		// AND.
		if(sFilter != null && !sFilter.isEmpty()){
			query = "SELECT P.Projects_ID, " +
					"P.Projects_UUID, P.Projects_Name, P.Projects_Code, P.Projects_Archived, P.Projects_IsHidden, P.BudgetTypes_ID, BT.BudgetTypes_ID As Sections_ID, BT.BudgetTypes_Name As Sections_Name " +
					"FROM Projects P" +
					"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = P.BudgetTypes_ID) " +
					" WHERE 1 = 1 " +
					" AND (" + sFilter + ")"
					; 
		}

		// BudgetTypes_ID keeps budget types with the same name apart. Archived 0 sorts before 1,
		// so active projects come first within each section.
		query = query + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, P.Projects_Archived, " + getNameFieldName();
		return query;
	}

	@Override
	public BZFilters getMasterFilters(BZObject obj, BZFilters bzfMaster) {
		BZFilters bzf = super.getMasterFilters(obj, bzfMaster);
		// Фильтр по родительскому типу бюджета.
		bzf.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.EQUAL, obj.getID());
		return bzf;
	}

	@Override
	public String getMastersClassName() {
		return "bme.database.sqlobjects.BudgetTypes";
	}

	@Override
	protected String getTableAliasForField(String sField) {
		return "P";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_projects;
	}

}
