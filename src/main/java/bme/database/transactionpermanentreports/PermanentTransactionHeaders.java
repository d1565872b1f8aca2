/*
 * Collection of permanent transaction header rows read from the PermanentTransactions table, whose
 * editor object is PermanentTransaction.
 */
package bme.database.transactionpermanentreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.PermanentTransaction;

public class PermanentTransactionHeaders extends BasePermanentTransactions {

    public PermanentTransactionHeaders(){
        super();
        setTableName("PermanentTransactions");
    }

    @Override
    public String getEditorObjectClassName(){
        return PermanentTransaction.class.getName();}

    @Override
    public void onChildClick(Activity activity, View view, BZFilters bzFilters, BZExpandableItems filtredItems, BZExpandableItem parentItem, BZExpandableItem childItem) {
        // Clicking a child opens it in the object editor with the current filters.
        editObject(activity, bzFilters, childItem);
    }
}
