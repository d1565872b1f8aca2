package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Курсы Национального банка Украины (NBUStatService/v1/statdirectory/exchange?json): массив
 * объектов с cc, txt и rate - гривен за одну единицу валюты.
 */
public class RatesReaderUA extends BaseJSONRatesReader {

    public RatesReaderUA(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("cc");
    }

    /**
     * Число записывается без экспоненты, чтобы его прочёл parseDouble
     */
    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException
    {
        return BigDecimal.valueOf(curjObject.getDouble("rate")).toPlainString();
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("txt");
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "UAH";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Українська гривня";
    }
}
