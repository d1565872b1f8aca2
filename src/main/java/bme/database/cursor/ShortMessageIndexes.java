/*
 * Extends the named-object index holder with public int fields Address and Date.
 */
package bme.database.cursor;

public class ShortMessageIndexes extends BZNamedObjectIndexes {
    public int Address;
    public int Date;
}
