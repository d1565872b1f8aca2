/*
 * Holds the result of one foreign-key scan: the referencing table, the key's ON DELETE action
 * text, and the number of rows that point at the object.
 */
package bme.database.sqlbase;

public class BZReference {
    private String mTableName;
    private String mOnDelete;
    private long mCount;

    BZReference(String aTableName, String anOnDelete, long aCount) {
        mTableName = aTableName;
        mOnDelete = anOnDelete;
        mCount = aCount;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getOnDelete() {
        return mOnDelete;
    }

    public long getCount() {
        return mCount;
    }
}
