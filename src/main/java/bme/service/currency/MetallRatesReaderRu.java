package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Учётные цены ЦБ РФ на драгоценные металлы (xml_metall.asp): элементы Record с атрибутами Date и
 * Code (1 - золото, 2 - серебро, 3 - платина, 4 - палладий) и ценой покупки Buy в рублях за грамм.
 * Цены запрашиваются за последнюю неделю: ЦБ не устанавливает их в выходные, а записи идут по
 * датам, так что остаётся последняя цена каждого металла.
 */
public class MetallRatesReaderRu extends BaseXMLRatesReader {

    private static final String[] METALL_CODES = { "XAU", "XAG", "XPT", "XPD" };
    private static final String[] METALL_NAMES = { "Золото", "Серебро", "Платина", "Палладий" };
    private static final int DAYS_COUNT = 7;

    public MetallRatesReaderRu(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    @Override
    protected String getUrlParams(String exchangeURL)
    {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar today = Calendar.getInstance();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -DAYS_COUNT);
        return "?date_req1=" + format.format(weekAgo.getTime()) + "&date_req2=" + format.format(today.getTime());
    }

    @Override
    protected String getNodesTagName()
    {
        return "Record";
    }

    /**
     * Индекс металла по атрибуту Code, или -1 для неизвестного кода
     */
    private int getMetallIndex(Object dataNode)
    {
        String code = getAttributeText(dataNode, "Code");
        int index = code.matches("\\d+") ? Integer.parseInt(code) - 1 : -1;
        return index >= 0 && index < METALL_CODES.length ? index : -1;
    }

    @Override
    protected String getCurrencyCode(Object dataNode)
    {
        int index = getMetallIndex(dataNode);
        return index >= 0 ? METALL_CODES[index] : "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Object dataNode)
    {
        return getChildText(dataNode, "Buy");
    }

    @Override
    protected String getCurrencyNominal(Object dataNode)
    {
        return null;
    }

    @Override
    protected String getCurrencyFullName(Object dataNode)
    {
        int index = getMetallIndex(dataNode);
        return index >= 0 ? METALL_NAMES[index] : "";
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
