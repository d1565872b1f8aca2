/*
 * Extends the named-object index holder with public int fields Source and Time.
 */
package bme.database.cursor;

public class AppNotificationIndexes extends BZNamedObjectIndexes {
    public int Source;
    public int Time;
}
