package bme.database.cursor;

/**
 * Adds ID to BZCursorColumnsIndexes; it reads 0 until assigned.
 */
public class BZObjectIndexes extends BZCursorColumnsIndexes {
    public int ID;
}
