/*
 * A day-grouping list whose only setting is the name EventDays, which it passes to its base class.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

public class EventDays extends BZExpandableDayGroups {

    public EventDays() {
        super("EventDays");
    }
}
