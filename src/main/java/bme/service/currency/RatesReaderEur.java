package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

/**
 * Курсы ЕЦБ (eurofxref-daily.xml): элементы Cube с атрибутами currency и rate, где rate - число
 * единиц валюты за один евро. Внешние Cube без currency пропускаются.
 */
public class RatesReaderEur extends BaseXMLRatesReader {

    public RatesReaderEur(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getNodesTagName()
    {
        return "Cube";
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        return getAttributeText(dataNode, "currency");
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getAttributeText(dataNode, "rate");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return null;
    }

    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        return getAttributeText(dataNode, "currency");
    }

    /**
     * Курс дан в валюте за евро, а нужен в евро за валюту
     */
    @Override
    protected boolean isBaseCurrencyTurned()
    {
        return true;
    }

    @Override
    public String getBaseCurrencyCode()
    {
        return "EUR";
    }

    @Override
    public String getBaseCurrencyFullName()
    {
        return "Euro";
    }
}
