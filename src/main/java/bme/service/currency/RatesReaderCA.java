package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Курсы Банка Канады (valet/observations/group/FX_RATES_DAILY/json): объект с описанием рядов
 * seriesDetail (ряд "FXUSDCAD" - канадских долларов за доллар США) и наблюдениями observations по
 * датам. Берётся последнее наблюдение каждого ряда.
 */
public class RatesReaderCA extends BaseJSONRatesReader {

    public RatesReaderCA(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected Object createJSONInstance(String jObject) throws JSONException
    {
        return new JSONObject(jObject);
    }

    @Override
    protected int getNodesLength(Object jNodes)
    {
        JSONObject seriesDetail = ((JSONObject) jNodes).optJSONObject("seriesDetail");
        return seriesDetail != null ? seriesDetail.length() : 0;
    }

    /**
     * Собирает по ряду объект с кодом, именем и курсом. Ряд без значения в последнем наблюдении
     * получает пустой код и пропускается.
     */
    @Override
    protected Object getNodesItem(Object jNodes, int index) throws JSONException
    {
        JSONObject root = (JSONObject) jNodes;
        JSONObject seriesDetail = root.getJSONObject("seriesDetail");
        String seriesName = seriesDetail.names().getString(index);
        JSONObject detail = seriesDetail.getJSONObject(seriesName);

        JSONObject item = new JSONObject();
        String code = "";
        if (seriesName.startsWith("FX") && seriesName.endsWith("CAD") && seriesName.length() > 5)
            code = seriesName.substring(2, seriesName.length() - 3);

        String rate = "";
        JSONArray observations = root.optJSONArray("observations");
        if (observations != null && observations.length() > 0)
        {
            JSONObject value = observations.getJSONObject(observations.length() - 1).optJSONObject(seriesName);
            if (value != null)
                rate = value.optString("v");
        }
        if (rate.isEmpty())
            code = "";

        // "US dollar to Canadian dollar daily exchange rate" -> "US dollar"
        String name = detail.optString("description", code);
        int toIndex = name.indexOf(" to ");
        if (toIndex > 0)
            name = name.substring(0, toIndex);

        item.put("code", code);
        item.put("name", name);
        item.put("rate", rate);
        return item;
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("code");
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("rate");
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("name");
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "CAD";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Canadian dollar";
    }
}
