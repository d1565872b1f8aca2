package bme.database.transactionpermanentreports;

/**
 * Top level of the recurring-transaction report: one group per currency and recurrence type.
 */
public class PermanentTypes extends BasePermanentTransactions {

    public PermanentTypes(){
        super();
        setTableName("PermanentTypes");
    }
}
