package bme.database.reports;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.transactionpermanentreports.BasePermanentTransaction;

import java.util.LinkedHashMap;

/**
 * One account currency of the brief recurring transactions report, with the recurring
 * transactions of the accounts in that currency as children.
 */
public class BriefPermanentTransaction extends BasePermanentTransaction<PermanentTransactions> {

    private double mCurrencyRate;
    private double mMaxValue;

    public BriefPermanentTransaction() {
        super();
        setTableName("Currencies");

        // The children are shown as list rows, so each row is read with the account, budget item,
        // contractor, project, unit and node names it shows.
        getChildren().setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean loadNested) {
                if (object.hasListedObject()) {
                    object.setAsListedObjectFromResultSet(cursor);
                } else {
                    object.setAsNamedObjectFromResultSet(cursor);
                }
            }

            @Override
            public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String fieldName,
                                    BZObject nestedObject, long nestedId, boolean loadNested) {
            }
        });
    }

    @Override
    protected PermanentTransactions instaniateChildren() {
        return new PermanentTransactions();
    }

    @Override
    public PermanentTransactions getChildren() {
        return (PermanentTransactions) super.getChildren();
    }

    /**
     * The keys must match the column aliases of BriefPermanentTransactions.getSelectQuery.
     */
    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBReadOnlyFieldsMap(map);
        map.put("mCurrencyRate", "Currencies_Rate");
        map.put("mMaxValue", "PermanentTransactions_MaxValue");
    }

    /**
     * The children are the recurring transactions of the accounts in this currency that also pass
     * the report condition.
     */
    @Override
    protected String getChildrenCondition(BZExpandableItems master, String filterCondition) {
        String condition = "A.Currencies_ID = " + getID();
        if (filterCondition != null && !filterCondition.equals("")) {
            condition = filterCondition + " AND " + condition;
        }
        return condition;
    }

    public double getCurrencyRate() {
        return mCurrencyRate;
    }

    public double getMaxValue() {
        return mMaxValue;
    }
}
