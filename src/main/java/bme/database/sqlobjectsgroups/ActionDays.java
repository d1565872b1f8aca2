package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

/**
 * Passes "ActionDays" to the day-group base. Everything else is inherited.
 */
public class ActionDays extends BZExpandableDayGroups {

    public ActionDays() {
        super("ActionDays");
    }
}
