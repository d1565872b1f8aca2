package bme.database.cursor;

/**
 * Adds UUID to the fields inherited from BZObjectIndexes; it reads 0 until assigned.
 */
public class BZExchangeableIndexes extends BZObjectIndexes {
    public int UUID;
}
