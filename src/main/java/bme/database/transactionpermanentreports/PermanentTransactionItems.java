/*
 * Collection of permanent transaction detail rows read from the PermanentTransactionDetails table,
 * edited as PermanentTransaction objects.
 */
package bme.database.transactionpermanentreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.PermanentTransaction;

public class PermanentTransactionItems extends BasePermanentTransactions {

    public PermanentTransactionItems(){
        super();
        setTableName("PermanentTransactionDetails");
    }

    @Override
    public String getEditorObjectClassName(){
        return PermanentTransaction.class.getName();}

    @Override
    public void onChildClick(Activity activity, View view, BZFilters bzFilters, BZExpandableItems filtredItems, BZExpandableItem parentItem, BZExpandableItem childItem) {
        // A child click opens that child in the object editor with the current filters.
        editObject(activity, bzFilters, childItem);
    }
}
