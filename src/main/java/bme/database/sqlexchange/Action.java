/*
 * Represents one row of the Actions table: a log entry saying that an operation of a given type
 * touched a record, identified by table name and record ID, at a given time. initDBFieldsMap links
 * the fields to Actions_* columns. On save, getContentValues adds the time as a 14-digit string.
 * On load, setCacheForColumnsIndexes caches the Time and Type column positions, which the two
 * result-set readers then use. getMasterUUID looks up a related permanent-transaction UUID;
 * Actions.deleteByUUIDs uses it when applying received deletions.
 */
package bme.database.sqlexchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.ActionIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;

/**
 * 
 * Объект "Действие"
 *
 */

public class Action extends BZNamedObject {

	/**
	 * Only this field carries a Simple XML annotation, as an attribute; the other three fields
	 * here are not annotated.
	 */
	@Attribute
	private String 			mTablesName;
	/**
	 * Kept as a mutable Calendar; loading overwrites its time in place rather than replacing the
	 * object.
	 */
	private Calendar 		mDateTime;
	/**
	 * One of the ACTION_* codes, or 0 when built by the no-argument constructor.
	 */
	private int				mType;
	/**
	 * Row ID of the affected record inside the table named by mTablesName.
	 */
	private long			mRecordsID;

	/**
	 * Codes stored in Actions_Type; getTypeName turns each into a one-character mark.
	 */
	public static int ACTION_INSERT			= 1;
	public static int ACTION_UPDATE			= 2;
	public static int ACTION_DELETE			= 3;
	public static int ACTION_SHARE			= 4;
	
	/**
	 * Blank action stamped with the current time; type 0 makes getTypeName return an empty string.
	 */
	public Action() {
		super();
		
		this.setTableName("Actions");
		
		mDateTime = Calendar.getInstance();
		mType = 0;
		mTablesName = "";
		mRecordsID = 0;
		
	}

	/**
	 * Builds a share entry for an existing object by copying its table name and row ID, stamped
	 * with the current time.
	 */
	public Action(BZObject object) {
		super();
		
		this.setTableName("Actions");
		
		mDateTime = Calendar.getInstance();
		mType = ACTION_SHARE;
		mTablesName = object.getTableName();
		mRecordsID = object.getID();
		
	}

