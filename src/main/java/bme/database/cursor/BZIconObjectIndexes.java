package bme.database.cursor;

/**
 * Adds Icon and IconColor to the fields inherited from BZArchivableObjectIndexes; both read 0
 * until assigned.
 */
public class BZIconObjectIndexes extends BZArchivableObjectIndexes {
    public int Icon;
    public int IconColor;
}
