/*
 * Maps a row of the Currencies table to an object that holds a rate, presentation text, full name,
 * fraction digits, a rate timestamp and an optional exchange-rate-source id, and builds the texts
 * that lists show for it. Loading first resolves column positions in setCacheForColumnsIndexes,
 * then reads them in setObjectFromResultSet, either the base fields only or all of them. Saving
 * uses the base field map plus getContentValues overrides that add the source id. The rate helpers
 * query the table directly, and a cross rate divides this rate by another currency's rate.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.CurrencyIndexes;
import bme.database.sqlbase.BZCodedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;

import org.simpleframework.xml.Element;

public class Currency extends BZCodedObject {

	@Element( required = false )
	private double mRate;
	/**
	 * Starts as the construction time, so an object that is never loaded or edited still has a
	 * timestamp to show.
	 */
	private Date mDateTime = new Date( );
	/**
	 * DATE and DATE_STRING are shared by every instance and hold the last timestamp text that
	 * parsed and its Date, so consecutive rows with the same text reuse that Date without parsing
	 * again.
	 */
	private static Date DATE;
	private static String DATE_STRING;
	@Element( required = false )
	private String mPresentation;
	@Element( required = false )
	private String mFullName;
	@Element( required = false )
	private int mFractionDigits;
	/**
	 * Not listed in the field map. It is read by a full load when the query holds the column,
	 * and reaches the database only through the getContentValues overrides below.
	 */
	private long mExchangeSourceId;

	public Currency( ) {
		super( );
		mRate = 0;
		mPresentation = "";
		mFullName = "";
		// Two digits is the default until setSystemFractionDigits or a full load replaces it.
		mFractionDigits = 2;
		setTableName( "Currencies" );
	}

	public Currency( String name, String code, double rate, String presentation ) {
		super( name, code );
		mRate = rate;
		mPresentation = presentation;
		mFullName = "";
		mFractionDigits = 2;
		setTableName( "Currencies" );
	}

	@Override
	protected void initDBFieldsMap( LinkedHashMap< String, String > fields ) {
		// The base mapping comes first; these entries add the currency columns so field-based
		// saving can write them by name.
		super.initDBFieldsMap( fields );
		fields.put( "mRate", "Currencies_Rate" );
		fields.put( "mPresentation", "Currencies_Presentation" );
		fields.put( "mDateTime", "Currencies_Date" );
		fields.put( "mFullName", "Currencies_FullName" );
		fields.put( "mFractionDigits", "Currencies_FractionDigits" );
	}

	@Override
	protected void initFields( Context context, String valuesType, LinkedHashMap< String, String > oFields ) {
		oFields.clear( );
		// Only the "edit" value type fills the label map; any other type leaves it empty.
		if ( valuesType.equals( "edit" ) ) {
			oFields.put( "mName", context.getString( R.string.code ) );
			oFields.put( "mCode", context.getString( R.string.code_sms_key_space ) );
			oFields.put( "mRate", context.getString( R.string.currency_rate ) );
			oFields.put( "mPresentation", context.getString( R.string.currency_presentation ) );
			oFields.put( "mFullName", context.getString( R.string.name ) );
			oFields.put( "mFractionDigits", context.getString( R.string.currency_fractiondigits ) );
		}
	}

	@Override
	protected String getSelectQuery( long id ) {
		String query = null;
		if ( mTableName != "" ) {
			// Also selects ExchangeRatesSources_ID so a full load can fill the source id, which is
			// not in the field map.
			query = "SELECT C.Currencies_ID, " +
					"       C.Currencies_UUID, " +
					"       C.Currencies_Name, " +
					"       C.Currencies_FullName," +
					"		C.Currencies_Code, " +
					"       C.Currencies_Rate, " +
					"       C.Currencies_Date, " +
					"       C.Currencies_Presentation, " +
					"       C.Currencies_FractionDigits, " +
					"       C.ExchangeRatesSources_ID " +
					"FROM Currencies C " +
					"WHERE C.Currencies_ID = " + id;
		}
		return query;
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance( ) {
		return new CurrencyIndexes( );
	}

	@Override
	protected void setCacheForColumnsIndexes( Cursor c, BZCursorColumnsIndexes oColumnsIndexes ) {
		super.setCacheForColumnsIndexes( c, oColumnsIndexes );
		// Column positions are looked up once per index cache; names come from the table name, so
		// "Currencies" gives "Currencies_Rate", "Currencies_Date" and so on.
		if ( !oColumnsIndexes.getInitialized( ) ) {
			CurrencyIndexes objectIndexes = ( CurrencyIndexes ) oColumnsIndexes;
			objectIndexes.Rate = c.getColumnIndex( mTableName.concat( "_Rate" ) );
			objectIndexes.Date = c.getColumnIndex( mTableName.concat( "_Date" ) );
			objectIndexes.Presentation =
					c.getColumnIndex( mTableName.concat( "_Presentation" ) );
			objectIndexes.FullName =
					c.getColumnIndex( mTableName.concat( "_FullName" ) );
			objectIndexes.FractionDigits =
					c.getColumnIndex( mTableName.concat( "_FractionDigits" ) );
			// Uses a fixed column name; getColumnIndex returns -1 when the query lacks the column,
			// and the load below then skips it.
			objectIndexes.ExchangeSource = c.getColumnIndex( "ExchangeRatesSources_ID" );
		}
	}

	@Override
	public void setAsNamedObjectFromResultSet( Cursor c ) {
		super.setAsNamedObjectFromResultSet( c );
		mFullName = c.getString( ( ( CurrencyIndexes ) getCursorColumnsIndexes( ) ).FullName );
	}

	@Override
	public void setObjectFromResultSet( Cursor c, DatabaseHelper mDBFactory, Boolean simple ) {
		// A simple load reads only the base fields, leaving rate, presentation, full name, digits
		// and date as they were.
		if ( simple ) {
			super.setObjectFromResultSet( c, mDBFactory, simple );
		} else {
			super.setObjectFromResultSet( c, mDBFactory, simple );
			CurrencyIndexes objectIndexes = ( CurrencyIndexes ) getCursorColumnsIndexes( );
			mRate = c.getDouble( objectIndexes.Rate );
			mPresentation = c.getString( objectIndexes.Presentation );
			mFullName = c.getString( objectIndexes.FullName );
			mFractionDigits = c.getInt( objectIndexes.FractionDigits );
			// The source id is read only when the query holds the column, otherwise the field
			// keeps its value.
			if ( objectIndexes.ExchangeSource >= 0 ) {
				mExchangeSourceId = c.getLong( objectIndexes.ExchangeSource );
			}
			if ( objectIndexes.Date > 0 ) {
				String datetime = c.getString( objectIndexes.Date );
				if ( datetime.equals( DATE_STRING ) ) {
					mDateTime = DATE;
				} else {
					DateFormat dts;
					try {
						// An 8-character value is parsed with the date-only format and any other
						// length with the date-time format.
						if ( datetime.length( ) == 8 ) {
							dts = mDBFactory.getDatabaseDateFormat( );
						} else {
							dts = mDBFactory.getDatabaseDateTimeFormat( );
						}
						// After a successful parse the shared cache is updated; if parsing throws,
						// mDateTime keeps its previous value and the cache is left unchanged.
						mDateTime = dts.parse( datetime );
						DATE_STRING = datetime;
						DATE = mDateTime;
					} catch ( ParseException e ) {
						e.printStackTrace( );
					}
				}
			}
		}
	}

	@Override
	public String getLongName( DecimalFormat decimalFormat ) {
		String name;
		// Only a saved object (id above 0) shows its rate, e.g. name "USD", rate 1.5 and pattern
		// "0.00" give "USD (1.50)"; an unsaved one shows just the name.
		if ( getID( ) > 0L ) {
			name = mName.concat( " (" ).concat( decimalFormat.format( mRate ) ).concat( ")" );
		} else {
			name = mName;
		}
		return name;
	}

	@Override
	public String getLongName( Context context ) {
		String name = mName;
		// The full name is appended only when it is present and differs from the short name, e.g.
		// "USD" and "US Dollar" give "USD, US Dollar", while "USD" and "USD" stay "USD".
		if ( mFullName != null && !mFullName.isEmpty( ) && !mName.equals( mFullName ) ) {
			name = name.concat( ", " ).concat( mFullName );
		}
		return name;
	}

	public void setRate( double rate ) {
		mRate = rate;
	}

	public double getRate( ) {
		return mRate;
	}

	public double getRate( DatabaseHelper mDBFactory ) {
		double rate = mRate;
		// A zero rate is taken as "not loaded": it is read from the row with this id and stored in
		// mRate, so later calls skip the query; if no row exists, 0 is returned.
		if ( rate == 0 ) {
			String query = " SELECT C.Currencies_Rate " +
					"  FROM Currencies C " +
					"  WHERE C.Currencies_ID = " + getID( );
			Cursor c = getCursor( mDBFactory, query, new String[ ] {   } );
			if ( c != null ) {
				if ( c.moveToFirst( ) ) {
					rate = c.getDouble( 0 );
					mRate = rate;
				}
				c.close( );
				// Both the cursor and the helper's database are closed before returning.
				closeDatabase( mDBFactory );
			}
		}
		return rate;
	}

	public String getPresentation( ) {
		return mPresentation;
	}

	protected double getCurrencyRate( DatabaseHelper mDBFactory, String code ) {
		double rate = 0;
		String query = " SELECT C.Currencies_Rate " +
				"  FROM Currencies C " +
				"  WHERE C.Currencies_Code LIKE ? ";
		// LIKE with "%" on both sides matches any code that contains the text, and only the first
		// row returned is used; if nothing matches, the rate is 0.
		Cursor c = getCursor( mDBFactory, query, new String[ ] { "%" + code + "%" } );
		if ( c != null ) {
			if ( c.moveToFirst( ) ) {
				rate = c.getDouble( 0 );
			}
			c.close( );
			closeDatabase( mDBFactory );
		}
		return rate;
	}

	public boolean isExist( SQLiteDatabase db, String code ) {
		boolean exist = false;
		String query = " SELECT C.Currencies_ID " +
				"  FROM Currencies C " +
				"  WHERE C.Currencies_Code LIKE ? ";
		// Runs on the database the caller passes in and closes only the cursor, so the caller
		// keeps ownership of the connection.
		Cursor c = db.rawQuery( query, new String[ ] { "%" + code + "%" } );
		if ( c != null ) {
			exist = c.moveToFirst( );
			c.close( );
		}
		return exist;
	}

	public double getRate( DatabaseHelper mDBFactory, String code ) {
		double rate = 0;
		double curRate = getCurrencyRate( mDBFactory, code );
		// Gives this currency's rate relative to the matched one, e.g. 90 / 100 = 0.9; when no
		// rate is found the division is skipped and 0 is returned.
		if ( curRate != 0 ) {
			rate = mRate / curRate;
		}
		return rate;
	}

	public String getDate( Context context ) {
		String date = "";
		if ( mDateTime != null ) {
			// Shows date, time and year with a numeric date, laid out by the device's locale
			// settings.
			date = DateUtils.formatDateTime( context, mDateTime.getTime( ),
											 DateUtils.FORMAT_SHOW_DATE |
													 DateUtils.FORMAT_SHOW_TIME |
													 DateUtils.FORMAT_SHOW_YEAR |
													 DateUtils.FORMAT_NUMERIC_DATE );
		}
		return date;
	}

	public String getRate( DecimalFormat decimalFormat ) {
		return decimalFormat.format( mRate );
	}

	public void setDate( Date date ) {
		mDateTime = date;
	}

	@Override
	public void afterFieldChanged( BZEditableAdapter oAdapter, String sFieldName ) {
		// Any edited field restamps the rate time and marks mDateTime as user-modified, so a
		// partial save writes the new time with the change.
		mDateTime = new Date( );
		oAdapter.addUserModifiedFieldName( "mDateTime" );
	}

	public void setPresentation( String presentation ) {
		mPresentation = presentation;
	}

	public void setFullName( String fullName ) {
		mFullName = fullName;
	}

	public String getFullName( ) {
		return mFullName;
	}

	public void setExchangeRatesSourceId( long value ) {
		mExchangeSourceId = value;
	}

	@Override
	protected void getContentValues( ContentValues cv,
									 LinkedHashMap< String, String > fields,
									 ArrayList< String > userModifiedFieldNames ) {
		super.getContentValues( cv, fields, userModifiedFieldNames );
		// Ids of 0 or below are stored as NULL, so clearing the source also clears the column.
		if ( mExchangeSourceId > 0 ) {
			cv.put( "ExchangeRatesSources_ID", mExchangeSourceId );
		} else {
			cv.putNull( "ExchangeRatesSources_ID" );
		}
	}

	@Override
	protected void getContentValues( ContentValues cv ) {
		super.getContentValues( cv );
		if ( mExchangeSourceId > 0 ) {
			cv.put( "ExchangeRatesSources_ID", mExchangeSourceId );
		} else {
			cv.putNull( "ExchangeRatesSources_ID" );
		}
	}

	public int getFractionDigits( ) {
		return mFractionDigits;
	}

	public void setSystemFractionDigits( ) {
		Locale locale = Locale.getDefault( );
		// The default locale is used only to upper-case the code text before it is looked up.
		mFractionDigits = getFractionDigits( locale );
	}

	private int getFractionDigits( Locale locale ) {
		int digits = 2;
		String codes = getCode( );
		if ( codes != null && !codes.isEmpty( ) ) {

			// коды валют разделены запятой, точкой с запятой или пробелом
			codes = codes.toUpperCase( locale );
			Scanner iterator = new Scanner( codes );
			// The delimiter is a single character, so text such as "USD, EUR" also yields an empty
			// token, which fails the lookup and is skipped like any other code the JDK does not
			// know.
			iterator.useLocale( Locale.US );
			iterator.useDelimiter( "[,; ]" );
			while ( iterator.hasNext( ) ) {
				try {
					String code = iterator.next( ).trim( );
					// getInstance throws IllegalArgumentException for codes it does not recognise;
					// the loop then tries the next token, and the first code that resolves sets
					// the digits, e.g. "JPY" gives 0.
					java.util.Currency currency = java.util.Currency.getInstance( code );
					digits = currency.getDefaultFractionDigits( );
					break;
				} catch ( IllegalArgumentException e ) {
					e.printStackTrace( );
				}
			}
			iterator.close( );
		}
		// If no token resolves, the default of 2 is returned.
		return digits;
	}

	public boolean hasFractionDigits( ) {
		// Currencies with 0 fraction digits report false.
		return mFractionDigits > 0;
	}

	@Override
	protected String getFlexSummary( Context context, FlexibleAdapter adapter ) {
		// The cast needs the adapter to be a BZFlexibleListAdapter; the rate is formatted with its
		// helper's currency format, and the rate date is added in brackets.
		String summary = getRate( ( ( BZFlexibleListAdapter ) adapter ).getDatabaseHelper( )
		                                                                    .getCurrencyFormat( ) );
		String date = getDate( context );
		if ( date != null && !date.isEmpty( ) ) {
			summary = summary.concat( " (" ).concat( date ).concat( ")" );
		}
		return summary;
	}

	@Override
	protected String defineListClassName( ) {
		return "bme.database.sqlobjects.Currencies";
	}

	@Override
	public int getTypeTitleId( ) {
		return R.string.bz_currency;
	}

}
