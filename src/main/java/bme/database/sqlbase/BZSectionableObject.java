/*
 * Adds section membership (ID, name and color) to a named icon object. When a cursor row is loaded
 * through setAsNamedObjectFromResultSet or setObjectFromResultSet, the base fields are read first.
 * The section fields are then read from the Sections_ID, Sections_Name and Sections_Color columns,
 * when the query returned them. Their column positions are cached in the
 * BZSectionableObjectIndexes instance that getColumnsIndexesInstance supplies.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZSectionableObjectIndexes;

public class BZSectionableObject extends BZIconObject {

    /**
     * BZSectionableObjects treats an ID of 0 or below as "no section", both for captions and for
     * header rows.
     */
    private long mSectionId;
    private int mSectionColor;
    private String mSectionName;

    public BZSectionableObject() {
        super();
    }

    public BZSectionableObject(String aName) {
        super(aName);
    }

    public BZSectionableObject(long anID) {
        super(anID);
    }

    public long getSectionId() {
        return mSectionId;
    }

    public void setSectionId(long aSectionId) {
        mSectionId = aSectionId;
    }

    public int getSectionColor() {
        return mSectionColor;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String aSectionName) {
        mSectionName = aSectionName;
    }

    /**
     * A hook for subclasses to reword the section caption; the default returns the stored name and
     * ignores context.
     */
    protected String formatSectionName(Context context) {

        return mSectionName;
    }

    // граница работы с провайдером БД

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZSectionableObjectIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes aColumnsIndexes) {

        super.setCacheForColumnsIndexes(cursor, aColumnsIndexes);

        // Skipped once the cache is marked initialized, so later rows reuse the positions found
        // here.
        if (!aColumnsIndexes.getInitialized()) {
            BZSectionableObjectIndexes columnsIndexes = (BZSectionableObjectIndexes) aColumnsIndexes;
            columnsIndexes.SectionId = cursor.getColumnIndex("Sections_ID");
            columnsIndexes.SectionName = cursor.getColumnIndex("Sections_Name");
            columnsIndexes.SectionColor = cursor.getColumnIndex("Sections_Color");
        }
    }

    /**
     * getColumnIndex returns -1 for a missing column, so each field is read only if the query
     * selected it; otherwise the field keeps its previous value.
     */
    private void setSectionFromResultSet(Cursor cursor) {
        BZSectionableObjectIndexes columnsIndexes = (BZSectionableObjectIndexes) this.getCursorColumnsIndexes();

        if (columnsIndexes.SectionId >= 0)
            mSectionId = cursor.getLong(columnsIndexes.SectionId);

        if (columnsIndexes.SectionName >= 0)
            mSectionName = cursor.getString(columnsIndexes.SectionName);

        if (columnsIndexes.SectionColor >= 0)
            mSectionColor = cursor.getInt(columnsIndexes.SectionColor);
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor) {
        super.setAsNamedObjectFromResultSet(cursor);
        // Runs after super, so the section fields are read with the index cache that the load has
        // already prepared.
        setSectionFromResultSet(cursor);
    }

    @Override
    public void setObjectFromResultSet(Cursor aCursor, DatabaseHelper db, Boolean withDetails) {
        super.setObjectFromResultSet(aCursor, db, withDetails);
        setSectionFromResultSet(aCursor);
    }

}
