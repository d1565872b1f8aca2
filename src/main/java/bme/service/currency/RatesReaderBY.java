package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Курсы Национального банка Беларуси (api/exrates/rates?periodicity=0): массив объектов с
 * Cur_Abbreviation, Cur_Name, Cur_Scale и Cur_OfficialRate - белорусских рублей за Cur_Scale единиц
 * валюты.
 */
public class RatesReaderBY extends BaseJSONRatesReader {

    public RatesReaderBY(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("Cur_Abbreviation");
    }

    /**
     * Число записывается без экспоненты, чтобы его прочёл parseDouble
     */
    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject curjObject) throws JSONException
    {
        return BigDecimal.valueOf(curjObject.getDouble("Cur_OfficialRate")).toPlainString();
    }

    @Override
    protected String getCurrencyNominal(Object dataNode) throws JSONException
    {
        return ((JSONObject) dataNode).getString("Cur_Scale");
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject curjObject) throws JSONException
    {
        return curjObject.getString("Cur_Name");
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "BYN";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Белорусский рубль";
    }
}
