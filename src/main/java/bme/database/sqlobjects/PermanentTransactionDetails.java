package bme.database.sqlobjects;

/**
 * Detail lines of a recurring transaction; the triggers of PermanentTransactions copy them to
 * the generated transactions.
 */
public class PermanentTransactionDetails extends TransactionDetails {

	public PermanentTransactionDetails() {
		super();
		setTableName("PermanentTransactionDetails");
	}

	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" PermanentTransactions_ID INTEGER NOT NULL REFERENCES PermanentTransactions ON DELETE CASCADE, " +
				" PermanentTransactionDetails_CurrencyValue REAL NOT NULL DEFAULT 0, " +
				" PermanentTransactionDetails_Note VARCHAR(250), " +
				" Projects_ID INTEGER REFERENCES Projects, " +
				" BudgetItems_ID INTEGER REFERENCES BudgetItems, " +
				" Units_ID INTEGER REFERENCES Units, " +
				" PermanentTransactionDetails_UUID TEXT, " +
				" Nodes_ID INTEGER REFERENCES Nodes " +
				")";
	}

	@Override
	protected String getMasterIdFieldName() {
		return "PermanentTransactions_ID";
	}
}
