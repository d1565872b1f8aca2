/*
 * Holds a list of group objects, each a BZExpandableItem with its own child collection, and runs
 * checking, counting, sorting and deletion across both levels. When the list is empty, a cached
 * prototype group and child collection answer questions about the child type, such as class name,
 * read-only, exchangeable, filter setup and the action button. Loading goes through
 * SelectInBackground. Groups are selected first, and their children are then fetched right away,
 * fetched when a group asks for them, or read from the same cursor when the whole tree is selected
 * at once. The mode and children mode are plain ints, and the empty hooks are for subclasses to
 * override.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlflexible.BZExpandableHeaders;
import bme.database.sqlobjects.Profile;

import java.util.ArrayList;

public class BZExpandableItems extends BZExpandableHeaders {

    private int mMode;
    private int mChildrensMode;
    /**
     * Prototype group and prototype child collection are each created on first need and then kept.
     * They are used only when the list is empty or the first group has no children.
     */
    private BZExpandableItem<?> mDummyGroup;
    private BZObjects mDummyChilds;
    private long mProfileCurrencyId;
    private long mMasterId;
    /**
     * When true, children come from the same cursor as their groups, down to mTreeLevels.
     * Otherwise SelectInBackground loads them per group, either now or on demand depending on
     * mSelectRecursiveOnDemand.
     */
    private boolean mSelectTreeAtOnce;
    private boolean mSelectRecursiveOnDemand;
    /**
     * Number of levels read in one pass. With the default 2, only level 0 reads children from the
     * cursor.
     */
    private int mTreeLevels = 2;
    private int mLevel;

    public BZExpandableItems() {
        super();
    }

    public BZExpandableItems(String tableName) {
        super(tableName);
    }

    public long getProfileCurrencyId(DatabaseHelper dbHelper){
        // Zero means the currency has not been read yet, so a profile whose currency id really is
        // 0 is queried again on every call.
        if (mProfileCurrencyId == 0){
            mProfileCurrencyId = new Profile().getCurrencyId(dbHelper);
        }
        return mProfileCurrencyId;
    }

    @Override
    protected void putCheckedObjects(ArrayList<BZObject> checkedObjects){
        // Walks the groups in order, adding a checked group ahead of its checked children so the
        // output follows the tree. Children are gathered recursively through their own
        // putCheckedObjects.
        for (BZObject obj : mObjects){
            if (obj.getChecked()){
                obj.putToCheckedObjects(checkedObjects);
            }
            if (BZExpandableItem.class.isAssignableFrom(obj.getClass())){
                BZExpandableItem expandableItem = (BZExpandableItem)obj;
                BZObjects childs = expandableItem.getChildren();
                if (childs != null) {
                    childs.putCheckedObjects(checkedObjects);
                }
            }
        }
    }

    @Override
    public String getCheckedIDs(){
        // Builds a comma list of group and child ids in tree order. For example, group 3 checked
        // with its children 8 and 9 checked gives "3,8,9". An empty child string is skipped, so no
        // empty entry or doubled comma appears.
        StringBuilder item_ids = new StringBuilder();
        for (BZObject obj : mObjects){
            if (obj.getChecked()){
                if (item_ids.length() > 0) {
                    item_ids.append(",");
                }
                item_ids.append(obj.getID());
            }
            if (BZExpandableItem.class.isAssignableFrom(obj.getClass())) {
                BZExpandableItem headerObject = (BZExpandableItem)obj;
                BZObjects childs = headerObject.getChildren();
                if (childs != null) {
                    String checkedID = childs.getCheckedIDs();
                    if (!checkedID.isEmpty()) {
                        if (item_ids.length() > 0) {
                            item_ids.append(",");
                        }
                        item_ids.append(checkedID);
                    }
                }
            }
        }
        return item_ids.toString();
    }

    @Override
    public int getCheckedCount() {
        int count = 0;
        // A group's own check is counted only when it is a BZExpandableItem whose child collection
        // is non-null. Any other object adds nothing.
        for (BZObject obj : mObjects) {
            if (BZExpandableItem.class.isAssignableFrom(obj.getClass())) {
                BZExpandableItem headerObject = (BZExpandableItem) obj;
                BZNamedObjects child = headerObject.getChildren();
                if (child != null) {
                    count += child.getCheckedCount();
                    if (obj.getChecked()){
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public int getChildrenCount(){
        int count = 0;
        // Every object must be a BZExpandableItem with non-null children, otherwise the cast or
        // the call fails.
        for (BZObject obj : mObjects) {
            count += (((BZExpandableItem)obj).getChildren().getCount());
        }
        return count;
    }

    private BZExpandableItem<?> getDummyGroupObject(){
        // The first real group serves as the prototype when there is one. Only an empty list falls
        // back to createObject, whose result must also be a BZExpandableItem.
        if (mObjects.size() > 0) {
            return (BZExpandableItem<?>)mObjects.get(0);
        }
        if (mDummyGroup == null) {
            mDummyGroup = (BZExpandableItem<?>) createObject();
        }

        return mDummyGroup;
    }

    public BZObjects instaniateChildren(){
        return getDummyGroupObject().instaniateChildren();
    }

    public BZObjects getDummyChildsObject(){
        BZExpandableItem<?> item = getDummyGroupObject();
        // The first group's real children are preferred. If that group has no children, a
        // collection is instantiated from it once and cached in mDummyChilds.
        if (item.getChildren().getCount() > 0){
            return item.getChildren();
        }else {
            if (mDummyChilds == null) {
                mDummyChilds = item.instaniateChildren();
            }
            return mDummyChilds;
        }
    }

    public String getChildsClassName(){
        return getDummyChildsObject().getObjectClassName();
    }


    /**
     * Переключает отметку дочернего объекта в развёрнутом списке
     *
     * @param groupPosition - Номер группы объекта в списке
     * @param childPosition - Номер объекта в группе
     * @return - Новое состояние отметки или false, если позиция вне списка
     */
    public boolean toggleObject(int groupPosition, int childPosition) {
        // Only upper bounds are checked, so positions must be non-negative. A position past the
        // end changes nothing and returns false.
        if (groupPosition < mObjects.size()) {
            BZExpandableItem<?> headerObject = (BZExpandableItem<?>) mObjects.get(groupPosition);
            if (childPosition < headerObject.getChildren().getCount()) {
                BZObject obj = headerObject.getChildren().getObject(childPosition);
                obj.setChecked(!obj.getChecked());
                return obj.getChecked();
            }
        }
        return false;
    }

    public boolean isChildrenExchangeable(){
        return getDummyChildsObject().isExchangeable();
    }

    public boolean isChildrenReadOnly(){
        return getDummyChildsObject().isReadOnly();
    }

    public boolean isChildrenMassEditable(){
        return getDummyChildsObject().isMassEditable();
    }

    public boolean deleteCheckedChildren(DatabaseHelper dbHelper) {
        // The id list comes from getCheckedIDs, so it holds checked group ids as well as child
        // ids. The child prototype collection performs the delete.
        return getDummyChildsObject().deleteObjects(dbHelper, getCheckedIDs(), this.getCheckedCount());
    }

    public void setChildrenChecked(BZFlexibleExpandableAdapter piChangeDataListener, boolean pbChecked) {
        // Only BZExpandableItem groups are visited, and the groups' own checks are left unchanged.
        // The call recurses whenever a child collection is itself a BZExpandableItems, so every
        // level below is set.
        for (BZObject object : mObjects) {
            if (BZExpandableItem.class.isAssignableFrom(object.getClass())) {
                BZExpandableItem item = (BZExpandableItem)object;
                BZObjects child = item.getChildren();
                child.setObjectsChecked(piChangeDataListener, pbChecked);

                if (BZExpandableItems.class.isAssignableFrom(child.getClass())) {
                    ((BZExpandableItems)child).setChildrenChecked(piChangeDataListener, pbChecked);
                }
            }
        }
    }

    public void setChildrenChecked(boolean pbChecked) {
        // Unlike the adapter overload, this casts every object without a type check, so all of
        // them must be BZExpandableItem.
        for (BZObject object : mObjects) {
            BZExpandableItem item = (BZExpandableItem)object;
            BZObjects child = item.getChildren();
            child.setObjectsChecked(pbChecked);

            if (BZExpandableItems.class.isAssignableFrom(child.getClass())) {
                ((BZExpandableItems)child).setChildrenChecked(pbChecked);
            }
        }
    }

    public void afterGetCondition(BZFilters filter){
    }

    public void beforeGetCondition(BZFilters filter){
    }

    protected void afterModeChanged(BZExpandableListAdapter listAdapter, int mode){
    }

    protected int getDefaultMode(){
        return 0;
    }
    protected int getDefaultChildrensMode(){
        return 0;
    }
    public void setDefaultModes(){
        // setMode fires afterModeChanged with a null adapter when the mode actually changes. The
        // children mode is assigned directly and triggers no hook.
        setMode(getDefaultMode());
        mChildrensMode = getDefaultChildrensMode();
    }

    public void setMode(int mode){
        // The hook runs only on a real change, so setting the same mode again does nothing.
        if (mMode != mode) {
            mMode = mode;
            afterModeChanged(null, mode);
        }
    }

    public void setMode(BZExpandableListAdapter listAdapter, int mode){
        if (mMode != mode) {
            mMode = mode;
            afterModeChanged(listAdapter, mode);
            // The refresh runs after the hook, so the adapter reloads with whatever the hook
            // changed. listAdapter must be non-null when the mode differs.
            listAdapter.refreshData();
        }
    }

    public int getMode(){
        return mMode;
    }
    public int getChildrensMode(){
        return mChildrensMode;
    }
    public void setChildrensMode(int mode){
        mChildrensMode = mode;
    }
    public boolean isListViewSettingsSupported(){
        return true;
    }
    public boolean isRangeSelectionSupported(){
        return true;
    }

    public void initializeFilter(Context context, BZFilters filter, BZFilters childsFilters, boolean isSubMode) {
        BZObjects childs = getDummyChildsObject();
        // A prototype child made by the child collection drives the filter setup. If createObject
        // returns null, setup is skipped.
        BZObject obj = childs.createObject();
        if (obj != null) {
            filter.initializeFilter(context, obj, childs, childsFilters, isSubMode);
        }
    }

    public boolean isStoringSettingsInPreferenceSupported(){
        return false;
    }

    public int getEmptyResourceId(){
        return -1;
    }
    public int getEmptyDescriptionResourceId(){
        return -1;
    }

    public boolean setupEmptyView(Context context, View EmptyView){
        return false;
    }

    public boolean applyDefaultFilterState(BZFilter bzFilter){
        return false;
    }

    public void onReadyGetCondition(StringBuilder sWhereClause, BZFilters filter){
    }

    public void onGroupLongClick(Activity activity, View rootView, BZFilters mFilter, BZExpandableItems mObjects, BZExpandableItem itemGroup) {
    }

    public void onChildClick(Activity activity, View rootView, BZFilters mFilter, BZExpandableItems mObjects, BZExpandableItem itemGroup, BZExpandableItem itemChild) {
    }

    public void onChildLongClick(Activity activity, View rootView, BZFilters mFilter, BZExpandableItems mObjects, BZExpandableItem itemGroup, BZExpandableItem itemChild) {
        // The default long click on a child flips its check. Subclasses can override this.
        itemChild.setChecked(!itemChild.getChecked());
    }

    @Override
    public void sortByName(){
        super.sortByName();
        // Groups are sorted first, then the children within each group. Every object must be a
        // BZExpandableItem.
        for (BZObject object : this.getObjects()) {
            BZExpandableItem group = (BZExpandableItem)object;
            group.getChildren().sortByName();
        }
    }

    /**
     * The separator goes between groups, and each group's names follow the group name and ": "
     * when withParentNames is set. With groups A{x} and B{y} and separator "; ", the result is
     * "x; y", or "A: x; B: y" with parent names.
     */
    public String getChildrenNames(int direction, boolean withParentNames, String separator){
        StringBuilder sNames = new StringBuilder();
        for(BZObject object : this.getObjects()){
            if (sNames.length() > 0) {
                sNames.append(separator);
            }
            if (withParentNames){
                sNames.append(((BZNamedObject)object).getName());
                sNames.append(": ");
            }
            sNames.append(((BZExpandableItem)object).getChildren().getNames(direction));
        }
        return sNames.toString();
    }

    public void setMasterId(long masterId) {
        mMasterId = masterId;
    }

    public long getMasterId() {
        return mMasterId;
    }

    @Override
    public void actionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters filter){
        // The action is forwarded to the child prototype collection, so it acts on the child type
        // rather than on the groups.
        BZObjects childs = getDummyChildsObject();
        if (childs != null) {
            childs.actionButtonClick(context, dbHelper, filter);
        }
    }

    @Override
    protected void SelectInBackground(DatabaseHelper dbHelper, final BZEditable parentObject, String queryID, String customConditions, String[] arguments, Boolean must_nested){
        super.SelectInBackground(dbHelper, parentObject, queryID, customConditions, arguments, must_nested);
        // Children are fetched here only when the tree was not already read in one pass.
        // parentObject is cast to BZFilters, so it must be one or null.
        if (!mSelectTreeAtOnce) {
            for (BZObject obj : getBackgroundObjects()) {
                final BZExpandableItem entity = (BZExpandableItem)obj;
                if (mSelectRecursiveOnDemand) {
                    // In on-demand mode, each group gets a listener that loads its children later,
                    // when asked, using this collection and the same query id and conditions.
                    entity.setOnSelectChildren(new BZExpandableItem.onSelectChildrenListener() {
                        @Override
                        public void selectChildren(BZExpandableItem expandableItem) {
                            expandableItem.selectChildren(dbHelper, BZExpandableItems.this, (BZFilters) parentObject, queryID, customConditions);
                        }
                    });
                }else{
                    // Otherwise each group loaded in the background selects its children right
                    // away.
                    entity.selectChildren(dbHelper, this, (BZFilters) parentObject, queryID, customConditions);
                }
            }
        }
    }

    @Override
    protected void addChildFromResultSet(BZObject object, Cursor cursor, DatabaseHelper dbHelper, String idField, Boolean useAlias) {
        // Children are read from the current cursor row only in tree-at-once mode and only above
        // the last level. For example, with mTreeLevels 3, levels 0 and 1 read children and level
        // 2 does not. The mapping listener is passed down so that children map rows the same way.
        if (mSelectTreeAtOnce && (mLevel < mTreeLevels-1)) {
            if (getObjectMappingListener() != null) {
                ((BZExpandableItem) object).getChildren().setObjectMappingListener(getObjectMappingListener());
            }
            ((BZExpandableItem)object).addChildFromResultSet(cursor, dbHelper, idField, useAlias, mChildrensMode, mSelectTreeAtOnce, mLevel);
        }
    }

    public ArrayList<BZObject> getBackgroundObjects(){
        return mBackgroundObjects;
    }

    public boolean getSelectTreeAtOnce(){
        return mSelectTreeAtOnce;
    }

    public void setSelectTreeAtOnce(boolean value){
        mSelectTreeAtOnce = value;
        if (mSelectTreeAtOnce) {
            // The listener is installed only when turning this mode on. Setting false keeps any
            // listener already set.
            this.setObjectMappingListener(new BZObjectMappingListener() {
                @Override
                public void onMap(BZObject object, Cursor cursor, DatabaseHelper dbHelper, boolean zero_caption) {
                    if (object.getSelectAsNamedObjectOnTreeAtOnce()) {
                        object.setAsNamedObjectFromResultSet(cursor);
                    } else {
                        // Objects not flagged for named reading get a named read at level 0 and a
                        // full object read at deeper levels.
                        if (mLevel == 0) {
                            object.setAsNamedObjectFromResultSet(cursor);
                        } else {
                            object.setAsObjectFromResultSet(cursor, dbHelper, zero_caption);
                        }
                    }
                }

                @Override
                public void onMapNested(BZObject object, DatabaseHelper dbHelper, String idField, BZObject nestedObject, long id, boolean zero_caption) {
                    // Nested objects receive only their id; no other row data is read for them.
                    nestedObject.setID(id);
                }
            });
        }
    }

    public void setSelectRecursiveOnDemand(boolean value){
        mSelectRecursiveOnDemand = value;
    }

    @Override
    protected void afterNewObjectWhenReadingFromResultSet(BZObject object){
        // For a BZIconObject, this table name makes its icon columns Secondary_Icon and
        // Secondary_IconColor.
        if (mSelectTreeAtOnce && mChildrensMode == 0) {
            object.setTableName("Secondary");
        }
    }

    public void setLevel(int value){
        mLevel = value;
    }

    public int getTreeLevels(){
        return mTreeLevels;
    }

    public void setTreeLevels(int value){
        mTreeLevels = value;
    }

    public int getLevel(){return mLevel;}
}
