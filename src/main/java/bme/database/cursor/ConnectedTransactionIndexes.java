package bme.database.cursor;

/**
 * Adds StartTransaction and EndTransaction to the fields inherited from BZNamedObjectIndexes;
 * both read 0 until assigned.
 */
public class ConnectedTransactionIndexes extends BZNamedObjectIndexes {
    public int StartTransaction;
    public int EndTransaction;
}
