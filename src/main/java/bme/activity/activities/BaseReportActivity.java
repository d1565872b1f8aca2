/*
 * Base activity that shows one report page per budget type in a swipeable pager, with subclasses
 * building the pages through the abstract createView and loadSettings hooks. createRetainObject
 * picks how to build pages from the launching intent: a shortcut dialog, a stored list-view
 * setting id, or a class name with optional filters; the adapter it returns is handed back to
 * restoreRetainObject, which reattaches it. An INTENT_REFRESH broadcast rebuilds the page list, or
 * defers that to onStart while stopped. Per-page setting ids are written to shared preferences in
 * beforeSaveInstance and read back when pages are created.
 */
package bme.activity.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ShortcutCreateDialog;
import bme.activity.views.GettingStartedView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.activity.viewsreportbase.SettingsReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.ListViews;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseReportActivity extends LockedActivity {
	/**
	 * Broadcast action registered in onCreate; receiving it rebuilds the pages or marks them for
	 * refresh.
	 */
	public static String INTENT_REFRESH = "biz.velrilix.Refresh";
	/**
	 * Returned from createRetainObject and handed back to restoreRetainObject, which reattaches it
	 * to this activity.
	 */
	private ViewsPageAdapter<ExportablePagerView> mPagerAdapter;
	private BroadcastReceiver mUpdateReceiver;

	/**
	 * Sum of positive result codes from child screens, starting at RESULT_CANCELED; passed to
	 * setResult after each refresh-data return.
	 */
	private int mResult;

	protected abstract boolean isStoringSettingsInPreferenceSupported();
	protected abstract ExportablePagerView createView(Class<?> listViewClass, BudgetType budgetType, BZFilters filters);
	protected abstract ExportablePagerView createView(int titleId, String className, BudgetType budgetType, BZFilters filters);
	/**
	 * Hook run before refresh walks the budget types; it may pre-fill views, and returning true
	 * forces the adapter to take the new list.
	 */
	protected boolean beforeUpdateViews(ViewsPageAdapter<ExportablePagerView> pageAdapter, ArrayList<ExportablePagerView> views, DatabaseHelper dbHelper){
		return false;
	}
	protected abstract void loadSettings(ExportablePagerView view, DatabaseHelper dbHelper, ListViewSetting lvSetting, BZFilters tempDefaultFilters, JSONObject extras);
	protected void beforeCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper dbHelper){}
	protected int getViewPagerInitialPosition(){
		return -1;
	}
	/**
	 * Subclasses can override this when some views should not count as content, which changes when
	 * the getting-started page is added.
	 */
	protected boolean isEmpty(ArrayList<ExportablePagerView> views){
		return views.isEmpty();
	}
	protected void afterCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper dbHelper){
		if (isEmpty(views)){
			GettingStartedView created_view = new GettingStartedView(this);
			// Id of the "getting started" page
			created_view.setId(2131755277L);
			created_view.setCaption(getString(R.string.context_menu_getting_started));
			views.add(created_view);
		}
	}
	/**
	 * Unlike afterCreateViews, reuses an existing getting-started page by looking it up under the
	 * same id, and returns true only when a new one had to be built, so refresh knows the adapter
	 * must be updated.
	 */
	protected boolean afterRefreshViews(ArrayList<ExportablePagerView> views, DatabaseHelper dbHelper){
		boolean bCreated = false;
		if (isEmpty(views)){
			ExportablePagerView view = mPagerAdapter.getViewById(2131755277L);
			if (view == null){
				GettingStartedView created_view = new GettingStartedView(this);
				created_view.setId(2131755277L);
				created_view.setCaption(getString(R.string.context_menu_getting_started));
				view = created_view;
				bCreated = true;
			}
			views.add(view);
		}
		return bCreated;
	}


	@Override
	protected boolean isRetainingSupported(){
		return true;
	}

	protected abstract void applyFilters(ExportablePagerView view, BZFilters filters);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mResult = RESULT_CANCELED;


		IntentFilter filter = new IntentFilter(INTENT_REFRESH);
		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// While stopped the pager is not rebuilt; the flag makes onStart run the refresh
				// instead.
				if (getIsStopped()){
					if (mPagerAdapter != null)
						mPagerAdapter.setRefreshRequired(true);
				}
				else{
					refresh();
				}
			}
		};
		registerReceiver(mUpdateReceiver, filter);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs the registration in onCreate; without it the receiver would stay registered past
		// the activity.
		unregisterReceiver(mUpdateReceiver);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (mPagerAdapter != null && mPagerAdapter.getRefreshRequired()){
			mPagerAdapter.setRefreshRequired(false);
			refresh();
		}
	}
	/**
	 * Refreshes only the page the pager currently shows and returns it, which may be null.
	 */
	protected ExportablePagerView refreshCurrentView(){
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int currenIndex = pager.getCurrentItem();

		ExportablePagerView view = mPagerAdapter.getView(currenIndex);
		if (view != null)
			view.refreshData();
		return view;
	}
	protected void refreshViews(ArrayList<ExportablePagerView> views){
		for(ExportablePagerView view:views){
			if (view != null)
				view.refreshData();
		}
	}
	/**
	 * Rebuilds the page list from the current budget types, reusing each adapter view whose id
	 * matches a budget type id and creating the rest. Does nothing when no list view class name
	 * can be found.
	 */
	protected void refresh() {
		String className = getListViewClassName();
		if (className != null){
			// View Types
			ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();
			DatabaseHelper dbHelper = new DatabaseHelper(this);

			BudgetTypes budgetTypes = getBudgetTypes(dbHelper);

			boolean bRefresh = beforeUpdateViews(mPagerAdapter, views, dbHelper);

			for (BZObject object : budgetTypes.getObjects()) {
				BudgetType budgetType = (BudgetType) object;
				ExportablePagerView view = mPagerAdapter.getViewById(budgetType.getID());

				if (view == null){
					// New pages get title id -1 and no filters, unlike those made at launch.
					view = createView(-1, className, budgetType, null);
					bRefresh = true;
				}

				if (view != null){
					views.add(view);
				}
			}

			bRefresh = afterRefreshViews(views, dbHelper) || bRefresh;

			// The adapter is only swapped when a view was created or the count changed; e.g. 3
			// pages reused and one budget type removed gives 2 views against 3, so the list is
			// replaced.
			if (bRefresh || views.size() != mPagerAdapter.getCount()) {
				mPagerAdapter.setViews(views);
				mPagerAdapter.notifyDataSetChanged();
			}

			// Data is reloaded in every page even when the list itself was kept.
			refreshViews(views);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Child screens report how much changed through positive result codes; they are added up
		// so the caller of this activity sees the total, e.g. returns of 2 and then 3 leave a
		// result of 5.
		if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
			// Refresh Data
			if (resultCode > 0){
				mResult += resultCode;
				setResult(mResult, null);
			}
		}
		else{
			if (requestCode == ActivityRequestCodes.REQUEST_FILTER_DATA) {
				// Apply filters to the current page
				if (resultCode == RESULT_OK) {
					// Assumes a filter result always carries data with a Filters parcelable.
					Bundle extras = data.getExtras();
				    BZFilters filters = extras.getParcelable("Filters");

				    ViewPager pager = (ViewPager) findViewById(R.id.pager);
					int currenIndex = pager.getCurrentItem();

					ExportablePagerView view = mPagerAdapter.getView(currenIndex);
					applyFilters(view, filters);
					view.refreshData();
				}
			}
		}
	}
	@Override
	public void applyRangeFromFilters(BZFilters filters){
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int currenIndex = pager.getCurrentItem();

		applyFilters(mPagerAdapter.getView(currenIndex), filters);
	}

	protected void export(){
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int currenIndex = pager.getCurrentItem();

		ExportablePagerView view = mPagerAdapter.getView(currenIndex);
		if (view != null)
			view.export(this);
	}
	/**
	 * Loads budget types through a custom query that, because of the inner joins, only yields
	 * types with at least one budget and account. With Accounts_Closed values of 0 or 1,
	 * AllAccountsClosed is 0 when none of the type's accounts is closed, 1 when all are, and NULL
	 * otherwise; e.g. 3 accounts with 1 closed give SUM 1 against SUM(1) 3, so NULL.
	 */
	private BudgetTypes getBudgetTypes(DatabaseHelper dbHelper){
		BudgetTypes budgetTypes = new BudgetTypes();
		budgetTypes.setSQLQueryListener(new BZObjectsSQLQueryListener(){
			@Override
		    public String createSelectQuery(BZObjects source, String query){
					return "SELECT BT.BudgetTypes_ID,       " +
							   "BT.BudgetTypes_Name, \t  " +
							   "BT.BudgetTypes_Share,  \t  " +
							   "BT.BudgetTypes_MarkSharedTransactions,        " +
							   "CASE" +
								"\t\t\tWHEN SUM(A.Accounts_Closed) = 0 " +
								"\t\t\tTHEN 0" +
								"\t\t\tWHEN SUM(A.Accounts_Closed) = SUM(1) " +
								"\t\t\tTHEN 1" +
							   "       END AS AllAccountsClosed" +
							   "  FROM BudgetTypes BT" +
							   "\t      JOIN Budgets B ON (B.BudgetTypes_ID = BT.BudgetTypes_ID)" +
							   "\t      JOIN Accounts A ON (A.Budgets_ID = B.Budgets_ID)" +
							   "  GROUP BY " +
							   "\t  BT.BudgetTypes_ID,       " +
							   "BT.BudgetTypes_Name" +
							   "  ORDER BY       " +
							   "BT.BudgetTypes_Name, 2";
			}
		});
		budgetTypes.getObjects(dbHelper);
		return budgetTypes;
	}
	/**
	 * Builds pages from a stored list-view setting: its list view picks the page class and title,
	 * and its filters and extras are applied to one page per budget type. An id with no valid list
	 * view finishes the activity and returns an empty list.
	 */
	private ArrayList<ExportablePagerView> createViews(long listViewSettingID){
		ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();

		DatabaseHelper dbHelper = new DatabaseHelper(this);

		ListViewSetting lvSetting = new ListViewSetting();
		lvSetting.selectID(dbHelper, listViewSettingID);

		BZFilters tempDefaultFilters = lvSetting.getFilters();
		JSONObject extras = lvSetting.getExtras();

		long listViewID = lvSetting.getListView().getID();

		if (listViewID > 0){
			Class<?> listViewClass = ListViews.getListViewClass(listViewID);
			String listViewName = ListViews.getListViewName(this, listViewID);

			setTitle(listViewName);

			BudgetTypes budgetTypes = getBudgetTypes(dbHelper);

			for (BZObject obj : budgetTypes.getObjects()){
				BudgetType budgetType = (BudgetType)obj;
				ExportablePagerView view = createView(listViewClass, budgetType, tempDefaultFilters);
				if (view != null){
					loadSettings(view, dbHelper, lvSetting, tempDefaultFilters, extras);
					views.add(view);
				}
			}
		}
		else{
			finish();
		}
		return views;
	}

	protected ListViewSetting getCustomViewSetting(DatabaseHelper dbHelper, ExportablePagerView view, String className){
		ListViewSetting lvSetting = null;
		// Only expandable settings views have a key to look a stored setting up by; other views
		// get null.
		if (isStoringSettingsInPreferenceSupported() && SettingsExpandablePagerView.class.isAssignableFrom(view.getClass())){
	    		SettingsExpandablePagerView orv = (SettingsExpandablePagerView)view;
	    		lvSetting = readListViewSetting(dbHelper, className, orv.getListViewSettingKey());
		}
		return lvSetting;
	}
	private void setInitialFilters(ExportablePagerView view, BZFilters filters){
		if (FilterablePagerView.class.isAssignableFrom(view.getClass())){
			((FilterablePagerView)view).setInitialFilters(filters);
		}
	}

	/**
	 * Builds pages from a class name and optional filters. A stored setting found for a budget
	 * type replaces the filters and extras passed to createView and loadSettings. Failures while
	 * loading a setting are printed and the page is still added.
	 */
	private ArrayList<ExportablePagerView> createViews(BZFilters filters, int titleId, String className){
		DatabaseHelper dbHelper = new DatabaseHelper(this);

		BudgetTypes budgetTypes = getBudgetTypes(dbHelper);
		ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();

		beforeCreateViews(views, dbHelper);

		BZFilters tempDefaultFilters = filters;
		JSONObject extras = null;

		for (BZObject obj : budgetTypes.getObjects()){
			BudgetType budgetType = (BudgetType)obj;
			ListViewSetting lvSetting = null;

			if (isStoringSettingsInPreferenceSupported() && className != null){
				lvSetting = readListViewSetting(dbHelper, className, budgetType.getID());
				if (lvSetting != null && lvSetting.getID() > 0){
		    		tempDefaultFilters = lvSetting.getFilters();
		    		extras = lvSetting.getExtras();
				}
			}

			ExportablePagerView view = null;


			view = createView(titleId, className, budgetType, tempDefaultFilters);
			if (view != null){
				if (lvSetting != null && lvSetting.getID() > 0){
					try {
						loadSettings(view, dbHelper, lvSetting, tempDefaultFilters, extras);
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
	    		views.add(view);
			}
		}

		// The launch filters are set as initial filters on every page, including ones whose stored
		// settings replaced tempDefaultFilters.
		if (filters != null){
			for (ExportablePagerView view : views){
				setInitialFilters(view, filters);
			}
		}

		afterCreateViews(views, dbHelper);

		return views;
	}
	/**
	 * Switching pages closes the adapter's action mode and starts the new page's, so only the
	 * visible page keeps one.
	 */
	private void setupViewPager(ViewsPageAdapter<ExportablePagerView> adapter){
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		        mPagerAdapter.hideActionMode();
		        ExportablePagerView view = mPagerAdapter.getView(position);
		        if (view != null)
		        	view.startActionMode();
		    }
			@Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		    }
			@Override
		    public void onPageScrollStateChanged(int state) {
		    }

		});

		// Restores the stored position, set from the intent, the subclass hook or
		// beforeSaveInstance.
		pager.setCurrentItem(adapter.getViewPagerPosition());

	}
	@Override
	protected Class<?> getRetainObjectClass(){
		return ViewsPageAdapter.class;
	}
	/**
	 * Resolves the page class name in order: the className extra, the current page's expandable
	 * items class, then the class of the list view in the listViewSettingsID setting; null if none
	 * apply. The current page is cast to ReportPagerView, so that path requires report pages.
	 */
	protected String getListViewClassName(){
		Intent intent = getIntent();
    	String className = null;

		if (intent != null){
			className = intent.getStringExtra("className");

			if (className == null){
				ExportablePagerView currentView = getCurrentView();
				if (currentView != null){
					className = ((ReportPagerView)currentView).getExpandableItemsClassName();
				}

				if (className == null){
					long listViewSettingID = intent.getLongExtra("listViewSettingsID", -1);

					if (listViewSettingID > 0){

						DatabaseHelper dbHelper = new DatabaseHelper(this);

						ListViewSetting lvSetting = new ListViewSetting();
						lvSetting.selectID(dbHelper, listViewSettingID);
						long listViewID = lvSetting.getListView().getID();
						if (listViewID > 0){
							Class<?> listViewClass = ListViews.getListViewClass(listViewID);
							className = listViewClass.getName();
						}
					}
				}
			}
		}
		return className;
	}
	@Override
	protected Object createRetainObject(){
		setContentView(R.layout.viewpager_layout_activity);

		Intent intent = getIntent();
		String action = intent.getAction();

		String className = intent.getStringExtra("className");
		if (className == null)
			className = getListViewClassName();

		long viewID = -1;

		// -1 marks an absent extra; only positive ids are treated as settings.
		long listViewSettingID = intent.getLongExtra("listViewSettingsID", -1);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)){
			ShortcutCreateDialog dialog = new ShortcutCreateDialog(this);
			dialog.setShortcutCreateDialogResult(new ShortcutCreateDialog.ShortcutCreateDialogResult() {
				@Override
				public void onReady(ShortcutCreateDialog dialog, long settingID) {
					finish();
				}
				@Override
				public void onCancel(ShortcutCreateDialog dialog) {
					finish();
				}
			});
			dialog.createShortcut();
		}
		else {
			if (className == null && listViewSettingID == -1){
				ShortcutCreateDialog dialog = new ShortcutCreateDialog(this);
				dialog.setShortcutCreateDialogResult(new ShortcutCreateDialog.ShortcutCreateDialogResult() {
					@Override
					public void onReady(ShortcutCreateDialog dialog, long settingID) {
						if (settingID > 0){
							ArrayList<ExportablePagerView> views = createViews(settingID);

							mPagerAdapter = new ViewsPageAdapter<ExportablePagerView>(views);

							int viewPagerPosition = getViewPagerInitialPosition();
			    			if (viewPagerPosition >= 0){
			    				mPagerAdapter.setViewPagerPosition(viewPagerPosition);
			    			}

			    			setupViewPager(mPagerAdapter);
						}
						else{
							finish();
						}
					}
					@Override
					public void onCancel(ShortcutCreateDialog dialog) {
						finish();
					}
				});
				dialog.runShortcut();
			}
			else{
				// Default
				ArrayList<ExportablePagerView> views;
				if (listViewSettingID > 0){
					views = createViews(listViewSettingID);

				}
				else{
			    	// Filters falls back to parentFilters when the first extra is missing.
			    	BZFilters filters = (BZFilters)intent.getParcelableExtra("Filters");
			    	if (filters == null){
			    		filters = (BZFilters)intent.getParcelableExtra("parentFilters");
			    	}

					viewID = intent.getLongExtra("viewId", -1);
					int titleId = intent.getIntExtra("titleId", 0);
		    		if (titleId > 0){
		    			setTitle(titleId);
		    		}
		    		views = createViews(filters, titleId, className);
				}
				mPagerAdapter = new ViewsPageAdapter<ExportablePagerView>(views);

				// A viewId extra wins over the subclass's initial position.
				if (viewID > 0){
		    		mPagerAdapter.setViewPagerPositionById(viewID);
		    	}
		    	else{
	    			int viewPagerPosition = getViewPagerInitialPosition();
	    			if (viewPagerPosition >= 0){
	    				mPagerAdapter.setViewPagerPosition(viewPagerPosition);
	    			}
		    	}

	    		setupViewPager(mPagerAdapter);
			}
		}
    	return mPagerAdapter;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void restoreRetainObject(Object obj){
		setContentView(R.layout.viewpager_layout_activity);

		mPagerAdapter = (ViewsPageAdapter<ExportablePagerView>)obj;
		mPagerAdapter.setViewsContext(this);
		setupViewPager(mPagerAdapter);
    }

	@Override
	protected void beforeSaveInstance(){
		if (isStoringSettingsInPreferenceSupported() && mPagerAdapter != null){
			for (int i = 0; i < mPagerAdapter.getCount(); i++){
				if (SettingsReportPagerView.class.isAssignableFrom(mPagerAdapter.getView(i).getClass())){
					SettingsReportPagerView orv = (SettingsReportPagerView)mPagerAdapter.getView(i);
					ListViewSetting lvSettings = orv.getListViewSetting();
					if (lvSettings != null)
						writeListViewSetting(lvSettings, orv.getMasterId());
				}
				else{
					if (SettingsExpandablePagerView.class.isAssignableFrom(mPagerAdapter.getView(i).getClass())){
						SettingsExpandablePagerView orv = (SettingsExpandablePagerView)mPagerAdapter.getView(i);
						ListViewSetting lvSettings = orv.getListViewSetting();
						if (lvSettings != null)
							writeListViewSetting(lvSettings, orv.getListViewSettingKey());
					}
				}
			}
		}
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.removeAllViews();
		if (mPagerAdapter != null){
			mPagerAdapter.setViewPagerPosition(pager.getCurrentItem());
		}
	}
	public ExportablePagerView getCurrentView() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (pager != null && mPagerAdapter != null) {
			int currenIndex = pager.getCurrentItem();
			return mPagerAdapter.getView(currenIndex);
		}
		return null;
	}
	/**
	 * E.g. class name Report and id 7 give the key Report_7.
	 */
	private String getSettingKey(String className, long objectId){
		return className.concat("_").concat(String.valueOf(objectId));
	}
	/**
	 * Preferences are stored per concrete activity class, so two subclasses keep separate keys. A
	 * missing key yields -1 and so null.
	 */
	protected ListViewSetting readListViewSetting(DatabaseHelper dbHelper, String className, long objectId){
		ListViewSetting lvSetting = null;
		SharedPreferences settings = getSharedPreferences(getClass().getName(), 0);
		String key = getSettingKey(className, objectId);
		long id = settings.getLong(key, -1);
		if (id > 0){
			lvSetting = new ListViewSetting();
			lvSetting.selectID(dbHelper, id);
		}
		return lvSetting;
	}
	/**
	 * Keys by the class of the setting's list view rather than the page, so readListViewSetting
	 * must be given that same class name; a setting without a list view id is not written.
	 */
	protected void writeListViewSetting(ListViewSetting lvSetting, long objectId){
		long listViewID = lvSetting.getListView().getID();

		if (listViewID > 0){
			Class<?> listViewClass = ListViews.getListViewClass(listViewID);

			SharedPreferences settings = getSharedPreferences(getClass().getName(), 0);
			SharedPreferences.Editor editor = settings.edit();
			String key = getSettingKey(listViewClass.getName(), objectId);
			editor.putLong(key, lvSetting.getID());
			editor.commit();
		}
	}

	/**
	 * Back first closes a bottom sheet of the current page if one is showing; only otherwise is
	 * the normal back handling run.
	 */
	@Override
	public void onBackPressed(){
		boolean bDismiss = false;
		ExportablePagerView currentView = getCurrentView();
		if (currentView != null)
			bDismiss = hideBottomSheet(currentView.getContentView());
		if (!bDismiss)
			super.onBackPressed();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		ExportablePagerView currentView = getCurrentView();
 		currentView.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
