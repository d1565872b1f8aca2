/*
 * Reads Bitcoin-based quotes whose JSON items carry "code", "name" and "rate" fields, with BTC as
 * the base currency. The parent rate is inverted, so each stored rate is expressed the other way
 * round from the document's quote.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderBitpayBTC extends BaseJSONRatesReader {
    
    public RatesReaderBitpayBTC(ExchangeRatesSource exchangeRatesSource) {
        super(exchangeRatesSource);
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException {
        return curjObject.getString("rate");
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException {
        return curjObject.getString("code");
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException {
        return curjObject.getString("name");
    }

    /**
     * Inverts the rate the parent computes. Example: 20000 becomes 0.00005. A zero rate stays zero
     * rather than causing a division by zero.
     */
    @Override
    protected double evalCurrencyRate(double currencyNominal, double currencyRate){
        double rate = 0;
        rate = super.evalCurrencyRate(currencyNominal, currencyRate);
        if (rate != 0)
            rate = 1 / rate;
        return rate;
    }
    
    @Override
    public String getBaseCurrencyCode(){
        return "BTC";
    }

    @Override
    public String getBaseCurrencyFullName(){
        return "Bitcoin";
    }
}
