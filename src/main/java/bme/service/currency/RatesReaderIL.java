package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

/**
 * Курсы Банка Израиля (currency.xml): элементы CURRENCY с NAME, UNIT, CURRENCYCODE и RATE -
 * шекелей за UNIT единиц валюты.
 */
public class RatesReaderIL extends BaseXMLRatesReader {

    public RatesReaderIL(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getNodesTagName()
    {
        return "CURRENCY";
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        String code = getChildText(dataNode, "CURRENCYCODE");
        return code != null ? code : "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getChildText(dataNode, "RATE");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return getChildText(dataNode, "UNIT");
    }

    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        return getChildText(dataNode, "NAME");
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "ILS";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "New Israeli Shekel";
    }
}
