package biz.velrilix.budgetlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bme.activity.actions.ListActionMode;
import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.LockedActivity;
import bme.activity.adapters.NamedObjectsPageAdapter;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.view.StyledPagerTabStrip;

/**
 * List screen of a directory. The "className" extra names the BZNamedObjects class; the optional
 * "parentFilters" (BZFilters) and "sqlCondition" extras narrow the list. When the class has a
 * masters class there is one page per master object, otherwise a single page without tabs.
 * A click opens the object in ObjectEditorActivity; a long click, or any click on a read-only list
 * or while objects are checked, checks the object and starts the ListActionMode. The result code
 * is the sum of the positive result codes of the screens opened from here, plus one per deletion,
 * so a positive result tells the caller that the data changed.
 */
public class NamedObjectsActivity extends LockedActivity {
    private NamedObjectsPageAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private ListActionMode mCheckedActionMode;
    private int mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page adapter keeps this activity as its context, so it is built anew with every
        // instance rather than retained.
        setContentView(R.layout.viewpager_layout_activity);

        mResult = 0;
        mCheckedActionMode = new ListActionMode(this);

        Intent intent = getIntent();
        String className = intent.getStringExtra("className");
        BZFilters parentFilters = intent.getParcelableExtra("parentFilters");
        String sqlCondition = intent.getStringExtra("sqlCondition");

        mPagerAdapter = new NamedObjectsPageAdapter(this, className, parentFilters, sqlCondition);
        // The listeners must be set before the pager builds its pages.
        mPagerAdapter.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                return onListItemClick(view, object);
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                return toggleObject(object);
            }
        });
        mPagerAdapter.setOnListItemCheckListener(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged(BZObject object, boolean checked) {
                refreshActionMode();
            }
        });

        setupViewPager();

        String title = mPagerAdapter.getObjectsTitle(this);
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
    }

    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Tabs are shown only when there is a page per master object.
        if (mPagerAdapter.getMasterObjects() == null) {
            StyledPagerTabStrip pagerTabStrip = (StyledPagerTabStrip) findViewById(R.id.pager_tabs);
            pagerTabStrip.setVisibility(View.GONE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Checked objects belong to the page that was left; closing the mode unchecks
                // them.
                mCheckedActionMode.finish();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
    }

    private int getCurrentPosition() {
        return mViewPager != null ? mViewPager.getCurrentItem() : 0;
    }

    /**
     * Adapter of the page shown, or null while that page is not built.
     */
    private IListAdapter getCurrentAdapter() {
        return mPagerAdapter != null ? mPagerAdapter.getAdapter(getCurrentPosition()) : null;
    }

    /**
     * Returns true when the click changed the object's checked state.
     */
    private boolean onListItemClick(View view, BZNamedObject object) {
        IListAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return false;
        }
        if (mCheckedActionMode.isRunning() || adapter.isReadOnly()) {
            return toggleObject(object);
        }
        // The object may handle the click itself; otherwise it is opened in the editor.
        if (!object.onClick(this, view, adapter.getDatabaseHelper(), adapter.getFilters())) {
            editObject(adapter, object);
        }
        return false;
    }

    private void editObject(IListAdapter adapter, BZObject object) {
        Intent intent = new Intent(this, ObjectEditorActivity.class);
        intent.putExtra("className", adapter.getObjectClassName());
        intent.putExtra("objectID", object.getID());
        intent.putExtra("activityID", "edit");
        intent.putExtra("parentFilters", adapter.getFilters());
        startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Checks or unchecks the object and starts or ends the action mode to match. Returns false
     * for objects that cannot be checked.
     */
    private boolean toggleObject(BZNamedObject object) {
        IListAdapter adapter = getCurrentAdapter();
        if (adapter == null || !object.isCheckable()) {
            return false;
        }
        adapter.toggleObject(object);
        refreshActionMode();
        return true;
    }

    /**
     * The action mode runs while any object of the current page is checked.
     */
    private void refreshActionMode() {
        IListAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return;
        }
        int checkedCount = adapter.getCheckedObjectsCount();
        if (checkedCount > 0 && !mCheckedActionMode.isRunning()) {
            mCheckedActionMode.setAdapter(adapter);
            startSupportActionMode(mCheckedActionMode);
        } else if (checkedCount == 0 && mCheckedActionMode.isRunning()) {
            mCheckedActionMode.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The directory adds its own items first (for example currency rate update or SMS import).
        BZObjects objects = mPagerAdapter.getCachedObjects(getCurrentPosition());
        if (objects != null) {
            objects.onCreateOptionsMenu(this, menu, 50);
        }
        MenuHome.onCreateOptionsMenu(this, menu, 5, false);
        MenuDirectories.onCreateOptionsMenu(this, menu, 1, true);
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The directory's own items come first, because some of them reuse directory menu ids.
        if (!mPagerAdapter.onOptionsItemSelected(this, item, getCurrentPosition())
                && !MenuHome.onOptionsItemSelected(this, item)
                && !MenuDirectories.onOptionsItemSelected(this, item)
                && !MenuHelp.onOptionsItemSelected(this, -1, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA && resultCode > 0) {
            mResult = mResult + resultCode;
            setResult(mResult, null);
            // A deletion from the action mode then adds to this result instead of replacing it.
            mCheckedActionMode.setResult(mResult);
            mPagerAdapter.refreshData(getCurrentPosition());
        }
    }

    /**
     * Called when a long operation started from the menu (rates update, SMS tunes import) ends.
     */
    @Override
    public void refreshOnDialogComplete(Object result) {
        mPagerAdapter.refreshData(getCurrentPosition());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the action mode asks for permissions (CSV export of the checked objects).
        if (mCheckedActionMode.isRunning()) {
            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void beforeSaveInstance() {
        if (mCheckedActionMode != null) {
            mCheckedActionMode.finish();
        }
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return null;
    }

    @Override
    protected Object createRetainObject() {
        return null;
    }

    @Override
    protected void restoreRetainObject(Object data) {
    }

    @Override
    protected boolean isRetainingSupported() {
        return false;
    }
}