	/**
	 * Keys are field names of this class; values are the Actions columns they are stored in.
	 */
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> mappings) {
		
		mappings.put("mDateTime", "Actions_Time");
		mappings.put("mType", "Actions_Type");
		mappings.put("mTablesName", "Actions_TablesName");
		mappings.put("mRecordsID", "Actions_RecordsID");

	}
	
	/**
	 * The map is cleared first, so any action other than "edit" leaves no editable fields; "edit"
	 * exposes only the date and time.
	 */
	@Override
	protected void initFields(Context context, String action, LinkedHashMap<String, String> fieldsNames) {
		
		fieldsNames.clear();
		
		if (action.equals("edit")) {

			fieldsNames
					.put("mDateTime", context.getString(R.string.datetime));

		}

	}
	
	/**
	 * The format is year first with fixed width, so string order equals time order;
	 * Actions.getSelectQuery relies on this for sorting and for taking the first 8 characters as
	 * the day. Locale.US keeps the digits ASCII.
	 */
	@Override
	protected void getContentValues(ContentValues args) {
		
		SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		
		super.getContentValues(args);

		args.put(this.mTableName + "_Time" , dbDateFormat.format(mDateTime.getTime()));

	}
	
	/**
	 * In a partial update the time is written only when mDateTime is among the changed fields or
	 * every field is marked modified.
	 */
	@Override
	protected void getContentValues(ContentValues args, ArrayList<String> fields) {
		
		SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		super.getContentValues(args, fields);

		if (fields.indexOf("mDateTime") != -1 || isAllFieldsModified())
			args.put(this.mTableName + "_Time" , dbDateFormat.format(mDateTime.getTime()));

	}
	  
	/**
	 * Loads a single action by primary key, with the ID concatenated into the SQL.
	 */
	@Override
	protected String getSelectQuery(long id) {
		
		return mTableName == "" ? null : 
			"SELECT A.Actions_ID, " +
			"          A.Actions_Time, " +
			"          A.Actions_Type, " +
			" 		A.Actions_TablesName, " +
			" 		A.Actions_RecordsID, " +
			" 		A.Nodes_ID " +
			"  FROM Actions A " +
			" WHERE A.Actions_ID = " + id;
		
	}
	
	/**
	 * Localized text showing the abbreviated weekday, the numeric date with year, and the time;
	 * empty when no time is set.
	 */
	public String getDateTime(Context context) {

		return mDateTime == null ? "" : DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(), 
			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | 
			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);

	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new ActionIndexes();
	}

	/**
	 * The base class fills its own indexes first. The Actions-specific positions are looked up
	 * only while the cache is uninitialized, so one lookup serves every row of the cursor.
	 */
	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) {
		
		super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);

		if (!cursorColumnsIndexes.getInitialized()) { // Первая инициаллизация

			ActionIndexes indexes = (ActionIndexes) cursorColumnsIndexes;

			indexes.Time = cursor.getColumnIndex("Actions_Time");
			indexes.Type = cursor.getColumnIndex("Actions_Type");
		}
	}
	
	/**
	 * Adds the type code to the base named-object fields, using the cached Type column position.
	 */
	@Override
	public void setAsNamedObjectFromResultSet(Cursor cursor) {

		super.setAsNamedObjectFromResultSet(cursor);
		
		mType = cursor.getInt(((ActionIndexes) (getCursorColumnsIndexes())).Type);
	}
	
	  /**
	   * Parses Actions_Time with the helper's database format. On a ParseException the error is
	   * printed and the time falls back to the moment of loading, because dateTime starts as new
	   * Date().
	   */
	  @Override
	  public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean ForListView) {

		  super.setObjectFromResultSet(cursor, dbHelper, ForListView);

		  String strDateTime = cursor.getString(((ActionIndexes) (getCursorColumnsIndexes())).Time);

		  SimpleDateFormat dbDateTimeFormat = dbHelper.getDatabaseDateTimeFormat();

		  Date dateTime = new Date();

		  try {

			  dateTime = dbDateTimeFormat.parse(strDateTime);
		  } catch (ParseException e) {
			  e.printStackTrace();
		  }

		  mDateTime.setTime(dateTime);
	  }

	/**
	 * Package-private accessors; Actions reads the table name through getTable.
	 */
	int getType() {
		return mType;
	}
	
	String getTable() {
		return mTablesName;
	}
	
	long getRecord() {
		return mRecordsID;
	}
	
	 /**
	  * Any code outside the four ACTION_* values, including 0, yields an empty string.
	  */
	 public String getTypeName() {
		 
		 String typeName = "";
		 
		 if (mType == ACTION_INSERT) {
			 typeName = "+";
		 } else if (mType == ACTION_UPDATE) {
			 typeName = "*";
		 } else if (mType == ACTION_DELETE) {
			 typeName = "X";
		 } else if (mType == ACTION_SHARE) {
			 typeName = ">";
		 }
		 
		 return typeName;
		 
	 }
	 
	 /**
	  * Only actions on Transactions have a master. The query returns the UUID of the
	  * PermanentTransactions row linked to the transaction whose UUID equals this action's UUID.
	  * In the list query that UUID is the affected record's, aliased from Actions_RecordsUUID. The
	  * result is "" for other tables, when nothing matches, or when no cursor comes back.
	  */
	 public String getMasterUUID(DatabaseHelper dbHelper) {
		 
		 String masterUUID = "";
		 String overSQLQuery = null;
		 
		 if (mTablesName.equals("Transactions")) {
			 
			 overSQLQuery = " SELECT PT.PermanentTransactions_UUID " + 
						   "   FROM Transactions T " + 
						   "  	  JOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) " +
						   " WHERE T.Transactions_UUID = ?";
			 
		 }

		 if (overSQLQuery != null) {
			 
			 Cursor reader = getCursor(dbHelper, overSQLQuery, new String[] { this.getUUID() });
			 
			 if (reader != null) {
				 
				 if (reader.moveToFirst()) {
					 
					 masterUUID = reader.getString(0);
					 
				 }
				 
				 // The cursor and the database are closed only when a cursor was obtained.
				 reader.close();
				 closeDatabase(dbHelper);
				 
			 }
			 
		 }
		 
		 return masterUUID;
		 
	 }
	 
	 @Override
	protected String getFlexSummary(Context context, FlexibleAdapter adapter) {

		return this.getTypeName();

	 }

	@Override
	public int getTypeTitleId() {
		return R.string.bz_action;
	}

	/**
	 * Time only, without the date, followed by the name; in the list query the name is the node's
	 * name.
	 */
	@Override
	public String getLongName(Context context) {

		return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(), 
			DateUtils.FORMAT_SHOW_TIME).concat(", ").concat(this.getName());
	}

	public static void write(ContentResolver contentResolver, int type, String tableName, long recordID) {
	}


}
