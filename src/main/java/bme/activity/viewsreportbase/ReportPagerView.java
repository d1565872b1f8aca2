/*
 * Shows an expandable report list in a pager page and keeps nearly all of its state in an
 * IExpandableAdapter: filters, master id, database helper, data loading and checked items.
 * instaniateAdapter must run before setupContentView or any filter accessor, because those use
 * mAdapter without a null check. setupContentView registers a load listener that restores expanded
 * groups, starts an async load, and wires the list, the checked-item action mode, the empty view
 * and swipe-to-refresh. Checking a child starts a ReportActionMode, and the action mode finishes
 * once the checked count drops to zero.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ReportActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.service.settings.ExpandableListSettings;
import bme.ui.view.IconTextView;

public class ReportPagerView extends FilterablePagerView {
    /**
     * Null until instaniateAdapter; refreshData and actionButtonClick are the only members that
     * test for that.
     */
    private IExpandableAdapter mAdapter;
    private ReportActionMode mCheckedActionMode;
    /**
     * Passed unchanged to the adapter constructor, together with mQueryID; nothing in this class
     * changes either from the empty string.
     */
    private String mCustomCondition = "";


    private String mQueryID = "";

    public ReportPagerView(Context context) {
        super(context);
    }

    /**
     * Reports false while the action mode has not yet been created by setupActionsMode.
     */
    public boolean isRunningActionMode() {
        return mCheckedActionMode != null ? mCheckedActionMode.isRunning() : false;
    }

    /**
     * Called from setupContentView after setupListView, so the adapter has already attached to the
     * list when the action mode is built around it.
     */
    protected void setupActionsMode(View view) {
        mAdapter.setupActionsMode( this,  view);
        mCheckedActionMode = new ReportActionMode((PermissionableActivity) getContext());
        mCheckedActionMode.setAdapter(mAdapter);
        mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged(BZObject object, boolean isChecked) {
                // A check starts the action mode only when it is not already running; an uncheck
                // closes it only when no checked children remain.
                if (isChecked) {
                    if (!isRunningActionMode())
                        ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                } else {
                    final int checkedItemsCount = mAdapter.getCheckedChildrenCount();
                    if (checkedItemsCount == 0) {
                        if (isRunningActionMode())
                            mCheckedActionMode.finish();
                    }
                }
                // Totals can depend on which rows are checked, so the adapter decides whether the
                // list must be redrawn after each toggle.
                if( mAdapter.isNotifyDataSetRequiredForTotals())
                    mAdapter.notifyDataSetChanged();
            }
        });
        // Repeats the zero-count test after a selection action, so a selection that leaves nothing
        // checked also closes the action mode.
        mAdapter.setAfterSelectListener(new BZObjectsAdapter.BZObjectsAdapterAfterSelect() {
            @Override
            public void afterSelect(){
                final int checkedItemsCount = mAdapter.getCheckedChildrenCount();
                if (checkedItemsCount == 0) {
                    if (isRunningActionMode())
                        mCheckedActionMode.finish();
                }
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // Relies on setupActionsMode having created the action mode; results are forwarded only
        // while it is running.
        if (mCheckedActionMode.isRunning()) {
            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * The adapter class follows the layout: only report_list_view_tunable_v3 gets
     * BZFlexibleExpandableAdapter, every other layout gets BZExpandableListAdapter, so overriding
     * getContentResource also changes the adapter.
     */
    public void instaniateAdapter(String expandableItemsName) {
        BZExpandableItems expandableItems = (BZExpandableItems) BZObjects.getInstance(expandableItemsName);
        final int contentResourceId= getContentResource( getContext());
        if( contentResourceId == R.layout.report_list_view_tunable_v3)
            mAdapter = ( IExpandableAdapter)
                new BZFlexibleExpandableAdapter(getContext(),  expandableItems, mQueryID, mCustomCondition);
        else
            mAdapter = ( IExpandableAdapter)
                    new BZExpandableListAdapter(getContext(), expandableItems, mQueryID, mCustomCondition);

    }


    public IExpandableAdapter getIExpandableAdapter(){
        return mAdapter;
    }

    public BZFilters getFilters() {
        return mAdapter.getFilters();
    }

    public DatabaseHelper getDatabaseHelper(){
        return mAdapter.getDatabaseHelper();
    }

    public void setFilters(BZFilters filters) {
        mAdapter.setFilters(filters);
    }

    public void setMasterId(long masterId) {
        mAdapter.setMasterId(masterId);
    }

    public long getMasterId() {
        return mAdapter.getMasterId();
    }

    public String getExpandableItemsClassName() {
        return mAdapter.getExpandableItemsClassName();
    }


    /**
     * Does nothing while no adapter exists; the progress bar is looked up in the content view on
     * each call and handed to the async load.
     */
    @Override
    public void refreshData() {
        if( mAdapter != null ) {
            ProgressBar progressWheel = (ProgressBar)
                    getContentView().findViewById(R.id.bottom_sheet_progress_bar);
            mAdapter.refreshDataAsync( progressWheel);
        }
    }

    protected void actionButtonClick(Context context, DatabaseHelper databaseHelper,
                           BZFilters filters) {
        if (mAdapter != null) {
            mAdapter.actionButtonClick(context, databaseHelper,  filters);
        }
    }


    /**
     * The adapter returns -1 when it has no empty layout of its own, and the shared
     * report_list_view_empty layout is used instead.
     */
    protected int getEmptyResource() {
        final int emptyResourceId = mAdapter.getEmptyResourceId();
        return emptyResourceId == -1 ? R.layout.report_list_view_empty : emptyResourceId;
    }

    /**
     * The adapter may build the empty view itself and return true; otherwise a positive
     * description resource is shown with an icon, and without one the description and both fold
     * lines are hidden.
     */
    protected void setupEmptyView(View emptyView){
        boolean setupDefaultView = !mAdapter.setupEmptyView( emptyView);
        if( setupDefaultView ) {
            final int resourceId = mAdapter.getEmptyDescriptionResourceId();
            if (resourceId > 0)
                ((IconTextView) emptyView.findViewById(R.id.textEmptyDescription))
                        .setIconText("\uf05a", 0, 0, resourceId);
            else {
                View topFoldingLine = emptyView.findViewById(R.id.textEmptyDescriptionTopLine);
                if (topFoldingLine != null)
                    topFoldingLine.setVisibility(View.GONE);
                View bottonFoldingLine = emptyView.findViewById(R.id.textEmptyDescriptionBottomLine);
                if (bottonFoldingLine != null)
                    bottonFoldingLine.setVisibility(View.GONE);
                ((IconTextView) emptyView.findViewById(R.id.textEmptyDescription)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The empty view goes into layout_empty when that container exists, else into the root view;
     * only an ExpandableListView is told to show it when empty.
     */
    private void setEmptyView(View view, View listView) {
        View emptyView = View.inflate(getContext(), getEmptyResource(), null);
        if (emptyView != null) {
            ViewGroup layoutEmpty = (ViewGroup) view.findViewById(R.id.layout_empty);
            if( layoutEmpty != null)
                layoutEmpty.addView(emptyView);
            else
                ((ViewGroup) view).addView(emptyView);
            if( ExpandableListView.class.isAssignableFrom( listView.getClass()))
                ((ExpandableListView)listView)
                    .setEmptyView(emptyView);
            setupEmptyView( emptyView);
        }
    }

    protected void setupContentView(View view) {
        super.setupContentView(view);
        final View listView =  view.findViewById(android.R.id.list);
        // Registered before the first refreshDataAsync so that the expansion logic also runs for
        // the initial load.
        mAdapter.setDataLoaderListenner(new BZExpandableListAdapter.DataLoaderListenner() {
            @Override
            public void afterNewDataLoaded() {
                // Saved expansion is keyed by the items class name and this view's id, read, and
                // applied either to the ExpandableListView or through the adapter; without saved
                // settings a lone group is opened.
                if( mAdapter.isStoringSettingsInPreferenceSupported()) {
                    mlistViewSettings.setSettingsName(mAdapter.getExpandableItemsClassName(),
                            getId());
                    mlistViewSettings.read(getContext());
                    if( ExpandableListView.class.isAssignableFrom( listView.getClass()))
                        mlistViewSettings.expand((ExpandableListView) listView, mAdapter.getExpandableItems());
                    else
                        mlistViewSettings.expand( mAdapter, mAdapter.getExpandableItems());
                }else if( mAdapter.getGroupCount() == 1 ) {
                    if( ExpandableListView.class.isAssignableFrom( listView.getClass()))
                        ((ExpandableListView) listView).expandGroup(0);
                }
            }
        });
        final ProgressBar progressWheel = (ProgressBar)
                getContentView().findViewById(R.id.bottom_sheet_progress_bar);
        // The load runs asynchronously, so it can start before setupListView attaches the adapter
        // to the list.
        mAdapter.refreshDataAsync( progressWheel);

        mAdapter.setupListView(this, listView, mlistViewSettings);
        setupActionsMode(listView);
        setEmptyView(view, listView);

        final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout)
                view.findViewById(R.id.main_layout);
        swipeRefreshlayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshlayout.setRefreshing(true);
                refreshData();

                // The indicator is cleared on the next message-loop pass, not when the load ends;
                // load progress is shown by the bottom progress bar instead.
                swipeRefreshlayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshlayout.setRefreshing(false);

                    }
                }, 0);
            }
        });

    }


    public boolean isExportSupported(){
        return true;
    }
    /**
     * Saves the adapter's current expandable items through the menu save path, passing false.
     */
    protected void exportData(Context context) {
        mAdapter.getExpandableItems().saveToFileFromMenu(
                context, false);
    }

    /**
     * Created with the instance and shared by setupListView and the load listener, so both read
     * and apply the same expansion settings.
     */
    ExpandableListSettings mlistViewSettings = new ExpandableListSettings( null);

    /**
     * Starts the action mode only when it exists, is not already running and at least one child is
     * checked.
     */
    public void startActionMode() {
        if (mCheckedActionMode != null && !mCheckedActionMode.isRunning()) {
            if (mAdapter.getCheckedChildrenCount() > 0)
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
        }
    }

    public void finishActionMode() {
        if (mCheckedActionMode != null && mCheckedActionMode.isRunning()) {
            mCheckedActionMode.finish();
        }
    }

    /**
     * Turning off uncheck-on-close before finishing keeps the checked rows, and switching it back
     * on afterwards restores normal closing for later finishes.
     */
    public void hideActionMode() {
        if (mCheckedActionMode != null && mCheckedActionMode.isRunning()) {
            mCheckedActionMode.setUncheckOnClose( false);
            mCheckedActionMode.finish();
            mCheckedActionMode.setUncheckOnClose( true);
        }
    }

    private void toggleObject(int group, int child) {

    }
}
