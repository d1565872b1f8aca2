/*
 * Stores one captured app notification: its text as the name, a timestamp, a source code and a
 * reference to the package that posted it. The static write method resolves or creates the package
 * row before saving the notification. Field-to-column mapping, cursor index caching and content
 * values together carry the timestamp as epoch milliseconds between the object and the
 * AppNotifications table.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AppNotificationIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class AppNotification extends BZNamedObject{

    /**
     * Looks up the package by name and saves a new package row when no ID above 0 is found. The
     * notification is saved after that, so it always refers to a stored package.
     */
    public static void write(DatabaseHelper dbHelper, String msg_text, long time_in_millis, int source, String package_name) {
        AppPackage aPackage = new AppPackage();
        aPackage.findByName(dbHelper, package_name);
        if(aPackage.getID()<=0){
            aPackage.setName(package_name);
            aPackage.save(dbHelper);
        }
        new AppNotification(msg_text, time_in_millis, source, aPackage)
                .save(dbHelper);
    }

    public AppNotification(){
        super();
        setTableName("AppNotifications");
        // A default object is stamped with the current time and an empty package, so mDateTime is
        // non-null until a cursor overwrites it.
        mDateTime = new Date();
        mAppPackage = new AppPackage();
    }
    public AppNotification(String msg_text, long mDT, int mSource, AppPackage mAppPackage){
        super(msg_text);
        setTableName("AppNotifications");
        this.mDateTime = new Date(mDT);
        this.mSource = mSource;
        this.mAppPackage = mAppPackage;
    }

	@Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fields_map) {
        super.initDBFieldsMap(fields_map);
        fields_map.put("mDateTime", "AppNotifications_TimeInMillis");
        fields_map.put("mSource", "AppNotifications_Source");
        fields_map.put("mAppPackage", "AppPackages_ID");
        // The mAddress field is read from a column named address. The list query fills it with the
        // package name; the single-row query supplies an empty string.
        fields_map.put("mAddress", "address");
	}

    @Override
    protected void initFields (Context context, String mode, LinkedHashMap<String,String> df) {
        // The map is cleared first, so only "edit" mode shows fields: time, package and text.
        // Every other mode ends with an empty map.
        df.clear();
        if (mode.equals("edit")){
            df.put("mDateTime", context.getString(R.string.datetime));
            df.put("mAppPackage", context.getString(R.string.bz_app_package));
            df.put("mName", context.getString(R.string.name));
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new AppNotificationIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor c, BZCursorColumnsIndexes colIndexes) {
        super.setCacheForColumnsIndexes(c, colIndexes);
        // Once the index object is initialised, the lookups are skipped, so each index object
        // resolves its column positions only once.
        if (colIndexes.getInitialized()) return;
        AppNotificationIndexes aColIndexes = (AppNotificationIndexes)colIndexes;
        aColIndexes.Time = c.getColumnIndex("AppNotifications_TimeInMillis");
        aColIndexes.Source = c.getColumnIndex("AppNotifications_Source");
    }

    @Override
    protected void getContentValues (ContentValues cv) {
        super.getContentValues(cv);
        cv.put("AppNotifications_TimeInMillis", mDateTime.getTime());
    }

    @Override
    protected void getContentValues (ContentValues cv, final ArrayList<String> fields_to_save) {
        super.getContentValues(cv, fields_to_save);
        // In a partial save, the timestamp is written only if mDateTime is listed or every field
        // counts as modified.
        if ((fields_to_save.indexOf("mDateTime")!=-1)||
                ((isAllFieldsModified()))) {
            cv.put("AppNotifications_TimeInMillis", mDateTime.getTime());
        }
    }

    @Override
    protected String getSelectQuery(long id) {
        if (mTableName != "") {
            return "SELECT AN.AppNotifications_ID,       AN.AppNotifications_Name,\t\tAN.AppNotifications_TimeInMillis,\t\t"
                    + "AN.AppNotifications_Source,\t\tAN.AppPackages_ID,\t\t'' AS address "
                    + " FROM AppNotifications AN WHERE AN.AppNotifications_ID = " + String.valueOf(id);
        } else
            return null;
    }

    @Override
	public String getFirstLetterOfName(String name) {
		String first_letter = getAddress();
		// Strings shorter than two characters are returned unchanged. For example, "com.app" gives
		// "c", while "x" stays "x".
		if(first_letter.length()>=2){
			first_letter = first_letter.substring(0, 1);
		}
		return first_letter;
	}

    public String getDateTime(Context context){
        // Formats the time as a numeric date with year, abbreviated weekday and time, in the
        // locale's style. A null date gives an empty string.
        if(mDateTime!=null)
            return DateUtils.formatDateTime(context, mDateTime.getTime(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_NUMERIC_DATE);
        else
            return "";
    }

	@Override
	public void setObjectFromResultSet(Cursor c, DatabaseHelper dbhelper, Boolean isOwnTransaction){
		super.setObjectFromResultSet(c, dbhelper, isOwnTransaction);
		AppNotificationIndexes colIndexes = (AppNotificationIndexes)getCursorColumnsIndexes();
		// getColumnIndex returns -1 for a missing column, and this test also skips index 0. The
		// time is copied into the existing Date object instead of replacing it.
		if (colIndexes.Time > 0) {
			long time = c.getLong(colIndexes.Time);
			mDateTime.setTime(time);
		}
	}

	public int getSource(){
	    return this.mSource;
    }

	public void setSource(int source){
	    this.mSource = source;
    }

    public Date getDate() {
        return mDateTime;
    }

    public AppPackage getAppPackage() {
        return mAppPackage;
    }

    public void setAppPackage(AppPackage appPackage) {
        this.mAppPackage = appPackage;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getFlexLongName(Context context) {
        // The long list title is the formatted time, then ", ", then the address, for example the
        // time followed by ", " and the package name.
        return getDateTime(context).concat(", ").concat(getAddress());
    }

    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter adapter) {return getName();}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_app_notification;
	}

    private Date mDateTime;
    private int mSource;
    private AppPackage mAppPackage;
    private String mAddress;
}
