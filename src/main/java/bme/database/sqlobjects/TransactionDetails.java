package bme.database.sqlobjects;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

/**
 * Detail lines of a transaction: the amount split by budget item, project and unit. The first
 * line holds what the other lines leave of the transaction amount.
 */
public class TransactionDetails extends BZDetails {

	public TransactionDetails() {
		super();
		setTableName("TransactionDetails");
	}

	/**
	 * The master's ID column, e.g. Transactions_ID.
	 */
	protected String getMasterIdFieldName() {
		return "Transactions_ID";
	}

	/**
	 * PermanentTransactionDetails_ID links a line made by the PermanentTransactions triggers to
	 * the line of the recurring transaction it was copied from.
	 */
	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" Transactions_ID INTEGER NOT NULL REFERENCES Transactions ON DELETE CASCADE, " +
				" TransactionDetails_CurrencyValue REAL NOT NULL DEFAULT 0, " +
				" TransactionDetails_Note VARCHAR(250), " +
				" Projects_ID INTEGER REFERENCES Projects, " +
				" BudgetItems_ID INTEGER REFERENCES BudgetItems, " +
				" Units_ID INTEGER REFERENCES Units, " +
				" PermanentTransactionDetails_ID INTEGER, " +
				" TransactionDetails_UUID TEXT, " +
				" Nodes_ID INTEGER REFERENCES Nodes " +
				")";
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		return "TD";
	}

	/**
	 * Lines come in the order they were added, so the first line stays first.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable master, String queryType, String condition) {
		String query = "SELECT TD." + mIdFieldName +
				", TD." + mTableName + "_UUID" +
				", TD." + getMasterIdFieldName() +
				", TD." + mTableName + "_CurrencyValue" +
				", TD." + mTableName + "_Note" +
				", TD.BudgetItems_ID" +
				", TD.Projects_ID" +
				", TD.Units_ID" +
				" FROM " + mTableName + " TD";
		if (condition != null && !condition.isEmpty())
			query += " WHERE " + condition;
		query += " ORDER BY TD." + mIdFieldName;
		return query;
	}

	/**
	 * Sum of the currency amounts of all lines except the given one (none when null).
	 */
	public double getTotalCurrencyValueExceptOne(TransactionDetail exceptDetail) {
		double total = 0.d;
		for (BZObject object : mObjects) {
			if (object != exceptDetail)
				total += ((TransactionDetail) object).getCurrencyValue();
		}
		return total;
	}
}
