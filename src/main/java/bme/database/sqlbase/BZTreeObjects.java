/*
 * Table for coded objects with a Parent_ID column that references the same table, so rows can form
 * a tree; the key column is the table name plus "_ID".
 */
package bme.database.sqlbase;

public class BZTreeObjects extends BZCodedObjects {
	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				this.getNameFieldName() + " VARCHAR(50) NOT NULL, " +
				this.getCodeFieldName() + " VARCHAR(400) , " +
				"Parent_ID INTEGER REFERENCES " + mTableName + ")";
	}

}
