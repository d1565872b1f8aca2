/*
 * Gives a database object a single text name that is read from a "<table>_Name" column, written to
 * XML as an attribute and shown in list rows. setTableName derives the name column, and the select
 * queries, the field map, the cursor index cache and the name lookups all use it, so it must run
 * before any of them. Rows are read through a query, a cursor, setCacheForColumnsIndexes and then
 * setAsNamedObjectFromResultSet, while accumulation joins several child names into one
 * comma-separated string. bindViewHolder fills a flexible-adapter row and ties its click,
 * long-click and flip-view handlers to the checked state. The shortcut methods build a launcher
 * intent that reopens this object in an editor activity.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZShortcuts;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BZNamedObject extends BZSectionableObject {

    /**
     * Set to an empty string only by the no-argument constructor; the other constructors store the
     * argument as given, and methods that call length() or isEmpty() on the name expect it to be
     * non-null.
     */
    public @Attribute
    String mName;

    /**
     * Column that holds the name. setTableName sets it to the table name plus "_Name", so table
     * "Accounts" gives "Accounts_Name", and setNameFieldName can replace it; it is null until one
     * of them runs.
     */
    private String mNameFieldName;

    @SuppressWarnings("WeakerAccess")
    public BZNamedObject(){
        super();
        mName = "";
    }

    @SuppressWarnings("WeakerAccess")
    public BZNamedObject(String aName) {
        super();

        mName = aName;
    }

    /**
     * The id goes to the parent constructor, so the object starts bound to that row id while only
     * the name is set here.
     */
    public BZNamedObject(long aID, String aName) {
        super(aID);

        mName = aName;

    }

    //region DB virtual methods

    @Override
    protected void setTableName(String aTableName) {
        // The name column is set before the parent runs, so it already exists for anything the
        // parent does with the table name.
        mNameFieldName = aTableName + "_Name";
        super.setTableName(aTableName);
    }

    @Override
    protected String getSelectQuery(long aID) {
        String _result = null;
        // Returns null when no table name is set, and Select checks for that before querying; for
        // table "Accounts" and id 5 the query selects the id column and Accounts_Name WHERE the id
        // column equals 5.
        if (!mTableName.equals(""))
            _result = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName + " WHERE " + mIdFieldName + " = " + aID;
        return _result;
    }

    @Override
    protected String getSelectQuery(String aIDs) {
        String _result = null;
        // aIDs is placed inside IN (...) exactly as given, so "1,2,3" selects the rows whose id is
        // 1, 2 or 3.
        if (!mTableName.equals(""))
            _result = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName + " WHERE " + mIdFieldName + " IN (" + aIDs + ")";
        return _result;
    }

    @Override
    protected void initFields(Context aContext, String anActivityId, LinkedHashMap<String, String> mKeyFields) {
        // The map is cleared first so no earlier entries remain; only the "edit" activity gets the
        // name as a key field, labelled with the localized name string, and any other activity id
        // leaves the map empty.
        mKeyFields.clear();
        if (anActivityId.equals("edit")) mKeyFields.put("mName", aContext.getString(R.string.name));
    }

    //endregion

    // region DB Mapping methods

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> aDBFieldsMap) {
        super.initDBFieldsMap(aDBFieldsMap);
        // Maps the Java field mName to its column so the generic mapping code can read and write
        // it; mNameFieldName must already be set by setTableName.
        aDBFieldsMap.put("mName", mNameFieldName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        // Supplies the index holder with a Name slot, which the casts in
        // setCacheForColumnsIndexes, setAsNamedObjectFromResultSet and
        // accumulateObjectFromResultSet rely on.
        return new BZNamedObjectIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes aColumnsIndexes) {

        super.setCacheForColumnsIndexes(cursor, aColumnsIndexes);

        // The parent caches its own indexes first; the name index is looked up only while the
        // holder reports it is not initialized.
        if (!aColumnsIndexes.getInitialized()) {
            BZNamedObjectIndexes ColumnsIndexes = (BZNamedObjectIndexes) aColumnsIndexes;

            // getColumnIndex gives -1 when the cursor has no such column, which
            // setAsNamedObjectFromResultSet checks before reading.
            ColumnsIndexes.Name =  cursor.getColumnIndex(mNameFieldName);
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor res) {

        super.setAsNamedObjectFromResultSet(res);

        BZNamedObjectIndexes lColumnsIndexes = (BZNamedObjectIndexes) getCursorColumnsIndexes();

        // A negative index means the query did not select the name column, so the current name is
        // kept.
        if (lColumnsIndexes.Name >= 0)
            setName(res.getString(lColumnsIndexes.Name));

    }

    @Override
    protected void beforeAccumulateObjectFromResultSet() {
        // Clears the name so the accumulation below starts from an empty string.
        mName = "";
    }

    @Override
    protected void accumulateObjectFromResultSet(Cursor res, DatabaseHelper sql) {
        // The name index is used here without a range check, so the accumulating cursor must
        // include the name column.
        String _ChildName = res.getString(((BZNamedObjectIndexes) getCursorColumnsIndexes()).Name);
        if (mName.length() > 0) mName = mName + ", ";
        // Each row is appended after ", " except the first. A name whose length reaches the limit
        // is cut to that many characters plus "...", and a negative limit means no cut: with limit
        // 3, rows "Food", "Car" and "Go" give "Foo..., Car..., Go".
        int lMaxAccumulatedLength =getMaxAccumulatedLength();
        if ((lMaxAccumulatedLength >= 0) && (_ChildName.length() >= lMaxAccumulatedLength))
            mName = mName + _ChildName.substring(0, lMaxAccumulatedLength) + "...";
        else
            mName = mName + _ChildName;
    }

    /**
     * Loads this object by id. Each returned row is applied in turn, so if several rows come back,
     * the last one sets the fields.
     */
    private void Select(DatabaseHelper aDatabaseHelper, long anID) {

        String lSelectQuery = getSelectQuery(anID);

            if (lSelectQuery != null) {

                         try {
                        Cursor res = getCursor(aDatabaseHelper, lSelectQuery, new String[]{});
                        if (res != null) {
                            if (res.moveToFirst()) {
                                BZCursorColumnsIndexes lColumnsIndexes = getCursorColumnsIndexes();
                                // Resetting the flag makes setCacheForColumnsIndexes look the
                                // indexes up again for this query's columns rather than reuse ones
                                // cached from an earlier cursor.
                                lColumnsIndexes.setInitialized(false);
                                setCacheForColumnsIndexes(res, lColumnsIndexes);
                                do {
                                    setAsNamedObjectFromResultSet(res);
                                } while (res.moveToNext());
                            }
                            // The cursor and database are closed only when a cursor was returned;
                            // an exception is printed, and the fields keep whatever values were
                            // already set.
                            res.close();
                            closeDatabase(aDatabaseHelper);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    System.out.println("SelectQuery for BZObject is null");

    }

    public void selectAsNamedObject(DatabaseHelper aDatabaseHelper, long anID){
        // An id of zero or less, or a missing helper, skips the database and only stores the id.
        // For example, -1 just sets the id to -1, and a positive id with a helper loads the row.
        if ((!(anID > 0)) || (aDatabaseHelper == null))
            setID(anID);
        else
            Select(aDatabaseHelper, anID);
    }

    //endregion

    @Override
    public String toString() {
        // Lists and dialogs that use toString show the plain name.
        return mName;
    }

    @Override
    public void clearKeyFields(){
        // The name is cleared after the parent clears its own key fields.
        super.clearKeyFields();
        mName = "";
    }

    public void setName(String aName) {
        mName = aName;
    }

    /**
     * Both getLongName overloads return the plain name here; bindViewHolder gets its row text from
     * getFlexLongName, which goes through the Context overload.
     */
    public String getLongName(DecimalFormat decimalFormat){
        return mName;
    }

    public String getLongName(Context aContext){
        return mName;
    }

    public String getFlexLongName(Context aContext){
        return getLongName(aContext);
    }

    public String getName() {
        return mName;
    }

    public String getTitle(Context aContext){ return  mName;}

    public String getName(int maxLength){
        String _result;
         // A negative maxLength returns the whole name. Otherwise a name at least maxLength long
         // is cut and "..." is added: "Savings" with 4 gives "Savi...", "Gas" with 4 stays "Gas",
         // and a maxLength of 0 gives "..." even for an empty name.
         if ((maxLength < 0) || (mName.length() < maxLength))
            _result = mName;
        else
            _result = mName.substring(0, maxLength) + "...";
        return _result;
    }

    public String getFirstLetterOfName(String aName){
        String _result;
        // Uses aName when it is non-null and non-empty, otherwise mName. A string shorter than two
        // characters comes back whole, so an empty mName yields "", and a longer one gives its
        // first character, as "Rent" gives "R".
        if (aName != null && !aName.isEmpty())
            if (aName.length() < 2)
                _result = aName;
            else
                _result = aName.substring(0, 1);
        else
            if (mName.length() < 2)
                _result = mName;
            else
                _result = mName.substring(0, 1);
        return _result;
    }

    public String getName(Context aContext){
        return mName;
    }

    @Override
    protected String getSelectQueryWithCustomConditions(String aConditions) {
        String _result = null;

        // Returns null when there is no table, like getSelectQuery. aConditions must be non-null;
        // WHERE is added only when it is non-empty, and rows are always ordered by name.
        if (!mTableName.equals("")) {
            _result = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName;
            if (!aConditions.isEmpty()) _result = _result + " WHERE " + aConditions;
            _result += " ORDER BY " + mNameFieldName;
        }

        return _result;
    }

    /**
     * Success is judged only by whether the select leaves a positive id. String.valueOf turns a
     * null name into the text "null", so the lookup then searches for that literal.
     */
    public Boolean findByName(DatabaseHelper dbHelper, String aName){
        // quotes are doubled so the name stays inside the SQL string literal
        SelectWithCustomConditions(dbHelper, mNameFieldName + " = '" + String.valueOf(aName).replace("'", "''") + "'");

        return getID() > 0;

    }

    /**
     * The same exact-name lookup, run against an already open SQLiteDatabase instead of a helper.
     */
    public Boolean findByName(SQLiteDatabase lDatabase, String aName){
        SelectWithCustomConditions(lDatabase, mNameFieldName + " = '" + String.valueOf(aName).replace("'", "''") + "'");

        return getID() > 0;

    }

    public String getNameFieldName() {
        return mNameFieldName;
    }

    protected void setNameFieldName(String aNameFieldName) {
        mNameFieldName = aNameFieldName;
    }

    @Override
    public void getSimpleJSON(Context context, DatabaseHelper dbHelper, StringBuilder aStringBuilder) {
        // Writes the id and the name, with quotes and backslashes in the name escaped, for example { "id": 7, "name": "Cash"}.
        aStringBuilder.append("{ ");

        aStringBuilder.append("\"id\": ");
        aStringBuilder.append(getID());
        aStringBuilder.append(", ");

        aStringBuilder.append("\"name\": ");
        aStringBuilder.append("\"");
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again; a name of a\"b comes out as a\\\"b.
        aStringBuilder.append(String.valueOf(getName()).replace("\\", "\\\\").replace("\"", "\\\""));
        aStringBuilder.append("\"");

        aStringBuilder.append("}");
    }

    @Override
    public void copyAsNamedObject(BZObject aBZObject) {
        super.copyAsNamedObject(aBZObject);
        // The argument must be a BZNamedObject, because it is cast to one after the parent copies
        // the shared fields.
        BZNamedObject lBZNamedObject = (BZNamedObject) aBZObject;
        mName = lBZNamedObject.getName();
    }

    // region replace nested object with some data

    @Override
    protected Object replaceNestedObjectWithXMLObject() {
        Object _result;
        // An object without a UUID becomes null; otherwise it becomes an XMLNamedObject carrying
        // the class name, id, UUID and name.
        if (getUUID() != null)
            _result = new XMLNamedObject(getClass().getName(), getID(), getUUID(), mName);
        else
            _result = null;
        return _result;
    }

    //endregion

    // region synchronize ID

    protected void synchronizeIDByName(DatabaseHelper dbHelper){
        // Runs only when the id is negative and the name is non-empty. It takes the id of a row
        // with the same name and sets -1 when there is none; if several rows match, the first row
        // returned is used.
        if ((getID() < 0) && !mName.isEmpty()){
            // Quotes in the name are doubled to stay inside the SQL literal, and the id column is
            // read back as column 0.
            String lSelectQuery = " SELECT T." + getIdFieldName() + " AS ID " +
                                  "  FROM " + getTableName() + " T " +
                                  "  WHERE " + mNameFieldName + " = '" + mName.replace("'", "''") + "'";
            long lID = -1;

            Cursor res = getCursor(dbHelper, lSelectQuery, new String[]{});

            if (res != null) {
                if (res.moveToFirst()) {
                    lID = res.getLong(0);
                }
                res.close();
                closeDatabase(dbHelper);
            }

            setID(lID);
        }
    }

    //endregion

    @Override
    public void synchronizeID(DatabaseHelper dbHelper){
        // The parent synchronizes first, so the name lookup takes effect only if the id is still
        // negative after that.
        super.synchronizeID(dbHelper);
        synchronizeIDByName(dbHelper);
    }

    // region Flex Adapter
    // region static class ViewHolder

    static class ViewHolder extends BZNamedViewHolder {

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }

    //endregion

    protected void setupContentView(View lView, FlexibleAdapter lAdapter){
        // Only layouts that contain a content_place_holder frame get extra content from the
        // adapter, which must be a BZFlexibleAdapter.
        FrameLayout lContentPlaceholder = (FrameLayout) lView.findViewById(R.id.content_place_holder);

        if (lContentPlaceholder != null)
            ((BZFlexibleAdapter) lAdapter).setupContentView(lView, lContentPlaceholder, this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The placeholder content is added before the holder is created from the view.
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }


    /**
     * An object that is not archivable counts as active whatever getArchived returns.
     */
    protected boolean isFlexArchived(){
        if (isArchivable())
            return getArchived();
        else
            return false;
    }

    /**
     * The icon and summary are empty by default; bindViewHolder hides the summary view when both
     * the summary text and its icon are empty.
     */
    protected String getFlexNameIcon(Context aContext, FlexibleAdapter adapter) { return ""; }
    protected String getFlexSummaryIcon(Context aContext, FlexibleAdapter adapter) { return "";
    }
    protected String getFlexSummary(Context aContext, FlexibleAdapter adapter) {return "";}

    /**
     * Archived rows get the secondary text color so they stand out from active rows in the primary
     * color.
     */
    protected int getFlexNameColor(Context aContext, boolean isArchived){
        if (isArchived)
            return BZAppColors.SECONDARY_TEXT_COLOR;
        else
            return BZAppColors.PRIMARY_TEXT_COLOR;
    }

    /**
     * Brings the adapter's selection at this position in line with the checked flag, toggling the
     * selection and the holder's activation only when the two differ.
     */
    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder holder, int aPosition){
        if (adapter.isSelected(aPosition) != getChecked()) {
            adapter.toggleSelection(aPosition);
            holder.toggleActivation();
        }
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, final int position, List payloads) {
        final BZNamedViewHolder holder = (BZNamedViewHolder)viewHolder;

        // Display details
        Context lContext = viewHolder.itemView.getContext();
        final View lView = holder.getContentView();

        String lName = getFlexLongName(lContext);

        holder.mName.setIconText(getFlexNameIcon(lContext, adapter), BZAppColors.SECONDARY_TEXT_COLOR, -1, lName);
        holder.mName.setTextColor(getFlexNameColor(lContext, isFlexArchived()));

        if (holder.mSummary != null) {
            String lFlexSummaryIcon = getFlexSummaryIcon(lContext, adapter);
            String lFlexSummary = getFlexSummary(lContext, adapter);
            // A summary icon with no text still shows the summary view; plain text without an icon
            // is set without an icon.
            if (lFlexSummary.isEmpty() && lFlexSummaryIcon.isEmpty())
                holder.mSummary.setVisibility(View.GONE);
            else {
                holder.mSummary.setVisibility(View.VISIBLE);
                holder.mSummary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                if (lFlexSummaryIcon.isEmpty())
                    holder.mSummary.setText(lFlexSummary);
                else
                    holder.mSummary.setIconText(lFlexSummaryIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, lFlexSummary);
            }
        }

        // The adapter's listener decides whether the check state changed. Only then are the flip
        // view, the adapter callback, the item callback and the selection updated, and they all
        // read getChecked, so they reflect whatever checked state the listener left.
        lView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean lNeedCheckChange = false;
                BZFlexibleAdapter.BZFlexibleAdapterClickListener lClickListener = ((BZFlexibleAdapter)adapter).getOnClickListener();
                if (lClickListener != null)
                    lNeedCheckChange = lClickListener.onClick(view, BZNamedObject.this);
                if (lNeedCheckChange) {
                    if (holder.mFlipView != null)
                        holder.mFlipView.flip(getChecked());
                    ((BZFlexibleAdapter)adapter).onItemCheckChanged(BZNamedObject.this, getChecked());
                    itemCheckChanged(((BZFlexibleAdapter) adapter));
                    toggleActivation(adapter, holder, position);
                }
            }
        });

        // Same flow as a plain click, but it uses the listener's onLongClick and always returns
        // true, consuming the event even when no listener is set.
        lView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                boolean lNeedCheckChange = false;
                BZFlexibleAdapter.BZFlexibleAdapterClickListener lClickListener = ((BZFlexibleAdapter)adapter).getOnClickListener();
                if (lClickListener != null)
                    lNeedCheckChange = lClickListener.onLongClick(view, BZNamedObject.this);
                if (lNeedCheckChange) {
                    if (holder.mFlipView != null)
                        holder.mFlipView.flip(getChecked());
                    ((BZFlexibleAdapter)adapter).onItemCheckChanged(BZNamedObject.this, getChecked());
                    itemCheckChanged(((BZFlexibleAdapter) adapter));
                    toggleActivation(adapter, holder, position);
                }
                return true;
            }
        });

        if (holder.mFlipView != null) {
            // flipSilently restores the flip state of a recycled row without animation, and the
            // selection is then synced to the checked flag.
            holder.mFlipView.flipSilently(getChecked());
            toggleActivation(adapter, holder, position);
            if (isCheckable())
                holder.mFlipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For checkable objects, a tap inverts the flip view's current state and
                        // stores the result as the checked flag before notifying the adapter.
                        // Non-checkable objects get a null listener so a handler left on a
                        // recycled row is removed.
                        boolean lChecked = !holder.mFlipView.isFlipped();
                        holder.mFlipView.flip(lChecked);
                        setChecked(lChecked);
                        ((BZFlexibleAdapter)adapter).onItemCheckChanged(BZNamedObject.this, lChecked);
                        itemCheckChanged(((BZFlexibleAdapter) adapter));
                        toggleActivation(adapter, holder, position);
                    }
                });
            else
                holder.mFlipView.setOnClickListener(null);

            // getting front view for flip image configuration
            IconTextView lFrontTextView = (IconTextView) holder.mFlipView.getFrontTextView();

            // The front face shows the object's icon when this type uses flip icons and has one;
            // otherwise it shows the first letter of the row name, using the same color -1 passed
            // for icons.
            if (hasFlipViewIcon())
                if (getIcon() != null && !getIcon().isEmpty())
                    lFrontTextView.setIcon(getIcon(), -1, 0);
                else{
                    lFrontTextView.setText(getFirstLetterOfName(lName));
                    lFrontTextView.setTextColor(-1);
                }
            else {
                lFrontTextView.setText(getFirstLetterOfName(lName));
                lFrontTextView.setTextColor(-1);
            }

            // An icon color of 0, or a type without flip icons, falls back to the shared flip-view
            // background color.
            if ((getIconColor() == 0) || (!hasFlipViewIcon()))
                holder.mFlipView.setChildBackgroundColor(0, BZAppColors.FLIPVIEW_BACKGROUND);
            else
                holder.mFlipView.setChildBackgroundColor(0, getIconColor());


        }
    }

    protected void setTextColor(TextView lTextView){
        // Uses the same rule as getFlexNameColor with isFlexArchived: secondary color only for
        // archivable objects that are archived.
        if (isArchivable())
            if (getArchived())
                lTextView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            else
                lTextView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        else
            lTextView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    /**
     * Subclasses can override these four shortcut hooks. A null activity class makes setupShortcut
     * and the titled createShortcut do nothing, and a null object class leaves out the editor
     * extras.
     */
    protected int getIconResForShortcut(){
        return R.mipmap.ic_template_launcher;
    }

    protected String getNameForShortcut(Context aContext){
        return getName();
    }

    protected String getObjectClassForShortcut(){
        return this.getClass().getName();
    }

    protected Class<?> getActivityClassForShortcut(){
        return ObjectEditorActivity.class;
    }

    public void createShortcut(final Activity anActivity, final String anExtra){

        // Uses the icon resource from getIconResForShortcut, then asks for a name through the
        // dialog overload.
        IconCompat lIconCompat = IconCompat.createWithResource(anActivity, getIconResForShortcut());

        createShortcut(anActivity, anExtra, lIconCompat);
    }

    public void createShortcut(final Activity anActivity, final String anExtra, final IconCompat anIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(anActivity);
        builder.setTitle(R.string.dialog_shortcut_name);
        final EditText input = new EditText(anActivity);
        // The input is prefilled with the shortcut name. OK with an emptied field falls back to
        // that name again, and Cancel closes the dialog without creating anything.
        String lTitle = this.getNameForShortcut(anActivity);

        input.setText(lTitle);

        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String lInputText = input.getText().toString();
                if (lInputText.isEmpty())
                    lInputText = BZNamedObject.this.getNameForShortcut(anActivity);
                createShortcut(anActivity, anExtra, anIcon, lInputText);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onClick(DialogInterface lDialog, int lWhich) {
                lDialog.cancel();
            }
        });
        builder.show();

    }

    public void setupShortcut(final Activity anActivity, final String anExtra, final IconCompat anIcon, final String aTitle){
        Class<?> lMyClass = getActivityClassForShortcut();

        if (lMyClass != null) {

            // The inner intent opens the target activity with this object's id under the key the
            // caller passes in anExtra, so the receiving activity must read that same key.
            Intent _Intent = new Intent(anActivity.getApplicationContext(), lMyClass);
            _Intent.setAction(Intent.ACTION_MAIN);
            _Intent.addCategory(Intent.CATEGORY_LAUNCHER);
            _Intent.putExtra(anExtra, getID());
            String lClassName = getObjectClassForShortcut();
            // className, activityID "edit", isTemplate true and addEmptyObjects false are added
            // only when a class name is available.
            if (lClassName != null) {
                _Intent.putExtra("className", lClassName);
                _Intent.putExtra("activityID", "edit");
                _Intent.putExtra("isTemplate", true);
                _Intent.putExtra("addEmptyObjects", false);
            }

            _Intent.addFlags(417333248);

            // Setting Intent for result

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, _Intent);
            // A null or empty title falls back to getNameForShortcut for the label, and the icon
            // comes from the resource hook.
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ((aTitle != null) && (!aTitle.isEmpty())) ? aTitle : getNameForShortcut(anActivity));
            Intent.ShortcutIconResource lIconRes = Intent.ShortcutIconResource.fromContext(anActivity, getIconResForShortcut());
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, lIconRes);

            // The shortcut intent is handed back as RESULT_OK; when no activity class is set, the
            // caller's result is left unset.
            anActivity.setResult(Activity.RESULT_OK, intent);
        }

    }

    public void createShortcut(final Activity anActivity, final String anExtra, final IconCompat anIcon, final String aTitle){
        Class<?> lMyClass = getActivityClassForShortcut();

        if (lMyClass != null) {
            final String lTitle;

            // A missing or empty title falls back to the dialog title string rather than to the
            // object name.
            if ((aTitle != null) && (!aTitle.isEmpty()))
                lTitle = aTitle;
            else
                lTitle = anActivity.getString(R.string.dialog_shortcut_name);

            Intent _Intent = new Intent(anActivity.getApplicationContext(), lMyClass);
            _Intent.setAction(Intent.ACTION_MAIN);
            _Intent.addCategory(Intent.CATEGORY_LAUNCHER);
            _Intent.putExtra(anExtra, getID());
            String lClassName = getObjectClassForShortcut();
            if (lClassName != null) {
                _Intent.putExtra("className", lClassName);
                _Intent.putExtra("activityID", "edit");
                _Intent.putExtra("isTemplate", true);
                _Intent.putExtra("addEmptyObjects", false);
            }

            _Intent.addFlags(417333248);

            Context appContext = anActivity.getApplicationContext();

            // Nothing happens when the launcher cannot pin shortcuts.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(appContext)) {

                String lUUID = getUUID();

                if ((lUUID == null) || (lUUID.isEmpty()))
                    lUUID = getUUID(appContext); // here we generate UUID if it is not created

                // The UUID serves as the shortcut id, so creating a shortcut for the same object
                // again targets the same id.
                ShortcutInfoCompat lPinShortcutInfo =
                        new ShortcutInfoCompat.Builder(appContext, lUUID)
                                .setIcon(anIcon).setShortLabel(lTitle).setIntent(_Intent).build();

                // Below API 25 the compat pin request is sent directly. From API 25, an existing
                // shortcut with this id is updated in place and a saved message is shown, and a
                // pin request is made only when the shortcut does not exist or the update returns
                // false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                    ShortcutManagerCompat.requestPinShortcut(appContext, lPinShortcutInfo, null);
                else
                    if (BZShortcuts.isShortcutExist(anActivity, lUUID)) {
                        ArrayList<ShortcutInfo> lShortcuts = new ArrayList<>();
                        lShortcuts.add(lPinShortcutInfo.toShortcutInfo());
                        if (appContext.getSystemService(ShortcutManager.class).updateShortcuts(lShortcuts)){
                            Toast toast = Toast.makeText(appContext, R.string.message_object_saved, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else
                            ShortcutManagerCompat.requestPinShortcut(appContext, lPinShortcutInfo, null);
                    }
                    else
                        ShortcutManagerCompat.requestPinShortcut(appContext, lPinShortcutInfo, null);

                // Below API 26 a success toast follows the request whatever the outcome.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Toast toast = Toast.makeText(appContext, R.string.successfully_done, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }

    }
    //endregion

    public boolean onClick(Activity anActivity,  View view, DatabaseHelper dbHelper, BZFilters anObjectsFilters) {
        // Returns false to report that the click was not handled; subclasses can override this.
        return false;
    }

    /**
     * Returns false to report that the long click was not handled, in the same way.
     */
    public boolean onLongClick(Activity anActivity, View view, DatabaseHelper dbHelper, BZFilters anObjectsFilters) {
        return false;
    }

    public int getFlexLayoutResource() {
        // Row layout for the flexible list, with a name and a summary line.
        return R.layout.flex_named_summary_object;
    }

    @Override
    public int getLayoutRes() {
        // Child item layout returned for adapters that ask for getLayoutRes.
        return R.layout.flex_item_child;
    }

    /**
     * Does nothing here; subclasses can override it to load extra title data.
     */
    public void selectTitleSpecific(DatabaseHelper dbHelper) {

    }
}
