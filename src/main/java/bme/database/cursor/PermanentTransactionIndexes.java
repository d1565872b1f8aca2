package bme.database.cursor;

/**
 * Adds EndDate to the fields inherited from TransactionIndexes; it reads 0 until assigned.
 */
public class PermanentTransactionIndexes extends TransactionIndexes {
    public int EndDate;
}
