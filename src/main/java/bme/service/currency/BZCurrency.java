package bme.service.currency;

/**
 * Курс одной валюты, прочитанный из источника: код, полное имя и курс в базовой валюте источника
 */
public class BZCurrency {

    private String mCode;
    private String mFullName;
    private double mRate;

    public BZCurrency(String code, String fullName, double rate)
    {
        mCode = code;
        mFullName = fullName;
        mRate = rate;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public double getRate()
    {
        return mRate;
    }
}
