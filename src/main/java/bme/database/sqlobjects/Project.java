/*
 * Represents one project, a tree node stored in the Projects table. On top of the inherited name,
 * code and archived state, it carries a budget type (the section) and a hidden flag.
 * initDBFieldsMap maps those two members to their columns, initFields chooses which fields the
 * editor shows in each mode, getSelectQuery loads one row by id, and setDefaultValues fills in the
 * budget type when none is set.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Project extends BZTreeObject {
	public Project() {
		super();
		setTableName("Projects");

		// An empty BudgetType is created so that setDefaultValues can read its ID. A new project
		// starts not hidden.
		mBudgetType = new BudgetType();
		mIsHidden = false;
	}

	public Project(String sName, BZTreeObject bztoParent) {
		super(sName, bztoParent);
		setTableName("Projects");

		mBudgetType = new BudgetType();
		mIsHidden = false;
	}

	public Project(String sName, BZTreeObject bztoParent, BudgetType budgetType) {
		super(sName, bztoParent);
		setTableName("Projects");

		// The given budgetType is stored as passed. setDefaultValues calls getID on it, so it must
		// not be null by then.
		mBudgetType = budgetType;
		mIsHidden = false;
	}

	/** Section */
	@Element(required = false, type = XMLNamedObject.class)
	private BudgetType mBudgetType;
	public BudgetType getBudgetType(){
		return mBudgetType;
	}

	@Element(required = false)
	private Boolean mIsHidden;

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> mapFields) {
		super.initDBFieldsMap(mapFields);
		// Both entries are added after the inherited ones, so they come last in the
		// LinkedHashMap's order.
		mapFields.put("mBudgetType", "BudgetTypes_ID");
		mapFields.put("mIsHidden", "Projects_IsHidden");
	}

	@Override
	protected void initFields(Context context, String sEditMode,
			LinkedHashMap<String, String> columnsMap) {
		// The map is cleared so that only the current mode's fields remain. Any mode other than
		// "edit" or "editObjects" leaves it empty. "edit" lists name, code, budget type, hidden
		// and archived, in that order.
		columnsMap.clear();
		// Необходимые поля.
		if(sEditMode.equals("edit")){
			columnsMap.put("mName", context.getString(R.string.name));

			columnsMap.put("mCode", context.getString(R.string.code_sms_key));

			columnsMap.put("mBudgetType", context.getString(R.string.bz_budget_type));

			columnsMap.put("mIsHidden", context.getString(R.string.hidden));
			
			columnsMap.put("mArchived", context.getString(R.string.archived));
		}
		else if(sEditMode.equals("editObjects")) {		// В список "Изменить" добавляем поля Тип бюджета, Скрытый и Архивный.
			columnsMap.put("mBudgetType", context.getString(R.string.bz_budget_type));
			columnsMap.put("mIsHidden", context.getString(R.string.hidden));
			columnsMap.put("mArchived", context.getString(R.string.archived));
		}
	}

	@Override
	protected String getSelectQuery(long iObjectId){
		String sQuery = null;
		if(mTableName != ""){
			// Unlike the list query in Projects, this one also reads Parent_ID. The id is
			// concatenated into the SQL as a number.
			sQuery = "SELECT P.Projects_ID,  " +
					" P.Projects_UUID, " +
					"	P.Parent_ID,  " +
					"	P.Projects_Name,  " +
					"	P.Projects_Code,  " +
					"	P.Projects_Archived, " +
					"	P.Projects_IsHidden, " +
					"	P.BudgetTypes_ID " +
					" FROM Projects P " +
					" WHERE P.Projects_ID = " + iObjectId;
		}
		// Stays null when the table-name check fails.
		return sQuery;
	}

	@Override
	protected void setDefaultValues(DatabaseHelper sdah, Node nFields) {
		// An ID below zero means no budget type has been chosen. For example, -1 is replaced by
		// the ID of the default budget type from nFields, while 0 or any higher ID is kept.
		if (mBudgetType.getID() < 0)	//  Установка значения по умолчанию в поле типа квалифицированного объекта.
			mBudgetType.setID(
					nFields.getDefaultBudgetType().getID()
			);
	}

	@Override
	public boolean isTaggedField(String sFieldName) {
		// mCode is the only tagged field. Every other name returns false.
		return sFieldName.equals("mCode");
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_project;
	}
	
	@Override
	protected boolean isArchivable(){
		return true;
	};
}
