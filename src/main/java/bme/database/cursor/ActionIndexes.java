package bme.database.cursor;

/**
 * Adds Time and Type to the fields inherited from BZNamedObjectIndexes; both read 0 until
 * assigned.
 */
public class ActionIndexes extends BZNamedObjectIndexes {
    public int Time;
    public int Type;
}
