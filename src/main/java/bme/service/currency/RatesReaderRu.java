package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

/**
 * Курсы ЦБ РФ (XML_daily.asp): элементы Valute с CharCode, Nominal, Name и Value - рублей за
 * Nominal единиц валюты, с запятой в дробной части.
 */
public class RatesReaderRu extends BaseXMLRatesReader {

    public RatesReaderRu(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getNodesTagName()
    {
        return "Valute";
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        String code = getChildText(dataNode, "CharCode");
        return code != null ? code : "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getChildText(dataNode, "Value");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return getChildText(dataNode, "Nominal");
    }

    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        return getChildText(dataNode, "Name");
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "RUB";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Российский рубль";
    }
}
