package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

/**
 * Курсы Банка Латвии (vk/ecb.xml): элементы Currency с ID и Rate - числом единиц валюты за один
 * евро.
 */
public class RatesReaderLV extends BaseXMLRatesReader {

    public RatesReaderLV(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getNodesTagName()
    {
        return "Currency";
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        String code = getChildText(dataNode, "ID");
        return code != null ? code : "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getChildText(dataNode, "Rate");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return null;
    }

    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        return getCurrencyCode(dataNode);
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
