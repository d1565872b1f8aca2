/*
 * Runs the shared transaction query under the CurrencyTransactions table name and exports under
 * Transactions.
 */
package bme.database.transactionreports;

public class CurrencyTransactions extends BaseTransactions {

    public CurrencyTransactions() {
        super();
        this.setTableName("CurrencyTransactions");
    }

    @Override
    protected String getExportStableFileName() {
        return "Transactions";
    }
}
