package bme.formats.csv;

import bme.database.sqlobjects.Currency;

/**
 * An amount found in a text: the matched text, its value and its currency. The flag tells that
 * no currency was named in the text and the default one was taken.
 */
public class BZMoneyItem extends BZMatchedItem
{
    private double   mValue;
    private Currency mCurrency;
    private boolean  mIsDefaultCurrencyUsed;

    public BZMoneyItem(String aSource, double aValue, Currency aCurrency)
    {
        super(aSource);
        mValue = aValue;
        mCurrency = aCurrency;
    }

    public double getValue()
    {
        return mValue;
    }

    public Currency getCurrency()
    {
        return mCurrency;
    }

    public void setCurrency(Currency aCurrency)
    {
        mCurrency = aCurrency;
    }

    public boolean getIsDefaultCurrencyUsed()
    {
        return mIsDefaultCurrencyUsed;
    }

    public void setIsDefaultCurrencyUsed(boolean aIsDefaultCurrencyUsed)
    {
        mIsDefaultCurrencyUsed = aIsDefaultCurrencyUsed;
    }
}
