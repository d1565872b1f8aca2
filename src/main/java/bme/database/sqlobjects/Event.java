/*
 * Holds one log entry with a text (name), a category code taken from the EVENT_ constants and a
 * timestamp, stored in the Events table. The static write overloads build an entry and save it at
 * once: overloads that take a DatabaseHelper save through it and leave it open, while those that
 * take a Context open their own helper and close it after saving. Resource-id overloads turn the
 * id into text first, and exception overloads record the class name and message under
 * EVENT_EXCEPTION. The time is written as a fixed 14-digit yyyyMMddHHmmss string, so text order
 * matches time order.
 */
package bme.database.sqlobjects;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EventIndexes;
import bme.database.sqlbase.BZCodedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Event extends BZCodedObject {

	/**
	 * These category codes are saved in the code column; the list shows them and
	 * getFirstLetterOfName reads them.
	 */
	public static String EVENT_ALARM = "Alarm";
	public static String EVENT_BACKUP = "Backup";
	public static String EVENT_SMS = "SMS";
	public static String EVENT_TRUNCATE_LOG = "Truncate log";
	public static String EVENT_CHECK_TUNES_UPDATES = "Check tunes updates";
	public static String EVENT_EXCEPTION = "Exception";
	public static String EVENT_PAYMENT_NOTIFICATIONS = "Payment notifications";
	public static String EVENT_MEDIA = "Media";
	public static String EVENT_RATES_READER = "Rates reader";
	public static String EVENT_NOTIFICATION = "Notification";
	public static String EVENT_EXCHANGE = "Exchange";
	public static String EVENT_APPWIDGET = "App widget";
	public static String EVENT_DROPBOX = "Dropbox";
	public static String EVENT_CSV = "CSV";
	public static String EVENT_OFX = "OFX";

	/**
	 * Set to the construction time, so a new entry carries the moment it was created unless
	 * loading or editing replaces it.
	 */
	private Date mDateTime;

	public Event( ) {
		super( );
		setTableName( "Events" );
		mDateTime = new Date( );
	}

	public Event( String name, String code ) {
		super( name, code );
		setTableName( "Events" );
		mDateTime = new Date( );
	}

	public static void write( DatabaseHelper factory, String name, String sCode ) {
		// Saves through the caller's helper and does not close it.
		new Event( name, sCode ).save( factory );
	}

	public static void write( DatabaseHelper factory, int id, String sCode ) {
		write( factory, factory.getContext( ).getText( id ).toString( ), sCode );
	}

	public static void write( DatabaseHelper factory, int id, String name, String sCode ) {
		// The result is the resource text, a colon and the extra name, e.g. "<resource text>:
		// backup.db".
		write( factory, factory.getContext( ).getText( id ).toString( ).concat( ": " ).concat( name ), sCode );
	}

	public static void write( Context context, int id, String name, String sCode ) {
		write( context, context.getText( id ).toString( ).concat( ": " ).concat( name ), sCode );
	}

	public static void write( Context context, int id, String sCode ) {
		write( context, context.getText( id ).toString( ), sCode );
	}

	public static void write( Context context, Exception e ) {
		// Logged as class name, colon, message, e.g. "java.io.IOException: disk full"; a null
		// message is concatenated as "null".
		write( context, e.getClass( ).getName( ) + ": " + e.getMessage( ), Event.EVENT_EXCEPTION );
	}

	public static void write( DatabaseHelper mDBFactory, Exception e ) {
		write( mDBFactory, e.getClass( ).getName( ) + ": " + e.getMessage( ), Event.EVENT_EXCEPTION );
	}

	public static void write( Context context, String name, String sCode ) {
		// This overload opens its own helper and closes it after the save, for callers that have
		// no helper open.
		DatabaseHelper mDBFactory = new DatabaseHelper( context );
		new Event( name, sCode ).save( mDBFactory );
		mDBFactory.close( );
	}

	@Override
	protected void initDBFieldsMap( LinkedHashMap< String, String > fields ) {
		super.initDBFieldsMap( fields );
		// Maps the timestamp field to the Events_Time column.
		fields.put( "mDateTime", "Events_Time" );
	}

	@Override
	protected void initFields( Context context, String valuesType, LinkedHashMap< String, String > oFields ) {
		oFields.clear( );
		// Only the "edit" value type fills the label map; any other type leaves it empty.
		if ( valuesType.equals( "edit" ) ) {
			oFields.put( "mDateTime", context.getString( R.string.datetime ) );
			oFields.put( "mCode", context.getString( R.string.code ) );
			oFields.put( "mName", context.getString( R.string.name ) );
		}
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance( ) {
		return new EventIndexes( );
	}

	@Override
	protected void setCacheForColumnsIndexes( Cursor c, BZCursorColumnsIndexes oColumnsIndexes ) {
		super.setCacheForColumnsIndexes( c, oColumnsIndexes );
		if ( !oColumnsIndexes.getInitialized( ) ) {
			( ( EventIndexes ) oColumnsIndexes ).Time = c.getColumnIndex( mTableName.concat( "_Time" ) );
		}
	}

	@Override
	protected void getContentValues( ContentValues cv ) {
		// The US locale keeps the digits ASCII, so the stored value is always 14 characters, year
		// first, and compares correctly as text.
		@SuppressLint( "SimpleDateFormat" ) SimpleDateFormat dts = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US );
		super.getContentValues( cv );
		String sTime = mTableName + "_Time";
		cv.put( sTime, dts.format( mDateTime ) );
	}

	@Override
	protected void getContentValues( ContentValues cv, ArrayList< String > userModifiedFieldNames ) {
		@SuppressLint( "SimpleDateFormat" ) SimpleDateFormat dts = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US );
		super.getContentValues( cv, userModifiedFieldNames );
		// A partial save writes the time only if mDateTime was edited or the whole object is
		// marked modified.
		if ( userModifiedFieldNames.indexOf( "mDateTime" ) != -1 || isAllFieldsModified( ) ) {
			cv.put( mTableName + "_Time", dts.format( mDateTime.getTime( ) ) );
		}
	}

	@Override
	protected String getSelectQuery( long id ) {
		String query = null;
		if ( !mTableName.isEmpty( ) ) {
			// Reads a single row by id.
			query = "SELECT Events_ID," +
					"       Events_Name," +
					"       Events_Code," +
					"		Events_Time" +
					"  FROM Events " +
					"WHERE Events_ID = " + id;
		}
		return query;
	}

	public String getDateTime( Context context ) {
		String d = "";
		if ( mDateTime != null ) {
			// Shows the abbreviated weekday along with a numeric date, the time and the year.
			d = DateUtils.formatDateTime( context, mDateTime.getTime( ),
										  DateUtils.FORMAT_SHOW_DATE |
												  DateUtils.FORMAT_SHOW_TIME |
												  DateUtils.FORMAT_SHOW_YEAR |
												  DateUtils.FORMAT_SHOW_WEEKDAY |
												  DateUtils.FORMAT_ABBREV_WEEKDAY |
												  DateUtils.FORMAT_NUMERIC_DATE );
		}
		return d;
	}

	@Override
	public void setObjectFromResultSet( Cursor c, DatabaseHelper mDBFactory, Boolean simple ) {
		super.setObjectFromResultSet( c, mDBFactory, simple );
		EventIndexes objectIndexes = ( EventIndexes ) getCursorColumnsIndexes( );
		if ( objectIndexes.Time > 0 ) {
			String sDatetime = c.getString( objectIndexes.Time );
			try {
				// Parsed with the helper's date-time format; if parsing fails, the timestamp from
				// construction stays in place.
				mDateTime = mDBFactory.getDatabaseDateTimeFormat( ).parse( sDatetime );
			} catch ( ParseException e ) {
				e.printStackTrace( );
			}
		}
	}

	@Override
	public String getLongName( Context context ) {
		// Gives the time of day, then the code, e.g. "14:07, Backup".
		return DateUtils.formatDateTime( context, mDateTime.getTime( ),
										 DateUtils.FORMAT_SHOW_TIME ).concat( ", " ).concat( getCode( ) );
	}

	@Override
	protected String getFlexSummary( Context context, FlexibleAdapter adapter ) {
		// Calls the base long name directly, not the time-and-code form above.
		return super.getLongName( context );
	}

	public String getFirstLetterOfName( @SuppressWarnings( "UnusedParameters" ) String name ) {
		String c;
		// The parameter is not used; a code shorter than 2 characters, including an empty one, is
		// returned whole, otherwise its first character, e.g. "SMS" gives "S".
		if ( getCode( ).length( ) < 2 ) {
			c = getCode( );
		} else {
			c = getCode( ).substring( 0, 1 );
		}
		return c;
	}

	@Override
	public int getTypeTitleId( ) {
		return R.string.bz_event;
	}

}
