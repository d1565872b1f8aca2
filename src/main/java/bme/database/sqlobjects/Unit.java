/*
 * Models a unit, a named tree node stored in the Units table that belongs to a budget type and can
 * be hidden or archived. It supplies the field maps and SELECT the shared object base uses to load
 * and edit it, fills its budget type from an exchange node when unset, and offers name suggestions
 * from the device contacts, which need the READ_CONTACTS permission.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;

import biz.velrilix.budgetlib.R;

import bme.content.adapters.ContactListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Unit extends BZTreeObject {

	/**
	 * Stored in XML as an XMLNamedObject and may be absent.
	 */
	@Element(required=false, type=XMLNamedObject.class)
	private BudgetType mBudgetType;
	
	@Element(required=false)
	private Boolean mIsHidden;
	
	/**
	 * The empty BudgetType has a negative ID until setDefaultValues fills it from an exchange
	 * node.
	 */
	public Unit() {
		super();
		setTableName("Units");
		mBudgetType = new BudgetType();
		mIsHidden = false;
	}

	public Unit(String pName, BZTreeObject mParent) {
		super(pName, mParent);
		setTableName("Units");
		mBudgetType = new BudgetType();
		mIsHidden = false;
	}

	public Unit(String pName, BZTreeObject mParent, BudgetType pBudgetType) {
		super(pName, mParent);
		setTableName("Units");
		mBudgetType = pBudgetType;
		mIsHidden = false;
	}

	public BudgetType getBudgetType() {
		return mBudgetType;
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pDBFieldsMap) {
		super.initDBFieldsMap(pDBFieldsMap);
		pDBFieldsMap.put("mBudgetType", "BudgetTypes_ID");
		pDBFieldsMap.put("mIsHidden", "Units_IsHidden");
	}	

	/**
	 * The "edit" screen shows name, code and the flags; the "editObjects" screen shows only budget
	 * type, hidden and archived. Any other screen gets an empty map.
	 */
	@Override
	protected void initFields(Context pContext,	String pScreenName,	LinkedHashMap<String, String> pFieldsMap) {
		pFieldsMap.clear();
		if (pScreenName.equals("edit")) {
			pFieldsMap.put("mName", pContext.getString(R.string.name));
			pFieldsMap.put("mCode", pContext.getString(R.string.code_sms_key));
			pFieldsMap.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFieldsMap.put("mIsHidden", pContext.getString(R.string.hidden));
			pFieldsMap.put("mArchived", pContext.getString(R.string.archived));
		} else if (pScreenName.equals("editObjects")) {
			pFieldsMap.put("mBudgetType", pContext.getString(R.string.bz_budget_type));
			pFieldsMap.put("mIsHidden", pContext.getString(R.string.hidden));
			pFieldsMap.put("mArchived", pContext.getString(R.string.archived));
		}
	}
	
	/**
	 * Reads back every column mapped in initDBFieldsMap plus the base tree columns for the one row
	 * whose Units_ID equals pId, and returns null in the other branch.
	 */
	@Override
	protected String getSelectQuery(long pId) {
		String lSelectQuery;
		
		if (mTableName != "")
        	lSelectQuery = 
        			"SELECT U.Units_ID," +
				   	"	U.Units_UUID, " +
        			" 	U.Parent_ID, " +
    				" 	U.Units_Name, " +
    				" 	U.Units_Code, " +
    				" 	U.Units_Archived," +
    				" 	U.Units_IsHidden," +
    				" 	U.BudgetTypes_ID " +
    				" FROM Units U" +
					"  WHERE U.Units_ID = " + pId;
        else
        	lSelectQuery = null;
		
		return lSelectQuery;

	}

	@Override
	protected void setDefaultValues(DatabaseHelper pDBHelper, Node pDatabaseNode) {
		if (mBudgetType.getID() < 0)
			mBudgetType.setID(pDatabaseNode.getDefaultBudgetType().getID());
	}
	
	/**
	 * mCode is flagged as a tagged field; its label is the code_sms_key string.
	 */
	@Override
	public boolean isTaggedField(String pFieldName) {
		return pFieldName.equals("mCode");
	}
	
	@Override
	public boolean isAutoCompleteField(String pFieldName) {
		return pFieldName.equals("mName");
	}
	
	/**
	 * The contact-based suggestions for mName require this permission; any other field requires
	 * none.
	 */
	@Override
	public String getAutoCompleteFieldRequiredPermission(String pFieldName) {
		if (pFieldName.equals("mName"))
			return "android.permission.READ_CONTACTS";
		else
			return null;
	}
	
	@Override
	public CursorAdapter getAutoCompleteAdapterForField(Context pContext, String pFieldName) {
		CursorAdapter lResult = null;

		// ContactListAdapter starts over an empty cursor with just the _id and name columns, so it
		// has no rows until it is given new data.
		if (pFieldName.equals("mName")) {
			String[] 		mMatrixColumns = new String[] {
					"_id",
					"name"
			};
			
			// Fill with empty data
			//
			MatrixCursor 	mMatrixCursor = new MatrixCursor(mMatrixColumns);

			lResult = new ContactListAdapter(pContext, mMatrixCursor, true);
		}

		return lResult;
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_unit;
	}

	/**
	 * Returning true lets the mArchived field listed in initFields take effect for units.
	 */
	@Override
	protected boolean isArchivable() {
		return true;
	}
	
}
