package bme.database.cursor;

/**
 * Adds Code to the fields inherited from BZNamedObjectIndexes; it reads 0 until assigned.
 */
public class BZCodedObjectIndexes extends BZNamedObjectIndexes {
    public int Code;
}
