/*
 * Static currency helpers built on java.util.Currency and the default locale. They turn an ISO
 * code into a symbol, expand a few ISO codes into a space-separated set of common spellings, and
 * pick a default currency that falls back to USD.
 */
package bme.service.currency;

import java.util.Currency;
import java.util.Locale;

/**
 * Универсальные, статические функции работы с валютами
 */
public class BZCurrencyUtil {

    /**
     * Возвращает символ валюты по ISO коду
     */
    public static String getSign(String currencyCode)
    {
        java.util.Currency result = null;
        try {
            // getInstance throws IllegalArgumentException for a code that is not a supported ISO
            // 4217 code. That case is caught and yields an empty string.
            result = java.util.Currency.getInstance(currencyCode);
        }catch (IllegalArgumentException e)
        {
            result = null;
        }
        // The symbol is localized for the device's default locale, so the same code can give
        // different text on different devices.
        return result != null ? result.getSymbol(Locale.getDefault()) : "";
    }

    /**
     * Возвращает часто употребляемый код валюты на основе ISO кода
     */
    public static String getCode(String iso)
    {
        // Only four currencies get extra spellings, and RUB and RUR return the same list. Any
        // other code comes back unchanged, for example "UAH" gives "UAH грн" while "EUR" gives
        // "EUR".
        if (iso.equals("RUB") || iso.equals("RUR")) return "RUB RUR руб р";
        if (iso.equals("UAH")) return "UAH грн";
        if (iso.equals("AED")) return "AED DH DHS";
        if (iso.equals("BRL")) return "BRL RS";
        return iso;
    }

    /**
     * Возвращает валюту локали устройства (если определяется), иначе USD
     */
    public static java.util.Currency getDefaultCurrency()
    {
        java.util.Currency result = null;
        try {
            // getInstance(Locale) throws IllegalArgumentException when the locale has no supported
            // country, such as a language-only locale. It can also return null for a region
            // without a currency. Both cases fall through to the USD lookup.
            result = java.util.Currency.getInstance(java.util.Locale.getDefault());
        } catch(IllegalArgumentException e)
        {
            result = null;
        }
        if (result == null)
            try {
                result = java.util.Currency.getInstance("USD");
            } catch(IllegalArgumentException e)
            {
                result = null;
            }
        return result;
    }


    public static String getDefaultCurrencyCode()
    {
        java.util.Currency defaultCurrency = getDefaultCurrency();
        // Returns "USD" as text if even the USD lookup gave null.
        return defaultCurrency != null ? defaultCurrency.getCurrencyCode() : "USD";
    }
}
