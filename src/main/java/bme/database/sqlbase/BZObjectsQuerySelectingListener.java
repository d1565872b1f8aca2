package bme.database.sqlbase;

/**
 * Marker for a listener kept by BZObjects.setSQLQuerySelectingListener.
 */
public interface BZObjectsQuerySelectingListener {
}
