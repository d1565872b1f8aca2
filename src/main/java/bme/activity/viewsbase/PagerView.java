/*
 * Base for one page of a pager. It holds a context, a caption and an id, and builds its content
 * view lazily. It also declares no-op hooks for refreshing data, action mode, loading settings and
 * back handling, which subclasses override. getContentView inflates the layout named by
 * getContentResource once, hands it to setupContentView and caches it. Subclasses therefore wire
 * up their widgets in setupContentView rather than in their constructors.
 */
package bme.activity.viewsbase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;

import org.json.JSONObject;

public class PagerView {

    boolean mSupportActionMode = false;

    private Context mContext;
    private CharSequence mCaption;

    private long mId;

    private View mContentView;

    public PagerView(Context context) {
        mContext = context;
    }

    /**
     * Replacing the context does not re-inflate a content view that has already been built.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public CharSequence getCaption() {
        return mCaption;
    }

    /**
     * Needs a non-null context, because the text is resolved through it.
     */
    public void setCaption(int resId) {
        mCaption = mContext.getText(resId);
    }

    public void setCaption(CharSequence caption) {
        mCaption = caption;
    }

    public void setId(long id) {
        mId = id;
    }
    public long getId() {
        return mId;
    }


    public Context getContext() {
        return mContext;
    }

    public View getContentView() {
        // Inflation and setupContentView run only on the first call; later calls return the same
        // cached view.
        if (mContentView == null) {
            mContentView = View.inflate(mContext, getContentResource(mContext), null);

            setupContentView(mContentView);
        }
        return mContentView;
    }

    protected void setupContentView(View contentView) {}

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {}

// -----------------------------
// virtual section

    public ViewGroup getFirstVisibleView() {

        ViewGroup result = null;

        // The layout must contain a view with android.R.id.list. ExpandableListView and
        // RecyclerView are handled; any other type leaves the result null.
        View view = getContentView().findViewById(android.R.id.list);

        if (ExpandableListView.class.isAssignableFrom(view.getClass())) {

            ExpandableListView listView = (ExpandableListView) view;

            // child indices are relative to the first visible position
            result = (ViewGroup) listView.getChildAt(0);

        } else if (RecyclerView.class.isAssignableFrom(view.getClass())) {

            RecyclerView recyclerView = (RecyclerView) view;
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

            int childCount = lm.getChildCount();

            // A RecyclerView with no attached children also yields null.
            if (childCount > 0) {
                result = (ViewGroup)lm.getChildAt(0);
            }
        }

        return result;
    }

    protected int getContentResource(Context context) {
        return R.layout.expandable_list_view;
    }

    /**
     * The default ignores the progress bar and refreshes synchronously on the calling thread.
     */
    public void refreshDataAsync(ProgressBar bar) {

        refreshData();
    }

    public void refreshData() {}

    public void startActionMode() {}

    public void hideActionMode() {}

    public void finishActionMode() {}

    public boolean isRunningActionMode() { return false; }

    public void setSupportActionMode(boolean value) { mSupportActionMode = value; }
    public boolean isSupportActionMode() { return mSupportActionMode; }

    public void loadSettings(DatabaseHelper dbHelper, ListViewSetting setting, BZFilters filters, JSONObject settings) {}

    public boolean onBackPressed() { return true; }
}
