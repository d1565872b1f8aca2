/*
 * Represents one budget item, a tree node stored in BudgetItems that has an owner and a budget
 * type. Its flags say whether the item counts toward income, outcome or both, and whether it is a
 * summary, eliminable or hidden row. No icon is stored. getSelectQuery builds the icon and its
 * colour from the flags inside SQL, and BudgetItems reuses the icon constants for its list
 * queries. When the item's own type is unset, setDefaultValues takes it from the owner node.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class BudgetItem extends BZTreeObject {
	/**
	 * Each constant already includes the SQL single quotes, so it can be pasted straight into a
	 * query as a string literal.
	 */
	public static final String ICON_SUMMARY = "'\uf012'";
	public static final String ICON_INCOME = "'\uf055'";//плюс в кружочке
	public static final String ICON_OUTCOME = "'\uf056'";//минус в кружочке
	public static final String ICON_INCOME_OUTCOME = "'\uf10c'";//пустой кружочек
	public static final String ICON_NONE = "'\uf0ad'";

	@Element(required = false, type = XMLNamedObject.class)
	private BudgetType mBudgetType; //Тип бюджета
	/**
	 * Stored as BudgetItems_Eliminable. When it is true, the SQL gives the icon the eliminable
	 * colour.
	 */
	@Element(required = false)
	private Boolean mEliminable; //Признак элиминируемой статьи бюджета
	@Element(required = false)
	private Boolean mIsIncome; //Признак статьи отчета "Движение денежных средств" "Поступления"
	@Element(required = false)
	private Boolean mIsOutcome; //Признак статьи отчета "Движение денежных средств" "Выплаты"
	@Element(required = false)
	private Boolean mIsSummary; //Признак строки-итога по группе статей
	@Element(required = false)
	private Boolean mIsHidden; //Признак скрываемой статьи 

	/**
	 * Starts with both income and outcome true and the other flags false. An item created this way
	 * therefore gets the ICON_INCOME_OUTCOME icon.
	 */
	public BudgetItem() {
		super();

		setTableName("BudgetItems");
		mBudgetType = new BudgetType();
		mEliminable = false;
		mIsIncome = true;
		mIsOutcome = true;
		mIsSummary = false;
		mIsHidden = false;
	}

	public BudgetItem(String pName, BZTreeObject pOwner) 
	{
		super(pName, pOwner);

		setTableName("BudgetItems");
		mBudgetType = new BudgetType();
		mEliminable = false;
		mIsIncome = true;
		mIsOutcome = true;
		mIsSummary = false;
		mIsHidden = false;
	}
	
	/**
	 * Passing false leaves mBudgetType null. initNestedObjectsOnDemand creates it later, and
	 * anything that reads the type must wait until then.
	 */
	public BudgetItem(boolean pCreateCombinedObjects) {
		super();

		setTableName("BudgetItems");
		
		if (pCreateCombinedObjects)
			mBudgetType = new BudgetType();
		
		mEliminable = false;
		mIsIncome = true;
		mIsOutcome = true;
		mIsSummary = false;
		mIsHidden = false;
	}

	public BudgetItem(String pName, BZTreeObject pOwner, BudgetType pBudgetType)
	{
		super(pName, pOwner);

		setTableName("BudgetItems");

		mBudgetType = pBudgetType;
		mEliminable = false;
		mIsIncome = true;
		mIsOutcome = true;
		mIsSummary = false;
		mIsHidden = false;
	}

	public BudgetItem(String pName, BZTreeObject pOwner, BudgetType pBudgetType, Boolean pEliminable, Boolean pIsIncome, Boolean pIsOutcome)
	{
		super(pName, pOwner);

		setTableName("BudgetItems");
		
		mBudgetType = pBudgetType;
		mEliminable = pEliminable;
		mIsIncome = pIsIncome;
		mIsOutcome = pIsOutcome;
		mIsSummary = false;
		mIsHidden = false;
	}

	/**
	 * Only creates a type when there is none, so a type set by a constructor is kept.
	 */
	@Override
	protected void initNestedObjectsOnDemand(){
		if (mBudgetType == null)
			mBudgetType = new BudgetType();
	}
	
	public BudgetType getBudgetType(){
		return mBudgetType;
	}
	
	public Boolean getEliminable(){
		return mEliminable;
	}
	
	public Boolean getIsIncome(){
		return mIsIncome;
	}

	public Boolean getIsOutcome(){
		return mIsOutcome;
	}

	public Boolean getIsSummary(){
		return mIsSummary;
	}
	
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pFields) {
		super.initDBFieldsMap(pFields);
		
		pFields.put("mBudgetType", "BudgetTypes_ID");
		pFields.put("mEliminable", "BudgetItems_Eliminable");
		pFields.put("mIsIncome", "BudgetItems_IsIncome");
		pFields.put("mIsOutcome", "BudgetItems_IsOutcome");
		pFields.put("mIsSummary", "BudgetItems_IsSummary");
		pFields.put("mIsHidden", "BudgetItems_IsHidden");
	}


	/**
	 * "edit" adds the name, the code and the full flag set. "editObjects" shows only the type and
	 * the flags. Any other screen name gets an empty map.
	 */
	@Override
	protected void initFields(Context pContext, String pClassName, LinkedHashMap<String, String> pFields) {
		pFields.clear();

		if (pClassName.equals("edit")){
			pFields.put("mName", pContext.getString(R.string.name));
			pFields.put("mCode", pContext.getString(R.string.code_sms_key));
			pFields.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFields.put("mIsIncome", pContext.getString(R.string.budgetitems_is_income));
			pFields.put("mIsOutcome", pContext.getString(R.string.budgetitems_is_outcome));
			pFields.put("mIsSummary", pContext.getString(R.string.budgetitems_is_summary));
			pFields.put("mEliminable", pContext.getString(R.string.budgetitems_eliminable));
			pFields.put("mIsHidden", pContext.getString(R.string.hidden));
			pFields.put("mArchived", pContext.getString(R.string.archived_femail));
		} 
		else if (pClassName.equals("editObjects")){
			pFields.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFields.put("mIsHidden", pContext.getString(R.string.hidden));
			pFields.put("mArchived", pContext.getString(R.string.archived_femail));
			pFields.put("mIsIncome", pContext.getString(R.string.budgetitems_is_income));
			pFields.put("mIsOutcome", pContext.getString(R.string.budgetitems_is_outcome));
			pFields.put("mIsSummary", pContext.getString(R.string.budgetitems_is_summary));
			pFields.put("mEliminable", pContext.getString(R.string.budgetitems_eliminable));
		}
	}

	/**
	 * The first CASE picks the icon from the two flags. Both 1 gives ICON_INCOME_OUTCOME, both 0
	 * gives ICON_NONE, and otherwise whichever flag is 1 decides. Example: IsIncome 1, IsOutcome
	 * 0, IsSummary 1 gives ICON_INCOME, a space, then ICON_SUMMARY. If no WHEN matches, the first
	 * CASE is NULL, and SQLite's || then makes the whole icon NULL. The colour is set only for
	 * eliminable items and is NULL otherwise.
	 */
	@Override
	protected String getSelectQuery(long pID) {
		return (mTableName != "") ?
			"SELECT BI.BudgetItems_ID, " +
					"\tBI.BudgetItems_UUID, " + 
					"	\tBI.Parent_ID, " +
					"	CASE " +  
					"		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1 " +//признак учёта в обеих статьях
					"		THEN " + ICON_INCOME_OUTCOME +
					"		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0 " +//признак не учёта в обеих статьях
					"		THEN " + ICON_NONE + 
					"		WHEN BI.BudgetItems_IsIncome = 1 " +
					"		THEN " + ICON_INCOME + 
					"		WHEN BI.BudgetItems_IsOutcome = 1 " +
					"		THEN " + ICON_OUTCOME + 
					"	END " +  
					"   || " +
					"	CASE " +  
					"		WHEN BI.BudgetItems_IsSummary = 1 " +
					"		THEN ' ' || " + ICON_SUMMARY + 
					"		ELSE '' " +
					"	END " +  
					"	AS BudgetItems_Icon, " +
					"	CASE " + 
					"		WHEN BI.BudgetItems_Eliminable = 1 " +
					"		THEN " + BZAppColors.ELIMINABLE_ICON_COLOR +
					"	END AS BudgetItems_IconColor, " + 
					" 	BI.BudgetItems_Name," +
					" 	BI.BudgetItems_Code," +
					" 	BI.BudgetItems_Archived," +
					" 	BI.BudgetItems_Eliminable," +
					" 	BI.BudgetItems_IsIncome," +
					" 	BI.BudgetItems_IsOutcome," +
					" 	BI.BudgetItems_IsSummary," +
					" 	BI.BudgetItems_IsHidden," +
					" 	BI.BudgetTypes_ID " + 
					" FROM BudgetItems BI" +
					" WHERE BI.BudgetItems_ID = " + pID
		: null;
	}
	
	/**
	 * An ID below 0 means no type has been chosen. Only the owner's default type ID is copied, not
	 * its name. mBudgetType must not be null at this point.
	 */
	@Override
	protected void setDefaultValues(DatabaseHelper pDatabaseHelper, Node pOwnerObject) {
		if (mBudgetType.getID() < 0)
			//Если тип бюджета не задан, то в качестве умолчания берем значение из корня
			mBudgetType.setID(pOwnerObject.getDefaultBudgetType().getID());
	}

	/**
	 * Only the code field counts as tagged. Every other field name returns false.
	 */
	@Override
	public boolean isTaggedField(String pFieldName){
		if (pFieldName.equals("mCode"))
			return true;
		else
			return false;
	}
	
	public void setIsSummary(boolean pIsSummary) {
		mIsSummary = pIsSummary;		
	}
	
	public void setIsIncome(boolean pIsIncome) {
		mIsIncome = pIsIncome;
	}
	
	public void setIsOutcome(boolean pIsOutcome) {
		mIsOutcome = pIsOutcome;		
	}

	/**
	 * Uses the item's own icon, the one the SQL builds from its flags.
	 */
	@Override
	protected String getFlexNameIcon(Context pContext, FlexibleAdapter pFlexibleAdapter){
		return getIcon();
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_budget_item;
	}
	
	/**
	 * Archiving is allowed, which is why both editor forms include mArchived.
	 */
	@Override
	protected boolean isArchivable(){
		return true;
	}

	@Override
	protected boolean hasReadOnlyIcon() {
		return true;
	}

	@Override
	protected boolean hasFlipViewIcon() {
		return false;
	}

}
