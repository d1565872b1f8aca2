/*
 * Shows a set of exportable pager views in a ViewPager and keeps the pager adapter alive across
 * activity recreation as the retained object. On first creation the views are built from the
 * launching intent (a class name or a list view settings ID), or from an ID picked in a shortcut
 * dialog when the intent carries neither. After recreation the same adapter is re-bound to the new
 * activity and pager instead of being rebuilt. A refresh broadcast reloads the views at once, or
 * marks the adapter so onStart reloads them once if the activity is stopped. Filter results,
 * report menu items and export all act on the view at the pager's current position, and subclasses
 * supply view creation and filter application.
 */
package bme.activity.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ShortcutCreateDialog;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewsbase.PagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.ListViews;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;
import bme.ui.view.StyledPagerTabStrip;

import java.util.ArrayList;

/**
 * Activity for displaying data in ViewPager.
 */
public abstract class BaseViewsActivity extends LockedActivity {

    /**
     * Action of the broadcasts that make this activity refresh its views; onCreate registers the
     * receiver for it.
     */
    public static String INTENT_REFRESH = "biz.velrilix.Refresh";
    /**
     * Null until createRetainObject builds it (for the shortcut launch, only inside the dialog's
     * onReady) or restoreRetainObject hands back the retained instance.
     */
    private ViewsPageAdapter<ExportablePagerView> mPagerAdapter;
    private BroadcastReceiver mUpdateReceiver;
    /**
     * Sum of the positive result codes returned by children started with REQUEST_REFRESH_DATA,
     * passed back to this activity's caller; for example children returning 1 and then 2 give a
     * result of 3.
     */
    private int mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResult = 0;
        IntentFilter filter = new IntentFilter(INTENT_REFRESH);
        mUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While stopped only the adapter's flag is set, so several broadcasts received in
                // the background lead to a single refresh in onStart rather than one each.
                if (getIsStopped() && mPagerAdapter != null) {
                    mPagerAdapter.setRefreshRequired(true);
                } else {
                    refresh();
                }
            }
        };
        registerReceiver(mUpdateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; each instance registers and
        // unregisters its own receiver.
        unregisterReceiver(mUpdateReceiver);
    }

    protected void onStart() {
        super.onStart();
        // The flag is cleared before refreshing so the pending refresh runs once per stop/start
        // cycle.
        if (mPagerAdapter != null && mPagerAdapter.getRefreshRequired()) {
            mPagerAdapter.setRefreshRequired(false);
            refresh();
        }
    }

    protected void refresh() {
        // The adapter does not exist yet while the shortcut dialog is shown
        if (mPagerAdapter != null) {
            mPagerAdapter.refreshViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
            if (resultCode > 0) {
                // Results are accumulated rather than replaced, so the caller sees the combined
                // code of every child that reported a change.
                mResult = mResult + resultCode;
                setResult(mResult, null);
            }
        } else if (requestCode == ActivityRequestCodes.REQUEST_FILTER_DATA) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects a Parcelable extra named "Filters" whenever the filter activity returns
                // RESULT_OK.
                BZFilters filters = data.getExtras().getParcelable("Filters");

                ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
                int viewPagerPosition = viewPager.getCurrentItem();
                ExportablePagerView view = mPagerAdapter.getView(viewPagerPosition);
                applyFilters(view, filters);
                // The filters go to the page shown now, and refreshData then reloads only that
                // page.
                view.refreshData();
            }
        }
    }

    /**
     * Overrides the empty hook in PermissionableActivity; unlike the filter-result path it applies
     * the filters to the current page without reloading its data.
     */
    @Override
    public void applyRangeFromFilters(BZFilters filters) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        int viewPagerPosition = viewPager.getCurrentItem();
        applyFilters(mPagerAdapter.getView(viewPagerPosition), filters);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHome.onCreateOptionsMenu(this, menu, 5, false);
        MenuReports.onCreateOptionsMenu(this, menu, 10, false);
        MenuDirectories.onCreateOptionsMenu(this, menu, 1, true);
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Each helper returns true when it handled the item, so the chain stops at the first one
        // that did; report items come last and receive the current page's filters, and only when
        // no helper handles the item does the superclass get it.
        if (
                !MenuHome.onOptionsItemSelected(this, menuItem)
                        && !MenuDirectories.onOptionsItemSelected(this, menuItem)
                        && !MenuHelp.onOptionsItemSelected(this, -1, menuItem)
        ) {
            // Tunable report pages also pass their expandable adapter's custom condition; every
            // other page is treated as a FilterablePagerView and passes only its filters.
            if (TunableReportPagerView.class.isAssignableFrom(getCurrentView().getClass())) {
                IExpandableAdapter iExpandableAdapter = ((TunableReportPagerView) getCurrentView()).getIExpandableAdapter();
                if (!MenuReports.onOptionsItemSelected(this, menuItem, iExpandableAdapter.getCustomCondition(), iExpandableAdapter.getFilters())) {
                    return super.onOptionsItemSelected(menuItem);
                }
            } else {
                if (!MenuReports.onOptionsItemSelected(this, menuItem, ((FilterablePagerView) getCurrentView()).getFilters())) {
                    return super.onOptionsItemSelected(menuItem);
                }
            }
        }

        return true;
    }

    /**
     * Exports the page at the current pager position, doing nothing when the adapter has no view
     * for that position.
     */
    protected void export() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        int viewPagerPosition = viewPager.getCurrentItem();

        ExportablePagerView view = mPagerAdapter.getView(viewPagerPosition);

        if (view != null) {
            view.export(this);
        }
    }

    /**
     * Create ViewPager and pass data to it via specified adapter.
     *
     * @param pagerAdapter PageAdapter to pass data to ViewPager.
     */
    private void setupViewPager(ViewsPageAdapter<ExportablePagerView> pagerAdapter) {

        // Subclasses hide the tab strip by returning false from showPagerTabs.
        if (!showPagerTabs()) {
            StyledPagerTabStrip pagerTabStrip = (StyledPagerTabStrip) findViewById(R.id.pager_tabs);
            pagerTabStrip.setVisibility(View.GONE);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(pagerAdapter);
        // On each page change the adapter's action mode is hidden first and the newly selected
        // page starts its own, so only the visible page has an action mode.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPagerAdapter.hideActionMode();
                PagerView pagerView = mPagerAdapter.getView(position);
                if (pagerView != null) {
                    pagerView.startActionMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restores the position stored in the adapter, which comes from
        // getViewPagerInitialPosition on a shortcut launch or from beforeSaveInstance before
        // recreation.
        viewPager.setCurrentItem(pagerAdapter.getViewPagerPosition());
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        // RetainActivity checks retained data against this class before calling
        // restoreRetainObject, so other objects lead to createRetainObject instead.
        return ViewsPageAdapter.class;
    }

    /**
     * Returns null when the pager layout is not inflated or the adapter does not exist yet, for
     * example while the shortcut dialog is open.
     */
    public ExportablePagerView getCurrentView() {

        ExportablePagerView result = null;
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            if (mPagerAdapter != null) {
                int viewPagerPosition = viewPager.getCurrentItem();
                result = mPagerAdapter.getView(viewPagerPosition);
            }
        }
        return result;
    }

    /**
     * Resolves the class name in this order: the "className" extra, then the current page's
     * expandable items class, then the list view setting stored under "listViewSettingsID" (only
     * for IDs above zero) mapped through ListViews; null if every step fails or there is no
     * intent.
     */
    protected String getListViewClassName() {
        String result = null;
        Intent intent = getIntent();
        if (intent != null) {
            result = intent.getStringExtra("className");
            if (result == null) {
                ExportablePagerView exportablePagerView = getCurrentView();
                if (exportablePagerView != null) {
                    // Casts the current page to ReportPagerView to read its items class name.
                    result = ((ReportPagerView) exportablePagerView).getExpandableItemsClassName();
                }
                if (result == null) {
                    long listViewID = intent.getLongExtra("listViewSettingsID", -1);
                    if (listViewID > 0) {
                        // A separate helper is opened only for this lookup of the stored setting.
                        DatabaseHelper tempHelper = new DatabaseHelper(this);
                        ListViewSetting listViewSetting = new ListViewSetting();
                        listViewSetting.selectID(tempHelper, listViewID);
                        long listClassID = listViewSetting.getListView().getID();
                        if (listClassID > 0) {
                            result = ListViews.getListViewClass(listClassID).getName();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inflates the pager layout first so setupViewPager can find the pager, then picks one of
     * three paths: shortcut creation (finish after the dialog), a launch with neither class name
     * nor settings ID (ask for an ID in the dialog), or a normal launch that builds the views at
     * once.
     */
    @Override
    protected Object createRetainObject() {

        // TODO: refresh titles
        setContentView(R.layout.viewpager_layout_activity);

        Intent intent = getIntent();
        String action = intent.getAction();
        String className = intent.getStringExtra("className");
        if (className == null) {
            className = getListViewClassName();
        }
        // -1 marks a missing settings ID; together with a null class name it selects the
        // shortcut-run branch.
        long listViewID = intent.getLongExtra("listViewSettingsID", -1);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            /**
             * Shortcut is being created, the dialog creates it and the activity
             * is finished afterwards.
             */
            final ShortcutCreateDialog shortcutCreateDialog = new ShortcutCreateDialog(BaseViewsActivity.this);
            // Both outcomes finish the activity, so no pager is built in this branch.
            shortcutCreateDialog.setShortcutCreateDialogResult(
                    new ShortcutCreateDialog.ShortcutCreateDialogResult() {
                        @Override
                        public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewID) {
                            finish();
                        }

                        @Override
                        public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
                            finish();
                        }
                    }
            );
            shortcutCreateDialog.createShortcut();
        } else if (className == null && listViewID == -1) {

            /**
             * If initial intent has no extras it's from shortcut,
             * get settingsID from user and create views using listViewID.
             */
            final ShortcutCreateDialog shortcutCreateDialog = new ShortcutCreateDialog(this);
            shortcutCreateDialog.setShortcutCreateDialogResult(
                    new ShortcutCreateDialog.ShortcutCreateDialogResult() {
                        @Override
                        public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewID) {
                            // An ID of zero or less from the dialog closes the activity instead of
                            // showing empty pages.
                            if (listViewID > 0) {
                                ArrayList<ExportablePagerView> views = new ArrayList<>();
                                createViews(views, listViewID);
                                mPagerAdapter = new ViewsPageAdapter<>(views);
                                // A negative position from the subclass leaves the adapter's own
                                // starting position in place.
                                int viewPagerPosition = getViewPagerInitialPosition();
                                if (viewPagerPosition >= 0) {
                                    mPagerAdapter.setViewPagerPosition(viewPagerPosition);
                                }
                                setupViewPager(mPagerAdapter);
                            } else {
                                finish();
                            }
                        }

                        @Override
                        public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
                            finish();
                        }
                    }
            );
            shortcutCreateDialog.runShortcut();
        } else {

            ArrayList<ExportablePagerView> views = new ArrayList<>();
            // A settings ID above zero takes priority; otherwise the subclass builds its views
            // from the intent extras.
            if (listViewID > 0) {
                createViews(views, listViewID);
            } else {
                createViews(views, intent);
            }

            mPagerAdapter = new ViewsPageAdapter<>(views);
            setupViewPager(mPagerAdapter);
        }

        // In the two dialog branches the adapter is assigned only inside onReady, so what is
        // returned depends on whether that callback has run by this point.
        return mPagerAdapter;
    }

    /**
     * Reuses the retained adapter: inflates a fresh layout, points the adapter's views at this
     * activity with setViewsContext and binds it to the new pager.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void restoreRetainObject(Object data) {
        // TODO: refresh titles
        setContentView(R.layout.viewpager_layout_activity);
        // The generic cast relies on RetainActivity having checked the object against
        // getRetainObjectClass, which checks only the raw adapter class.
        mPagerAdapter = (ViewsPageAdapter<ExportablePagerView>) data;
        mPagerAdapter.setViewsContext(this);
        setupViewPager(mPagerAdapter);
    }

    @Override
    protected void beforeSaveInstance() {
        // Called from RetainActivity.onDestroy: removes the page views from the old pager and
        // saves the current page so the next setupViewPager returns to it.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.removeAllViews();
        if (mPagerAdapter != null) {
            mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
        }
    }

    /**
     * Applies filters to one page; callers decide whether that page's data is reloaded afterwards.
     */
    abstract protected void applyFilters(ExportablePagerView exportablePagerView, BZFilters filters);

    /**
     * Should create the output data.
     *
     * @param intent Intent for which should found data.
     * @param views  List to store created views.
     */
    abstract protected void createViews(ArrayList<ExportablePagerView> views, Intent intent);

    /**
     * Should create the output data.
     *
     * @param listID ID of the ListViewSetting for which should be found data.
     *               Should be used to get ClassName (using ListViews.getListViewClass(listID).getName()
     *               and than get data.
     * @param views  List to store created views.
     */
    abstract protected void createViews(ArrayList<ExportablePagerView> views, long listID);

    /**
     * Default of -1 means subclasses that do not override this keep the adapter's own starting
     * page.
     */
    protected int getViewPagerInitialPosition() {
        return -1;
    }

    /**
     * The pager adapter is retained across recreation.
     *
     * @return Always true.
     */
    @Override
    protected boolean isRetainingSupported() {
        return true;
    }

    /**
     * Default keeps the tab strip visible; setupViewPager hides it when this returns false.
     */
    protected boolean showPagerTabs() {
        return true;
    }
}
