/*
 * Lists transaction detail rows in the report by reading the TransactionDetails table. It names
 * Transaction as the class its editor works on and sends a tap on a child row straight to
 * editObject for that child.
 */
package bme.database.transactionreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Transaction;

public class TransactionItems extends BaseTransactions {

    public TransactionItems() {
        super();
        setTableName("TransactionDetails");
    }

    @Override
    public String getEditorObjectClassName(){
        return Transaction.class.getName();
    }

    @Override
    public void onChildClick(Activity activity, View view, BZFilters filters, BZExpandableItems parentBZExpandableItems, BZExpandableItem parent, BZExpandableItem child) {
        editObject(activity,filters,child);
    }
}
