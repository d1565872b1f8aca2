package bme.database.preview;

import android.database.Cursor;

import bme.database.cursor.TransactionIndexes;

/**
 * Currency names of one transaction row: the transaction's own currency and the currency of its
 * account. A column the query does not return reads as an empty name.
 */
public class NamedTransaction {

    private String mCurrency;
    private String mAccountsCurrency;

    public NamedTransaction(Cursor cursor, TransactionIndexes indexes) {
        mCurrency = getString(cursor, indexes.CurrencyName);
        mAccountsCurrency = getString(cursor, indexes.AccountCurrencyName);
    }

    private static String getString(Cursor cursor, int index) {
        String value = null;
        if (index >= 0) {
            value = cursor.getString(index);
        }
        return value == null ? "" : value;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getAccountsCurrency() {
        return mAccountsCurrency;
    }
}
