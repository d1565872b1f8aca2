/*
 * Works with the ListViewSettings table as a whole: its create statement, the list query and how
 * the list is shown. The list query returns one row per saved configuration, grouped into sections
 * by list view and ordered by name within each section, and every field it filters or sorts on is
 * qualified with the "LVS" alias.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class ListViewSettings extends BZNamedObjects {

	public ListViewSettings(){		
		setTableName("ListViewSettings");
	}
	
	@Override
	public String getCreateTableQuery() {
        // ListViews_ID and Periods_ID are required columns. The name can hold up to 400 characters
        // and may not be null, and the ID is assigned by SQLite autoincrement.
        return "CREATE TABLE " + "`" + mTableName + "`" + "(" +
        		mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        		this.getNameFieldName() + " VARCHAR(400) NOT NULL, " +
        		" ListViewSettings_UUID TEXT, " +
        		" Nodes_ID \t\t\t\tINTEGER REFERENCES Nodes, " +
        		" ListViews_ID \t\t\tINTEGER NOT NULL, " +
        		" Periods_ID \t\t\tINTEGER NOT NULL, " +
        		" ListViewSettings_Filters     \tTEXT, " +
        		" ListViewSettings_Extras    \tTEXT " +
        		")";	        
	}        	
	
    @Override
	protected String getSelectQuery(DatabaseHelper pDB, BZEditable pParent, String pQueryType, String pFilterCondition) {	
    	// Both branches select the same columns. A non-empty pFilterCondition becomes the WHERE
    	// clause exactly as given. ListViews_ID is also returned as Sections_ID and Sections_Name,
    	// so rows fall into sections by list view. Sorting by list view, then name, keeps each
    	// section's rows together.
    	String query = 
    		(pFilterCondition != null && !pFilterCondition.isEmpty()?
    		"SELECT " +
    		    " LVS.ListViewSettings_ID, " +
        		" LVS.ListViewSettings_UUID, " +
        		" LVS.ListViewSettings_Name, " +
        		" LVS.ListViews_ID As Sections_ID, " +
        		"LVS.ListViews_ID As Sections_Name, " +
        		"LVS.ListViews_ID, " +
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
        		"WHERE " + pFilterCondition
        		:
        		"SELECT " +
        		    " LVS.ListViewSettings_ID, " +
            		" LVS.ListViewSettings_UUID, " +
            		" LVS.ListViewSettings_Name, " +
            		" LVS.ListViews_ID As Sections_ID, " +
            		"LVS.ListViews_ID As Sections_Name, " +
            		"LVS.ListViews_ID, " +
            		" LVS.Periods_ID, " +
            		" LVS.ListViewSettings_Filters, " +
            		" LVS.ListViewSettings_Extras, " +
            		" ListViewSettings_UseFixedPeriodStart, " +            		
            		" ListViewSettings_FixedPeriodStart, " +            		
            		" ListViewSettings_PeriodStartOffset, " +
            		" ListViewSettings_PeriodEndOffset, " +
            		" ListViewSettings_PeriodStartMonthsOffset, " +            		
            		" ListViewSettings_PeriodEndMonthsOffset " +
            		"FROM ListViewSettings LVS") + 
        			" ORDER BY LVS.ListViews_ID, LVS.ListViewSettings_Name";
    
    	// Sorting by list view, then name, is added after either branch, so a caller's filter
    	// condition must not include its own ORDER BY.
    	return query;
	}

	@Override
	public int getTitleId() {
		return R.string.bz_listviewsettings;
	}
	
	@Override
    public int getListViewItemResource(){
    	// The sectioned item layout goes with the Sections_ID and Sections_Name columns that the
    	// list query returns.
    	return R.layout.namedobjects_item_sectionable;
    }
    
    @Override
    protected String getTableAliasForField(String pFieldName){
    	return "LVS";
    }
}
