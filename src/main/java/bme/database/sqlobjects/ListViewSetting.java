/*
 * Holds one saved configuration for a list screen: which list view it opens, a period, a set of
 * filters, a JSON extras string, an optional fixed start date, and day and month offsets for each
 * end of the period. The object is read and written through the field-to-column map and the
 * single-row query, and it is edited through the labels and sections built in initFields and
 * initSections. getFilters turns the period, fixed start and offsets into a start and end date and
 * writes them into the stored filters. The options menu adds a create-shortcut action, which saves
 * an unsaved object first so the shortcut can refer to its ID.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.Context;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.ListView;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.database.xmlbase.XMLNamedObject;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;

/**
 * Класс для хранения настроек списков
 */
public class ListViewSetting extends BZNamedObject {

    @Element(required = false, type = XMLNamedObject.class)
    private ListView mListView;
    @Element(required = false, type = XMLNamedObject.class)
    private Period mPeriod;					// Фильтр - Период
    @Element(data=true, required = false)
    private BZFilters mFilters;
    @Element(required = false)
    private String mExtras;

@Element(required = false)
private Boolean mUseFixedPeriodStart;

@Element(required = false)
private Calendar mFixedPeriodStart;

@Element(required = false)
private int mPeriodStartOffset;

@Element(required = false)
private int mPeriodEndOffset;

@Element(required = false)
private int mPeriodStartMonthsOffset;

@Element(required = false)
private int mPeriodEndMonthsOffset;


    public ListViewSetting(){
        setTableName("ListViewSettings");
        mListView = new ListView();
        mPeriod = new Period();
    	mFilters = new BZFilters();
        mExtras = "";
    	mUseFixedPeriodStart = false;
    	mFixedPeriodStart = BZCalendar.getStartOfCurrentDay();
    }

    public ListViewSetting(String pName){
    	super(pName);
    	setTableName("ListViewSettings");
        mListView = new ListView();
        mPeriod = new Period();
        mFilters = new BZFilters();
        mExtras = "";
    	mUseFixedPeriodStart = false;
    	mFixedPeriodStart = BZCalendar.getStartOfCurrentDay();
    }
    
    @Override
	protected String getSelectQuery(long pID) {	
        // Reads the one row whose ListViewSettings_ID equals pID, with the same columns that
        // initDBFieldsMap maps to fields.
        return mTableName != "" ?
        		"SELECT " +
        		" LVS.ListViewSettings_ID, " +
        		" LVS.ListViewSettings_UUID, " + 
        		" LVS.ListViewSettings_Name, " +
        		" LVS.ListViews_ID, " + 
        		" LVS.Periods_ID, " + 
        		" LVS.ListViewSettings_Filters, " + 
        		" LVS.ListViewSettings_Extras, " + 
        		" ListViewSettings_UseFixedPeriodStart, " + 
        		" ListViewSettings_FixedPeriodStart, " +
        		" ListViewSettings_PeriodStartOffset, " + 
        		" ListViewSettings_PeriodEndOffset, " + 
        		" ListViewSettings_PeriodStartMonthsOffset, " + 
        		" ListViewSettings_PeriodEndMonthsOffset " +
        		"FROM ListViewSettings LVS " +
        		"WHERE LVS.ListViewSettings_ID = " + pID
        		: null;
	}

