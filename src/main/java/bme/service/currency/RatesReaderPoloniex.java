/*
 * Reads a document that is a single JSON object keyed by pair names such as "BTC_ETH", with BTC as
 * the base currency. getNodesItem walks the keys by index and stores the current key in
 * mNodesName. Code and full name are both derived from that key, so they are only valid after
 * getNodesItem has run for the same node. The rate comes from each pair's "last" field.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderPoloniex extends BaseJSONRatesReader {

    /**
     * Key of the node most recently returned by getNodesItem; it is overwritten on each call.
     */
    private String mNodesName;
    
    public RatesReaderPoloniex(ExchangeRatesSource exchangeRatesSource) {
        super(exchangeRatesSource);
    }
    
    @Override
    protected Object createJSONInstance(String jObject) throws JSONException {
        return new JSONObject(jObject);
    }

    @Override
    protected int getNodesLength(Object jNodes) {
        return ((JSONObject)jNodes).length();
    }

    /**
     * Resolves the index against names(), records that key, and returns its value. optJSONObject
     * returns null when the value is not an object.
     */
    @Override
    protected Object getNodesItem(Object jNodes, int index) throws JSONException {
        JSONObject curJNodes = (JSONObject)jNodes;
        
        JSONArray names = curJNodes.names();
        
        mNodesName = names.getString(index);
        
        return curJNodes.optJSONObject(mNodesName);
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException {
        return curjObject.getString("last");
    }

    /**
     * Strips the "BTC_" prefix; for example "BTC_ETH" gives "ETH". Keys without this prefix, and a
     * null key, give "".
     */
    private String getCurrencyName(String fullCurrencyCodeName){
        return null != fullCurrencyCodeName ? (fullCurrencyCodeName.startsWith("BTC_") ? fullCurrencyCodeName.substring("BTC_".length(),fullCurrencyCodeName.length()) : "") : "";
    }
    
    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException {
        return getCurrencyName(mNodesName);
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException {
        return getCurrencyName(mNodesName);
    }

    @Override
    public String getBaseCurrencyCode(){
        return "BTC";
    }

    @Override
    public String getBaseCurrencyFullName(){
        return "BTC";
    }
}
