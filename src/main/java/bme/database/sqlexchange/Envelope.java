/*
 * Represents one row of the Envelopes table: a numbered batch exchanged from a source node to a
 * target node at a recorded time. Fields map to Envelopes columns, with the time stored as a
 * 14-digit yyyyMMddHHmmss string and the nodes as their IDs. The query helpers work on a node
 * pair: they compute the next number, the last send time and the newest envelope ID or number.
 * They also check whether a reply arrived after a given envelope. Each helper opens a cursor with
 * getCursor and closes it and the database after reading one value.
 */
package bme.database.sqlexchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EnvelopeIndexes;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * 
 * Индекс добавленных данных
 * 
 */

public class Envelope extends BZNamedObject {

	/**
	 * The nodes and the time are serialized as XML elements and the number as an attribute.
	 */
	@Element
	private Node 			mSourceNode, mTargetNode;
	@Element
	private Calendar 		mDateTime;
	@Attribute
	private int				mNumber;
	
	public Envelope() {
		super();
		
		this.setTableName("Envelopes");
		
		mDateTime = Calendar.getInstance();
		mSourceNode = new Node();
		mTargetNode = new Node();
		mNumber = 0;
		
	}

	/**
	 * With createNodes false both nodes stay null, and the methods that read node IDs, such as
	 * setNumber and getLastSendDate, would then fail.
	 */
	public Envelope(boolean createNodes) {
		super();
		
		this.setTableName("Envelopes");
		
		mDateTime = Calendar.getInstance();
		
		if (createNodes) {

			mSourceNode = new Node();
			mTargetNode = new Node();
			
		}
		
		mNumber = 0;
		
	}

	/**
	 * Keeps the given node objects by reference.
	 */
	public Envelope(Node sourceNode, Node targetNode) {
		super();
		
		this.setTableName("Envelopes");
		
		mDateTime = Calendar.getInstance();
		mSourceNode = sourceNode;
		mTargetNode = targetNode;
		mNumber = 0;
		
	}
	

