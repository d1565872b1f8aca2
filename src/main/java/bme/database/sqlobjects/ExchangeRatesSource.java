package bme.database.sqlobjects;

import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

/**
 * A source of exchange rates. Its address is the URL the rates are read from; ExchangeRatesUpdater
 * picks the reader by a part of it.
 */
public class ExchangeRatesSource extends BZNamedObject {

	private String mAddress;

	public ExchangeRatesSource() {
		super();
		setTableName("ExchangeRatesSources");
		mAddress = "";
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
		super.initDBFieldsMap(fieldsMap);
		fieldsMap.put("mAddress", "ExchangeRatesSources_Address");
	}

	@Override
	protected String getSelectQuery(long id) {
		return "SELECT E.ExchangeRatesSources_ID, " +
				" E.ExchangeRatesSources_Name, " +
				" E.ExchangeRatesSources_Address " +
				" FROM ExchangeRatesSources E " +
				" WHERE E.ExchangeRatesSources_ID = " + id;
	}

	public String getAddress() {
		return mAddress;
	}
}
