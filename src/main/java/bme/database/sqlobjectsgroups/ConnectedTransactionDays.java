package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

/**
 * Passes "ConnectedTransactionDays" to the day-group base. Everything else is inherited.
 */
public class ConnectedTransactionDays extends BZExpandableDayGroups {

    public ConnectedTransactionDays() {
        super("ConnectedTransactionDays");
    }
}
