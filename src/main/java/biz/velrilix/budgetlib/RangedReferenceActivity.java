/*
 * Shows a single filterable list of whatever reference class the launching intent names in its
 * "className" extra. The list has no pager tabs. The intent path builds the view from the class,
 * an optional SQL condition and parent filters, and it sets the screen title to the view's
 * caption. The settings-id path adds no view. Filters applied later go both to the view's range
 * and to its filters.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;

import bme.activity.activities.BaseViewsActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;

import java.util.ArrayList;

public class RangedReferenceActivity extends BaseViewsActivity
{
    //////////////////////////////////////////
    // Protected methods
    //////////////////////////////////////////
    @Override
    protected boolean showPagerTabs()
    {
        // No tabs, since the intent path adds only one page.
        return false;
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, Intent activityIntent)
    {
        // Exactly one view, built from the intent extras.
        views.add(createView(activityIntent));
    }

    /**
     * Opening from a stored setting id adds no view here.
     */
    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, long settingID)
    {
    }

    @Override
    protected void applyFilters(ExportablePagerView view, BZFilters filters)
    {
        // The same filter set is given to setRange and then to setFilters.
        FilterablePagerView e = (FilterablePagerView) view;

        e.setRange(filters);
        e.setFilters(filters);
    }

    //////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////
    private RangedExpandablePagerView createObjectsView(BZExpandableItems objects)
    {
        // The view's id and caption come from the reference's own title id and title.
        SettingsExpandablePagerView view = new SettingsExpandablePagerView(this);
        view.setId( objects.getTitleId() );
        view.setCaption( objects.getTitle(this) );
        view.setSupportActionMode(true);

        return view;
    }

    private RangedExpandablePagerView createView(Intent activityIntent)
    {
        // className must name a BZExpandableItems type, or the cast that follows throws
        // ClassCastException.
        String className = activityIntent.getStringExtra("className");
        // Absent extras come back as null. The condition is passed unchanged to
        // instantiateAdapter.
        String sqlCondition = activityIntent.getStringExtra("sqlCondition");
        BZFilters parentFilters = activityIntent.getParcelableExtra("parentFilters");

        // Create reference instance
        BZExpandableItems objects = (BZExpandableItems) BZObjects.getInstance(className);
        // Create view
        RangedExpandablePagerView view = createObjectsView(objects);
        // Create adapter
        IExpandableAdapter adapter = view.instantiateAdapter(objects, "", sqlCondition);

        // Initialize extras filters if exists
        adapter.setParentFilters(parentFilters);

        // The adapter's filters become the view's initial filters
        view.setInitialFilters(adapter.getFilters());

        // Task title
        setTitle(view.getCaption());

        // возвращаем
        return view;
    }
}
