/*
 * Extends the coded-object index holder with one public int field, Closed.
 */
package bme.database.cursor;

public class AccountIndexes extends BZCodedObjectIndexes {
    public int Closed;
}
