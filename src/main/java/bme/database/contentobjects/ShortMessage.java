/*
 * Represents one text message read from the device's SMS inbox content provider, holding its body
 * as the name plus the sender address and a millisecond timestamp. The constructor points the base
 * class at the inbox URI and its _id and body columns, and initDBFieldsMap adds date and address.
 * setCacheForColumnsIndexes looks up the column positions while they are uninitialized, and
 * setObjectFromResultSet then reads rows through them. The display helpers build long names and
 * initials from the date and address.
 */
package bme.database.contentobjects;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentbase.BZContentObject;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Date;
import java.util.LinkedHashMap;

public class ShortMessage extends BZContentObject {
//region Fields
    private long mDate;
    private String mAddress;
//endregion Fields

//region Properties
    public String getAddress() {
        return mAddress;
    }
    public long getDate() {return mDate;}
    public String getDate(Context iContext){
        // Formats the stored milliseconds for the device locale as abbreviated weekday, numeric
        // date, year and time.
        return DateUtils.formatDateTime(iContext, mDate,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
    }
    public void setDate(long iValue){
        mDate = iValue;
    }
    public void setAddress(String iAddress) {
        mAddress = iAddress;
    }
//endregion Properties

//region Constructors
    public ShortMessage(){
        super();

        setTableName("content://sms/inbox");
        setIdFieldName("_id");
        setNameFieldName("body");
    }
//endregion Constructors

    protected void initDBFieldsMap(LinkedHashMap<String, String> iFields) {
        super.initDBFieldsMap(iFields);

        iFields.put("mAddress", "address");
        iFields.put("mDate", "date");
    }

    /**
     * The date is also a filter field: as a Date it gets a period's start and end filters, whose
     * values are milliseconds like the inbox's date.
     */
    @Override
    protected void initFields(Context iContext, String iActivityId, LinkedHashMap<String, String> iFields) {
        super.initFields(iContext, iActivityId, iFields);
        // Only the edit screen gets a labelled date field, and other activities keep the base set.
        if (iActivityId.equals("edit")) iFields.put("mDate", iContext.getString(R.string.datetime));
    }
    @Override
    public Object getFieldValue(String iFieldName) {
        // Callers get mDate as a Date rather than a raw long, and other fields come from the base
        // class.
        return iFieldName.equals("mDate") ? new Date(mDate) : super.getFieldValue(iFieldName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ShortMessageIndexes();
    }
    @Override
    protected void setCacheForColumnsIndexes(Cursor iCursor, BZCursorColumnsIndexes iIndexes) {
        super.setCacheForColumnsIndexes(iCursor, iIndexes);

        // The lookup runs only while the shared index object is uninitialized, so later rows reuse
        // the cached positions.
        if (!iIndexes.getInitialized()) {
            ShortMessageIndexes mi = (ShortMessageIndexes) iIndexes;
            mi.Date = iCursor.getColumnIndex("date");
            mi.Address = iCursor.getColumnIndex("address");
        }
    }
    @Override
    public void setObjectFromResultSet(Cursor iCursor, DatabaseHelper iDatabase, Boolean iSetDetails) {
        // The detailed path is handled wholly by the base class. The short path reads the name
        // columns, then date and address from the cached indexes, which must already be set for
        // this cursor.
        if (iSetDetails) {
            super.setObjectFromResultSet(iCursor, iDatabase, iSetDetails);
        } else {
            setAsNamedObjectFromResultSet(iCursor);

            ShortMessageIndexes inds = (ShortMessageIndexes) getCursorColumnsIndexes();
            this.mDate = iCursor.getLong(inds.Date);
            this.mAddress = iCursor.getString(inds.Address);
        }
    }
    @Override
    public String getLongName(Context iContext) {
        // The result looks like "<formatted date>, <address>".
        return getDate(iContext).concat(", ").concat(getAddress());
    }
    @Override
    public  String getFirstLetterOfName(String iName){
        String addr = getAddress();
        // Addresses shorter than two characters, empty ones included, come back whole. Otherwise
        // only the first character is returned, and iName is not used.
        if (addr.length()<2)
            return addr;
        return addr.substring(0, 1);
    }
    @Override
    protected String getFlexSummary(Context iContext, FlexibleAdapter iAdapter) {
        // The summary shows the message body.
        return getName();
    }
}
