/*
 * A ViewPager that reports any nested ViewPager under a touch as able to scroll, so it leaves
 * horizontal drags to the inner pager instead of taking them itself.
 */
package bme.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ParentViewPager extends ViewPager {

    public ParentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v != this && v instanceof ViewPager) {
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
