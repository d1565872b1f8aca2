package bme.service.currency;

import android.content.Context;

import bme.database.sqlobjects.ExchangeRatesSource;
import bme.formats.csv.SimpleMoneyParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Subclasses supply reading, node access and field extraction; this class turns the nodes into a
 * map of rates keyed by currency code.
 */
public abstract class BaseRatesReader {

    private URL mExchangeRatesUrl;
    private ExchangeRatesSource mExchangeRatesSource;
    private LinkedHashMap<String, BZCurrency> mExchangeRates = new LinkedHashMap<String, BZCurrency>();
    private SimpleMoneyParser mSimpleMoneyParser;

    /**
     * Возвращает список валют (с нужными атрибутами) сервиса
     */
    public LinkedHashMap<String, BZCurrency> getExchangeRates()
    {
        // Returns the live map, not a copy; each successful document read clears and refills it.
        return mExchangeRates;
    }

    /**
     * Возвращает код базовой валюты сервиса
     * Пример - рубль, для курсов ЦБ РФ (базовая валюта рубль и у ее значения c кодом "RUB" нет валютной пары)
     */
    public abstract String getBaseCurrencyCode();

    /**
     * Возвращает полное, человеческое имя базовой валюты сервиса (например, Российский рубль)
     */
    public String getBaseCurrencyFullName()
    {
        return "";
    }

    /**
     * Возвращает строку с параметрами, которые добавляются к базовому URL для получения курсов от сервиса,
     * если таковые параметры имеются
     * Переопределяется на уровне потомков
     */
    protected String getUrlParams(String exchangeURL)
    {
        return "";
    }

    /**
     * Модуль формирования URL для запроса курсов от источника
     * @throws MalformedURLException
     */
    protected void initExchangeRatesUrl() throws MalformedURLException
    {
        // Parameters are appended verbatim to the source address; a null or empty result leaves
        // the address unchanged.
        String exchangeRatesUrl = mExchangeRatesSource.getAddress();
        String params = getUrlParams(exchangeRatesUrl);
        if (params != null && !params.isEmpty())
            exchangeRatesUrl = exchangeRatesUrl.concat(params);
        mExchangeRatesUrl  = new URL(exchangeRatesUrl);
    }

    protected Object readRatesURL(URL url)
            throws SAXException, IOException, JSONException {
        return null;
    }

    /**
     * Возвращает указатель на основную ноду xml, json или иного документа с курсами
     */
    protected Object getDocumentsRoot(Object ratesBox)
    {
        return null;
    }

    /**
     * Возвращает количество нод для курсов в документе, по которому итерировать
     */
    protected int getNodesLength(Object ratesRoot)
    {
        return 0;
    }

    /**
     * Возвращает ноду по индексу, по которой итерировать
     * @throws JSONException
     */
    protected Object getNodesItem(Object ratesRoot, int i) throws JSONException
    {
        return null;
    }

    /**
     * Читает курсы из ресурса для парсинга
     * @param resourceStream
     */
    protected Object readRatesInputStream(InputStream resourceStream)
            throws IOException, JSONException, SAXException
    {
        return null;
    }

    private double evalCurrencyRate(String rateString, String countString)
    {
        return evalCurrencyRate(parseDouble(rateString), parseDouble(countString));
    }

    private double evalCurrencyRate(String rateString)
    {
        return evalCurrencyRate(parseDouble(rateString), 1d);
    }

    /**
     * Можно переопределить, если курс валюты вычисляется не как отношение курса к номиналу
     * @param rate
     * @param nominal
     */
    protected double evalCurrencyRate(final double rate, final double nominal)
    {
        // Gives the rate per one unit, e.g. rate 45.6 for nominal 100 gives 0.456. A zero nominal
        // returns the rate unchanged.
        if (nominal != 0)
            return rate / nominal;
        else
            return rate;
    }

    /**
     * Возвращает из объекта код валюты из узла, по которому итерируем
     * @throws JSONException
     */
    protected abstract String getCurrencyCode(final Object dataNode) throws JSONException;

    /**
     * Возвращает курс из объекта из узла, по которому итерируем
     * @throws JSONException
     */
    protected abstract String getCurrencyRatePerNominal(final Object dataNode) throws JSONException;

    /**
     * Возвращает номинал из объекта из узла, по которому итерируем
     * @throws JSONException
     */
    protected abstract String getCurrencyNominal(final Object dataNode) throws JSONException;

    /**
     * Возвращает развернутую форму валюты, например Українська гривня или  Японских йен
     */
    protected abstract String getCurrencyFullName(final Object dataNode) throws JSONException;

    protected double parseDouble(String textWithDouble)
    {
        // Zero, whether parsed or from unparsable text, becomes 1, so a missing nominal never
        // divides by zero and an unreadable rate reads as 1.
        double result = mSimpleMoneyParser.parseDouble(textWithDouble, null);
        return result != 0 ? result : 1;
    }

