/*
 * Lists exchange-rate sources, each with a name, an address and a secondary flag, from their own
 * table. The select query starts with "WHERE 1 = 1" so an optional filter can be added with AND,
 * and the result is ordered by name. All fields use the alias E.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class ExchangeRatesSources extends BZNamedObjects {

	public ExchangeRatesSources( ) {
		super( );
		setTableName( "ExchangeRatesSources" );
	}

	@Override
	public String getCreateTableQuery( ) {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				getNameFieldName( ) + " VARCHAR(400) NOT NULL, " +
				" ExchangeRatesSources_Address VARCHAR(400), " +
				" ExchangeRatesSources_IsSecondary INTEGER " +
				")";
	}

	@Override
	protected String getSelectQuery( DatabaseHelper mDBFactory, BZEditable oFilter, String sQueryName, String where ) {
		String query;
		// "WHERE 1 = 1" is always true, which lets the optional condition below join with AND
		// without a separate case.
		String sFinishQuery = "SELECT  E.ExchangeRatesSources_ID, " +
				" E.ExchangeRatesSources_Name, " +
				" E.ExchangeRatesSources_Address, " +
				" E.ExchangeRatesSources_IsSecondary " +
				" FROM ExchangeRatesSources E " +
				" WHERE 1 = 1 ";
		if ( where != null && !where.isEmpty( ) ) {
			query = sFinishQuery.concat( " AND " ).concat( where );
		} else {
			query = sFinishQuery;
		}
		sQueryName.equals( "BZObjectAdapter" );
		// Sorted by the name column.
		query = query.concat( " ORDER BY " ).concat( getNameFieldName( ) );
		return query;
	}

	@Override
	public int getTitleId( ) {
		return R.string.bz_exchange_rates_sources;
	}

	@Override
	protected String getTableAliasForField( @SuppressWarnings( "UnusedParameters" ) String sFieldName ) {
		return "E";
	}

}
