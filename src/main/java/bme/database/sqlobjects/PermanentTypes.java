package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObjects;

/**
 * Schedules of recurring transactions: every N days, every N months, or on chosen weekdays.
 */
public class PermanentTypes extends BZNamedObjects {

	public PermanentTypes() {
		super();
		setTableName("PermanentTypes");
	}

	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				getNameFieldName() + " VARCHAR(50) NOT NULL, " +
				" PermanentTypes_Days INTEGER NOT NULL DEFAULT 0, " +
				" PermanentTypes_Months INTEGER NOT NULL DEFAULT 0, " +
				" PermanentTypes_WeekDays VARCHAR(20), " +
				" PermanentTypes_UUID TEXT, " +
				" Nodes_ID INTEGER REFERENCES Nodes " +
				")";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_permanent_types;
	}
}
