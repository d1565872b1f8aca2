/*
 * Gives filterable pager views a way to open one object in ObjectEditorActivity for editing. The
 * editor is started for a result with the refresh-data request code, so the host activity can
 * reload when it returns.
 */
package bme.activity.viewslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.viewsbase.FilterablePagerView;
import bme.database.filter.BZFilters;

public class BaseListPagerView extends FilterablePagerView
{
    public BaseListPagerView(Context context)
    {
        super(context);
    }

    protected void editObject(long objectID, String className, BZFilters parentFilters)
    {

        // The view's context must be an Activity; the cast throws ClassCastException otherwise.
        Activity activity = (Activity)getContext();
        if (activity != null) {
            Intent intent = new Intent(activity, ObjectEditorActivity.class);

            intent.putExtra("className", className);
            intent.putExtra("objectID", objectID);
            intent.putExtra("activityID", "edit");
            intent.putExtra("parentFilters", parentFilters);

            activity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }

    }

}
