/*
 * Represents one received text record with a name, a timestamp and an address, mapped to the
 * TextFiles_Date and TextFiles_Address columns. Rows are loaded through setObjectFromResultSet.
 * With useDBFields it defers to the base class and the field map from initDBFieldsMap. Otherwise
 * it reads the name through the base class and the two extra columns through cached
 * ShortMessageIndexes, whose Date and Address slots are filled in setCacheForColumnsIndexes.
 * getLongName joins the formatted date and the address for display.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class TextFile extends BZNamedObject {

    /**
     * Milliseconds since the epoch, the unit DateUtils.formatDateTime expects in getDate(Context).
     */
    private long mDate;
    private String mAddress;

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fields) {
        // ID
        super.initDBFieldsMap(fields);
        // Date
        fields.put("mDate", "TextFiles_Date");
        // Address
        fields.put("mAddress", "TextFiles_Address");
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    public TextFile() {
        super();
        setTableName("TextFiles");
    }

    public long getDate() {
        return mDate;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Produces a locale-formatted string showing the abbreviated weekday, numeric date with year,
     * and time.
     */
    public String getDate(Context context) {
        return DateUtils.formatDateTime(context, mDate,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_ABBREV_WEEKDAY |
                        DateUtils.FORMAT_NUMERIC_DATE);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        // The casts in setCacheForColumnsIndexes and setObjectFromResultSet depend on this
        // returning ShortMessageIndexes.
        return new ShortMessageIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor,
                                             BZCursorColumnsIndexes fields) {
        super.setCacheForColumnsIndexes(cursor, fields);
        // The two extra positions are looked up by name only while the cache reports itself
        // uninitialized; getColumnIndex gives -1 for a column the cursor lacks.
        if (!fields.getInitialized()) {
            ShortMessageIndexes indexes = (ShortMessageIndexes) fields;
            indexes.Date = cursor.getColumnIndex("TextFiles_Date");
            indexes.Address = cursor.getColumnIndex("TextFiles_Address");
        }
    }


    @Override
    public void setObjectFromResultSet(
            Cursor cursor, DatabaseHelper db, Boolean useDBFields) {
        if (useDBFields) {
            super.setObjectFromResultSet(cursor, db, useDBFields);
        } else {
            setAsNamedObjectFromResultSet(cursor);
            // Positions come from the cached indexes rather than from a name lookup on every row.
            ShortMessageIndexes indexes = (ShortMessageIndexes) getCursorColumnsIndexes();
            mDate = cursor.getLong(indexes.Date);
            mAddress = cursor.getString(indexes.Address);
        }
    }

    @Override
    public String getLongName(Context context) {
        // The address must be non-null here, since concat does not accept null; the result has the
        // form "<formatted date>, <address>".
        return getDate(context).concat(", ").concat(getAddress());
    }

    @Override
    protected Cursor getCursor(DatabaseHelper db,
                               String accessType, String[] foreignKeys) {
        return null;
    }

    @Override
    protected String getSelectQuery(String accessType) {
        return accessType;
    }

}
