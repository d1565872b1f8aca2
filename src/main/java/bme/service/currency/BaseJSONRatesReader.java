package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Ридер курсов из JSON. По умолчанию документ - массив объектов, по одному на валюту; потомки
 * читают из объекта код, курс и полное имя.
 */
public abstract class BaseJSONRatesReader extends BaseRatesReader {

    public BaseJSONRatesReader(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    /**
     * Разбирает текст документа; для документа-объекта переопределяется
     */
    protected Object createJSONInstance(String jObject) throws JSONException
    {
        return new JSONArray(jObject);
    }

    @Override
    protected Object readRatesURL(URL url) throws SAXException, IOException, JSONException
    {
        return readRatesInputStream(url.openStream());
    }

    @Override
    protected Object readRatesInputStream(InputStream resourceStream) throws IOException, JSONException, SAXException
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = resourceStream.read(buffer)) != -1)
                text.write(buffer, 0, count);
        }
        finally
        {
            resourceStream.close();
        }
        return createJSONInstance(text.toString("UTF-8"));
    }

    @Override
    protected Object getDocumentsRoot(Object ratesBox)
    {
        return ratesBox;
    }

    @Override
    protected int getNodesLength(Object jNodes)
    {
        return ((JSONArray) jNodes).length();
    }

    @Override
    protected Object getNodesItem(Object jNodes, int index) throws JSONException
    {
        return ((JSONArray) jNodes).getJSONObject(index);
    }

    protected abstract String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException;

    protected abstract String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException;

    protected abstract String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException;

    @Override
    protected String getCurrencyCode(Object dataNode) throws JSONException
    {
        return getDocumentsCurrencyCode((JSONObject) dataNode);
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode) throws JSONException
    {
        return getDocumentsCurrencyRatePerNominal((JSONObject) dataNode);
    }

    /**
     * Курс в JSON дан за одну единицу валюты
     */
    @Override
    protected String getCurrencyNominal(Object dataNode) throws JSONException
    {
        return null;
    }

    @Override
    protected String getCurrencyFullName(Object dataNode) throws JSONException
    {
        return getDocumentsCurrencyFullName((JSONObject) dataNode);
    }
}
