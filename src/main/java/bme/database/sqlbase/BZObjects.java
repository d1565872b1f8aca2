/*
 * Keeps an in-memory list of records from one table, each a BZObject, and loads, edits, saves,
 * deletes and exports that list. Loading builds a SELECT from the table name or from a query
 * listener and runs it through the app's content provider or a raw SQLiteDatabase. Each cursor row
 * becomes an object made by reflection from this collection's class name minus its last character.
 * Before each load the checked IDs and per-object states are read from the current list and put
 * back onto new objects with matching IDs, and empty protected hooks mark each step for
 * subclasses. When a data loader is attached, rows go into separate background lists that replace
 * the visible ones only when completeBackgroundSelection is called.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZDataLoader;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Action;
import bme.database.sqlobjects.Event;
import bme.ui.preferences.AppPreferences;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@SuppressWarnings({"MagicNumber", "UnusedParameters"})
@Root
public class BZObjects extends BZEditables {

    // Query type that the getObjects and getSimpleObjects overloads without a type argument pass
    // down to getSelectQuery and the select hooks.
    public static String QUERY_DEFAULT = "";
    public static String QUERY_OBJECTS = "QUERY_OBJECTS";

    // The Simple XML framework serializes this as an element list. Every lookup, count, save and
    // export walks it, and the selects either clear and refill it or swap it in from
    // mBackgroundObjects.
    @ElementList
    protected ArrayList<BZObject> mObjects = new ArrayList<>();
    // Index from ID to object, kept only while mUseDistinctIds is true, and read by getObjectByID
    // in that mode. Only add(BZObject), add(int, BZObject) and the selects write to it. Objects
    // appended by addUnique, addUniqueAndChecked, add(BZObjects, false), addEmptyObjects or set
    // are therefore not in it.
    private Hashtable<Long, BZObject> mHashedObjects = new Hashtable<>();
    protected String mTableName;
    protected String mIdFieldName;

    // When true, a row whose ID already has an object is merged into that object through
    // addChildFromResultSet instead of creating a new list entry, and ID lookups use the hash
    // table.
    private boolean mUseDistinctIds;

    // IDs that were checked before the last select. restoreCheckedState removes each ID as soon as
    // it re-checks the matching new object.
    private ArrayList<Long> mSavedCheckedIds = new ArrayList<>();

    // When true, addSection is called for each new object just before it is appended, so a
    // subclass can put section entries ahead of it.
    private boolean mAddSections;

    private BZObjectMappingListener mObjectMappingListener;
    private BZObjectsSQLQueryListener mSQLQueryListener;
    private BZObjectsQuerySelectingListener mSQLQuerySelectingListener;
    private ISQLQueryCustomFilterListener mCustomFilterListener;

    // Column positions cached from the first cursor read and shared by getObjectIdFromResultSet
    // and getObjectFromResultSet. Its type comes from getColumnsIndexesInstance, so a subclass can
    // supply a wider index set.
    private BZCursorColumnsIndexes mCursorColumnsIndexes;

    // Set once prepareObjectConstructors has run, so the reflective constructor lookup happens
    // only on the first createObject call. A constructor field stays null when the object class
    // has no such public constructor.
    private boolean mConstructorsPrepared;
    private Constructor<?> mObjectBooleanConstructor;
    private Constructor<?> mObjectConstructor;

    // When true, getCursor also runs EXPLAIN QUERY PLAN on the same statement and logs each plan
    // row under the SQL tag.
    private boolean mExplainQuery;

    // When non-null, Select takes the background path. The loader's restart flag (background path)
    // or cancel flag (UI path) ends the row loop early.
    private BZDataLoader mDataLoadingTask;
    // Lists filled by SelectInBackground. They are kept apart from mObjects so the visible list
    // stays unchanged until completeBackgroundSelection swaps them in.
    protected ArrayList<BZObject> mBackgroundObjects;
    private Hashtable<Long, BZObject> mBackgroundHashedObjects;

// --------------------------- CONSTRUCTORS ---------------------------

    public BZObjects() {
        // Leaves mTableName and mIdFieldName null. Until setTableName runs, queries built from
        // them contain the word null as the table and column names.
        mUseDistinctIds = false;
        // This overridable method is called from the constructor, before a subclass's own field
        // initializers have run, so an override must not depend on those fields.
        mCursorColumnsIndexes = getColumnsIndexesInstance();
        mConstructorsPrepared = false;
    }

    public BZObjects(final String tablename) {
        setTableName(tablename);
        mUseDistinctIds = false;
        mCursorColumnsIndexes = getColumnsIndexesInstance();
        mConstructorsPrepared = false;
    }

// ------------------------ OVERRIDABLE METHODS ------------------------

    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZObjectIndexes();
    }

    protected void setTableName(final String table) {
        mTableName = table;
        // Derives the key column by appending _ID, e.g. table Accounts gives Accounts_ID. A null
        // table throws NullPointerException here.
        mIdFieldName = mTableName.concat("_ID");
    }

    public String getCreateTableQuery() {
        // For table Accounts this gives CREATE TABLE `Accounts`(Accounts_ID INTEGER NOT NULL
        // PRIMARY KEY AUTOINCREMENT ), which has only the key column.
        return "CREATE TABLE `" + mTableName + "`(" + mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT )";
    }

    // override to handle saved object state (expanded etc.)
    protected void clearObjectsStatesBeforeSelect() {
    }

    // override to handle saved object state (expanded etc.)
    protected void saveObjectStatesBeforeSelect(final BZObject object) {
    }

    // override to handle saved object state (expanded etc.)
    protected void restoreObjectStatesAfterSelect(final BZObject object) {
    }

    // No-op hook. The UI and background selects call it, only while mAddSections is true, with the
    // list being filled and the object about to be appended to it.
    protected void addSection(final ArrayList<BZObject> objects, final BZObject object) {
    }

    // Returns the given table name unchanged and ignores fieldName.
    public String getVirtualField(final String fieldName, final String tableName) {
        return tableName;
    }

    @SuppressWarnings("MethodMayBeStatic")
    public BZFilters getMasterFilters(final BZObject masterObject, final BZFilters contextFilter) {
        // Returns a new empty BZFilters when no context filter is given; the master object is not
        // used here.
        return (contextFilter == null) ? new BZFilters() : contextFilter;
    }

    public String getMastersClassName() {
        // Null means this collection declares no master collection class.
        return null;
    }

    public boolean isSectionsSupportedForFlexAdapter() {
        return false;
    }

    public boolean isExchangeable() {
        return false;
    }

    public int getTitleId() {
        return R.string.bz_objects;
    }

    public void createTriggers(final SQLiteDatabase database) {
    }

    public void dropTriggers(final SQLiteDatabase database) {
    }

    // Hook that may rewrite the comma-separated ID list before deleteObjects puts it into its IN
    // clause. The returned string is also the one split for the delete log; the default returns it
    // unchanged.
    protected String beforeDeleteObjects(final DatabaseHelper dbsource, final String ids, final int allChecked) {
        return ids;
    }

    // Called by getObjectFromResultSet right after the row's values have been mapped onto the
    // object.
    protected void afterSetObjectFromResultSet(final DatabaseHelper dbsource, final BZObject object) {
    }

    // Called right after the reflective constructor, before the column indexes are cached or the
    // mapping listener is attached.
    protected void afterNewObjectWhenReadingFromResultSet(final BZObject object) {
    }

    // Called just before setObjectFromResultSet maps the current row onto the object.
    protected void beforeSetObjectFromResultSet(final DatabaseHelper dbsource, final BZObject object) {
    }

    // Called at the end of deleteObjects with the final result, including when an exception was
    // caught.
    protected void afterDelete(final DatabaseHelper dbsource, final boolean successfullyDone) {
    }

    // Both DatabaseHelper selects call this after the old states are saved, and the UI select
    // calls it after the list is cleared, but before the first row is read. The SQLiteDatabase
    // select never calls it.
    protected void beforeSelect(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                                final String filterCondition, final String[] filterParams,
                                final Boolean loadChildren) {
    }

    protected void closeDatabase(final Context context) {
    }

    // Called after a DatabaseHelper select or getRecordsCount closes its cursor. The default does
    // nothing, so no connection is closed unless a subclass does it.
    protected void closeDatabase(final DatabaseHelper database) {
    }

    // Called at the end of both DatabaseHelper selects, also when the query was null, the cursor
    // was null or an exception was caught.
    protected void afterSelect(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                               final String filterCondition, final String[] filterParams,
                               final Boolean loadChildren) {
    }

    // Called once by save(DatabaseHelper) and saveChecked, after all objects have been saved.
    public void afterSave(final DatabaseHelper database) {
    }

    // Called by the DatabaseHelper selects when the cursor is non-null, before any state is saved
    // from the current list.
    protected void beforeGetObjectsFromResultSet() {
    }

    // Called by addEmptyObjects after any bundle values are applied and before the object is
    // appended.
    protected void beforeAddEmptyObject(final BZObject object, final Bundle parentBundle) {
    }

    // Called for every row that creates a new object and for every row merged into an existing
    // object under distinct IDs, so a subclass can collect a parent's child rows.
    protected void addChildFromResultSet(final BZObject object, final Cursor cursor,
                                         @SuppressWarnings("unused") final DatabaseHelper dbsource,
                                         @SuppressWarnings("unused") final String queryType,
                                         @SuppressWarnings("unused") final Boolean loadChildren) {
    }

    public void onCreateActionMode(final ActionMode mode, final Menu menu) {
    }

    public void onActionItemClicked(final Context context, final ActionMode mode, final MenuItem menuItem,
                                    final int mItemsActionsResource) {
    }

    public void afterAdapterChanged(Context context) {
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public boolean getExplainQuery() {
        return mExplainQuery;
    }

    public void setExplainQuery(final boolean explainQuery) {
        mExplainQuery = explainQuery;
    }

// -------------------------- OTHER METHODS --------------------------

    protected void saveObjectsStatesBeforeSelect() {
        // Clears the saved state and then offers each current object to
        // saveObjectStatesBeforeSelect. When the list is empty, nothing is cleared and earlier
        // saved state is kept.
        if (!mObjects.isEmpty()) {
            clearObjectsStatesBeforeSelect();
            for (final BZObject object : mObjects) {
                saveObjectStatesBeforeSelect(object);
            }
        }
    }

    // Must run before the list is cleared or replaced, because it reads the checked flags of the
    // current objects. The previous saved IDs are discarded only when the list is non-empty.
    private void saveCheckedStates() {
        if (!mObjects.isEmpty()) {
            mSavedCheckedIds.clear();
            for (final BZObject object : mObjects) {
                if (object.getChecked()) {
                    mSavedCheckedIds.add(object.getID());
                }
            }
        }
    }

    // Re-checks the new object if its ID was checked before the select, then drops that ID so each
    // saved ID checks at most one object. For example, saved [4, 9] and a new object with ID 9
    // leaves [4]. The break right after remove ends the loop before the iterator touches the
    // changed list.
    private void restoreCheckedState(final BZObject object) {
        for (final Long id : mSavedCheckedIds) {
            if (object.getID() == id) {
                object.setChecked(true);
                mSavedCheckedIds.remove(id);
                break;
            }
        }
    }

    // Queries the content provider at the table's path under the provider's base URI, with
    // selectQuery as the selection, filterParams as the arguments and an empty sort order. The
    // caller must close the returned cursor.
    public Cursor getCursor(final Context context, final String selectQuery, final String[] filterParams) {
        final Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
        ContentResolver mContentResolver = context.getContentResolver();
        final Cursor resultset = mContentResolver.query(uri, filterParams, selectQuery, filterParams, "");

        // The plan text is read from column 3, which holds the detail of each row in SQLite's
        // EXPLAIN QUERY PLAN output. The plan cursor is closed here, while the data cursor is
        // returned open.
        if (mExplainQuery) {
            Log.d("SQL", "SQL QUERY PLAN AND TABLE INDEXING: " + selectQuery);
            final Cursor planResultset = mContentResolver.query(uri, filterParams,
                    "EXPLAIN QUERY PLAN " + selectQuery, filterParams, "");
            if (planResultset.moveToFirst()) {
                do {
                    final String s = planResultset.getString(3);
                    Log.d("SQL", s);

                } while (planResultset.moveToNext());
            }
            planResultset.close();
        }

        return resultset;
    }

    // Works like the Context variant, but takes the resolver from the helper's context and asks
    // for all columns with a null projection. The DatabaseHelper selects use this variant.
    protected Cursor getCursor(final DatabaseHelper database, final String selectQuery, final String[] filterParams) {
        Cursor resultset;
        final Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
        ContentResolver mContentResolver = database.getContext().getContentResolver();
        resultset = mContentResolver.query(uri, null, selectQuery, filterParams, "");

        if (mExplainQuery) {
            Log.d("SQL", "SQL QUERY PLAN AND TABLE INDEXING: " + selectQuery);
            final Cursor planResultset = mContentResolver.query(uri, filterParams,
                    "EXPLAIN QUERY PLAN " + selectQuery, filterParams, "");
            if (planResultset.moveToFirst()) {
                do {
                    final String s = planResultset.getString(3);
                    Log.d("SQL", s);

                } while (planResultset.moveToNext());
            }
            planResultset.close();
        }

        return resultset;
    }

    private void Select(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                        final String filterCondition, final Boolean loadChildren) {
        // Runs the select with an empty selection-argument array.
        Select(dbsource, master, queryType, filterCondition, new String[0], loadChildren);
    }

    // Attaching a loader sends every later DatabaseHelper select down the background path; passing
    // null returns to the UI path.
    public void setDataLoadingTask(final BZDataLoader dataLoadingTask) {
        mDataLoadingTask = dataLoadingTask;
    }

    // Swaps the lists built by SelectInBackground into place and does nothing if no background
    // select has run. After the swap, mObjects and mBackgroundObjects refer to the same list. The
    // next background select allocates new lists.
    public void completeBackgroundSelection() {
        if (mBackgroundObjects != null) {
            mObjects = mBackgroundObjects;
            mHashedObjects = mBackgroundHashedObjects;
        }
    }

    // Looks up an already built background object for the row's ID. The first call only creates
    // the empty table and returns null without reading the row. getObjectIdFromResultSet yields -1
    // when the cached ID position is negative.
    public BZObject getHashedObject(final Cursor resultset) {
        BZObject result = null;

        if (mBackgroundHashedObjects == null) {
            mBackgroundHashedObjects = new Hashtable<>();
        } else {
            final long id = getObjectIdFromResultSet(resultset);
            result = mBackgroundHashedObjects.get(id);
        }
        return result;
    }

    // Indexes the object by ID in the background table, creating the table on first use. An
    // existing entry with the same ID is replaced.
    public void putHashedObject(final BZObject object) {
        if (mBackgroundHashedObjects == null) {
            mBackgroundHashedObjects = new Hashtable<>();
        }
        mBackgroundHashedObjects.put(object.getID(), object);
    }

    // Builds into new background lists instead of mObjects, so the shown list stays intact while
    // the loader runs, yet saved states and checks are still read from mObjects. The query comes
    // from getSelectQuery unless a query listener is set, in which case the listener's result is
    // used even if it is null.
    @SuppressWarnings("unused")
    protected void SelectInBackground(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                                      final String filterCondition, final String[] filterParams,
                                      final Boolean loadChildren) {
        final String selectQuery;
        if (mSQLQueryListener == null) {
            selectQuery = getSelectQuery(dbsource, master, queryType, filterCondition);
        } else {
            selectQuery = buildSelectQuery(filterCondition);
        }

        // The lists are allocated before the null-query check, so a null query or a failed read
        // still leaves completeBackgroundSelection empty lists to swap in.
        mBackgroundObjects = new ArrayList<>();
        mBackgroundHashedObjects = new Hashtable<>();
        if (selectQuery != null) {
            try {
                final Cursor sqlResultset = getCursor(dbsource, selectQuery, filterParams);

                if (sqlResultset != null) {
                    beforeGetObjectsFromResultSet();
                    saveObjectsStatesBeforeSelect();
                    saveCheckedStates();

                    beforeSelect(dbsource, master, queryType, filterCondition, filterParams, loadChildren);

                    if (sqlResultset.moveToFirst()) {
                        do {
                            // A restart request from the loader stops reading further rows. Rows
                            // already read stay in the background lists, and the cursor is still
                            // closed below.
                            if ((mDataLoadingTask != null) && mDataLoadingTask.getRestartRestartRequired()) {
                                break;
                            }

                            BZObject newObject = null;
                            BZObject existableObject = null;
                            boolean newObjectDetected = true;

                            // Duplicate detection looks in the background table, because mObjects
                            // still holds the previous result at this point.
                            if (mUseDistinctIds) {
                                final long id = getObjectIdFromResultSet(sqlResultset);
                                existableObject = mBackgroundHashedObjects.get(id);
                                newObjectDetected = (existableObject == null);
                            }

                            // The custom filter has the final say: it receives the distinct-ID
                            // verdict and returns whether the row starts a new object. Returning
                            // false skips a row with no existing object but still merges a row
                            // that has one. Returning true for a duplicate ID builds a second
                            // object, which then replaces the first in the table.
                            if (mCustomFilterListener != null) {
                                newObjectDetected = mCustomFilterListener.filterRecord(sqlResultset, newObjectDetected);
                            }

                            if (newObjectDetected) {
                                newObject = getObjectFromResultSet(sqlResultset, dbsource, queryType, loadChildren);
                                addChildFromResultSet(newObject, sqlResultset, dbsource, queryType, loadChildren);
                            } else if (existableObject != null) {
                                addChildFromResultSet(existableObject, sqlResultset, dbsource, queryType, loadChildren);
                            }

                            // Only newly built objects are appended; rows merged into an existing
                            // object add nothing to the list.
                            if (newObject != null) {
                                if (mAddSections) {
                                    addSection(mBackgroundObjects, newObject);
                                }

                                mBackgroundObjects.add(newObject);
                                if (mUseDistinctIds) {
                                    mBackgroundHashedObjects.put(newObject.getID(), newObject);
                                }

                                // Checks and per-object states are restored by ID, from what was
                                // saved from the previous list, after the object has been added.
                                restoreCheckedState(newObject);
                                restoreObjectStatesAfterSelect(newObject);
                            }
                        }
                        while (sqlResultset.moveToNext());
                    }
                    sqlResultset.close();
                    closeDatabase(dbsource);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("SelectQuery for BZObject is null");
        }
        afterSelect(dbsource, master, queryType, filterCondition, filterParams, loadChildren);
    }

    // Takes the background path whenever a data loader is attached; otherwise it fills mObjects
    // directly.
    private void Select(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                        final String filterCondition, final String[] filterParams,
                        final Boolean loadChildren) {
        if (mDataLoadingTask != null) {
            SelectInBackground(dbsource, master, queryType, filterCondition, filterParams, loadChildren);
        } else {
            SelectInUIThread(dbsource, master, queryType, filterCondition, filterParams, loadChildren);
        }
    }

    // The list and its hash table are cleared only after a non-null cursor is obtained and the old
    // states are saved. A null query or null cursor therefore leaves the previous list in place.
    private void SelectInUIThread(final DatabaseHelper dbsource, final BZEditable master, final String queryType,
                                  final String filterCondition, final String[] filterParams,
                                  final Boolean loadChildren) {
        final String selectQuery;
        if (mSQLQueryListener == null) {
            selectQuery = getSelectQuery(dbsource, master, queryType, filterCondition);
        } else {
            selectQuery = buildSelectQuery(filterCondition);
        }

        if (selectQuery != null) {
            try {
                final Cursor sqlResultset = getCursor(dbsource, selectQuery, filterParams);

                if (sqlResultset != null) {
                    beforeGetObjectsFromResultSet();
                    saveObjectsStatesBeforeSelect();
                    saveCheckedStates();
                    mHashedObjects.clear();
                    mObjects.clear();

                    beforeSelect(dbsource, master, queryType, filterCondition, filterParams, loadChildren);

                    if (sqlResultset.moveToFirst()) {
                        do {
                            // This loop checks the loader's cancel flag rather than its restart
                            // flag. Without a loader, nothing ends the loop early.
                            if ((mDataLoadingTask != null) && mDataLoadingTask.isCancelled()) {
                                break;
                            }

                            BZObject newObject = null;
                            BZObject existableObject = null;
                            boolean newObjectDetected = true;

                            if (mUseDistinctIds) {
                                final long id = getObjectIdFromResultSet(sqlResultset);
                                // In distinct mode getObjectByID reads mHashedObjects, which was
                                // cleared above and is refilled as new objects are added below.
                                existableObject = getObjectByID(id);
                                newObjectDetected = (existableObject == null);
                            }

                            if (mCustomFilterListener != null) {
                                newObjectDetected = mCustomFilterListener.filterRecord(sqlResultset, newObjectDetected);
                            }

                            if (newObjectDetected) {
                                newObject = getObjectFromResultSet(sqlResultset, dbsource, queryType, loadChildren);
                                addChildFromResultSet(newObject, sqlResultset, dbsource, queryType, loadChildren);
                            } else if (existableObject != null) {
                                addChildFromResultSet(existableObject, sqlResultset, dbsource, queryType, loadChildren);
                            }

                            if (newObject != null) {
                                if (mAddSections) {
                                    addSection(mObjects, newObject);
                                }

                                mObjects.add(newObject);
                                if (mUseDistinctIds) {
                                    mHashedObjects.put(newObject.getID(), newObject);
                                }

                                restoreCheckedState(newObject);
                                restoreObjectStatesAfterSelect(newObject);
                            }
                        }
                        while (sqlResultset.moveToNext());
                    }
                    sqlResultset.close();
                    closeDatabase(dbsource);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("SelectQuery for BZObject is null");
        }
        afterSelect(dbsource, master, queryType, filterCondition, filterParams, loadChildren);
    }

    // Path for a raw database handle: no selection arguments, no beforeSelect or afterSelect, no
    // sections and no child merging, and getSelectQuery receives a null helper. Each row is built
    // into an object first and only then checked for a duplicate ID, so a duplicate row is built
    // and then discarded.
    private void Select(final SQLiteDatabase dbsource, final BZEditable master, final String queryType,
                        final String filterCondition, final Boolean loadChildren) {
        final String selectQuery;
        if (mSQLQueryListener == null) {
            selectQuery = getSelectQuery(null, master, queryType, filterCondition);
        } else {
            selectQuery = buildSelectQuery(filterCondition);
        }

        if (selectQuery != null) {
            // A null database handle leaves the list and the saved states unchanged.
            if (dbsource != null) {
                try {
                    final Cursor sqlResultset = dbsource.rawQuery(selectQuery, new String[0]);
                    saveObjectsStatesBeforeSelect();
                    saveCheckedStates();
                    mHashedObjects.clear();
                    mObjects.clear();

                    if (sqlResultset.moveToFirst()) {
                        do {
                            final BZObject newObject =
                                    getObjectFromResultSet(sqlResultset, null, queryType, loadChildren);
                            if (newObject != null) {
                                boolean newObjectDetected = true;

                                if (mUseDistinctIds) {
                                    newObjectDetected = (getObjectByID(newObject.getID()) == null);
                                }

                                if (mCustomFilterListener != null) {
                                    newObjectDetected =
                                            mCustomFilterListener.filterRecord(sqlResultset, newObjectDetected);
                                }

                                if (newObjectDetected) {
                                    mObjects.add(newObject);
                                    if (mUseDistinctIds) {
                                        mHashedObjects.put(newObject.getID(), newObject);
                                    }

                                    restoreCheckedState(newObject);
                                    restoreObjectStatesAfterSelect(newObject);
                                }
                            }
                        }
                        while (sqlResultset.moveToNext());
                    }
                    sqlResultset.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.out.println("SelectQuery for BZObject is null");
        }
    }

    // With useDistinctID, objects go through add(BZObject), which indexes them only while
    // mUseDistinctIds is on. Otherwise they are appended to the list alone. The same object
    // references are shared with the source collection.
    public void add(final BZObjects objects, final boolean useDistinctID) {
        for (final BZObject o : objects.getObjects()) {
            if (useDistinctID) {
                add(o);
            } else {
                mObjects.add(o);
            }
        }
    }

    // Appends only source objects whose ID getObjectByID does not already find. They go into the
    // list but not the hash table, so in distinct mode later lookups by ID do not see them.
    public void addUnique(final BZObjects objects) {
        for (final BZObject o : objects.getObjects()) {
            if (getObjectByID(o.getID()) == null) {
                mObjects.add(o);
            }
        }
    }

    // Like addUnique, but takes only the objects that are checked in the source collection.
    public void addUniqueAndChecked(final BZObjects objects) {
        for (final BZObject object : objects.getObjects()) {
            if (object.getChecked() && (getObjectByID(object.getID()) == null)) {
                mObjects.add(object);
            }
        }
    }

    public void add(final BZObject object) {
        mObjects.add(object);
        if (mUseDistinctIds) {
            mHashedObjects.put(object.getID(), object);
        }
    }

    // Inserts at pos and shifts later entries. A pos outside 0 to size throws
    // IndexOutOfBoundsException.
    public void add(final int pos, final BZObject object) {
        mObjects.add(pos, object);
        if (mUseDistinctIds) {
            mHashedObjects.put(object.getID(), object);
        }
    }

    public String getAlias(final String fieldname) {
        return getTableAliasForField(fieldname);
    }

    // Selects only the key column. For example, the filter Closed = 0 gives SELECT Accounts_ID
    // FROM Accounts WHERE Closed = 0. A null or empty filter adds no WHERE clause. The helper,
    // master and query type are not used here.
    protected String getSelectQuery(@SuppressWarnings("unused") final DatabaseHelper dbsource,
                                    @SuppressWarnings("unused") final BZEditable master,
                                    @SuppressWarnings("unused") final String queryType, final String filterCondition) {
        String result;

        result = "SELECT " + mIdFieldName + " FROM " + mTableName;
        if ((filterCondition != null) && !filterCondition.isEmpty()) {
            result += " WHERE " + filterCondition;
        }
        return result;
    }

    protected String getTableAliasForField(@SuppressWarnings("unused") final String fieldname) {
        return "";
    }

    // Returns null when no query listener is set; the selects call it only when one is set.
    protected String buildSelectQuery(final String filterCondition) {
        String result = null;
        if (mSQLQueryListener != null) {
            result = mSQLQueryListener.createSelectQuery(this, filterCondition);
        }
        return result;
    }

    // On the first call the column positions are cached through a throwaway object built without
    // children, and the cache is then reused for later cursors. Returns -1 when the cached ID
    // position is negative.
    protected long getObjectIdFromResultSet(final Cursor resultset) {
        if (!mCursorColumnsIndexes.getInitialized()) {
            final BZObject object = createObject(false);
            object.setCacheForColumnsIndexes(resultset, mCursorColumnsIndexes);
            mCursorColumnsIndexes.setInitialized(true);
        }

        long result = -1;
        // The cast requires the cache from getColumnsIndexesInstance to be a BZObjectIndexes or a
        // subclass of it; any other type throws ClassCastException.
        final BZObjectIndexes indexes = (BZObjectIndexes) mCursorColumnsIndexes;
        if (indexes.ID >= 0) {
            result = resultset.getLong(indexes.ID);
        }
        return result;
    }

    // Builds one object per row in this order: construct with loadChildren, run the after-new
    // hook, cache the column indexes, attach the mapping listener, run the before hook, map the
    // row, run the after hook. If createObject returns null, the next call throws, and the calling
    // select catches and prints that.
    protected BZObject getObjectFromResultSet(final Cursor resultset, final DatabaseHelper dbsource,
                                              @SuppressWarnings("unused") final String queryType,
                                              final Boolean loadChildren) {
        final BZObject object = createObject(loadChildren);
        afterNewObjectWhenReadingFromResultSet(object);

        object.setCacheForColumnsIndexes(resultset, mCursorColumnsIndexes);
        mCursorColumnsIndexes.setInitialized(true);
        object.setObjectMappingListener(mObjectMappingListener);

        beforeSetObjectFromResultSet(dbsource, object);
        object.setObjectFromResultSet(resultset, dbsource, loadChildren);
        afterSetObjectFromResultSet(dbsource, object);

        return object;
    }

    // Returns the live list, so changes made through it bypass the hash table.
    public ArrayList<BZObject> getObjects() {
        return mObjects;
    }

    // Selects all rows with children loaded, through the raw-database path.
    public List<BZObject> getObjects(final SQLiteDatabase db) {
        Select(db, null, "", "", true);
        return mObjects;
    }

    // Each DatabaseHelper overload runs a select and returns mObjects itself. With a data loader
    // attached, the rows go to the background lists, so the returned list still holds the previous
    // result until completeBackgroundSelection.
    public List<BZObject> getObjects(final DatabaseHelper dbsource) {
        Select(dbsource, null, "", "", true);
        return mObjects;
    }

    // selectQuery is used as the WHERE condition handed to getSelectQuery, not as a full
    // statement, and filterParams are bound to its placeholders.
    public List<BZObject> getObjects(final DatabaseHelper dbsource, final String selectQuery,
                                     final String[] filterParams) {
        Select(dbsource, null, QUERY_DEFAULT, selectQuery, filterParams, true);
        return mObjects;
    }

    public List<BZObject> getObjects(final DatabaseHelper dbsource, final String selectQuery) {
        Select(dbsource, null, QUERY_DEFAULT, selectQuery, true);
        return mObjects;
    }

    public List<BZObject> getObjects(final SQLiteDatabase db, final String selectQuery) {
        Select(db, null, QUERY_DEFAULT, selectQuery, true);
        return mObjects;
    }

    public List<BZObject> getObjects(final DatabaseHelper dbsource, final String queryType, final String selectQuery) {
        Select(dbsource, null, queryType, selectQuery, true);
        return mObjects;
    }

    // The getSimpleObjects overloads differ from getObjects only in passing loadChildren false to
    // the constructor and the row mapping.
    public List<BZObject> getSimpleObjects(final DatabaseHelper dbsource, final String selectQuery) {
        Select(dbsource, null, QUERY_DEFAULT, selectQuery, false);
        return mObjects;
    }

    public List<BZObject> getSimpleObjects(final DatabaseHelper dbsource, final String queryType,
                                           final String selectQuery) {
        Select(dbsource, null, queryType, selectQuery, false);
        return mObjects;
    }

    public List<BZObject> getSimpleObjects(final SQLiteDatabase dbsource, final String queryType,
                                           final String selectQuery) {
        Select(dbsource, null, queryType, selectQuery, false);
        return mObjects;
    }

    public List<BZObject> getSimpleObjects(final DatabaseHelper dbsource, final BZEditable master,
                                           final String queryType,
                                           final String filterCondition) {
        Select(dbsource, master, queryType, filterCondition, false);
        return mObjects;
    }

    public List<BZObject> getSimpleObjects(final DatabaseHelper dbsource, final BZEditable master,
                                           final String queryType,
                                           final String filterCondition, final String[] filterParams) {
        Select(dbsource, master, queryType, filterCondition, filterParams, false);
        return mObjects;
    }

    // Walks back from position while the previous object has the same ID and returns the first
    // index of that run. For example, IDs [5, 7, 7, 7] and position 3 give 1, and position 0
    // returns 0. A position out of range throws.
    public int getFirstIndexWithSameID(final int position) {
        int result = position;
        final long id = mObjects.get(position).getID();
        for (int i = position; i > 0; i--) {
            if (id != mObjects.get(i - 1).getID()) {
                break;
            } else {
                result = i - 1;
            }
        }
        return result;
    }

    // Returns null instead of throwing when the index is outside 0 to size-1.
    public BZObject getObject(final int index) {
        BZObject object = null;
        if ((index >= 0) && (index < mObjects.size())) {
            object = mObjects.get(index);
        }
        return object;
    }

    public int getCount() {
        return mObjects.size();
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdFieldName() {
        return mIdFieldName;
    }

    // Matches by reference, unlike getPosition, which matches by ID. Returns -1 when the object is
    // absent.
    public int getIndex(final BZObject object) {
        int i = 0;
        for (final BZObject obj : mObjects) {
            if (obj == object) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int getPosition(final BZObject object) {
        int i = 0;
        for (final BZObject obj : mObjects) {
            if (obj.getID() == object.getID()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int getPositionByID(final long id) {
        int i = 0;
        for (final BZObject object : mObjects) {
            if (object.getID() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // Scans for the first object whose getLinkID equals id; returns -1 when there is none.
    public int getPositionByLinkID(final long id) {
        int i = 0;
        for (final BZObject object : mObjects) {
            if (object.getLinkID() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // With distinct IDs off, scans the list in order and returns the first match. With them on,
    // reads only the hash table, which holds just the objects added through the indexing paths.
    public BZObject getObjectByID(final long id) {
        if (!mUseDistinctIds) {
            for (final BZObject object : mObjects) {
                if (object.getID() == id) {
                    return object;
                }
            }
            return null;
        } else {
            return mHashedObjects.get(id);
        }
    }

    public String getTitle(final Context context) {
        return context.getString(getTitleId());
    }

    // Derives the object class name by dropping the last character of this class's name, e.g.
    // bme.x.Accounts gives bme.x.Account. getObjectClass, the constructors and actionButtonClick
    // all need that name to resolve to a real class.
    public String getObjectClassName() {
        final String fullName = getClass().getName();
        return fullName.substring(0, fullName.length() - 1);
    }

    // Returns true as soon as any object reports at least one modified field; an empty list gives
    // false.
    public boolean getModified() {
        boolean result = false;
        for (final BZObject object : mObjects) {
            if (object.getModifiedFields().size() > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Saves every object through the raw database. Returns the ID of the last object whose ID was
    // 0 or below before saving and positive after, or 0 if there is none. For example, IDs [12, 0,
    // 0] saved as 12, 40 and 41 return 41. Unlike the helper variant, this does not call
    // afterSave.
    public long save(final SQLiteDatabase db) {
        long savedId = 0;
        for (final BZObject object : mObjects) {
            final boolean isNew = object.getID() <= 0;
            object.save(db);
            if (isNew && (object.getID() > 0)) {
                savedId = object.getID();
            }
        }
        return savedId;
    }

    // Uses the same returned-ID rule, passes true as the second save argument, and calls afterSave
    // once at the end.
    public long save(final DatabaseHelper dbsource) {
        long savedId = 0;
        for (final BZObject object : mObjects) {
            final boolean isNew = object.getID() <= 0;
            object.save(dbsource, true);
            if (isNew && (object.getID() > 0)) {
                savedId = object.getID();
            }
        }
        afterSave(dbsource);
        return savedId;
    }

    // Saves only checked objects and leaves the others untouched. afterSave runs even when nothing
    // was checked.
    public long saveChecked(final DatabaseHelper dbsource) {
        long savedId = 0;
        for (final BZObject object : mObjects) {
            final boolean isChecked = object.getChecked();
            if (isChecked) {
                final boolean isNew = object.getID() <= 0;
                object.save(dbsource, true);
                if (isNew && (object.getID() > 0)) {
                    savedId = object.getID();
                }
            }
        }
        afterSave(dbsource);
        return savedId;
    }

    // Deletes the rows whose key is in the comma-separated ID list, through the content provider.
    // Returns true when the provider reports at least allCheckedObjects deleted rows. For example,
    // 3,7,9 with 3 expected gives true when 3 rows go and false when 2 go. Any exception is
    // printed and leaves the result false; afterDelete always runs.
    public boolean deleteObjects(final DatabaseHelper dbhelper, final String condition, final int allCheckedObjects) {
        boolean result = false;
        try {
            final ContentResolver resolver = dbhelper.getContext().getContentResolver();
            final int count;
            final Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
            final String idsCondition = beforeDeleteObjects(dbhelper, condition, allCheckedObjects);
            count = resolver.delete(uri, mIdFieldName + " IN (" + idsCondition + ")", null);

            if (count > 0) {
                // Delete actions are written only when at least one row was removed, one per ID
                // except the literal 0. Each ID must parse as a long for Long.valueOf.
                final String[] ids = idsCondition.split(",");
                for (final String id : ids) {
                    if (!"0".equals(id)) {
                        Action.write(resolver, Action.ACTION_DELETE, getTableName(), Long.valueOf(id));
                    }
                }
            }

            result = (count >= allCheckedObjects);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        afterDelete(dbhelper, result);
        return result;
    }

    // Passes the checked IDs and their count to deleteObjects; with nothing checked, the ID list
    // is an empty string.
    public boolean deleteCheckedObjects(final DatabaseHelper dbsource) {
        return deleteObjects(dbsource, getCheckedIDs(), getCheckedCount());
    }

    // Checks the objects whose IDs appear in the comma-separated list, ignores unknown IDs and
    // never unchecks others. An empty string or a non-numeric element makes Long.valueOf throw
    // NumberFormatException, which is not caught here.
    public void setCheckedIDs(final String ids) {
        final String[] checkedIDs = ids.split(",");
        for (final String id : checkedIDs) {
            final BZObject object = getObjectByID(Long.valueOf(id));
            if (object != null) {
                object.setChecked(true);
            }
        }
    }

    // Each checked object adds itself, plus whatever its putToCheckedObjects adds, to the result.
    protected void putCheckedObjects(final ArrayList<BZObject> result) {
        for (final BZObject object : mObjects) {
            if (object.getChecked()) {
                object.putToCheckedObjects(result);
            }
        }
    }

    public ArrayList<BZObject> getCheckedObjects() {
        final ArrayList<BZObject> result = new ArrayList<>();
        putCheckedObjects(result);
        return result;
    }

    // Joins the checked IDs with commas in list order, e.g. checked objects 4 and 9 give 4,9. With
    // none checked the result is an empty string.
    public String getCheckedIDs() {
        final StringBuilder result = new StringBuilder();
        for (final BZObject object : mObjects) {
            if (object.getChecked()) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(object.getID());
            }
        }
        return result.toString();
    }

    // Returns -1 when no object is checked.
    public long getFirstCheckedID() {
        long result = -1;
        for (final BZObject object : mObjects) {
            if (object.getChecked()) {
                result = object.getID();
                break;
            }
        }
        return result;
    }

    public int getCheckedCount() {
        int result = 0;
        for (final BZObject object : mObjects) {
            if (object.getChecked()) {
                result++;
            }
        }
        return result;
    }

    // Changes only checkable objects whose state differs from checked, and notifies the adapter of
    // each change.
    public void setObjectsChecked(final BZFlexibleExpandableAdapter adapter, final boolean checked) {
        for (final BZObject object : mObjects) {
            if (object.isCheckable() && (object.getChecked() != checked)) {
                object.setChecked(checked);
                object.itemCheckChanged(adapter);
            }
        }
    }

    // Sets every object, checkable or not, without notifying any adapter.
    public void setObjectsChecked(final boolean checked) {
        for (final BZObject object : mObjects) {
            object.setChecked(checked);
        }
    }

    // Skips objects equal to currentObject under equals, so that object keeps its state.
    public void setObjectsChecked(final boolean checked, final BZObject currentObject) {
        for (final BZObject object : mObjects) {
            if (!object.equals(currentObject)) {
                object.setChecked(checked);
            }
        }
    }

    // Builds a JSON array of each object's simple JSON, with a comma and CRLF between items. An
    // empty list gives the two brackets with two CRLF pairs between them.
    public String getSimpleJSON(final Context context, final DatabaseHelper dbsource) {
        final StringBuilder resultString = new StringBuilder();

        resultString.append("[");
        resultString.append("\r\n");
        if (mObjects.size() > 0) {
            int itemCount = 0;
            for (final BZObject object : mObjects) {
                if (itemCount != 0) {
                    resultString.append(",\r\n");
                }
                itemCount++;
                object.getSimpleJSON(context, dbsource, resultString);
            }
        }
        resultString.append("\r\n");
        resultString.append("]");

        return resultString.toString();
    }

    // Wraps the rows in an object whose total and page are fixed at 1 and whose records is the
    // list size. The rows array is written only when there are objects.
    public String getJSON(final Context context, final DatabaseHelper dbsource) {
        final StringBuilder resultString = new StringBuilder();

        final int total = 1;
        final int page = 1;

        resultString.append("{");
        resultString.append("\r\n");
        resultString.append("\"total\": ");
        resultString.append(total);
        resultString.append(",\r\n");
        resultString.append("\"page\": ");
        resultString.append(page);
        resultString.append(",\r\n");
        resultString.append("\"records\": ");
        resultString.append(mObjects.size());
        resultString.append(",\r\n");
        if (mObjects.size() > 0) {
            resultString.append("\"rows\": [");
            resultString.append("\r\n");
            int itemCount = 0;
            for (final BZObject object : mObjects) {
                if (itemCount != 0) {
                    resultString.append(",\r\n");
                }
                itemCount++;
                object.getJSON(context, dbsource, resultString);
            }
            resultString.append("\r\n");
            resultString.append("]");
        }
        resultString.append("\r\n");
        resultString.append("}");

        return resultString.toString();
    }

    // Writes each object's CSV rows with two levels of mapping. Top-level rows are mapped in full
    // by setAsObjectFromResultSet. Each nested object is loaded by ID with a listener that only
    // fills name fields.
    public void saveObjectsToFile(final Context context, final DatabaseHelper database, final PrintWriter writer,
                                  final boolean exportChecked) {
        // Nested objects get this listener, so their rows fill only the name fields, and only when
        // the object is a BZNamedObject. Its onMapNested does nothing, so mapping stops at the
        // second level.
        final BZObjectMappingListener nestedObjectMappingListener = new BZObjectMappingListener() {
            @Override
            public void onMap(final BZObject object, final Cursor resultset, final DatabaseHelper database,
                              final boolean checkedOnly) {
                if (BZNamedObject.class.isAssignableFrom(object.getClass())) {
                    ((BZNamedObject) object).setAsNamedObjectFromResultSet(resultset);
                }
            }

            @Override
            public void onMapNested(final BZObject object, final DatabaseHelper database, final String nestedObjectName,
                                    final BZObject nestedObject, final long nestedId, final boolean checkedOnly) {

            }
        };

        // This local has the same name as the field but is used only by the saveToFile calls
        // below; the collection's own mapping listener is not changed.
        final BZObjectMappingListener mObjectMappingListener = new BZObjectMappingListener() {
            @Override
            public void onMapNested(final BZObject parentObject, final DatabaseHelper database,
                                    final String nestedObjectName, final BZObject nestedObject, final long nestedId,
                                    final boolean checkedOnly) {
                nestedObject.setObjectMappingListener(nestedObjectMappingListener);
                nestedObject.selectID(database, nestedId, false);
            }

            @Override
            public void onMap(final BZObject object, final Cursor resultset, final DatabaseHelper database,
                              final boolean checkedOnly) {
                object.setAsObjectFromResultSet(resultset, database, checkedOnly);
            }
        };

        // The decimal format comes from the app preferences and is shared by every row written.
        final DecimalFormat exportDecimalFormat = AppPreferences.getExportCSVDoubleFormat(context);
        long lastIteratedId = -1;
        for (final BZObject object : mObjects) {
            if (exportChecked) {
                // When exporting checked rows, an object is written if it or one of its children
                // is checked, or if it repeats the ID written just before. Consecutive rows of one
                // record therefore stay together. For example, IDs [3, 3, 5] with only the first 3
                // checked writes both rows for 3 and skips 5.
                if (object.getCheckedOrChildrenChecked() || (lastIteratedId == object.getID())) {
                    object.saveToFile(context, database, mObjectMappingListener, writer, exportChecked,
                            exportDecimalFormat);
                    lastIteratedId = object.getID();
                }
            } else {
                object.saveToFile(context, database, mObjectMappingListener, writer, exportChecked, exportDecimalFormat);
            }
        }
    }

    // Writes the header using the first object's layout, then the rows. An empty list writes
    // neither.
    public void saveToFile(final Context context, final DatabaseHelper database, final PrintWriter writer,
                           final boolean exportChecked) {
        if (mObjects.size() > 0) {
            final BZObject object = mObjects.get(0);
            object.saveHeaderToFile(context, database, writer);
        }
        saveObjectsToFile(context, database, writer, exportChecked);
    }

    protected String getExportStableFileName() {
        return getTableName();
    }

    // Prefixes a byte order mark only when the platform's default charset is UTF-8, the charset
    // PrintWriter(File) encodes with.
    private void saveBOM(final PrintWriter outputWriter) {
        final Charset defaultCharset = Charset.defaultCharset();
        if (defaultCharset.displayName().equals("UTF-8")) {
            outputWriter.append("\uFEFF");
        }
    }

    // Writes to a new file in the export directory on external storage, named after
    // getExportStableFileName, a dash, a 14-digit yyyyMMddHHmmss local timestamp and .csv. Returns
    // false when no SD card is present, logging the media state, or when the file cannot be
    // opened. A failed directory creation is only logged, and the write is still attempted.
    protected boolean saveToFile(final Context context, final boolean exportChecked) {
        boolean result = false;
        if (BZFiles.IsSDCardPresent()) {
            final File extDownloadDir = new File(Environment.getExternalStorageDirectory(),
                    BZRoutes.getExportDirectoryFullPath());

            if (!extDownloadDir.exists() && !extDownloadDir.mkdirs()) {
                Event.write(context, R.string.events_create_file_fail, extDownloadDir.getAbsolutePath(),
                        Event.EVENT_EXCEPTION);
            }

            final String stableFileName = getExportStableFileName();
            // Locale.US keeps the timestamp digits ASCII whatever the device locale.
            final String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            final String fileName = stableFileName + "-" + timeStamp + ".csv";
            final File file = new File(extDownloadDir, fileName);

            try {
                final DatabaseHelper database = new DatabaseHelper(context);
                final PrintWriter outputWriter = new PrintWriter(file);
                saveBOM(outputWriter);
                saveToFile(context, database, outputWriter, exportChecked);
                outputWriter.close();
                result = true;
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                Event.write(context, e);
            }
        } else {
            Event.write(context, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
        }
        return result;
    }

    // Shows a long toast in the middle of the screen that reports whether the export succeeded.
    public void saveToFileFromMenu(final Context context, final boolean rowsChecked) {
        // Action : save result to file on SDCARD 
        final boolean saveResult = saveToFile(context, rowsChecked);
        if (saveResult) {
            final Toast toast =
                    Toast.makeText(context, R.string.message_export_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            final Toast toast =
                    Toast.makeText(context, R.string.message_file_action_not_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Context context, final Menu menu, final int groupId) {
        super.onCreateOptionsMenu(context, menu, groupId);

        MenuItem item;
        // The string resource ID serves as both the item ID and the title, and groupId is passed
        // in the order position. onOptionsItemSelected matches on the same ID.
        item = menu.add(0, R.string.menu_objects_export_to_csv, groupId, R.string.menu_objects_export_to_csv);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(final Context context, final MenuItem item) {
        boolean result = super.onOptionsItemSelected(context, item);

        final int id = item.getItemId();
        // The menu export always writes every row, not just the checked ones.
        if (id == R.string.menu_objects_export_to_csv) {
            saveToFileFromMenu(context, false);
            result = true;
        }
        return result;
    }

    // ------------------------------ FactoryMethod ----------------------

    private Class<?> getObjectClass() {
        // Returns null, after printing the stack trace, when the derived class name cannot be
        // loaded.
        Class<?> c = null;
        try {
            c = Class.forName(getObjectClassName());
        } catch (final ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        return c;
    }

    // Looks up a public constructor taking a primitive boolean and a public no-argument
    // constructor; each stays null if the class lacks it. The flag is set even when the class
    // lookup failed, so the lookup is never retried.
    private void prepareObjectConstructors() {
        if (!mConstructorsPrepared) {
            final Class<?> c = getObjectClass();
            if (c != null) {
                try {
                    mObjectBooleanConstructor = c.getConstructor(Boolean.TYPE);
                } catch (final NoSuchMethodException ignored) {
                }
                try {
                    mObjectConstructor = c.getConstructor();
                } catch (final NoSuchMethodException ignored) {
                }
            }
            mConstructorsPrepared = true;
        }
    }

    // Uses only the no-argument constructor. Returns null when that constructor is missing or
    // throws.
    public BZObject createObject() {
        prepareObjectConstructors();
        if (mObjectConstructor != null) {
            try {
                return (BZObject) mObjectConstructor.newInstance();
            } catch (final InstantiationException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Prefers the boolean constructor, passing loadChildren, and falls back to the no-argument one
    // only when the boolean constructor is missing. If the boolean constructor exists but throws,
    // null is returned.
    public BZObject createObject(final boolean loadChildren) {
        prepareObjectConstructors();
        if (mObjectBooleanConstructor != null) {
            try {
                return (BZObject) mObjectBooleanConstructor.newInstance(loadChildren);
            } catch (final InstantiationException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        } else if (mObjectConstructor != null) {
            try {
                return (BZObject) mObjectConstructor.newInstance();
            } catch (final InstantiationException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Creates a collection by fully qualified class name through its public no-argument
    // constructor. A null or empty name, an unknown class or a failed construction gives null. A
    // class that is not a BZObjects throws ClassCastException, which is not caught.
    public static BZObjects getInstance(final String className) {
        BZObjects result = null;

        if ((className != null) && !className.isEmpty()) {
            try {
                final Class<?> c = Class.forName(className);
                try {
                    result = (BZObjects) c.newInstance();
                } catch (final InstantiationException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (final ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    public void addEmptyObjects(final int count) {
        addEmptyObjects(count, null);
    }

    // Appends up to count new unsaved objects, so a count of 0 or less adds none. Objects whose
    // construction fails are skipped, so fewer than count may be added. A non-null bundle fills
    // each object's fields and is kept as its parent bundle. The objects go into the list only,
    // not the hash table.
    public void addEmptyObjects(final int count, final Bundle parentBundle) {
        for (int i = 0; i < count; i++) {
            final BZObject newObject = createObject();
            if (newObject != null) {
                if (parentBundle != null) {
                    newObject.fromBundle(parentBundle);
                    newObject.setParentBundle(parentBundle);
                }
                beforeAddEmptyObject(newObject, parentBundle);
                mObjects.add(newObject);
            }
        }
    }

    // Counts objects with ID 0 or below, the same test the save methods use for new objects.
    // getNonEmptyCount instead asks each object through isEmpty.
    public int getEmptyCount() {
        int result = 0;
        for (final BZObject object : mObjects) {
            if (object.getID() <= 0) {
                result++;
            }
        }
        return result;
    }

    public int getNonEmptyCount() {
        int result = 0;
        for (final BZObject object : mObjects) {
            if (!object.isEmpty()) {
                result++;
            }
        }
        return result;
    }

    // set, remove and clear change the list only; the hash table used in distinct mode keeps its
    // entries.
    public void set(final int position, final BZObject object) {
        mObjects.set(position, object);
    }

    public void remove(final int position) {
        mObjects.remove(position);
    }

    public void remove(final BZObject object) {
        mObjects.remove(object);
    }

    // The hash table is filled only by adds and selects made while this is on, so set it before
    // loading.
    public void setUseDistinctIds(final boolean useDistinctIds) {
        mUseDistinctIds = useDistinctIds;
    }

    public boolean getUseDistinctIds() {
        return mUseDistinctIds;
    }

    // --------------------------- CALLBACK METHODS -------------------

    public BZObjectMappingListener getObjectMappingListener() {
        return mObjectMappingListener;
    }

    // Attached to each object built by getObjectFromResultSet, before that object maps its row.
    public void setObjectMappingListener(final BZObjectMappingListener objectMappingListener) {
        mObjectMappingListener = objectMappingListener;
    }

    public BZObjectsSQLQueryListener getSQLQueryListener() {
        return mSQLQueryListener;
    }

    // When set, its createSelectQuery is used instead of getSelectQuery on all three select paths.
    public void setSQLQueryListener(final BZObjectsSQLQueryListener SQLQueryListener) {
        mSQLQueryListener = SQLQueryListener;
    }

    public void setSQLQuerySelectingListener(final BZObjectsQuerySelectingListener listener) {
        mSQLQuerySelectingListener = listener;
    }

    // Consulted for every row on all three select paths, after the distinct-ID check.
    public void setSQLQueryCustomFilterListener(final ISQLQueryCustomFilterListener listener) {
        mCustomFilterListener = listener;
    }

    public ISQLQueryCustomFilterListener getSQLQueryCustomFilterListener() {
        return mCustomFilterListener;
    }

    // Opens the object editor for a new object (ID -1) of the derived object class and passes the
    // filters as parent filters. From an Activity it starts for a result with the refresh request
    // code; from any other context it starts plainly.
    public void actionButtonClick(final Context context, final DatabaseHelper mDatabaseHelper,
                                  final BZFilters filters) {
        final Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", (long) -1);
        intent.putExtra("activityID", "edit");
        intent.putExtra("parentFilters", filters);

        if (Activity.class.isAssignableFrom(context.getClass())) {
            ((Activity) context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        } else {
            context.startActivity(intent);
        }
    }

    // Counts rows by the key column through the content provider. Returns 0 when the cursor is
    // null or has no row.
    public int getRecordsCount(final Context context) {
        int recordsCount = 0;

        final String sqlQuery = " SELECT COUNT(" + mIdFieldName + ") AS RecordsCount   FROM " + mTableName;
        final Cursor resultSet = getCursor(context, sqlQuery, new String[0]);

        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                recordsCount = resultSet.getInt(0);
            }

            resultSet.close();
            closeDatabase(context);
        }
        return recordsCount;
    }

    // Takes effect on the next DatabaseHelper select; the SQLiteDatabase select never adds
    // sections.
    public void setAddSections(final boolean addSections) {
        mAddSections = addSections;
    }

    public void clear() {
        mObjects.clear();
    }
}
