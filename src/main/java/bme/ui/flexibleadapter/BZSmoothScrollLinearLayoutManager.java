/*
 * Linear layout manager from FlexibleAdapter's smooth-scroll variant, with predictive item
 * animations turned off.
 */
package bme.ui.flexibleadapter;

import android.content.Context;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

public class BZSmoothScrollLinearLayoutManager extends SmoothScrollLinearLayoutManager
{
    public BZSmoothScrollLinearLayoutManager(Context context)
    {
        super(context);
    }

    public BZSmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass it uses for predictive add and
     * remove animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return false;
    }
}
