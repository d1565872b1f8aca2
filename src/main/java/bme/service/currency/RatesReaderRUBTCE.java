/*
 * Reads rouble-based quotes from an exchange API in two steps. getUrlParams first fetches the
 * "/info" document and builds a ticker query listing every pair ending in "_rur". The ticker
 * response is then one JSON object keyed by pair name. getNodesItem stores the current key in
 * mNodesName, and code and full name are taken from it. Each node's rate comes from its "last"
 * field, with RUR as the base currency.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderRUBTCE extends BaseJSONRatesReader {

    private String mNodesName;
    
    public RatesReaderRUBTCE(ExchangeRatesSource exchangeRatesSource) {
        super(exchangeRatesSource);
    }
    
    
    /**
     * Each network or parse failure is printed and the remaining steps are skipped. If the info
     * document cannot be read, the method returns null. If the info has no "pairs" object, it
     * returns "". Example: pairs btc_rur, ltc_rur and btc_usd give
     * "/ticker/btc_rur-ltc_rur?ignore_invalid=1".
     */
    @Override
    protected String getUrlParams(String URL) {

        URL infoUrl = null; 
        try {
            infoUrl = new URL(URL.concat("/info"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection infoUrlConnection = null;
        if (infoUrl != null){
            try {
                infoUrlConnection = (HttpURLConnection)infoUrl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
        
        // If setting the method fails, connect is still attempted.
        if (null != infoUrlConnection) {
            try {
                infoUrlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            try {
                infoUrlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        InputStream strResultInfo = null;
        if (infoUrlConnection != null)
        {
            try {
                strResultInfo = infoUrlConnection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
        
        JSONObject info = null;
        if (strResultInfo != null){
            StringBuilder jsonText = new StringBuilder();

            BufferedReader rd = new BufferedReader(new InputStreamReader(strResultInfo));
            String line;
            try {
                // Lines are joined without separators, which is harmless for JSON text.
                while ((line = rd.readLine()) != null) {
                    jsonText.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                info = new JSONObject(jsonText.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        String urlParams = null;
        JSONObject curPairs = null;
        if (info != null){
            curPairs = info.optJSONObject("pairs");

            StringBuilder curParam = new StringBuilder();
            if (curPairs != null) {
                JSONArray names = curPairs.names();
                for(int i=0;i<curPairs.length();i++){
                    String currencyName = names.optString(i);
                    // The "-" is placed only between names, so the list has no leading separator.
                    if (currencyName != null && currencyName.endsWith("_rur")){
                        if (curParam.length() > 0)
                            curParam.append("-");
                        curParam.append(currencyName);
                    }
                }
                // The prefix and suffix are added even when no "_rur" pair was found, giving
                // "/ticker/?ignore_invalid=1".
                curParam.insert(0, "/ticker/");
                curParam.append("?ignore_invalid=1");
            }
            urlParams = curParam.toString();
        }
        // Disconnects whenever a connection object was opened, on both the success and the failure
        // paths.
        if (infoUrlConnection != null) {
            infoUrlConnection.disconnect();
        }
        return urlParams;
    }

    @Override
    protected Object createJSONInstance(String jObject) throws JSONException {
        return new JSONObject(jObject);
    }

    @Override
    protected int getNodesLength(Object jNodes) {
        return ((JSONObject)jNodes).length();
    }

    @Override
    protected Object getNodesItem(Object jNodes, int index) throws JSONException {
        JSONObject curJNodes = (JSONObject)jNodes;
        
        JSONArray names = curJNodes.names();
        
        // Key of the node currently being parsed; the code and full-name getters below read it.
        mNodesName = names.getString(index);
        
        return curJNodes.optJSONObject(mNodesName);
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException {
        return curjObject.getString("last");
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException {
        // Takes the first three characters of the pair key; for example "btc_rur" gives "btc".
        return null != mNodesName ? mNodesName.substring(0, 3) : "";
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException {
        return null != mNodesName ? mNodesName.substring(0, 3) : "";
    }

    @Override
    public String getBaseCurrencyCode(){
        return "RUR";
    }

    @Override
    public String getBaseCurrencyFullName(){
        return "RUR";
    }
}
