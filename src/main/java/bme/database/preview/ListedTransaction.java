package bme.database.preview;

import android.database.Cursor;

import bme.database.cursor.TransactionIndexes;

/**
 * Names of the objects joined to one transaction row, as shown in a transactions list. They are
 * read once from the current cursor row. A column the query does not return reads as an empty
 * name, and a hidden budget item, project, contractor or unit shows an empty name.
 */
public class ListedTransaction {

    private String mAccount;
    private String mAccountsIcon;
    private int mAccountsIconColor;
    private String mBudgetItem;
    private String mContractor;
    private String mProject;
    private String mUnit;
    private String mNode;
    private String mCurrency;
    private long mTransactionDetailsId;

    public ListedTransaction(Cursor cursor, TransactionIndexes indexes) {
        mAccount = getString(cursor, indexes.AccountName);
        mAccountsIcon = getString(cursor, indexes.AccountIcon);
        mAccountsIconColor = indexes.AccountIconColor >= 0 ? cursor.getInt(indexes.AccountIconColor) : 0;
        mBudgetItem = getVisibleString(cursor, indexes.BudgetItemName, indexes.BudgetItemIsHidden);
        mContractor = getVisibleString(cursor, indexes.ContractorName, indexes.ContractorIsHidden);
        mProject = getVisibleString(cursor, indexes.ProjectName, indexes.ProjectIsHidden);
        mUnit = getVisibleString(cursor, indexes.UnitName, indexes.UnitIsHidden);
        mNode = getString(cursor, indexes.NodeName);
        mCurrency = getString(cursor, indexes.CurrencyName);
        mTransactionDetailsId = indexes.TransactionDetailsId >= 0 ? cursor.getLong(indexes.TransactionDetailsId) : 0;
    }

    private static String getString(Cursor cursor, int index) {
        String value = null;
        if (index >= 0) {
            value = cursor.getString(index);
        }
        return value == null ? "" : value;
    }

    private static String getVisibleString(Cursor cursor, int index, int hiddenIndex) {
        if (hiddenIndex >= 0 && cursor.getInt(hiddenIndex) == 1) {
            return "";
        }
        return getString(cursor, index);
    }

    public String getAccount() {
        return mAccount;
    }

    public String getAccountsIcon() {
        return mAccountsIcon;
    }

    public int getAccountsIconColor() {
        return mAccountsIconColor;
    }

    public String getBudgetItem() {
        return mBudgetItem;
    }

    public String getContractor() {
        return mContractor;
    }

    public String getProject() {
        return mProject;
    }

    public String getUnit() {
        return mUnit;
    }

    public String getNode() {
        return mNode;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public long getTransactionDetailsId() {
        return mTransactionDetailsId;
    }
}
