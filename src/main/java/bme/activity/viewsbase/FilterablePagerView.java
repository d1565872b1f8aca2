/*
 * Resets a view's filters to a starting state. setInitialFilters stores a one-time snapshot, and
 * applyInitialFilters reapplies it, optionally replacing its date filters with the current ones.
 * Without a snapshot, every filter except the two date filters is switched off, unless a subclass
 * hook handles that filter. getFilters and setFilters are empty here, so subclasses must supply
 * the real filter storage for the reset to have any effect.
 */
package bme.activity.viewsbase;

import android.content.Context;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;

public class FilterablePagerView extends ExportablePagerView {

    private BZFilters mInitialFilters;

    public FilterablePagerView(Context context) {
        super(context);
    }

    public void setInitialFilters(BZFilters filters) {

        // Only the first call stores a snapshot; later calls leave it unchanged.
        if (mInitialFilters == null) {
            mInitialFilters = new BZFilters();
            mInitialFilters.copyFrom(filters);
        }
    }

    private void applyDefaultFilterState(BZFilter filter) {

        // A true result from the hook means the subclass has already set the filter's state, so
        // the default deactivation is skipped.
        if (!applyCustomDefaultFilterState(filter)) {

            String key = filter.getKey();

            if (!"mDateTime".equals(key) &&
                !"mDateTime_01".equals(key)){
                filter.setActive(false);
            }
        }
    }

    public void applyInitialFilters(boolean saveDateFilters) {

        if (mInitialFilters != null) {

            // When false, the current values of both date filters are copied over the snapshot, so
            // the reset keeps the date range now in use.
            if (!saveDateFilters) {

                BZFilters curFilters = getFilters();

                mInitialFilters.copyFrom(curFilters, "mDateTime");
                mInitialFilters.copyFrom(curFilters, "mDateTime_01");
            }

            setFilters(mInitialFilters);

        } else {

            // In this class getFilters returns null, so this branch does nothing unless a subclass
            // provides filters.
            BZFilters filters = getFilters();

            if (filters != null) {
                for (BZFilter filter : filters.getFilters()) {
                    applyDefaultFilterState(filter);
                }
                setFilters(filters);
            }
        }
    }

    protected boolean applyCustomDefaultFilterState(BZFilter filter) {
        return false;
    }

    public BZFilters getFilters() { return null; }
    public void setFilters(BZFilters filters) {}
    public void setRange(BZFilters filters) {}
}
