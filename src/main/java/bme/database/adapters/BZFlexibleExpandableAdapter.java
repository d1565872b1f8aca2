/*
 * Loads a two-level list of groups and children from the database and shows it in a RecyclerView
 * through the flexible adapter base. Rows can be loaded synchronously through loadData, or in the
 * background by the inner DataLoader task, which hands the loaded objects to updateDataSet on the
 * main thread. The condition text for every query comes from getCondition, which joins the custom
 * condition, the active filters and the items' own additions. Clicks and long clicks go first to
 * the item itself and then to the collection that holds its parent's children. Expanded group ids
 * are kept in ExpandableListSettings, which is created in setupListView and is saved to
 * preferences when the items support that.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import bme.activity.viewsbase.PagerView;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.service.settings.ExpandableListSettings;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;
import bme.ui.preferences.BZAppPreferences;

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BZFlexibleExpandableAdapter extends BZFlexibleAdapter implements IExpandableAdapter {

	/**
	 * Public and not final, so other code can overwrite it. It gets its value of 0.00001 in the
	 * static initializer below.
	 */
	public static double ZERO;

	static {
		BZFlexibleExpandableAdapter.ZERO = 0.00001;
	}

	/**
	 * Shared store of loaded groups. Both the synchronous path and DataLoader fill it, and counts,
	 * children and checked state are all read back from it.
	 */
	private BZExpandableItems mExpandableItems;
	private Context mContext;
	private BZFilters mFilters;
	private DatabaseHelper mDatabaseHelper;
	private String mQueryID;
	private String mCustomCondition;
	private ListViewSetting mListViewSetting;
	/**
	 * Stays null until setupListView runs, so onExpand and onCollapse record nothing before then.
	 */
	private ExpandableListSettings mListViewAddtionalSettings;
	private BZExpandableListAdapterListener mAdapterListener;
	/**
	 * Null until the first refreshDataAsync call. Its status and post-execute flag decide whether
	 * getGroupCount may load synchronously and whether the empty view is shown.
	 */
	private DataLoader mDataLoader;
	private BZExpandableListAdapter.DataLoaderListenner mDataLoaderListenner;
	private BZFilters mParentFilters;
	private Calendar mCurrentDate;
	private BZPeriodFormatter mPeriodFormatter;
	/**
	 * A value of 0 means the profile currency has not been read yet (see getProfileCurrencyId).
	 */
	private long mProfileCurrencyId;
	private DecimalFormat mCurrencyFormat;

	/**
	 * Used when the caller supplies the items directly. No list view setting is attached, filters
	 * start empty and the items get their default modes.
	 */
	public BZFlexibleExpandableAdapter(Context context, BZExpandableItems expandableItems, String queryID, String customCondition) {
		super(null, null, false);
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context);
		this.mExpandableItems = expandableItems;
		mQueryID = queryID;
		mCustomCondition = customCondition;
		mFilters = new BZFilters();
		expandableItems.setDefaultModes();
		mListViewSetting = null;
	}

	/**
	 * Rebuilds the adapter from a saved list view setting. It takes the setting's filters and
	 * creates the items class registered for the setting's list view. It then restores the group
	 * mode and the children mode from the "activeGroup" and "activePage" extras. If JSON reading
	 * fails, both modes are reset to their defaults, even when one of them was already applied.
	 */
	public BZFlexibleExpandableAdapter(Context context, long listViewSettingID) {
		super(null, true);
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context);
		mListViewSetting = new ListViewSetting();
		mListViewSetting.selectID(mDatabaseHelper,listViewSettingID);
		mFilters = mListViewSetting.getFilters();
		mExpandableItems = (BZExpandableItems) BZObjects.getInstance(ListViews.getListViewClass(mListViewSetting.getListView().getID()).getName());
		try {
			JSONObject extras = mListViewSetting.getExtras();
			if (extras.has("activeGroup")) {
				mExpandableItems.setMode(BZStableIds.getResourceId(extras.getInt("activeGroup")));
			}
			if (extras.has("activePage")) {
				mExpandableItems.setChildrensMode(BZStableIds.getResourceId(extras.getInt("activePage")));
			}
		} catch (JSONException e) {
			mExpandableItems.setDefaultModes();
			e.printStackTrace();
		}
	}

	/**
	 * Closes the helper created in the constructor, so the adapter must not query the database
	 * after this call.
	 */
	public void onDestroy() {
		mDatabaseHelper.close();
	}

	public ListViewSetting getListViewSetting() {
		return mListViewSetting;
	}

	/**
	 * The items get hooks before and after the filter conditions are built, and can change the
	 * final builder through onReadyGetCondition. For example, a custom condition "a=1" with filter
	 * conditions "b=2" gives "a=1 AND b=2". With an empty custom condition it gives just "b=2",
	 * and with no filter conditions just "a=1".
	 */
	protected String getCondition() {
		StringBuilder condition = new StringBuilder();
		if (mCustomCondition != null && !mCustomCondition.equals("")) {
			condition.append(mCustomCondition);
		}
		if (mFilters != null) {
			mExpandableItems.beforeGetCondition(mFilters);
			String searchCondition = mFilters.getConditions(mContext, true);
			if (!searchCondition.equals("")) {
				if (mCustomCondition != null && !mCustomCondition.equals("")) {
					condition.append(" AND ");
				}
				condition.append(searchCondition);
			}
			mExpandableItems.afterGetCondition(mFilters);
		}
		mExpandableItems.onReadyGetCondition(condition, mFilters);
		return condition.toString();
	}

	/**
	 * Runs the query on the calling thread and fires the after-select listener. It does not push
	 * the rows into the adapter; refreshData does that.
	 */
	private void loadData() {
		mExpandableItems.getSimpleObjects(mDatabaseHelper,mFilters, mQueryID, getCondition());
		if (this.mAfterSelect != null) {
			this.mAfterSelect.afterSelect();
		}
	}

	public void refreshData() {
		loadData();
		updateDataSet(mExpandableItems.getObjects(),false);
	}

	@Override
	public boolean isEmpty() {
		// While a background load has not finished, the adapter reports itself as non-empty so the
		// empty state is not shown in the middle of loading.
		if (mDataLoader != null && !mDataLoader.getIsPostExecute()) {
			return false;
		}
		return super.isEmpty();
	}

	@Override
	public void refreshDataAsync(ProgressBar progressBar) {
		// When a load is still running, no second task is started. Instead the running task is
		// flagged to restart, and its onPostExecute launches a fresh load with its own progress
		// bar. In that case the progress bar passed here is not used.
		if (mDataLoader != null) {
			if (mDataLoader.getStatus() != AsyncTask.Status.FINISHED) {
				mDataLoader.setRestartRestartRequired(true);
				return;
			}
			mDataLoader = new DataLoader();
			mDataLoader.setProgressBar(progressBar);
			mDataLoader.executeInParalel();
		} else {
			mDataLoader = new DataLoader();
			mDataLoader.setProgressBar(progressBar);
			mDataLoader.executeInParalel();
		}
	}

	/**
	 * Loads synchronously only when there are no groups and no background load is running. If the
	 * query returns nothing, every later call runs it again.
	 */
	public int getGroupCount() {
		if ((mExpandableItems.getCount() == 0) && ((mDataLoader == null) || (mDataLoader.getStatus() == AsyncTask.Status.FINISHED))) {
			loadData();
		}
		return mExpandableItems.getCount();
	}

	@Override
	public int getChildrenCount(int index) {
		// The condition is rebuilt on every call and passed to the group, which works out its own
		// child count.
		BZExpandableItem expItem = (BZExpandableItem) mExpandableItems.getObject(index);
		return expItem.getChildrenCount(mDatabaseHelper, mExpandableItems, mFilters, mQueryID, getCondition());
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		BZExpandableItem expObject = (BZExpandableItem) mExpandableItems.getObject(groupPosition);
		return expObject.getChildren().getObject(childPosition);
	}

	public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters filters) {
		mExpandableItems.actionButtonClick(context, databaseHelper, filters);
	}

	public void setBZExpandableListAdapterListener(BZExpandableListAdapterListener adapterListener) {
		this.mAdapterListener = adapterListener;
	}

	public void setDataLoaderListenner(BZExpandableListAdapter.DataLoaderListenner expandableListAdapterListenner) {
		this.mDataLoaderListenner = expandableListAdapterListenner;
	}

	@Override
	public void setParentFilters(BZFilters parentFilters) {
		mParentFilters = parentFilters;
		mExpandableItems.initializeFilter(mContext, mFilters, mParentFilters, true);
	}

	@Override
	public void setFilters(BZFilters filters) {
		mFilters = filters;
	}

	@Override
	public BZFilters getFilters() {
		return mFilters;
	}

	/**
	 * Returns null when there are no filters. Otherwise it finds the group by parentID and the
	 * child by objectID, and loads a fresh instance of the child class by that id. The mapping
	 * listener sets only the id on nested references instead of loading them. The loaded object is
	 * then merged into the current filters.
	 */
	public BZFilters getCombinedFilters(long parentID, long objectID) {
		BZFilters resultFilter;
		if (mFilters == null) {
			resultFilter = null;
		}
		else {
			BZExpandableItem expandableItem = (BZExpandableItem) mExpandableItems.getObjectByID(parentID);
			BZObject simpleObject = expandableItem.getChildren().getObjectByID(objectID);
			BZObject additionalObject = BZObject.getInstance(getObjectClassName());
			additionalObject.setObjectMappingListener(new BZObjectMappingListener() {
				@Override
				public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String refIdFieldName, BZObject refObject, long id, boolean includeDeletedObject) {
					refObject.setID(id);
				}

				@Override
				public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean includeDeletedObject) {
					object.setAsObjectFromResultSet(cursor, databaseHelper,includeDeletedObject);
				}
			});
			additionalObject.selectID(mDatabaseHelper,simpleObject.getID(), true);
			resultFilter =  mFilters.combineWith(additionalObject);
		}
		return resultFilter;
	}

	@Override
	public BZFilters getCombinedFilters(String IDs) {
		BZFilters resultFilter;
		if (mFilters == null) {
			resultFilter = null;
		}
		else {
			BZObjects additionalObjects = mExpandableItems.getDummyChildsObject();
			if (additionalObjects != null) {
				additionalObjects.setObjectMappingListener(new BZObjectMappingListener() {
					@Override
					public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String refIdFieldName, BZObject refObject, long id, boolean includeDeletedObject) {
						refObject.setID(id);
					}

					@Override
					public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean includeDeletedObject) {
						object.setAsObjectFromResultSet(cursor, databaseHelper,includeDeletedObject);
					}
				});
				String idFieldName = additionalObjects.getIdFieldName();
				additionalObjects.getObjects(mDatabaseHelper, (additionalObjects.getAlias(idFieldName) + "." + idFieldName) + " IN (" + IDs + ")");
				resultFilter = mFilters.combineWith(additionalObjects);
			}
			else {
				resultFilter = null;
			}
		}
		return resultFilter;
	}

	@Override
	public BZExpandableItems getExpandableItems() {
		return mExpandableItems;
	}


	@Override
	public boolean deleteCheckedObjects() {
		return mExpandableItems.deleteCheckedChildren(mDatabaseHelper);
	}

	@Override
	public ArrayList<BZObject> getCheckedObjects() {
		return mExpandableItems.getCheckedObjects();
	}

	@Override
	public String getCheckedChildrenIDs() {
		return mExpandableItems.getCheckedIDs();
	}

	@Override
	public int getCheckedChildrenCount() {
		return mExpandableItems.getCheckedCount();
	}

	@Override
	public void setChildrenChecked(boolean isChecked) {
		// Does nothing while no groups are loaded. Otherwise every child's checked state is
		// changed and the whole list is redrawn.
		ArrayList<BZObject> objects = mExpandableItems.getObjects();
		if (objects.size() > 0) {
			mExpandableItems.setChildrenChecked(this, isChecked);
			notifyDataSetChanged();
		}
	}


	/**
	 * Flips only the object's own checked flag; parents and the view are not updated here.
	 */
	public void toggleObject(BZObject object) {
		object.setChecked(!object.getChecked());
	}

	public boolean toggleObject(int groupPosition, int childPosition) {
		return mExpandableItems.toggleObject(groupPosition, childPosition);
	}

	public BZObjects instaniateChildren() {
		if (mExpandableItems == null) {
			return null;
		}
		return mExpandableItems.instaniateChildren();
	}

	public String getExpandableItemsClassName() {
		return mExpandableItems != null ? mExpandableItems.getClass().getName() : null;
	}

	@Override
	public String getObjectClassName() {
		return mExpandableItems != null ? mExpandableItems.getChildsClassName() : null;
	}

	@Override
	public String getCustomCondition() {
		return mCustomCondition;
	}

	@Override
	public void setCustomCondition(String mCustomCondition) {
		this.mCustomCondition = mCustomCondition;
	}

	public void onCreateOptionsMenu(Context context, Menu menu, int resourceID) {
		if (mExpandableItems != null) {
			mExpandableItems.onCreateOptionsMenu(context, menu, resourceID);
		}
	}

	public boolean onOptionsItemSelected(Context context, MenuItem item) {
		if (mExpandableItems != null) {
			return mExpandableItems.onOptionsItemSelected(context, item);
		}
		return false;
	}


	/**
	 * Read from app preferences on every call, unlike the cached currency format below.
	 */
	public DecimalFormat getMoneyFormat() {
		return BZAppPreferences.getMoneyFormat(getContext());
	}

	/**
	 * Created on first use and reused afterwards. The pattern always gives four decimals, so 1.5
	 * is shown as "1.5000".
	 */
	public DecimalFormat getCurrencyFormat() {
		if (mCurrencyFormat == null) {
			mCurrencyFormat = new DecimalFormat("0.0000");
		}
		return mCurrencyFormat;
	}

	private BZObjectsAdapter.BZObjectsAdapterAfterSelect mAfterSelect;

	public void setAfterSelectListener(BZObjectsAdapter.BZObjectsAdapterAfterSelect afterSelectListener) {
		mAfterSelect = afterSelectListener;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public boolean isChildrenExchangeable() {
		return mExpandableItems.isChildrenExchangeable();
	}

	@Override
	public boolean isChildrenReadOnly() {
		return mExpandableItems.isChildrenReadOnly();
	}

	@Override
	public boolean isChildrenMassEditable() {
		return mExpandableItems.isChildrenMassEditable();
	}

	@Override
	public void  expandGroup(int groupIndex) {
		// groupIndex is passed on as an adapter position, while collapseGroup first converts the
		// group object to its global position.
		expand(groupIndex);
	}

	@Override
	public void  collapseGroup(BZObject group) {
		collapse(getGlobalPositionOf(group));
	}

	@Override
	public boolean isListViewSettingsSupported() {
		return mExpandableItems.isListViewSettingsSupported();
	}

	@Override
	public boolean isRangeSelectionSupported() {
		return mExpandableItems.isRangeSelectionSupported();
	}

	public void  setModeNoRefresh(int mode) {
		mExpandableItems.setMode(mode);
	}

	@Override
	public int getMode() {
		return mExpandableItems.getMode();
	}

	@Override
	public void setChildrensMode(int mode) {
		mExpandableItems.setChildrensMode(mode);
	}

	@Override
	public int getChildrensMode() {
		return mExpandableItems.getChildrensMode();
	}

	@Override
	public int getEmptyResourceId() {
		return mExpandableItems != null ? mExpandableItems.getEmptyResourceId() : -1;
	}

	/**
	 * The empty view starts fully transparent. Its visibility then follows the listener: it is
	 * hidden whenever rows exist, and shown when there are none and either no loader has ever run
	 * or the current loader has posted its result. While a load is in progress it stays hidden.
	 */
	@Override
	public boolean setupEmptyView(final View emptyView) {
		boolean resultValue = mExpandableItems != null ? mExpandableItems.setupEmptyView(getContext(), emptyView) : false;
		emptyView.setAlpha(0);
		EmptyViewHelper.create(this, emptyView, null, new EmptyViewHelper.OnEmptyViewListener() {
			@Override
			public void onUpdateEmptyDataView(int size) {
				if (size>0) {

					emptyView.setVisibility(View.GONE);


				}
				else if (mDataLoader == null) {
					emptyView.setVisibility(View.VISIBLE);
				}
				else {
					if (mDataLoader.getIsPostExecute()) {
						emptyView.setVisibility(View.VISIBLE);
					}
					else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onUpdateEmptyFilterView(int size) {
			}
		});
		return resultValue;
	}

	public int getEmptyDescriptionResourceId() {
		return mExpandableItems != null ? mExpandableItems.getEmptyDescriptionResourceId() : -1;
	}

	public long getListViewId(int mode) {
		return ListViews.getListViewId(mExpandableItems.getClass(),mode);
	}

	@Override
	public void setMasterId(long masterId) {
		if (mExpandableItems != null) mExpandableItems.setMasterId(masterId);
	}

	@Override
	public long getMasterId() {
		return mExpandableItems != null ? mExpandableItems.getMasterId() : -1;
	}

	/**
	 * Returns the first loaded object that is an expandable item, or null if there is none.
	 */
	private BZExpandableItem getFirstExpandableItem() {
		Class<BZExpandableItem> neededClass = BZExpandableItem.class;
		BZExpandableItem expItem = null;
		for (BZObject obj:mExpandableItems.getObjects()) {
			if (neededClass.isAssignableFrom(obj.getClass())) {
				expItem = (BZExpandableItem) obj;
				break;
			}

		}
		return expItem;
	}

	/**
	 * Supported only when the first expandable group exposes non-null checked totals. With no
	 * groups loaded, the answer is false.
	 */
	@Override
	public boolean isCheckedTotallingSupported() {
		boolean result;
		if (mExpandableItems != null) {
			BZExpandableItem expItem = getFirstExpandableItem();
			result = (expItem != null && expItem.getCheckedTotals()!=null);
		}
		else {
			result = false;
		}
		return result;
	}


	@Override
	public boolean isStoringSettingsInPreferenceSupported() {

		return mExpandableItems != null ? mExpandableItems.isStoringSettingsInPreferenceSupported() : false;
	}

	public void onCreateActionMode(ActionMode mode, Menu menu) {
		if (mExpandableItems != null) {
			mExpandableItems.onCreateActionMode(mode, menu);
		}
	}

	public void onActionItemClicked (ActionMode mode, MenuItem item, int emptyResourceId) {
		if (mExpandableItems != null) {
			mExpandableItems.onActionItemClicked(getContext(), mode, item, emptyResourceId);
		}
	}

	/**
	 * Cached after the first read. If the profile's currency id is itself 0, the profile is
	 * queried again on every call.
	 */
	public long getProfileCurrencyId(DatabaseHelper databaseHelper) {
		if (mProfileCurrencyId == 0) {
			mProfileCurrencyId = new Profile().getCurrencyId(databaseHelper);
		}
		return mProfileCurrencyId;
	}


	public BZPeriodFormatter getPeriodFormatter() {
		if (mPeriodFormatter == null) {
			mPeriodFormatter = new BZPeriodFormatter();
		}
		return mPeriodFormatter;
	}

	/**
	 * Expandable groups with no children lose header status. For example, a group whose children
	 * count is 0 is shown as a plain row even if the base class treats it as a header.
	 */
	@Override
	public boolean isHeader(BZObject item) {
		boolean isHeader = super.isHeader(item);
		if (isHeader && BZExpandableItem.class.isAssignableFrom(item.getClass())) {
			BZExpandableItem expItem = (BZExpandableItem) item;
			isHeader = (expItem.getChildren() != null && expItem.getChildren().getCount() > 0);
		}
		return isHeader;
	}

	/**
	 * The item must have an expandable parent. The loop climbs to the topmost ancestor: for child
	 * C in group B inside group A, the result is A.
	 */
	public BZExpandableItem getRootParent(BZObject refItem) {
		BZExpandableItem parentItem = refItem.getExpandableParent();
		BZExpandableItem currentParentItem = parentItem;
		while (currentParentItem.getExpandableParent() != null) {
			parentItem = currentParentItem.getExpandableParent();
			currentParentItem = parentItem;
		}
		return parentItem;
	}

	public BZExpandableItem getExpandableParent(BZObject refItem) {
		return refItem.getExpandableParent();
	}

	/**
	 * Walks every ancestor up to the root, but redraws only those that report they need updating
	 * after a child's check state changed.
	 */
	public void updateParents(BZObject refItem) {
		BZExpandableItem parentItem = refItem.getExpandableParent();
		while (parentItem != null) {
			if (parentItem.updateRequiredAfterChildCheckChanged()) {
				updateItem(parentItem);
			}
			parentItem = parentItem.getExpandableParent();
		}
	}

	/**
	 * Only children with a parent are handled. The child's own onClick runs first, and the
	 * fallback runs only when it returns false. If the parent's children form a nested expandable
	 * collection, the click is forwarded there with the root items and the parent. Otherwise the
	 * child is opened for editing.
	 */
	public void onChildClick(Activity listener, View view, BZNamedObject child) {
		BZExpandableItem parentExpandable = child.getExpandableParent();
		if (parentExpandable != null && !child.onClick(listener, view, mDatabaseHelper, getFilters())) {
			Class<BZExpandableItems> BZExpandableItemsClass = BZExpandableItems.class;
			BZNamedObjects parentItemExpandableChildren = (BZNamedObjects) parentExpandable.getChildren();
			if (BZExpandableItemsClass.isAssignableFrom(parentItemExpandableChildren.getClass())) {
				BZExpandableItems childrenExpandableItems = (BZExpandableItems) parentItemExpandableChildren;
				childrenExpandableItems.onChildClick(listener, view, getFilters(), mExpandableItems, parentExpandable, (BZExpandableItem) child);
			}
			else {
				parentItemExpandableChildren.editObject(listener, getFilters(), child);
			}
		}
	}

	/**
	 * Same routing as onChildClick, except there is no editing fallback when the parent's children
	 * are a plain collection.
	 */
	public void onChildLongClick(Activity listener, View view, BZNamedObject child) {
		BZExpandableItem parentExpandable = child.getExpandableParent();
		if (parentExpandable != null && !child.onLongClick(listener, view, mDatabaseHelper, getFilters())) {
			Class<BZExpandableItems> BZExpandableItemsClass = BZExpandableItems.class;
			BZNamedObjects parentItemExpandableChildren = (BZNamedObjects) parentExpandable.getChildren();
			if (BZExpandableItemsClass.isAssignableFrom(parentItemExpandableChildren.getClass())) {
				BZExpandableItems childrenExpandableItems = (BZExpandableItems) parentItemExpandableChildren;
				childrenExpandableItems.onChildLongClick(listener, view, getFilters(), mExpandableItems, parentExpandable, (BZExpandableItem) child);
			}
		}
	}

	/**
	 * Forwarded only when the group's children are themselves an expandable collection; otherwise
	 * the long click is ignored.
	 */
	public void onGroupLongClick(Activity listener,  View view, BZExpandableItem group) {
		Class<BZExpandableItems> BZExpandableItemsClass = BZExpandableItems.class;
		BZNamedObjects parentItemExpandableChildren = (BZNamedObjects) group.getChildren();
		if (BZExpandableItemsClass.isAssignableFrom(parentItemExpandableChildren.getClass())) {
			BZExpandableItems childrenExpandableItems = (BZExpandableItems) parentItemExpandableChildren;
			childrenExpandableItems.onGroupLongClick(listener, view, getFilters(), mExpandableItems, group);
		}
	}

	/**
	 * When settings are stored in preferences, they are re-read before the id is added and then
	 * saved, so changes made elsewhere are not overwritten. Otherwise the id is kept only in
	 * memory.
	 */
	public void onExpand(BZExpandableItem expandedItem) {
		if (isStoringSettingsInPreferenceSupported()) {
			if (mListViewAddtionalSettings != null) {
				mListViewAddtionalSettings.read(getContext());
				mListViewAddtionalSettings.addExpandedId(expandedItem.getID());
				mListViewAddtionalSettings.save(getContext());
			}
		}
		else {
			if (mListViewAddtionalSettings != null) {
				mListViewAddtionalSettings.addExpandedId(expandedItem.getID());
			}
		}
	}

	/**
	 * Same read, change and save order as onExpand, but it removes the id.
	 */
	public void onCollapse(BZExpandableItem expandedItem) {
		if (isStoringSettingsInPreferenceSupported()) {
			if (mListViewAddtionalSettings != null) {
				mListViewAddtionalSettings.read(getContext());
				mListViewAddtionalSettings.removeExpandedId(expandedItem.getID());
				mListViewAddtionalSettings.save(getContext());
			}
		}
		else {
			if (mListViewAddtionalSettings != null) {
				mListViewAddtionalSettings.removeExpandedId(expandedItem.getID());
			}
		}
	}

	@Override
	public boolean isNotifyDataSetRequiredForTotals() {
		return false;
	}

	@Override
	public void setupListView(PagerView pagerView, View listView, ExpandableListSettings currentListViewSettings) {

		RecyclerView recyclerView = (RecyclerView) listView;

		recyclerView.setLayoutManager(new BZSmoothScrollLinearLayoutManager(getContext()));
		recyclerView.setHasFixedSize(false); //Size of RV will change
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new FlexibleItemDecoration(getContext())
				.withSectionGapOffset(4)
				.withOffset(1)
				.withBottomEdge(true));

		mListViewAddtionalSettings = new ExpandableListSettings(null);
		if (isStoringSettingsInPreferenceSupported()) {
			mListViewAddtionalSettings.setSettingsName(getExpandableItemsClassName(), pagerView.getId());
		}

		recyclerView.setAdapter(this);
		expandItemsAtStartUp();
		setDisplayHeadersAtStartUp(true);
		setStickyHeaders(true);
		setStickyHeaderElevation(8);
		setMode(2);
	}

	@Override
	public void setupActionsMode(final PagerView pagerView,final View listView) {
		setOnClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
			@Override
			public boolean onClick(View view, BZNamedObject baseObject) {
				boolean result;
				if (pagerView.isRunningActionMode()) {
					if (baseObject.isCheckable()) {
						result = true;
						toggleObject(baseObject);
					}
					else {
						result = false;
					}
				}
				else {
					if (isChildrenReadOnly()) {
						toggleObject(baseObject);
						result = true;
					}
					else {
						result = false;
						onChildClick((Activity) getContext(), view, baseObject);
					}
				}
				return result;
			}

			@Override
			public boolean onLongClick(View view,BZNamedObject baseObject) {
				boolean result;
				if (!(BZExpandableItem.class.isAssignableFrom(baseObject.getClass()) && ((BZExpandableItem) baseObject).getChildren().getCount() != 0)) {
					if (pagerView.isRunningActionMode()) {
						if (baseObject.isCheckable()) {
							result = true;
							toggleObject(baseObject);
						}
						else {
							result = false;
						}
					}
					else {
						boolean groupChecked = baseObject.getChecked();
						onChildLongClick((Activity) getContext(), view, baseObject);
						if (groupChecked != baseObject.getChecked()) {
							result = true;
						}
						else {
							result = false;
						}
					}
				}
				else {
					onGroupLongClick((Activity) getContext(), listView, (BZExpandableItem) baseObject);
					result = false;
				}

				return result;
			}
		});
	}

	/**
	 * Background load of the groups. The task registers itself with the items and fills them off
	 * the main thread. completeBackgroundSelection in onPostExecute then finishes the selection on
	 * the main thread before the adapter is updated. getCondition is also evaluated on the
	 * background thread.
	 */
	public class DataLoader extends BZDataLoader {
		private boolean mIsPostExecute;
		private boolean mRestartRequired = false;
		private ProgressBar mProgressBar;

		@Override
		protected Void doInBackground(final Void[] params) {
			mExpandableItems.setDataLoadingTask(this);
			mExpandableItems.getSimpleObjects(mDatabaseHelper,mFilters, mQueryID, getCondition());
			return null;
		}

		/**
		 * The delay set in onPreExecute (500 ms) keeps quick loads from flashing the bar. The
		 * posted runnable checks again that the task is still running before showing it. The
		 * Handler is created when onPreExecute calls this, on the thread that runs the task's
		 * callbacks.
		 */
		private void showProgressBar(int delay) {
			if (delay > 0) {
				Handler handler = new Handler();
				Runnable runnableCode = new Runnable() {

					@Override
					public void run() {
						// Runs on the main thread once the delay has passed
						if (getStatus() != AsyncTask.Status.FINISHED && !mIsPostExecute && mProgressBar != null) {
							mProgressBar.setVisibility(View.VISIBLE);
						}
					}
				};
				handler.postDelayed(runnableCode, delay);
			}
			else {
				if (!mIsPostExecute && mProgressBar != null) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}



		@Override
		protected void onPreExecute() {
			// Reset so that isEmpty and the empty view treat this task as loading until
			// onPostExecute.
			mIsPostExecute = false;
			if (mProgressBar != null) {
				showProgressBar(500);
			}
		}

		@Override
		protected void onProgressUpdate(Integer[] updates) {



		}

		@Override
		protected void onPostExecute(Void result) {
			// Set before the restart check. On a restart, mDataLoader is replaced by a new task
			// whose flag starts false, so the list is again treated as loading.
			mIsPostExecute = true;

			// On restart, the rows fetched by this run are neither completed nor shown, and the
			// progress bar stays visible for the new task.
			if (mRestartRequired) {
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(mProgressBar);
				mDataLoader.executeInParalel();

			}
			else {

				// The count taken before completion lets the listener fire only on a change from
				// empty to non-empty. For example, 0 to 5 fires it, while 3 to 5 does not.
				int preCount = mExpandableItems.getCount();

				mExpandableItems.completeBackgroundSelection();

				updateDataSet(mExpandableItems.getObjects(),false);

				if (preCount == 0 && mExpandableItems.getCount() > 0 && mDataLoaderListenner != null) {
					mDataLoaderListenner.afterNewDataLoaded();
				}

				if (mAfterSelect != null) {
					mAfterSelect.afterSelect();
				}
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}

		public void setRestartRestartRequired(boolean value) {
			mRestartRequired = value;
		}


		@Override
		public boolean getRestartRestartRequired() {
			return mRestartRequired;
		}

		public void setProgressBar(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}

		public boolean getIsPostExecute() {
			return mIsPostExecute;
		}
	}

	@Override
	public void setMode(int mode) {
	}

	public interface BZExpandableListAdapterListener {
		public void onGetChildView(View convertView);

		public void onGetGroupView(View convertView);
	}

    /**
     * Captured on first call and returned unchanged afterwards, so it keeps the time of that first
     * call.
     */
    public Calendar getCurrentDate() {
        if (mCurrentDate == null) {
            mCurrentDate = Calendar.getInstance();
        }
        return mCurrentDate;
    }

    /**
     * Searches declared fields, including private ones, starting at clazz and moving up through
     * each superclass. For example, a field declared only in a parent class is found after one
     * NoSuchFieldException. If no class in the chain declares it, a RuntimeException is thrown.
     */
    public static Field getField(Class<?> clazz, String fieldName) {
        Class<?> tmpClass = clazz;
        do {
            try {
                Field f = tmpClass.getDeclaredField(fieldName);
                return f;
            } catch (NoSuchFieldException e) {
                tmpClass = tmpClass.getSuperclass();
            }
        } while (tmpClass != null);

        throw new RuntimeException("Field '" + fieldName
                + "' not found on class " + clazz);
    }




}
