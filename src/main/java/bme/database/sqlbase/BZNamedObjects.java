/*
 * Holds a list of named database rows and builds the SQL for their table, where the name column is
 * derived from the table name. It joins the loaded names into display text or a regex alternation,
 * sorts them by name, and opens an editor activity for one object. mNameFieldName is assigned only
 * in setTableName, so getCreateTableQuery and getSelectQuery need that call to have run first.
 * Every element of mObjects is cast to BZNamedObject, so the list must hold only such objects.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Intent;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilters;

import java.util.Collections;
import java.util.Comparator;

public class BZNamedObjects extends BZSectionableObjects {
    public static String QUERY_NAMEDOBJECTS = "QUERY_NAMEDOBJECTS";
    public static String QUERY_DROPDOWN = "BZObjectAdapter";

    /**
     * Column that holds the object name, built as the table name plus "_Name"; for example, table
     * "Accounts" gives "Accounts_Name".
     */
    private String mNameFieldName;

    public BZNamedObjects() {
        super();
    }
    public BZNamedObjects(String aTableName) {
        super(aTableName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZNamedObjectIndexes();
    }

    @Override
    public String getCreateTableQuery() {
        return "CREATE TABLE `" + mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                mNameFieldName + " VARCHAR(50) NOT NULL " +
                ")";
    }

    @Override
    protected void setTableName(String aTableName) {
        super.setTableName(aTableName);
        mNameFieldName = aTableName.concat("_Name");
    }

    @Override
    protected String getSelectQuery(DatabaseHelper db, BZEditable anEditable, String filterTableName, String where) {
        // The argument is ignored here: the alias is always "NMO", so the query reads "SELECT
        // NMO.<id>, NMO.Accounts_Name FROM Accounts NMO ... ORDER BY Accounts_Name".
        String tableAlias = getTableAliasForField("");
        String selectQuery = "SELECT " + tableAlias + "." + mIdFieldName + ", " + tableAlias + "." + mNameFieldName + " FROM " + mTableName + " " + tableAlias;
        // The where text is appended verbatim after " WHERE ", and null or empty means no filter;
        // db, anEditable and filterTableName are not used in this override.
        if (where != null && !where.isEmpty()) {
            selectQuery += " WHERE " + where;
        }
        selectQuery += " ORDER BY " + mNameFieldName;
        return selectQuery;
    }

    /**
     * Produces the prefix followed by each name in parentheses, joined with "|"; with an empty
     * prefix and names A and B this gives "(A)|(B)".
     */
    public String getGroupedForRegexpNames(String aPrefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(aPrefix);

        for(BZObject obj : mObjects) {
            // The length check also counts the prefix, so with prefix "x" the result is
            // "x|(A)|(B)".
            if (sb.length() > 0)
                sb.append("|");
            sb.append("(" + ((BZNamedObject)obj).mName + ")");
        }
        return sb.toString();
    }

    public String getNameFieldName() {
        return mNameFieldName;
    }

    /**
     * Joins the checked objects' names, each taken through getName(aMaxLength), with ", ", and
     * returns "" when none are checked; anID is not used.
     */
    public String getCheckedNames(int aMaxLength, int anID) {
        StringBuilder sb = new StringBuilder();
        for(BZObject obj : mObjects) {
            if (obj.getChecked()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(((BZNamedObject) obj).getName(aMaxLength));
            }
        }
        return sb.toString();
    }

    /**
     * Same joining as getCheckedNames, but over every object whether checked or not.
     */
    public String getNames(int aMaxLength) {
        StringBuilder sb = new StringBuilder();
        for(BZObject obj : mObjects) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(((BZNamedObject)obj).getName(aMaxLength));
        }
        return sb.toString();
    }

    /**
     * Sorts the list from getObjects in place by String.compareTo, which is case-sensitive;
     * uppercase letters sort before lowercase ones.
     */
    public void sortByName() {
        Collections.sort(this.getObjects(), new Comparator<BZObject>() {
            @Override
            public int compare(BZObject lhs, BZObject rhs) {
                return (((BZNamedObject) lhs).getName()).compareTo(((BZNamedObject) rhs).getName());
            }
        });
    }

    /**
     * Subclasses can override this to open a different class in the editor than the one the list
     * holds.
     */
    protected String getEditorObjectClassName() {
        return getObjectClassName();
    }

    /**
     * BZFilters travels as an Intent extra, so it must be Serializable or Parcelable for this
     * putExtra call to compile; the editor receives the class name, the object ID and activityID
     * "edit".
     */
    public void editObject(Activity activity, BZFilters aParentFilters, BZObject anObject) {
        Intent intent = new Intent(activity, ObjectEditorActivity.class);
        intent.putExtra("className", this.getEditorObjectClassName());
        intent.putExtra("objectID", anObject.getID());
        intent.putExtra("parentFilters", aParentFilters);
        intent.putExtra("activityID", "edit");
        activity.startActivity(intent);
    }

    /**
     * Every column in this class's queries gets the same alias, "NMO", whatever field is asked
     * for.
     */
    @Override
    protected String getTableAliasForField(String aFieldName) {
        return "NMO";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_namedobjects;
    }


}
