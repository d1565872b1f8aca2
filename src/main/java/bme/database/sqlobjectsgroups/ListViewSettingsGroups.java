package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableGroups;

/**
 * List views settings grouped by list view. The settings query returns the list view ID as
 * Sections_ID, so the groups (ListViewSettingsGroup) are read from the "Sections" columns.
 */
public class ListViewSettingsGroups extends BZExpandableGroups {

    public ListViewSettingsGroups() {
        super("Sections");
    }
}
