/*
 * Holds a currency symbol and rate from an OFX file. getCurrency resolves the symbol to a stored
 * Currency with a substring LIKE search. It returns the currency only when exactly one row
 * matches. With several matches or none it writes an OFX event with the code and returns null.
 */
package bme.formats.ofx;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;

import org.simpleframework.xml.Element;

public class OFXCurrency {

	@Element(name = "CURSYM")
	private String mCode;
	/**
	 * A primitive double, so a rate that was never set reads as 0.
	 */
	@Element(name = "CURRATE")
	private double mRate;

	public OFXCurrency() {
	}
	public OFXCurrency(String code, double rate) {
		mRate = rate;
		mCode = code;
	}

	public double getRate() {
		return mRate;
	}
	public String getCode() {
		return mCode;
	}
	public Currency getCurrency(DatabaseHelper databaseHelper, boolean simulate) {
		Currency currency = null;
		Currencies currencies = new Currencies();
		// the code comes from the imported file, so quotes are escaped for the SQL literal
		String escapedCode = String.valueOf(mCode).replace("'", "''");
		// The % on both sides makes this a substring match, so a short code can hit several stored
		// codes and fall into the more-than-one branch.
		currencies.getSimpleObjects(databaseHelper, "C.Currencies_Code LIKE '%" + escapedCode + "%' ");
		if (currencies.getCount() == 1) {
			currency = (Currency)currencies.getObject(0);
		} else if (currencies.getCount() > 1) {
			Event.write(databaseHelper, R.string.events_sms_more_than_one_currency, mCode, Event.EVENT_OFX);
		} else {
			Event.write(databaseHelper, R.string.events_sms_more_no_currency, mCode, Event.EVENT_OFX);
		}
		
		return currency;
	}

}
