/*
 * Adapts a BZExpandableItems collection of groups and children to an Android ExpandableListView,
 * inflating row layouts that the collection names and letting the collection fill them. Data loads
 * either synchronously from getGroupCount or through the inner DataLoader task, which selects in
 * the background and publishes with completeBackgroundSelection and notifyDataSetChanged in
 * onPostExecute. Every select uses the SQL text from getCondition, which joins the custom
 * condition with the active filters. setupListView and setupActionsMode wire the list view for
 * saved expansion state, check toggling and click routing. The DatabaseHelper opened in each
 * constructor is used by all queries until onDestroy closes it.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.service.settings.ExpandableListSettings;
import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BZExpandableListAdapter  extends BaseExpandableListAdapter implements IExpandableAdapter{
	/**
	 * Hooks called after the collection has filled a group or child row, whether that row was just
	 * inflated or recycled, so a host can adjust it further.
	 */
	public interface BZExpandableListAdapterListener{
		void onGetGroupView(View view);
		void onGetChildView(View view);
	}

	private DatabaseHelper mDatabaseHelper;
	/**
	 * SQL fragment placed before the filter conditions; null or empty means none.
	 */
	private String mCustomCondition;
	private BZFilters mFilters;
	/**
	 * Holds the groups, their children, check state and display modes, so nearly every adapter
	 * call delegates here.
	 */
	private BZExpandableItems mExpandableItems;
	private String mQueryID;
	private Context mContext;
	private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;
	private BZExpandableListAdapterListener mAdapterListener;
	private DataLoaderListenner mDataLoaderListenner;
	/**
	 * Most recent background loader; null until the first async refresh, and replaced only once
	 * the previous task has finished or asks for a restart.
	 */
	private DataLoader mDataLoader;
	/**
	 * Set only by the settings-id constructor; null when the adapter is built from an explicit
	 * collection.
	 */
	private ListViewSetting mListViewSetting;
	private DecimalFormat mCurrencyFormat;
	private BZObjectsAdapter.BZObjectsAdapterAfterSelect mAfterSelect;
	/**
	 * Only stored and returned by this adapter; callers decide what it means.
	 */
	private boolean mRefreshRequired;
	private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener mOnItemCheckToggled;
	private BZFilters mParentFilters;

	/**
	 * Starts with empty filters, no stored list view setting and the collection reset to its
	 * default modes.
	 */
	public BZExpandableListAdapter(Context context, BZExpandableItems expandableItems, String queryID, String customCondition){
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context);
		mExpandableItems = expandableItems;
		mQueryID = queryID;
		mCustomCondition = customCondition;
		mFilters = new BZFilters();
		mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
		expandableItems.setDefaultModes();
		mListViewSetting = null;
	}

	/**
	 * Loads a stored ListViewSetting by id, takes its filters and creates the collection by class
	 * name from its list view. Stored modes under "activeGroup" and "activePage" are mapped
	 * through BZStableIds; query id and custom condition stay null.
	 */
	public BZExpandableListAdapter(Context context, long listViewSettingId){
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context);
		mListViewSetting = new ListViewSetting();
		mListViewSetting.selectID(mDatabaseHelper, listViewSettingId);
		mFilters = mListViewSetting.getFilters();
		mExpandableItems = (BZExpandableItems)BZObjects.getInstance(ListViews.getListViewClass(mListViewSetting.getListView().getID()).getName());
		mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
		try {
			JSONObject extras = mListViewSetting.getExtras();
			if(extras.has("activeGroup")){
				mExpandableItems.setMode(BZStableIds.getResourceId(extras.getInt("activeGroup")));
			}
			if(extras.has("activePage")){
				mExpandableItems.setChildrensMode(BZStableIds.getResourceId(extras.getInt("activePage")));
			}
		} catch (JSONException e) {
			// A JSON failure resets both modes, even one already applied from the extras before
			// the failure.
			mExpandableItems.setDefaultModes();
			e.printStackTrace();
		}
	}

	/**
	 * Closes the helper opened in the constructor; every query in this adapter goes through it, so
	 * this should be the last call.
	 */
	public void onDestroy(){
		mDatabaseHelper.close();
	}

	public ListViewSetting getListViewSetting(){
		return mListViewSetting;
	}

	/**
	 * Synchronized because both the UI thread and the DataLoader background thread build
	 * conditions from the shared filters. Example: custom "a=1" and filter text "b=2" give "a=1
	 * AND b=2"; with no custom condition only "b=2" is returned. The collection may still append
	 * to the builder in onReadyGetCondition.
	 */
	protected synchronized String getCondition(){
		StringBuilder sb = new StringBuilder();
		if(mCustomCondition!=null && !mCustomCondition.equals("")){
			sb.append(mCustomCondition);
		}
		if(mFilters != null){
			// The collection can adjust the filters just before and just after their condition
			// text is produced.
			mExpandableItems.beforeGetCondition(mFilters);
			String s = mFilters.getConditions(mContext, true);
			// Empty filter text adds nothing, so no dangling AND is written.
			if(!s.equals("")){
				if(mCustomCondition!=null && !mCustomCondition.equals("")){
					sb.append(" AND ");
				}
				sb.append(s);
			}
			mExpandableItems.afterGetCondition(mFilters);
		}
		mExpandableItems.onReadyGetCondition(sb, mFilters);
		return sb.toString();
	}

	@Override
	public int getGroupCount() {
		// Loads synchronously when nothing is loaded and no background load is running
		if(mExpandableItems.getCount() == 0){
			if(mDataLoader==null || mDataLoader.getStatus()==AsyncTask.Status.FINISHED){
				loadData();
			}
		}
		return mExpandableItems.getCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		BZExpandableItem item = (BZExpandableItem)mExpandableItems.getObject(groupPosition);
		// The group computes its count with the same condition as the groups, rebuilt on every
		// call, so children are filtered consistently.
		return item.getChildrenCount(mDatabaseHelper, mExpandableItems, mFilters, mQueryID, getCondition());
	}

	@Override
	public boolean hasStableIds() {
		// Group and child IDs are the objects' own getID values rather than positions, which the
		// saved expansion state in setupListView relies on.
		return true;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mExpandableItems.getObject(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		BZExpandableItem item = (BZExpandableItem)mExpandableItems.getObject(groupPosition);
		// Reads the group's held children list; no query runs here.
		return item.getChildren().getObject(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mExpandableItems.getObject(groupPosition).getID();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		BZExpandableItem item = (BZExpandableItem)mExpandableItems.getObject(groupPosition);
		BZNamedObjects children = item.getChildren();
		return children.getObject(childPosition).getID();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Every group row uses the same resource, so any recycled convertView matches the layout
		// being filled.
		BZNamedObject object = (BZNamedObject)mExpandableItems.getObject(groupPosition);
		final int resourceId = mExpandableItems.getGroupViewItemResource();
		View v = convertView;
		if(v==null){
			LayoutInflater inf = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching; the list view adds the returned row itself.
			v = inf.inflate(resourceId, parent, false);
		}
		mExpandableItems.setupGroupViewItem(this, resourceId, v, object, groupPosition);
		if(mAdapterListener!=null){
			mAdapterListener.onGetGroupView(v);
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		BZExpandableItem parentItem = (BZExpandableItem)mExpandableItems.getObject(groupPosition);
		BZNamedObjects objects = parentItem.getChildren();
		BZNamedObject object = (BZNamedObject)objects.getObject(childPosition);
		// The layout comes from the children collection of this particular group, not from the
		// top-level collection.
		final int resourceId = objects.getChildViewItemResource();
		View v = convertView;
		if(v==null){
			LayoutInflater inf = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inf.inflate(resourceId, parent, false);
		}
		objects.setupChildViewItem(this, resourceId, v, object, groupPosition, childPosition);
		if(mAdapterListener!=null){
			mAdapterListener.onGetChildView(v);
		}
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Selects on the calling thread and fires the after-select callback, but does not notify;
	 * refreshData adds the notification.
	 */
	private void loadData(){
		mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, getCondition());
		if(mAfterSelect!=null){
			mAfterSelect.afterSelect();
		}
	}

	public void refreshData(){
		loadData();
		notifyDataSetChanged();
	}

	@Override
	public boolean isEmpty() {
		if(mDataLoader!=null && !mDataLoader.getIsPostExecute()){
			return false;
		}
		return super.isEmpty();
	}

	@Override
	public void refreshDataAsync(ProgressBar progressBar){
		if(mDataLoader!=null){
			if(mDataLoader.getStatus()!=AsyncTask.Status.FINISHED){
				mDataLoader.setRestartRestartRequired(true);
			}else{
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(progressBar);
				mDataLoader.executeInParalel();
			}
		}else{
			mDataLoader = new DataLoader();
			mDataLoader.setProgressBar(progressBar);
			mDataLoader.executeInParalel();
		}
	}
	
	@Override
	public void actionButtonClick(Context context, DatabaseHelper mDatabaseHelper, BZFilters filters) {
		mExpandableItems.actionButtonClick(context, mDatabaseHelper, filters);
	}

	public void setBZExpandableListAdapterListener(BZExpandableListAdapterListener listener){
		mAdapterListener = listener;
	}

	@Override
	public void setDataLoaderListenner(DataLoaderListenner listener){
		mDataLoaderListenner = listener;
	}

	/**
	 * One shared instance for all rows; row setup must put the BZObject in the button's tag. The
	 * toggle listener is still called with null when no tag is set.
	 */
	public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			BZObject checked = (BZObject)compoundButton.getTag();
			if(checked!=null){
				checked.setChecked(isChecked);;
			}
			if(mOnItemCheckToggled !=null){
				mOnItemCheckToggled.onItemCheckChanged(checked, isChecked);
			}
		}
		
	}

	/**
	 * Background load bound to this adapter's collection, filters and helper; results are
	 * published only in onPostExecute.
	 */
	public class DataLoader extends BZDataLoader{
		private ProgressBar mProgressBar;
		private boolean mIsPostExecute;
		private boolean mRestartRequired = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			// The collection gets a reference to this task before the select runs.
			mExpandableItems.setDataLoadingTask(this);
			mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, getCondition());
			return null;
		}
		
		/**
		 * With a delay the show is posted through a Handler and skipped if the task has finished
		 * or posted by then, so short loads never flash the bar. Without a delay the bar shows at
		 * once unless posting already happened.
		 */
		private void showProgressBar(int delay){
			if(delay > 0){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(getStatus() != Status.FINISHED && !mIsPostExecute && mProgressBar != null){
							mProgressBar.setVisibility(View.VISIBLE);
						}
					}
				}, delay);
			}else{
				if(!mIsPostExecute && mProgressBar != null){
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			mIsPostExecute = false;
			if(mProgressBar!=null){
				// Example: an empty list waits 200 ms before showing the bar, a list already
				// showing groups waits 2000 ms.
				showProgressBar(getGroupCount() == 0 ? 200 : 2000);
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Void result) {
			// Set first so any pending delayed show sees it and keeps the bar hidden.
			mIsPostExecute = true;
			
			// A refresh was requested while loading: start a new load instead of publishing
			if(mRestartRequired){
				// The new task keeps the same bar, which stays visible because this branch never
				// hides it.
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(mProgressBar);
				mDataLoader.executeInParalel();
			}else{
				// The count is taken before the background results are applied, so an
				// empty-to-filled change can be seen. Example: 0 before and 5 after fires
				// afterNewDataLoaded; 3 before and 5 after does not.
				int count = getGroupCount();
				mExpandableItems.completeBackgroundSelection();
				notifyDataSetChanged();
				if(count==0 && getGroupCount() > 0){
					if(mDataLoaderListenner != null){
						mDataLoaderListenner.afterNewDataLoaded();
					}
				}
				if(mAfterSelect!=null)
					mAfterSelect.afterSelect();
				if(mProgressBar!=null){
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
		public void setRestartRestartRequired(boolean value){
			mRestartRequired = value;
		}
		@Override
		public boolean getRestartRestartRequired(){
			return mRestartRequired;
		}
		public void setProgressBar(ProgressBar progressBar){
			mProgressBar = progressBar;
		}
		public boolean getIsPostExecute(){
			return mIsPostExecute;
		}
	}

	@Override
	public void setParentFilters(BZFilters filters) {
		mParentFilters = filters;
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
	@Override
	public BZFilters getCombinedFilters(long groupId, long childId) {
		if(mFilters==null){
			return null;
		}
		BZExpandableItem exp = (BZExpandableItem)mExpandableItems.getObjectByID(groupId);
		BZObject bz = exp.getChildren().getObjectByID(childId);
		BZObject child = BZObject.getInstance(getObjectClassName());
		child.setObjectMappingListener(new BZObjectMappingListener(){
			@Override
			public void onMap(BZObject bzObject, Cursor cursor, DatabaseHelper dh,
					boolean useAlias) {
				bzObject.setAsObjectFromResultSet(cursor, dh, useAlias);
			}

			@Override
			public void onMapNested(BZObject parentBz, DatabaseHelper dh,
					String fieldName, BZObject child, long id,
					boolean useAlias) {
					child.setID(id);
			}
		});
		child.selectID(mDatabaseHelper, bz.getID(), true);
		BZFilters filters = mFilters.combineWith(child);
		return filters;
	}
	
	@Override
	public BZFilters getCombinedFilters(String comma_separated_ids) {
		if(mFilters==null){
			return null;
		}
		BZObjects children = instaniateChildren();
		if(children==null){
			return null;
		}
		children.setObjectMappingListener(new BZObjectMappingListener(){
			@Override
			public void onMap(BZObject bzObject, Cursor cursor, DatabaseHelper dh,
					boolean useAlias) {
				bzObject.setAsObjectFromResultSet(cursor, dh, useAlias);
			}

			@Override
			public void onMapNested(BZObject parentBz, DatabaseHelper dh,
					String fieldName, BZObject child, long id,
					boolean useAlias) {
					child.setID(id);
			}
		});
		String idFN = children.getIdFieldName();
		children.getObjects(mDatabaseHelper, children.getAlias(idFN)+"."+idFN+" IN ("+comma_separated_ids+")");
		return mFilters.combineWith(children);
	}
	@Override
	public BZExpandableItems getExpandableItems() {
		return mExpandableItems;
	}
	@Override
	public void collapseGroup(BZObject expItem) {
	}
	@Override
	public void expandGroup(int position) {
	}
	@Override
	public boolean deleteCheckedObjects() {
		return mExpandableItems.deleteCheckedChildren(mDatabaseHelper);
	}

	@Override
	public boolean isNotifyDataSetRequiredForTotals() {
		return true;
	}

	@Override
	public String getCheckedChildrenIDs() {
		return mExpandableItems.getCheckedIDs();
	}
	@Override
	public int getCheckedChildrenCount() {
		return mExpandableItems.getCheckedCount();
	}
	/**
	 * With no groups loaded nothing is changed and no notification is sent.
	 */
	@Override
	public void setChildrenChecked(boolean value) {
		if(mExpandableItems.getObjects().size() > 0){
			mExpandableItems.setChildrenChecked(value);
			notifyDataSetChanged();
		}
	}

	/**
	 * Always notifies so check marks redraw; the return value comes from the collection.
	 */
	public boolean toggleObject(int groupPosition, int childPosition) {
		boolean retVal = mExpandableItems.toggleObject(groupPosition, childPosition);
		notifyDataSetChanged();
		return retVal;
	}
	public BZObjects instaniateChildren() {
		return mExpandableItems==null ? null : mExpandableItems.instaniateChildren();
	}
	@Override
	public String getExpandableItemsClassName() {
		return mExpandableItems!=null ? mExpandableItems.getClass().getName() : null;
	}
	@Override
	public String getObjectClassName() {
		return mExpandableItems!=null ? mExpandableItems.getChildsClassName() : null;
	}
	@Override
	public String getCustomCondition() {
		return mCustomCondition;
	}
	@Override
	public void setCustomCondition(String customCondition) {
		mCustomCondition = customCondition;
	}
	public void onCreateOptionsMenu(Context context, Menu menu, int resourceId) {
		if(mExpandableItems!=null)
			mExpandableItems.onCreateOptionsMenu(context, menu, resourceId);
	}
	public boolean onOptionsItemSelected(Context context, MenuItem item) {
		if(mExpandableItems!=null)
			return mExpandableItems.onOptionsItemSelected(context, item);
		else
			return false;
	}
	public DecimalFormat getMoneyFormat() {
		return BZAppPreferences.getMoneyFormat(getContext());
	}
	/**
	 * Created on first use with four fixed decimals, so 1.5 formats as "1.5000".
	 */
	public DecimalFormat getCurrencyFormat() {
		if(mCurrencyFormat==null){
			mCurrencyFormat = new DecimalFormat("0.0000");
		}
		return mCurrencyFormat;
	}
	@Override
	public void setAfterSelectListener(BZObjectsAdapter.BZObjectsAdapterAfterSelect afterSelect) {
		mAfterSelect = afterSelect;
	}
	@Override
	public void setOnItemCheckToggled(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled) {
		mOnItemCheckToggled = onItemCheckToggled;
	}
	@Override
	public Context getContext() {
		return mContext;
	}
	public CheckBoxOnCheckedChangeListener getCheckBoxOnCheckedChangeListener() {
		return mCheckBoxOnChangeListener;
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
	public void setMode(int resourceIdValue) {
		mExpandableItems.setMode(this, resourceIdValue);
	}
	@Override
	public boolean isRangeSelectionSupported() {
		return mExpandableItems.isRangeSelectionSupported();
	}
	@Override
	public void setModeNoRefresh(int resourceIdValue) {
		mExpandableItems.setMode(resourceIdValue);
	}
	@Override
	public int getMode() {
		return mExpandableItems.getMode();
	}
	@Override
	public void setChildrensMode(int resourceIdValue) {
		mExpandableItems.setChildrensMode(resourceIdValue);
	}
	@Override
	public int getChildrensMode() {
		return mExpandableItems.getChildrensMode();
	}
	/**
	 * When the group's children are themselves an expandable collection the click is handed to it,
	 * with the child cast to BZExpandableItem; otherwise the child is opened for editing with the
	 * current filters.
	 */
	public void onChildClick(Activity activity, ExpandableListView s, View v, int groupPosition, int childPosition, long id) {
		BZExpandableItem item = (BZExpandableItem)getGroup(groupPosition);
		BZNamedObject bzn = (BZNamedObject)getChild(groupPosition, childPosition);
		if(BZExpandableItems.class.isAssignableFrom(item.getChildren().getClass())){
			((BZExpandableItems)(item.getChildren())).onChildClick(activity, v, getFilters(), mExpandableItems, item, (BZExpandableItem)bzn);
		}else{
			item.getChildren().editObject(activity, getFilters(), bzn);
		}
	}
	/**
	 * Acts only when the group's children are an expandable collection; otherwise the long click
	 * does nothing here.
	 */
	public void onChildLongClick(Activity activity, ExpandableListView s, View v, int groupPosition, int childPosition) {
		BZExpandableItem item = (BZExpandableItem)getGroup(groupPosition);
		BZNamedObject bzn = (BZNamedObject)getChild(groupPosition, childPosition);
		if(BZExpandableItems.class.isAssignableFrom(item.getChildren().getClass())){
			((BZExpandableItems)(item.getChildren())).onChildLongClick(activity, v, getFilters(), mExpandableItems, item, (BZExpandableItem)bzn);
		}
	}
	/**
	 * Same rule as child long clicks: only nested expandable children receive it.
	 */
	public void onGroupLongClick(Activity activity, ExpandableListView s, View v, int groupPosition) {
		BZExpandableItem item = (BZExpandableItem)getGroup(groupPosition);
		if(BZExpandableItems.class.isAssignableFrom(item.getChildren().getClass())){
			((BZExpandableItems)(item.getChildren())).onGroupLongClick(activity, v, getFilters(), mExpandableItems, item);
		}
	}
	@Override
	public int getEmptyResourceId() {
		return mExpandableItems!=null ? mExpandableItems.getEmptyResourceId() : -1;
	}
	@Override
	public boolean setupEmptyView(View v) {
		return mExpandableItems!=null ? mExpandableItems.setupEmptyView(getContext(), v) : false;
	}
	@Override
	public int getEmptyDescriptionResourceId() {
		return mExpandableItems!=null ? mExpandableItems.getEmptyDescriptionResourceId() : -1;
	}
	public long getListViewId(int position) {
		return ListViews.getListViewId(mExpandableItems.getClass(), position);
	}
	@Override
	public void setMasterId(long acceptId) {
		if(mExpandableItems!=null)
			mExpandableItems.setMasterId(acceptId);
	}
	@Override
	public long getMasterId() {
		return mExpandableItems!=null ? mExpandableItems.getMasterId() : -1;
	}
	@Override
	public boolean isCheckedTotallingSupported() {
		// Probes only the first group; a null or empty collection gives false.
		return mExpandableItems!=null && mExpandableItems.getCount() > 0 ? ((BZExpandableItem)mExpandableItems.getObject(0)).getCheckedTotals()!=null : false;
	}
	@Override
	public ArrayList<BZObject> getCheckedObjects() {
		return mExpandableItems.getCheckedObjects();
	}
	@Override
	public boolean isStoringSettingsInPreferenceSupported() {
		return mExpandableItems!=null ? mExpandableItems.isStoringSettingsInPreferenceSupported() : false;
	}
	@Override
	public void onCreateActionMode(ActionMode mode, Menu menu) {
		if(mExpandableItems!=null)
			mExpandableItems.onCreateActionMode(mode, menu);
	}
	@Override
	public void onActionItemClicked(ActionMode mode, MenuItem item, int position) {
		if(mExpandableItems!=null)
			mExpandableItems.onActionItemClicked(getContext(), mode, item, position);
	}
	public void setRefreshRequired(boolean refreshRequired) {
		mRefreshRequired = refreshRequired;
	}
	public boolean getRefreshRequired() {
		return mRefreshRequired;
	}
	@Override
	public boolean isListViewSettingsSupported() {
		return mExpandableItems.isListViewSettingsSupported();
	}
	
	/**
	 * Sets the adapter first, then either restores expansion from stored settings or, when storage
	 * is unsupported, expands the only group if there is exactly one. getGroupCount there may run
	 * a synchronous load.
	 */
	@Override
	public void setupListView(final PagerView reportView, final View v ,final ExpandableListSettings mListViewSettings) {
		final ExpandableListView listView = (ExpandableListView)v;
		listView.setAdapter(this);
		
		if(isStoringSettingsInPreferenceSupported()){
			// Settings are keyed by collection class name and pager view id, so each list on each
			// page keeps its own expanded groups.
			mListViewSettings.setSettingsName(getExpandableItemsClassName(), reportView.getId());
			mListViewSettings.read(getContext());
			mListViewSettings.expand(listView, mExpandableItems);
			listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
		        @Override  
		        public void onGroupExpand(int groupPosition) {
			        long id = getGroupId(groupPosition);
			        // Expanded groups are recorded by group ID and saved at once, so the state
			        // survives reordering and restarts.
			        mListViewSettings.addExpandedId(id);
		        	mListViewSettings.save(getContext());
		        }  
		    });  
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {  
		        @Override  
		        public void onGroupCollapse(int groupPosition) {
			        long id = getGroupId(groupPosition);
			        mListViewSettings.removeExpandedId(id);
		        	mListViewSettings.save(getContext());
		        }  
		    });
		}else if(getGroupCount() == 1){
			listView.expandGroup(0);
		}
	}

	@Override
	public void setupActionsMode(final PagerView reportView, View v) {
		final ExpandableListView listView = (ExpandableListView)v;
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView listView, View clickedView,
					int groupPosition, int childPosition, long id) {
				// In action mode, and for read-only children outside it, a click toggles the check
				// instead of opening the item. toggleObject already notifies; the second
				// notification runs only when checked totals are supported.
				if(reportView.isRunningActionMode()){
					toggleObject(groupPosition, childPosition);
					if(isCheckedTotallingSupported()){
						notifyDataSetChanged();
					}
				}else{
					if(isChildrenReadOnly()){
						toggleObject(groupPosition, childPosition);
						if(isCheckedTotallingSupported()){
							notifyDataSetChanged();
						}
					}else{
						BZExpandableListAdapter.this.onChildClick((Activity)reportView.getContext(),listView, clickedView, groupPosition, childPosition, id);
					}
				}
				// Every child click is consumed.
				return true;
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
				// The listener gets a flat list position; the packed expandable position tells
				// whether a group or a child was pressed.
				long elPos = listView.getExpandableListPosition(position);
				int itemType = ExpandableListView.getPackedPositionType(elPos);
				if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
					int groupPosition = ExpandableListView.getPackedPositionGroup(elPos);
					int childPosition = ExpandableListView.getPackedPositionChild(elPos);
				    
					if(reportView.isRunningActionMode()){
						toggleObject(groupPosition, childPosition);
						// A long click in action mode toggles the child like a normal click.
						notifyDataSetChanged();
					}else{
						onChildLongClick((Activity)getContext(),listView, v, groupPosition, childPosition);
					}
					return true;
				}else if(itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					int groupPosition = ExpandableListView.getPackedPositionGroup(elPos);
					onGroupLongClick((Activity)getContext(),listView, v, groupPosition);
					return true;
				}
				// Positions that are neither group nor child are left unconsumed.
				return false;
			}
		});
	}

	/**
	 * Called only when a background load turns an empty list into a non-empty one.
	 */
	public interface DataLoaderListenner{
		void afterNewDataLoaded();
	}
}
