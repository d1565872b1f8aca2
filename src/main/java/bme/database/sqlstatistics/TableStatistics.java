/*
 * Lists every table in the SQLite database together with its row count, largest first.
 * getSelectQuery reads table names from sqlite_master. getObjectFromResultSet builds each row and
 * then counts that table's rows. afterSelect sorts the loaded list by count, and setupListViewItem
 * writes the count into the item layout. The list is read-only and not deletable.
 */
package bme.database.sqlstatistics;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

import java.util.Collections;
import java.util.Comparator;

public class TableStatistics extends BZNamedObjects {

    public TableStatistics(){
        super();

        setTableName("TableStatistics");
    }

    @Override
    protected BZObject getObjectFromResultSet(Cursor ACursor,
                                              DatabaseHelper ADatabaseHelper,
                                              String AQueryType,
                                              Boolean ALoadChildren){
        // The cast needs the base loader to produce TableStatistic objects for this list; any
        // other type would throw ClassCastException here.
        TableStatistic lRow = (TableStatistic) super.getObjectFromResultSet(ACursor, ADatabaseHelper, AQueryType, ALoadChildren);
        // queryNumEntries runs a separate SELECT COUNT(*) on the table named by the row, so
        // loading costs one extra query per table.
        lRow.setRowsCount(DatabaseUtils.queryNumEntries(ADatabaseHelper.getReadableDatabase(), lRow.getName()));
        return lRow;
    }

    @Override
    protected void afterSelect(DatabaseHelper ADatabaseHelper,
                               BZEditable AStartObject,
                               String AQueryType,
                               String AFilterCondition,
                               String[] AFilterParams,
                               Boolean ALoadChildren) {
        // The comparator puts larger counts first and returns 0 for equal counts. Collections.sort
        // is stable, so ties keep their loaded order: counts 5, 12, 5 become 12, 5, 5, with the
        // two fives unchanged. Comparing with < and > avoids the overflow that subtracting two
        // longs and narrowing the result to int could cause.
        Collections.sort(getObjects(), new Comparator<BZObject>() {
            @Override public int compare(BZObject p1, BZObject p2) {
                long cp1 = ((TableStatistic) p1).getRowsCount(), cp2 = ((TableStatistic) p2).getRowsCount();
                return cp1 > cp2 ? -1 :
                        cp1 < cp2 ? 1 : 0;
            }
        });

    }

    @Override
    public void setupListViewItem(BZObjectsAdapter AObjectsAdapter,
                           int AListViewResource,
                           View AView,
                           int APosition,
                           BZNamedObject ANamedObject){
        super.setupListViewItem(AObjectsAdapter, AListViewResource, AView, APosition, ANamedObject);
        // The layout from getListViewItemResource must contain item_count; otherwise findViewById
        // returns null and setText throws.
        TextView lTextViewName = (TextView)AView.findViewById(R.id.item_count);
        lTextViewName.setText(String.valueOf(((TableStatistic) ANamedObject).getRowsCount()));
    }

    @Override
    protected String getSelectQuery(DatabaseHelper ADatabaseHelper,
                                    BZEditable AStartObject,
                                    String AQueryType,
                                    String AFilterCondition){
        // The sqlite_master ROWID serves as the object ID. Only rows of type 'table' are listed,
        // so indexes, views and triggers are left out. Internal tables such as sqlite_sequence,
        // created because of AUTOINCREMENT, are included. The filter condition is not applied.
        return " SELECT " +
                        "   ROWID       AS TableStatistics_ID, " +
                        "  SM.tbl_name AS TableStatistics_Name "+
                        " FROM sqlite_master SM " +
                        "WHERE type = 'table'";
    }

    @Override
    public boolean isDeletable(){
        return false;
    }

    @Override
    public boolean isReadOnly(){
        return true;
    }

    @Override
    public int getListViewItemResource() {
        return R.layout.namedobjects_item_tablestatistics;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_objects;
    }

}
