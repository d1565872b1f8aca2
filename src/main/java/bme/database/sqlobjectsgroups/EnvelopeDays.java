package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

/**
 * Passes "EnvelopeDays" to the day-group base. Everything else is inherited.
 */
public class EnvelopeDays extends BZExpandableDayGroups {

    public EnvelopeDays() {
        super("EnvelopeDays");
    }
}
