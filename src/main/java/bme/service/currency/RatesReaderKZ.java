package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

/**
 * Курсы Национального банка Казахстана (rss/rates_all.xml): элементы item с кодом в title, курсом
 * в description - тенге за quant единиц валюты.
 */
public class RatesReaderKZ extends BaseXMLRatesReader {

    public RatesReaderKZ(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getNodesTagName()
    {
        return "item";
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        String code = getChildText(dataNode, "title");
        return code != null ? code : "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getChildText(dataNode, "description");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return getChildText(dataNode, "quant");
    }

    /**
     * Полное имя есть не в каждой ленте; без него берётся код
     */
    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        String fullName = getChildText(dataNode, "fullname");
        return fullName != null ? fullName : getCurrencyCode(dataNode);
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "KZT";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Казахстанский тенге";
    }
}
