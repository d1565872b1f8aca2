package bme.database.transactionreports;

/**
 * Day groups of a currency group in the transactions report.
 */
public class DayTransactions extends BaseTransactions {

    public DayTransactions() {
        super();
        setTableName("DayTransactions");
    }
}