    private double getDocumentsCurrencyRate(Object node) throws JSONException
    {
        String currencyRate = getCurrencyRatePerNominal(node);
        String nominal = getCurrencyNominal(node);
        double result;
        // A null nominal means the node has none, and the rate is taken per one unit.
        if (nominal != null)
            result = evalCurrencyRate(currencyRate, nominal);
        else
            result = evalCurrencyRate(currencyRate);
        // Inverted when the subclass reports a turned base; e.g. 1.25 becomes 0.8.
        if (isBaseCurrencyTurned())
            result = 1d / result;
        return result;
    }

    protected boolean isBaseCurrencyTurned()
    {
        return false;
    }

    /**
     * Стандартный, быстрый парсинг документов с курсами от источников
     * @throws JSONException
     */
    private void readRatesDocument(Object ratesBox) throws JSONException
    {
        // пустой объект документа, можно выходить!
        if (ratesBox == null) return;

        // почистим валюты
        getExchangeRates().clear();

        // получим ноду с курсами
        Object ratesRoot = getDocumentsRoot(ratesBox);

        // With a null root the map stays empty apart from the base currency added afterwards.
        if (ratesRoot != null)
        {
            // Name and rate are read before the empty-code check, so an exception from either
            // still aborts the whole read. Nodes with an empty code are skipped.
            for(int i=0; i < getNodesLength(ratesRoot); i++)
            {
                Object dataNode = getNodesItem(ratesRoot, i);
                String currencyCode = getCurrencyCode(dataNode);
                String fullName = getCurrencyFullName(dataNode);
                double currencyRate = getDocumentsCurrencyRate(dataNode);
                if (!currencyCode.isEmpty())
                    addCurrency(currencyCode, fullName, currencyRate);
            }
        }
        afterExchangeRatesRead();
    }

    protected void afterExchangeRatesRead()
    {
        // дополнительный курс базовой валюты
        String baseCurrencyCode = getBaseCurrencyCode();
        // The base currency gets rate 1 and goes in last, overwriting any node with the same code.
        if (baseCurrencyCode != null && !baseCurrencyCode.isEmpty())
            addCurrency(baseCurrencyCode, getBaseCurrencyFullName(), 1);
    }

    private void addCurrency(String currencyCode, String currencyFullName, double currencyRate)
    {
        BZCurrency currency = new BZCurrency(currencyCode, currencyFullName, currencyRate);
        // A repeated code replaces the earlier rate but keeps its original position in the map.
        mExchangeRates.put(currencyCode, currency);
    }

    protected Object readRatesResource(Context context, int resourceID)
            throws IOException, JSONException, SAXException
    {
        InputStream inputStream = context.getResources().openRawResource(resourceID);
        return readRatesInputStream(inputStream);
    }


    /**
     * Чтение курсов из указанного ресурса
     * @param context
     * @throws JSONException
     * @throws SAXException
     * @throws IOException
     */
    public void readExhangeRatesFromResource(Context context, int resourceID)
            throws JSONException, IOException, SAXException
    {
        Object ratesBox = readRatesResource(context, resourceID);
        readRatesDocument(ratesBox);
    }

    /**
     * Чтение курсов, указанных в URL
     * @throws MalformedURLException
     * @throws SAXException
     * @throws IOException
     */
    public void readExhangeRates()
            throws MalformedURLException, SAXException, IOException, JSONException
    {
        initExchangeRatesUrl();

        // The base readRatesURL returns null, in which case readRatesDocument returns before
        // clearing and the previous rates stay.
        Object ratesBox = readRatesURL(mExchangeRatesUrl);
        readRatesDocument(ratesBox);
    }

    public BaseRatesReader(ExchangeRatesSource exchangeRatesSource)
    {
        mExchangeRatesSource = exchangeRatesSource;
        mSimpleMoneyParser = new SimpleMoneyParser(null, false, false, false);
    }

    /**
     * Возвращает курс валюты по идентификатору
     * @param currencyID - идентификатор валюты
     * @return - курс валюты
     */
    public double getCurrencyRate(String currencyID)
    {
        // The first key, in insertion order, found as a substring of currencyID wins, so
        // currencyID may list aliases: "RUB RUR руб р" matches key "RUB". Returns 0 when nothing
        // matches.
        double result = 0d;
        for (Map.Entry<String, BZCurrency> entry : mExchangeRates.entrySet())
        {
            if (currencyID.contains(entry.getKey()))
            {
                result = entry.getValue().getRate();
                break;
            }
        }
        return result;
    }

    public URL getExchangeRatesUrl()
    {
        return mExchangeRatesUrl;
    }

    public long getExchangeSourceId()
    {
        // Returns -1 when the reader has no source.
        return mExchangeRatesSource == null ? -1 : mExchangeRatesSource.getID();
    }

}