    @Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> pMap) {
    	// The parent's mappings come first. Each key here is a field name and each value is the
    	// column that holds it.
    	super.initDBFieldsMap(pMap);
		pMap.put("mListView", "ListViews_ID");
		pMap.put("mPeriod", "Periods_ID");
    	pMap.put("mFilters", "ListViewSettings_Filters");
    	pMap.put("mExtras", "ListViewSettings_Extras");
    	pMap.put("mUseFixedPeriodStart", "ListViewSettings_UseFixedPeriodStart");
    	pMap.put("mFixedPeriodStart", "ListViewSettings_FixedPeriodStart");    	
    	pMap.put("mPeriodStartOffset", "ListViewSettings_PeriodStartOffset");
    	pMap.put("mPeriodEndOffset", "ListViewSettings_PeriodEndOffset");    	
    	pMap.put("mPeriodStartMonthsOffset", "ListViewSettings_PeriodStartMonthsOffset");
    	pMap.put("mPeriodEndMonthsOffset", "ListViewSettings_PeriodEndMonthsOffset");    	
    }

	@Override
	protected void initFields(Context pContext, String pMode, LinkedHashMap<String, String> pMap) {
		// The map is cleared first, so only the "edit" mode gets labels; "editObjects" and any
		// other mode leave it empty. The start and end offsets share the same two label strings.
		pMap.clear();
		if (pMode.equals("edit")) {
			pMap.put("mName", pContext.getString(R.string.name));
	    	pMap.put("mFilters", pContext.getString(R.string.menu_filter));
	    	pMap.put("mPeriod", pContext.getString(R.string.bz_permanent_type));
	    	pMap.put("mUseFixedPeriodStart", pContext.getString(R.string.bz_listviewsettings_use_fixed_period_start));
	    	pMap.put("mFixedPeriodStart", pContext.getString(R.string.bz_listviewsettings_fixed_period_start));	    	
	    	pMap.put("mPeriodStartOffset", pContext.getString(R.string.bz_listviewsettings_period_offset));
	    	pMap.put("mPeriodStartMonthsOffset", pContext.getString(R.string.bz_listviewsettings_period_offset_months));
	    	pMap.put("mPeriodEndOffset", pContext.getString(R.string.bz_listviewsettings_period_offset));
	    	pMap.put("mPeriodEndMonthsOffset", pContext.getString(R.string.bz_listviewsettings_period_offset_months));	    	
	    	pMap.put("mListView", pContext.getString(R.string.bz_listviewsettings));
	    	pMap.put("mExtras", pContext.getString(R.string.bz_listviewsettings_shortcut));
		} else if (pMode.equals("editObjects")) {
    	} 		
	}

	@Override
	protected void initSections(Context pContext, String pMode, LinkedHashMap<String, String> pMap) {
		// The start and end offset fields carry identical labels in initFields, so these section
		// titles, keyed to the first field of each group, are what tell the two groups apart.
		pMap.put("mPeriodStartOffset", pContext.getString(R.string.bz_listviewsettings_section_start_offset));
		pMap.put("mPeriodEndOffset", pContext.getString(R.string.bz_listviewsettings_section_end_offset));
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public void setListView(ListView pListView) {
		mListView = pListView;		
	}

    /**
     * A key with no matching filter is ignored. A found filter gets the date and is switched on,
     * so the range applies even if the user had turned it off.
     */
    private void setFilterCalendarValue(BZFilters pFilters, String pKey, Calendar pValue) {
    	BZFilter filter = pFilters.getFilter(pKey);
    	if(filter!=null){
    		filter.setValue(pValue);
    		filter.setActive(true);
    	}
    }
    
    /**
     * Days are added before months, and the order changes results near month ends. In a non-leap
     * year, Jan 30 with +1 day and +1 month gives Jan 31 and then Feb 28, while months first would
     * give Feb 28 and then Mar 1. A zero offset skips its add.
     */
    private void applyPeriodOffset(Calendar pPeriod, int pOffset, int pMonthsOffset) {
        if (pOffset != 0) pPeriod.add(Calendar.DATE, pOffset);
        if (pMonthsOffset != 0) pPeriod.add(Calendar.MONTH, pMonthsOffset);
    }
    
	public BZFilters getFilters(){
		// The fixed start is cloned so the offsets below shift only this copy and never the stored
		// mFixedPeriodStart. The end always comes from the period, even when the start is fixed.
		Calendar periodStart = mUseFixedPeriodStart?(Calendar) mFixedPeriodStart.clone():Period.getPeriodStart((int) mPeriod.getID());
		Calendar periodEnd = Period.getPeriodEnd((int) mPeriod.getID());
		applyPeriodOffset(periodStart, mPeriodStartOffset, mPeriodStartMonthsOffset);
		applyPeriodOffset(periodEnd, mPeriodEndOffset, mPeriodEndMonthsOffset);
		// The dates are written into mFilters itself, and that same object is returned, so every
		// call changes the stored filters. "mDateTime" receives the start and "mDateTime_01" the
		// end.
		setFilterCalendarValue(mFilters, "mDateTime", periodStart);
		setFilterCalendarValue(mFilters, "mDateTime_01", periodEnd);

		return mFilters;
    }
	
    public JSONObject getExtras(){
    	JSONObject result;
    	// Text that is not a JSON object, including the empty string set by the constructors, ends
    	// in null, so callers must check for null.
    	try {
			result = new JSONObject(mExtras);
		} catch (JSONException e) {
			result = null;
			e.printStackTrace();
		}
    	return result;
    }
    
    public void setExtras(String pExtras){
    	mExtras = pExtras;
    }
    
    public Boolean getUseFixedPeriodStart(){
    	return mUseFixedPeriodStart;
    }
    
    public Calendar getFixedPeriodStart(){
    	return mFixedPeriodStart;  
    }
    
    public int getPeriodStartOffset(){
    	return mPeriodStartOffset;  
    }
    
    public int getPeriodEndOffset(){
    	return mPeriodEndOffset; 
    }
    
    @Override
    public void afterSelectExistedObjectInEditor(BZEditableAdapter pAdapter, 
    		BZFilters pILVFilters) {
    	super.afterSelectExistedObjectInEditor(pAdapter, pILVFilters);
    	
		// Defaults are applied only when the editor's filters name this object through
		// "selectedID". When that default is absent, -5 is compared with the ID instead.
		if(pILVFilters!=null){
			BZFilter dvFilter = pILVFilters.getDefaultValue("selectedID");
			Long selectedID = dvFilter!=null?(Long)dvFilter.getValue():-5L;
			if(selectedID==getID()){
				dvFilter = pILVFilters.getDefaultValue("mFilters");
				if(dvFilter!=null){
					String value = (String) dvFilter.getValue();
					mFilters.fromString(value);
					// The change is recorded in both the adapter and the object, so it counts as a
					// user edit.
					pAdapter.addNestedModifiedFieldName("mFilters");
					addUserModifiedField("mFilters");
				}
				dvFilter = pILVFilters.getDefaultValue("mExtras");
				if(dvFilter!=null){
					mExtras = (String) dvFilter.getValue();
					pAdapter.addNestedModifiedFieldName("mExtras");
					addUserModifiedField("mExtras");
				}
			}
		}		
	}    

	@Override
	public void setDefaultValues(BZEditableAdapter pAdapter, DatabaseHelper pDB,
			BZFilters pFilters) {
		super.setDefaultValues(pAdapter, pDB, pFilters);
		
		// Filters and extras passed in as defaults replace the values set by the constructor.
		BZFilter dvFilter = pFilters.getDefaultValue("mFilters");
		if(dvFilter!=null)
			mFilters.fromString((String) dvFilter.getValue());
		
		dvFilter = pFilters.getDefaultValue("mExtras");
		if(dvFilter!=null)
			mExtras = (String) dvFilter.getValue();
		
		// A period ID of zero or below counts as unset and falls back to the current month.
		if (mPeriod.getID() <=0 )
			mPeriod.setID(Periods.CURRENT_MONTH);
		
	}

	@Override
	public boolean isReadOnlyField(String pFieldName) {
		// Extras and the list view are shown but can't be edited.
		return (pFieldName.equals("mExtras") || pFieldName.equals("mListView"));
	}

	@Override
	public void onCreateOptionsMenu(Context pContext, Menu pMenu, int pRequestCode) {
        // Both items share the create-shortcut ID, so onOptionsItemSelected handles them the same
        // way. The first, at order 5, always shows as an action; the second, at order 60, never
        // does.
        MenuItem i = pMenu.add(0, R.string.menu_create_shortcut, 5, R.string.menu_create_shortcut);
        MenuItemCompat.setShowAsAction(i, MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(i, pContext, R.attr.ic_action_add_location, 
        		R.drawable.ic_action_add_location);
		i = pMenu.add(0, R.string.menu_create_shortcut, 60, R.string.menu_create_shortcut);
		MenuItemCompat.setShowAsAction(i, MenuItem.SHOW_AS_ACTION_NEVER);
		BZTheme.setIcon(i, pContext, R.attr.ic_action_add_location, 
				R.drawable.ic_action_add_location);
	}
	
	@Override
	protected Class<?> getActivityClassForShortcut() {
		return mListView.getActivityClass();
	}
	
	@Override
	public void createShortcut(Activity pContext, String pList, IconCompat pIcon){
		createShortcut(pContext, pList, pIcon, getNameForShortcut(pContext));
	}

	@Override
	public boolean onOptionsItemSelected(Activity pContext,
			MenuItem pItem, BZEditableAdapter pAdapter) {
		boolean result = false;
		if (pItem.getItemId() == R.string.menu_create_shortcut) {
        	result = true;
        	// An ID of zero or below means the row is not stored yet. It is saved first so the
        	// shortcut created below can carry its ID under "listViewSettingsID".
        	if(getID()<=0)
        		save(new DatabaseHelper(pContext));
        	// A package ID of 1 shows ToProDialog instead of creating the shortcut.
        	if (BZProfiles.getPackageId(pContext) == 1) {
            	ToProDialog.show(pContext);
        	} else {
        		createShortcut(pContext, "listViewSettingsID");
        	}
        }		
		return result;
	}
	
	@Override
	protected String formatSectionName(Context pContext) {
		// The section ID is turned into a list-view name. In the list query, Sections_ID holds
		// ListViews_ID, so each section is titled by its list view.
		return mListView.getNameByID(pContext, getSectionId());
	}
    
    @Override
    protected String getObjectClassForShortcut(){
    	return null;
    }
    
    @Override
    protected int getIconResForShortcut(){
    	return R.mipmap.ic_report_launcher;
    }		


	@Override
	public int getTypeTitleId() {
		return R.string.bz_listviewsetting;
	}
}
