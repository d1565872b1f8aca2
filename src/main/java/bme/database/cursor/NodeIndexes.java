package bme.database.cursor;

/**
 * Adds Time to the fields inherited from BZCodedObjectIndexes; it reads 0 until assigned.
 */
public class NodeIndexes extends BZCodedObjectIndexes {
    public int Time;
}
