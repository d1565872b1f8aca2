package bme.database.cursor;

/**
 * Adds Archived to the fields inherited from BZExchangeableIndexes; it reads 0 until assigned.
 */
public class BZArchivableObjectIndexes extends BZExchangeableIndexes {
    public int Archived;
}
