/*
 * A pager tab strip tinted with the accent colour that can force its titles to redraw for the
 * current page. It finds the inherited updateText(int, PagerAdapter) method by reflection, caches
 * it, and calls it with the pager's current item and adapter.
 */
package bme.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StyledPagerTabStrip extends PagerTabStrip {

    /**
     * Cached after the first successful lookup. While it stays null, each refresh repeats the
     * search.
     */
    private Method mUpdateTextMethod;

    public StyledPagerTabStrip(Context context) {
        super(context);
        this.setTabIndicatorColor(BZAppColors.getAccentColor(context));
    }

    public StyledPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTabIndicatorColor(BZAppColors.getAccentColor(context));

    }

    private Method getUpdateTextMethod() {
        if (mUpdateTextMethod == null) {
            Class[] params = new Class[2];
            params[0] = Integer.class;
            params[1] = PagerAdapter.class;

            Class c = this.getClass();
            // Walks from the runtime class up toward Object because getDeclaredMethod sees only
            // the methods declared on that exact class, not inherited ones.
            while (c != Object.class && mUpdateTextMethod == null) {
                try {
                    mUpdateTextMethod = c.getDeclaredMethod("updateText", int.class, PagerAdapter.class);
                } catch (NoSuchMethodException e) {
                    mUpdateTextMethod = null;
                }
                c = c.getSuperclass();
            }
            if(mUpdateTextMethod != null){
                mUpdateTextMethod.setAccessible(true);
            }
        }
        return mUpdateTextMethod;
    }

    @SuppressWarnings("unused")
    public void refreshSelectedTitle(ViewPager viewPager) {
        Method updateTextMethod = getUpdateTextMethod();
        // If no such method was found, the refresh does nothing. Exceptions thrown by the call are
        // only printed.
        if (updateTextMethod != null) {
            try {
                updateTextMethod.invoke(this, viewPager.getCurrentItem(), viewPager.getAdapter());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
