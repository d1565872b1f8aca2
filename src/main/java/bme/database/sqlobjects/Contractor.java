/*
 * Represents one row of the Contractors table along with its defaults: a budget type, a project,
 * separate income and outcome budget items and units, and a hidden flag. Each default is held as a
 * nested object. Its ID is saved through the field-to-column map, written to XML through Simple
 * annotations, and offered for editing through the label and section maps. When the picker for a
 * default is opened, improveParentFilters limits the choices to budget type 1 and the contractor's
 * own type, and sorts budget items so the matching direction comes first. setDefaultValues fills
 * any default whose ID is still negative from the node's defaults, so the nested objects must
 * exist before it runs.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Contractor extends BZCodedObject {

	// ====================================================================================================
	// Fields
	// ====================================================================================================

	@Element(required = false, type=XMLNamedObject.class)
	private BudgetType   mBudgetType;

	/**
	 * The budget type above is declared to Simple as a named object, while the project, budget
	 * items and units are declared as coded objects. All of them are optional elements.
	 */
	@Element(required = false, type=XMLCodedObject.class)
	private Project      mDefaultProject;

	@Element(required = false, type=XMLCodedObject.class)
	private BudgetItem   mDefaultIncomeBudgetItem;

	@Element(required = false, type=XMLCodedObject.class)
	private BudgetItem   mDefaultOutcomeBudgetItem;

	@Element(required = false, type=XMLCodedObject.class)
	private Unit         mDefaultOutcomeUnit;

	@Element(required = false, type=XMLCodedObject.class)
	private Unit         mDefaultIncomeUnit;

	/**
	 * Every constructor sets this to false, and this class has no accessor for it. It reaches the
	 * database through the Contractors_IsHidden entry in initDBFieldsMap.
	 */
	@SuppressWarnings("unused")
	@Element(required=false)
	private Boolean      mIsHidden;

	// ====================================================================================================
	// Constructors
	// ====================================================================================================

	public Contractor() {
		// Each nested default starts as a fresh empty object, so the getters and setDefaultValues
		// get non-null values after this constructor.
		this.setTableName("Contractors");
		mBudgetType         = new BudgetType();
		mDefaultProject     = new Project();
		mDefaultIncomeBudgetItem   = new BudgetItem();
		mDefaultOutcomeBudgetItem  = new BudgetItem();
		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit =  new Unit();
		mIsHidden           = false;
	}

	/**
	 * With fillNested false, the six nested references stay null until initNestedObjectsOnDemand
	 * creates them. The hidden flag is set in both cases.
	 */
	public Contractor(boolean fillNested) {
		this.setTableName("Contractors");
		if (fillNested) {
			mBudgetType         = new BudgetType();
			mDefaultProject     = new Project();
			mDefaultIncomeBudgetItem   = new BudgetItem();
			mDefaultOutcomeBudgetItem  = new BudgetItem();
			mDefaultOutcomeUnit = new Unit();
			mDefaultIncomeUnit =  new Unit();
		}
		mIsHidden = false;
	}

	/**
	 * Creates only the nested objects that are still null, so references set by a constructor or
	 * by loading are kept. Calling it a second time changes nothing.
	 */
	@Override
	protected void initNestedObjectsOnDemand() {
		if (mBudgetType == null)         mBudgetType         = new BudgetType();
		if (mDefaultProject == null)     mDefaultProject     = new Project();
		if (mDefaultIncomeBudgetItem == null)   mDefaultIncomeBudgetItem   = new BudgetItem();
		if (mDefaultOutcomeBudgetItem == null)  mDefaultOutcomeBudgetItem  = new BudgetItem();
		if (mDefaultOutcomeUnit == null) mDefaultOutcomeUnit = new Unit();
		if (mDefaultIncomeUnit == null) mDefaultIncomeUnit =  new Unit();		
	}

	/**
	 * Same empty defaults as the no-argument constructor, with the name passed to the base class.
	 */
	public Contractor(String name) {
		super(name);
		this.setTableName("Contractors");
		mBudgetType         = new BudgetType();
		mDefaultProject     = new Project();
		mDefaultIncomeBudgetItem   = new BudgetItem();
		mDefaultOutcomeBudgetItem  = new BudgetItem();
		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit =  new Unit();
		mIsHidden           = false;
	}

	/**
	 * The given objects are stored by reference, so a later setID in setDefaultValues changes the
	 * caller's objects too. Units cannot be passed here and start empty.
	 */
	public Contractor(String name, BudgetType aBudgetType, Project aProject, BudgetItem anIncomeBudgetItem, BudgetItem anOutcomeBudgetItem) {
		super(name);
		this.setTableName("Contractors");
		mBudgetType         = aBudgetType;
		mDefaultProject     = aProject;
		mDefaultIncomeBudgetItem   = anIncomeBudgetItem;
		mDefaultOutcomeBudgetItem  = anOutcomeBudgetItem;
		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit =  new Unit();
		mIsHidden           = false;
	}

	// ====================================================================================================
	// Methods
	// ====================================================================================================

	public BudgetType getBudgetType() {
		return mBudgetType;
	}

	public Project getDefaultProject() {
		return mDefaultProject;
	}

	public BudgetItem getDefaultIncomeBudgetItem() {
		return mDefaultIncomeBudgetItem;
	}

	public BudgetItem getDefaultOutcomeBudgetItem() {
		return mDefaultOutcomeBudgetItem;
	}

	public Unit getDefaultOutcomeUnit() {
		return mDefaultOutcomeUnit;
	}

	public Unit getDefaultIncomeUnit() {
		return mDefaultIncomeUnit;
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> aFields) {
		// The parent's entries go in first, then each nested object is mapped to the foreign-key
		// column that holds its ID. LinkedHashMap keeps this insertion order.
		super.initDBFieldsMap(aFields);
		aFields.put("mBudgetType",         "BudgetTypes_ID");
		aFields.put("mDefaultProject",     "DefaultProjects_ID");
		aFields.put("mDefaultIncomeBudgetItem",   "DefaultIncomeBudgetItems_ID");
		aFields.put("mDefaultOutcomeBudgetItem",  "DefaultOutcomeBudgetItems_ID");
		aFields.put("mDefaultOutcomeUnit", "DefaultOutcomeUnits_ID");
		aFields.put("mDefaultIncomeUnit", "DefaultIncomeUnits_ID");
		aFields.put("mIsHidden", "Contractors_IsHidden");
	}

	@Override
	protected void initFields(Context context, String aMode, LinkedHashMap<String, String> fields) {
		// Labels are added only for the "edit" and "editObjects" modes; any other mode gets just
		// the base class's fields, and a null aMode throws. Income and outcome items share one
		// label, as do the two units, so the sections from initSections tell them apart.
		// "editObjects" leaves out mCode and inserts the keys in a different order.
		super.initFields(context, aMode, fields);
		if (aMode.equals("edit")) {
			fields.put("mCode",  context.getString(R.string.code_sms_key));
			fields.put("mBudgetType",  context.getString(R.string.bz_budget_type));
			fields.put("mDefaultProject",  context.getString(R.string.bz_project));
			fields.put("mDefaultOutcomeBudgetItem",  context.getString(R.string.bz_budget_item));
			fields.put("mDefaultOutcomeUnit",  context.getString(R.string.bz_unit));
			fields.put("mDefaultIncomeBudgetItem",  context.getString(R.string.bz_budget_item));
			fields.put("mDefaultIncomeUnit",  context.getString(R.string.bz_unit));
			fields.put("mIsHidden", context.getString(R.string.hidden)); 
			fields.put("mArchived", context.getString(R.string.archived));
		} else if (aMode.equals("editObjects")) {
			fields.put("mBudgetType",  context.getString(R.string.bz_budget_type));
			fields.put("mIsHidden", context.getString(R.string.hidden)); 
			fields.put("mArchived", context.getString(R.string.archived));
			fields.put("mDefaultProject",  context.getString(R.string.bz_project));
			fields.put("mDefaultOutcomeBudgetItem",  context.getString(R.string.bz_budget_item));
			fields.put("mDefaultOutcomeUnit",  context.getString(R.string.bz_unit));
			fields.put("mDefaultIncomeBudgetItem",  context.getString(R.string.bz_budget_item));		
			fields.put("mDefaultIncomeUnit",  context.getString(R.string.bz_unit));
		}
	}

	@Override
	protected void initSections(Context context, String aMode, LinkedHashMap<String, String> sections) {
		// Each section title is keyed by the first field of its group: the project opens the
		// general defaults, the outcome item opens the outcome group, and the income item opens
		// the income group. This matches the order used in "edit" mode, and it is the same for
		// every mode.
		sections.put("mDefaultProject",  context.getString(R.string.section_default_values));
		sections.put("mDefaultOutcomeBudgetItem",  context.getString(R.string.section_default_values_outcome));
		sections.put("mDefaultIncomeBudgetItem",  context.getString(R.string.section_default_values_income));
	}

	@Override
	protected String getSelectQuery(long id) {
		// Loads one contractor by primary key, with the id appended as a number. Returns null when
		// the table name is empty.
		return mTableName != "" ? 
				"SELECT CS.Contractors_ID, " +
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
				"	CS.DefaultOutcomeUnits_ID " +
				"	FROM Contractors CS " +
				"WHERE CS.Contractors_ID = " + id :  null;
	}

	@Override
	protected BZFilters improveParentFilters(DatabaseHelper dbHelper, String fieldName, BZFilters filters) {

		// Builds a new filter set for the picker of fieldName; fields not listed below get an
		// empty set. For a contractor whose budget type has ID 5, the value is "1,5", which gives
		// the condition BudgetTypes_ID IN (1,5). mBudgetType must be non-null at this point.
		BZFilters currFilters = new BZFilters();

		// Default value fields are limited to budget type 1 and the contractor's own budget type
		if (fieldName.equals("mDefaultIncomeBudgetItem") || fieldName.equals("mDefaultOutcomeBudgetItem") || fieldName.equals("mDefaultProject") || fieldName.equals("mDefaultOutcomeUnit") || fieldName.equals("mDefaultIncomeUnit")) {
			String value = "1," + mBudgetType.getID();
			currFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "",  true, BZConditions.IN, value);

		}
		//сортировка полей расходной и приходной статей только по нужному нам виду.
		if (fieldName.equals("mDefaultIncomeBudgetItem"))
			currFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
		// If the flags are 0 or 1, the income order above scores income-only items 2, items that
		// are both 1, neither 0 and outcome-only -1. This outcome order mirrors it, from
		// outcome-only at 2 down to income-only at -1, so DESC lists the wanted direction first.
		if (fieldName.equals("mDefaultOutcomeBudgetItem"))
			currFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");

		return currFilters;
	}

	@Override
	protected void setDefaultValues(DatabaseHelper aDBHelper, Node node) {
		// A negative ID marks a default not chosen yet, and it takes the ID of the matching
		// default on node. IDs that are already set, including 0, are kept. Only the ID is copied
		// into the existing nested object, so a contractor built with fillNested false needs
		// initNestedObjectsOnDemand first.
		if (mBudgetType.getID() < 0) {
			mBudgetType.setID(node.getDefaultBudgetType().getID());
		}
		if (mDefaultProject.getID() < 0) {
			mDefaultProject.setID(node.getDefaultProject().getID());
		}
		if (mDefaultIncomeBudgetItem.getID() < 0) {
			mDefaultIncomeBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
		}
		if (mDefaultOutcomeBudgetItem.getID() < 0) {
			mDefaultOutcomeBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
		}
		if (mDefaultOutcomeUnit.getID() < 0) {
			mDefaultOutcomeUnit.setID(node.getDefaultOutcomeUnit().getID());
		}
		if (mDefaultIncomeUnit.getID() < 0) {
			mDefaultIncomeUnit.setID(node.getDefaultIncomeUnit().getID());
		}
	}

	@Override
	public boolean isTaggedField(String fieldName) {
		// Only the code field is tagged; every other field name returns false.
		return fieldName.equals("mCode");
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_contractor;
	}

	@Override
	protected boolean isArchivable() {
		// Returning true marks contractors as archivable, and both edit modes above also list the
		// mArchived field.
		return true;
	}

}