	/**
	 * Nodes are stored as their IDs in SourceNodes_ID and TargetNodes_ID.
	 */
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> mappings) {
		
		mappings.put("mDateTime", "Envelopes_Time");
		
		mappings.put("mSourceNode", "SourceNodes_ID");
		mappings.put("mTargetNode", "TargetNodes_ID");
		mappings.put("mNumber", "Envelopes_Number");

	}
	
	@Override
	protected void initFields(Context context, String action, LinkedHashMap<String, String> fieldsNames) {
		
		fieldsNames.clear();
		
		if (action.equals("edit")) {

			fieldsNames
					.put("mDateTime", context.getString(R.string.datetime));

		}

	}
	
	/**
	 * Same 14-digit, year-first format as Action, so envelope times sort and compare as strings or
	 * numbers.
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
	  
	@Override
	protected String getSelectQuery(long id) {
		
		return "SELECT Envelopes_ID, " +
			  "  Envelopes_Time, " +
			  "  SourceNodes_ID, " +
			  "  TargetNodes_ID, " +
			  "  Envelopes_Number " +
			  "   FROM Envelopes WHERE Envelopes_ID = " + id;
		
	}

	/**
	 * Produces the same string that is stored in Envelopes_Time, so it can be compared with values
	 * such as the result of getLastSendDate.
	 */
	public String getDateTimeAsString() {
		
		SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		return dbDateFormat.format(mDateTime.getTime());

	}

	/**
	 * Returns the live Calendar, so changes made by the caller alter this envelope.
	 */
	public Calendar getDateTime() {
		
		return mDateTime;

	}

	public String getDateTime(Context context) {

		return mDateTime == null ? "" : DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(), 
			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | 
			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);

	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new EnvelopeIndexes();
	}

	/**
	 * Column names are built from mTableName, giving Envelopes_Time and Envelopes_Number, and are
	 * looked up only on first initialization.
	 */
	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) {
		
		super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);

			if (!cursorColumnsIndexes.getInitialized()) { // Первая инициаллизация
		
				EnvelopeIndexes indexes = (EnvelopeIndexes) cursorColumnsIndexes;
		
				indexes.Time = cursor.getColumnIndex(this.mTableName + "_Time");
				indexes.Number = cursor.getColumnIndex(this.mTableName + "_Number");
			}
	}
	
	@Override
	public void setAsNamedObjectFromResultSet(Cursor cursor) {

		super.setAsNamedObjectFromResultSet(cursor);
		
		mNumber = cursor.getInt(((EnvelopeIndexes) (getCursorColumnsIndexes())).Number);
	}
	
	  /**
	   * Parses Envelopes_Time with the helper's database format; if parsing fails, the time falls
	   * back to the moment of loading.
	   */
	  @Override
	  public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean ForListView) {

		  super.setObjectFromResultSet(cursor, dbHelper, ForListView);

		  String strDateTime = cursor.getString(((EnvelopeIndexes) (getCursorColumnsIndexes())).Time);

		  SimpleDateFormat dbDateTimeFormat = dbHelper.getDatabaseDateTimeFormat();

		  Date dateTime = new Date();

		  try {

			  dateTime = dbDateTimeFormat.parse(strDateTime);
		  } catch (ParseException e) {
			  e.printStackTrace();
		  }

		  mDateTime.setTime(dateTime);
	  }

	public Node getSourceNode() {
		return mSourceNode;
	}

	public Node getTargetNode() {
		return mTargetNode;
	}

	public int getNumber() {
		return mNumber;
	}

	/**
	 * The number is taken from the highest Envelopes_ID of this pair, not from Envelopes_Number.
	 * For example, if the pair's newest envelope has ID 41, the result is 42. With no envelopes
	 * MAX is NULL, which the cursor reads as 0, giving 1. If no cursor comes back the result is
	 * also 1.
	 */
	public int getNewNumber(DatabaseHelper dbHelper, Node sourceNode, Node targetNode) {

		int iNumber = 1;
		
		String overSQLQuery = 
			" SELECT MAX(E.Envelopes_ID)" +
			"      FROM Envelopes E " +
			"    WHERE E.TargetNodes_ID = " + targetNode.getID() +
			"    			AND E.SourceNodes_ID = " + sourceNode.getID();
		
		Cursor reader = getCursor(dbHelper, overSQLQuery, new String[0]);
		
		if (reader != null) {
			
			if (reader.moveToFirst()) {
						
				iNumber = reader.getInt(0) + 1;					
				
			}
			
			reader.close();
			closeDatabase(dbHelper);
			
		}
		
		return iNumber;
		
	}
	
	public void setNumber(DatabaseHelper dbHelper) {

		mNumber = getNewNumber(dbHelper, mSourceNode, mTargetNode);
		
	}
	
	/**
	 * Returns the newest envelope time for this pair. If the pair has none, COALESCE falls back to
	 * the target node's Nodes_Time, and if that is NULL as well the cursor returns null. "0" is
	 * returned only when no cursor comes back.
	 */
	public String getLastSendDate(DatabaseHelper dbHelper) {

		String lastSendDate = "0";
		
		String overSQLQuery = 
			" SELECT COALESCE((" +
			" SELECT MAX(E.Envelopes_Time) " +
			"     FROM Envelopes E " +
			"    WHERE E.TargetNodes_ID = " + mTargetNode.getID() +
			"    			AND E.SourceNodes_ID = " + mSourceNode.getID() + "), "
			+ "(SELECT N.Nodes_Time "
			+ "     FROM Nodes N "
			+ "    WHERE N.Nodes_ID = " + mTargetNode.getID() + ")"
			+ ") AS Envelopes_Time";
		
		Cursor reader = getCursor(dbHelper, overSQLQuery, new String[0]);
		
		if (reader != null) {
			
			if (reader.moveToFirst()) {
						
				lastSendDate = reader.getString(0);					
				
			}
			
			reader.close();
			closeDatabase(dbHelper);
			
		}
		
		return lastSendDate;
		
	}
	
	/**
	 * The arguments come in (target, source) order, but the filter uses each node in its own role.
	 * The result is -1 without a cursor and 0 when the pair has no envelopes.
	 */
	public long getResponseEnvelopeID(DatabaseHelper dbHelper, Node targetNode, Node sourceNode) {

		long iIDMax = -1;
		
		String overSQLQuery = "SELECT MAX(E0.Envelopes_ID) FROM Envelopes E0 WHERE E0.SourceNodes_ID = " + sourceNode.getID() + 
			"   AND E0.TargetNodes_ID = " + targetNode.getID();
		
		Cursor reader = getCursor(dbHelper, overSQLQuery, new String[0]);
		
		if (reader != null) {
			
			if (reader.moveToFirst()) {
						
				iIDMax = reader.getLong(0);					
				
			}
			
			reader.close();
			closeDatabase(dbHelper);
			
		}
		
		return iIDMax;
		
	}

	/**
	 * Highest number sent from source to target. It is -1 without a cursor and 0 when the pair has
	 * no envelopes.
	 */
	public int getAppliedEnvelopeNumber(DatabaseHelper dbHelper, Node sourceNode, Node targetNode) {

		int iNumberMax = -1;
		
		String overSQLQuery = "SELECT MAX(E0.Envelopes_Number) FROM Envelopes E0 WHERE E0.SourceNodes_ID = " + sourceNode.getID() + 
			"   AND E0.TargetNodes_ID = " + targetNode.getID();
		
		Cursor reader = getCursor(dbHelper, overSQLQuery, new String[0]);
		
		if (reader != null) {
			
			if (reader.moveToFirst()) {
						
				iNumberMax = reader.getInt(0);					
				
			}
			
			reader.close();
			closeDatabase(dbHelper);
			
		}
		
		return iNumberMax;
		
	}

	/**
	 * True when some envelope sent back from target to source has a higher ID than the
	 * source-to-target envelope numbered checkEnvelopNumber. For example, if envelope 5 from A to
	 * B has ID 20, a B-to-A envelope with ID 23 makes this true, while B-to-A envelopes with IDs
	 * of 20 or lower do not.
	 */
	public boolean checkIsAppliedEnvelopeNumberCorrect(DatabaseHelper dbHelper, Node sourceNode, Node targetNode, int checkEnvelopNumber) {
		
		boolean correctEnvelop = false;
		
		String overSQLQuery = "SELECT E0.Envelopes_Id" +
				"   FROM Envelopes E0 " +
				" 	  JOIN Envelopes EA " +
				"        ON E0.Envelopes_ID > EA.Envelopes_ID " +
				"            AND EA.Envelopes_Number = " + checkEnvelopNumber + 
				"            AND EA.SourceNodes_ID = " + sourceNode.getID() + 
				"            AND EA.TargetNodes_ID = " + targetNode.getID() +
				"   WHERE E0.SourceNodes_ID = " + targetNode.getID() + " AND E0.TargetNodes_ID = " + sourceNode.getID();
		
		Cursor reader = getCursor(dbHelper, overSQLQuery, new String[0]);

		if (reader != null) {
			
			correctEnvelop = reader.moveToFirst();
			
			reader.close();
			closeDatabase(dbHelper);
			
		}
		
		return correctEnvelop;

	}
	
	/**
	 * Selects only IDs, ordered by ID. whereClause must not be null, because isEmpty is called on
	 * it; an empty string selects all rows.
	 */
	@Override
	protected String getSelectQueryWithCustomConditions(String whereClause) {
		
		String SQLQuery = null;
		
		if (mTableName != "") {

			SQLQuery = "SELECT " + mIdFieldName + " FROM " + mTableName;							
			
			SQLQuery += whereClause.isEmpty() ? "" : " WHERE " + whereClause; 
			SQLQuery += " ORDER BY " + mIdFieldName;
			
		}
		
		return SQLQuery;
		
	}; 

	 /**
	  * The list summary shows the envelope number.
	  */
	 @Override
	 protected String getFlexSummary(Context context, FlexibleAdapter adapter) {

		return String.valueOf(mNumber);
		 
	 }

	@Override
	public int getTypeTitleId() {
		return R.string.bz_envelope;
	}

	@Override
	public String getLongName(Context context) {

		return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_TIME).concat(", ").concat(getName());
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
