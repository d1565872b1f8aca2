package bme.database.cursor;

/**
 * Adds Time and Number to the fields inherited from BZNamedObjectIndexes; both read 0 until
 * assigned.
 */
public class EnvelopeIndexes extends BZNamedObjectIndexes {
    public int Time;
    public int Number;
}
