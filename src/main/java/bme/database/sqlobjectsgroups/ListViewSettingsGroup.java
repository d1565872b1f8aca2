/*
 * Groups list-view settings. Each group's children are ListViewSettings objects. Its long name is
 * looked up in the ListViews name collection by the group's own ID, and the item ID argument is
 * ignored.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableGroup;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.ListViews;

public class ListViewSettingsGroup extends BZExpandableGroup {

    public ListViewSettingsGroup() {
        // The group is registered under the name Sections, not under a name of its own.
        super("Sections");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new ListViewSettings();
    }

    @Override
    protected String getLongName(Context AContext, DatabaseHelper ADatabaseHelper, BZExpandableItems AMasterObjects, int AItemID) {
        return ListViews.getListViewNames(AContext).get(getID());
    }


}
