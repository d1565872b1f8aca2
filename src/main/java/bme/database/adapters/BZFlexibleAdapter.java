/*
 * Extends FlexibleAdapter for BZObject items, holding a click listener and a check-changed
 * listener that item views call back into. setupContentView inflates an object's own flex layout
 * into a container it is given. The constructors pass their arguments unchanged to
 * FlexibleAdapter.
 */
package bme.database.adapters;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class BZFlexibleAdapter extends FlexibleAdapter<BZObject> {

    /**
     * Both callbacks receive the touched view and its named object and return a boolean result.
     */
    public interface BZFlexibleAdapterClickListener {
        boolean onClick(View view, BZNamedObject obj);
        boolean onLongClick(View view, BZNamedObject obj);
    }

    private BZFlexibleAdapterClickListener mOnClickListener;

    private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener mOnItemCheckToggled;

    public BZFlexibleAdapter(@Nullable List<BZObject> items) {
        super(items);
    }

    public BZFlexibleAdapter(@Nullable List<BZObject> items, @Nullable Object listeners) {
        super(items, listeners);
    }

    public BZFlexibleAdapter(@Nullable List<BZObject> items, @Nullable Object listeners, boolean stableIds) {
        super(items, listeners, stableIds);
    }

    public void setupContentView(View contentView, FrameLayout viewportContainer, BZNamedObject obj) {

        // A resource id of 0 or below means the object has no flex layout, and the container is
        // left unchanged.
        int flexLayoutResID = obj.getFlexLayoutResource();
        if (flexLayoutResID > 0) {
            // Inflated with no root, so the container supplies default layout params when the view
            // is added.
            View emptyView = mInflater.inflate(flexLayoutResID, null,false);
            viewportContainer.addView(emptyView);
        }

    }

    public BZFlexibleAdapterClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(BZFlexibleAdapterClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * Forwards to the listener given to setOnItemCheckToggled, and does nothing if none is set.
     */
    public void onItemCheckChanged(BZObject obj, boolean checked) {
        if (mOnItemCheckToggled != null) {
            mOnItemCheckToggled.onItemCheckChanged(obj, checked);
        }
    }

    public void setOnItemCheckToggled(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled) {
        this.mOnItemCheckToggled = onItemCheckToggled;
    }
}
