/*
 * Lists transaction headers from the Transactions table and, when a child is clicked, opens it in
 * the editor named by getEditorObjectClassName, which is the Transaction class, passing along the
 * current filters.
 */
package bme.database.transactionreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Transaction;

public class TransactionHeaders extends BaseTransactions {

    public TransactionHeaders() {
        setTableName("Transactions");
    }

    @Override
    public String getEditorObjectClassName() {
        return Transaction.class.getName();
    }

    @Override
    public void onChildClick(Activity activity, View view, BZFilters mFilters, BZExpandableItems parentItems, BZExpandableItem parentItem, BZExpandableItem childItem) {
        editObject(activity, mFilters, childItem);
    }
}
