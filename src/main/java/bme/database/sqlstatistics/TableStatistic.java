/*
 * Represents one database table and its row count as a read-only named object. Lists show the row
 * count as the summary. In edit mode the only fields shown are the name and the count.
 */
package bme.database.sqlstatistics;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

public class TableStatistic extends BZNamedObject {

    /**
     * Stays zero until a loader calls setRowsCount. TableStatistics sets it with a COUNT for each
     * table it loads.
     */
    private long mRowsCount;

    public TableStatistic(){
        super();
        setTableName("TableStatistics");
    }

    public TableStatistic(String name){
        super(name);
        setTableName("SQLTables");
    }

    public long getRowsCount() {
        return mRowsCount;
    }

    public void setRowsCount(long ARowsCount) {
        mRowsCount = ARowsCount;
    }

    @Override
    protected void initFields(Context AContext, String AWindowMode, LinkedHashMap<String, String> AEditTextFields){
        // The map is cleared first, so edit mode shows exactly these two fields and every other
        // mode shows none.
        AEditTextFields.clear();
        if (AWindowMode.equals("edit")){
            AEditTextFields.put("mName", AContext.getString(R.string.name));
            AEditTextFields.put("mRowsCount", AContext.getString(R.string.count));
        }
    }

    @Override
    protected String getFlexSummary(Context AContext, FlexibleAdapter AAdapter){
        return String.valueOf(getRowsCount());
    }

    @Override
    public int getTypeTitleId(){
        return R.string.bz_objects;
    }

    @Override
    public boolean isReadOnly(){
        return true;
    }
}
