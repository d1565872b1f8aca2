package bme.database.cursor;

/**
 * Adds Name to the fields inherited from BZSectionableObjectIndexes; it reads 0 until assigned.
 */
public class BZNamedObjectIndexes extends BZSectionableObjectIndexes {
    public int Name;
}
