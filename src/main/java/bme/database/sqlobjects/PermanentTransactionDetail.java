package bme.database.sqlobjects;

/**
 * A detail line of a recurring transaction, stored in PermanentTransactionDetails.
 */
public class PermanentTransactionDetail extends TransactionDetail {

	public PermanentTransactionDetail() {
		super();
		setTableName("PermanentTransactionDetails");
	}

	@Override
	protected String getSelectQuery(long id) {
		return "SELECT PTD.PermanentTransactions_ID" +
				", PTD.PermanentTransactionDetails_ID" +
				", PTD.PermanentTransactionDetails_CurrencyValue" +
				", PTD.PermanentTransactionDetails_Note" +
				", PTD.BudgetItems_ID" +
				", PTD.Projects_ID" +
				", PTD.Units_ID" +
				"  FROM PermanentTransactionDetails PTD" +
				"  WHERE PTD." + mIdFieldName + " = " + id;
	}
}
