/*
 * Backs a ViewPager with a list of PagerView pages. Each page object handed to the pager is the
 * PagerView itself, and its content view is what gets added to and removed from the container.
 * Besides the standard adapter calls, it looks pages up by id, class or position and passes
 * action-mode, context and refresh calls on to every page. It also stores a current position and a
 * refresh flag that callers set and read; the pager never updates either of them here.
 */
package bme.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import bme.activity.viewsbase.PagerView;

import java.util.ArrayList;
import java.util.List;

public class ViewsPageAdapter<ViewClass extends PagerView> extends PagerAdapter {

    /**
     * Holds the caller's list, not a copy, so add and outside changes alter the pages; the pager
     * must then be told through notifyDataSetChanged.
     */
    List<ViewClass> mViews = null;
    private int mViewPagerCurrentItem;
    private boolean mRefreshRequired;

    public ViewsPageAdapter(List<ViewClass> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mViews.get(position).getCaption();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning the current index lets the pager move pages whose place has changed, while a
        // page no longer in the list gets POSITION_NONE and is destroyed.
        int position = mViews.indexOf(object);
        if (position < 0) {
            // Item is no longer present in the adapter
            position = POSITION_NONE;
        }
        return position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object and the view are matched through the page's content view, the same view
        // that instantiateItem puts into the container.
        return ((PagerView) object).getContentView().equals(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewClass view = mViews.get(position);
        container.addView(view.getContentView(), 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((PagerView) object).getContentView());
    }

    /**
     * Returns 0 when no id matches, which looks the same as a match on the first page.
     */
    public int getViewPositionById(long viewId) {
        int i = 0;
        for (ViewClass view : mViews) {
            if (view.getId() == viewId) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public ViewClass getViewById(long viewId) {
        for (ViewClass view : mViews) {
            if (view.getId() == viewId) {
                return view;
            }
        }
        return null;
    }

    public ViewClass getViewByClass(Class<?> _class) {
        for (ViewClass view : mViews) {
            // Compares classes exactly, so an instance of a subclass of the given class does not
            // match.
            if (view.getClass() == _class) {
                return view;
            }
        }
        return null;
    }

    public ViewClass getCurrentView() {
        // Uses the stored position, which only setViewPagerPosition and setViewPagerPositionById
        // change.
        return getView(getViewPagerPosition());
    }

    public ViewClass getView(int position) {
        ViewClass pageView = null;
        // An out-of-range position, including any position on an empty list, gives null.
        if (position >= 0 && position < mViews.size()) {
            pageView = mViews.get(position);
        }
        return pageView;
    }

    public void finishActionMode() {
        for (ViewClass view : mViews) {
            view.finishActionMode();
        }
    }

    public void hideActionMode() {
        for (ViewClass view : mViews) {
            view.hideActionMode();
        }
    }

    public void setViewsContext(Context context) {
        for (ViewClass view : mViews) {
            view.setContext(context);
        }
    }

    public void setViewPagerPosition(int position) {
        mViewPagerCurrentItem = position;
    }

    public int getViewPagerPosition() {
        return mViewPagerCurrentItem;
    }

    public void setViewPagerPositionById(long viewId) {
        int i = 0;
        // Scanning goes on after a match, so with duplicate ids the last one wins; with no match,
        // the position stays unchanged.
        for (ViewClass view : mViews) {
            if (view.getId() == viewId) {
                mViewPagerCurrentItem = i;
            }
            i++;
        }
    }

    public void add(ViewClass view) {
        mViews.add(view);
    }

    public void setViews(ArrayList<ViewClass> views) {
        mViews = views;
    }

    public boolean getRefreshRequired() {
        return mRefreshRequired;
    }

    public void setRefreshRequired(boolean value) {
        mRefreshRequired = value;
    }

    public void refreshViews() {
        for (ViewClass view : mViews) {
            // Null entries in the list are skipped.
            if (view != null) {
                view.refreshData();
            }
        }
    }

}
