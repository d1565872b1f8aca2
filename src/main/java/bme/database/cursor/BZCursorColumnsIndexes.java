package bme.database.cursor;

/**
 * Root of the cursor column index caches. The indexes are read from the first cursor and then
 * reused for every row; getInitialized stays false until that has been done.
 */
public class BZCursorColumnsIndexes {
    private boolean mInitialized;

    public boolean getInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }
}
