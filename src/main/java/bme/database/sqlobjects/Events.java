/*
 * Lists the Events log as a read-only collection, newest first, with each row's day key taken from
 * its timestamp so rows can be grouped by day. Each list item shows the entry's name, formatted
 * time and code. The options menu adds a settings screen for the "Events" preferences and a
 * command that writes the whole log to text and passes it to an email helper. Static helpers
 * delete entries older than three months through the content provider and read boolean logging
 * switches from the same preferences file.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EventIndexes;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.menu.MenuHelp;
import bme.ui.view.BZAppColors;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Events extends BZCodedObjects {

	/**
	 * Serves as both the shared-preferences file name and the path segment appended to the
	 * provider URI in truncateLog.
	 */
	public static final String SETTING_NAME = "Events";
	public static final String SETTING_LOG_APPWIDGETS = "log_details_appwidget";

	public Events( ) {
		super( );
		setTableName( "Events" );
	}

	@Override
	public String getCreateTableQuery( ) {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				getNameFieldName( ) + " VARCHAR(400) NOT NULL " +
				")";
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance( ) {
		return new EventIndexes( );
	}

	@Override
	protected String getSelectQuery( DatabaseHelper mDBFactory, BZEditable oFilter, String sQueryName, String where ) {
		String query;
		// A non-empty where clause is appended after WHERE unchanged; an empty or null one selects
		// every row.
		if ( where != null && !where.equals( "" ) ) {
			query = "SELECT E.Events_ID, " +
					"       E.Events_Name, " +
					"       E.Events_Code, " +
					"		E.Events_Time, " +
					"		SUBSTR(E.Events_Time, 1, 8) AS EventDays_ID, " +
					"		SUBSTR(E.Events_Time, 1, 8) AS EventDays_Name " +
					"FROM Events E WHERE ".concat( where );
		} else {
			query = "SELECT E.Events_ID, " +
					"       E.Events_Name, " +
					"       E.Events_Code, " +
					"		E.Events_Time, " +
					"		SUBSTR(E.Events_Time, 1, 8) AS EventDays_ID, " +
					"		SUBSTR(E.Events_Time, 1, 8) AS EventDays_Name " +
					"FROM Events E";
		}
		// Newest entries come first; entries saved in the same second are ordered by the higher id
		// first.
		query = query.concat( " ORDER BY " ).concat( " E.Events_Time DESC" ).concat( ", E.Events_ID DESC" );
		return query;
	}

	@Override
	public void setupListViewItem( BZObjectsAdapter oAdapter, @SuppressWarnings( "UnusedParameters" ) int nPosition, View oView, int nListItemPosition, BZNamedObject oNamed ) {
		Event event = ( Event ) oNamed;
		TextView itemName = ( TextView ) oView.findViewById( R.id.item_name );
		// The list position is kept in the name view's tag so later handlers can find the row.
		itemName.setTag( nListItemPosition );
		itemName.setText( event.getName( ) );
		itemName.setTextColor( BZAppColors.SECONDARY_TEXT_COLOR );

		TextView oItemTime = ( TextView ) oView.findViewById( R.id.item_time );
		String sFormattedDates = event.getDateTime( oAdapter.getContext( ) );
		oItemTime.setText( sFormattedDates );
		oItemTime.setTextColor( BZAppColors.PRIMARY_TEXT_COLOR );

		TextView oItemCode = ( TextView ) oView.findViewById( R.id.item_code );
		oItemCode.setText( event.getCode( ) );
		oItemCode.setTextColor( BZAppColors.PRIMARY_TEXT_COLOR );
	}

	@Override
	public int getTitleId( ) {
		return R.string.bz_events;
	}

	@Override
	protected String getTableAliasForField( @SuppressWarnings( "UnusedParameters" ) String sFieldName ) {
		// Every field uses the alias E, which matches the alias in the select query.
		return "E";
	}

	@Override
	public boolean isReadOnly( ) {
		return true;
	}

	@Override
	public int getListViewItemResource( ) {
		return R.layout.namedobjects_item_event;
	}

	@Override
	public void onCreateOptionsMenu( Context context, Menu menu, int menuId ) {
		super.onCreateOptionsMenu( context, menu, menuId );
		// Menu string ids double as item ids, and onOptionsItemSelected matches them; order values
		// are offsets from menuId.
		MenuItemCompat.setShowAsAction(
				menu.add( 0, R.string.widget_settings, menuId + 15, R.string.widget_settings ),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		MenuItemCompat.setShowAsAction(
				menu.add( 0,
						  R.string.menu_contacts_developers_send, menuId + 20, R.string.menu_contacts_developers_send ),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT );
	}

	@Override
	public boolean onOptionsItemSelected( Context context, MenuItem oItem ) {
		// The base result is returned unless one of the two items below is handled here.
		boolean bRetVal = super.onOptionsItemSelected( context, oItem );
		int itemId = oItem.getItemId( );
		if ( itemId == R.string.widget_settings ) {
			Intent intent = new Intent( context, SettingsActivity.class );
			intent.putExtra( "titleId", R.string.bz_events );
			intent.putExtra( "settingsName", Events.SETTING_NAME );
			// Opens the settings screen on the events-log preference XML, stored under the
			// "Events" preferences file.
			intent.putExtra( "preferencesResourceId", R.xml.preferences_events_log );
			context.startActivity( intent );
		} else if ( itemId == R.string.menu_contacts_developers_send ) {
			DatabaseHelper database = new DatabaseHelper( context );
			StringWriter sw = new StringWriter( );
			PrintWriter pw = new PrintWriter( sw );
			// The log is written into an in-memory string, which becomes the body passed to the
			// email helper.
			saveToFile( context, database, pw, false );
			pw.close( );
			String message = sw.toString( );
			MenuHelp.createEmailToDeveloper( context, itemId, message );
			bRetVal = true;
		}
		return bRetVal;
	}

	public static void truncateLog( Context context ) {
		try {
			SimpleDateFormat dts = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US );
			Calendar date = Calendar.getInstance( );
			// The cutoff is the current time minus three months, formatted in the same 14-digit
			// form as stored times, so the text comparison "<" matches time order.
			date.add( Calendar.MONTH, -3 );
			Uri contentUri = DatabaseProvider.getContentUri( );
			contentUri = Uri.withAppendedPath( contentUri, Events.SETTING_NAME );
			String where = "Events_Time < ".concat( dts.format( date.getTime( ) ) );
			context.getContentResolver( ).delete( contentUri, where, null );
		} catch ( Exception e ) {
			// Any failure is printed and swallowed, so truncation never throws to the caller.
			e.printStackTrace( );
		}
	}

	public static boolean getLogSection( Context mContext, String sName ) {
		SharedPreferences settings = mContext.getSharedPreferences( Events.SETTING_NAME, Context.MODE_PRIVATE );
		// A key that was never set reads as false, so logging sections are off by default.
		return settings.getBoolean( sName, false );
	}

}
