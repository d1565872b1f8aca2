package bme.database.sqlbase;

/**
 * Supplies the select query of a collection in place of its own; the filter condition is the one
 * the collection would have used.
 */
public interface BZObjectsSQLQueryListener {
	public String createSelectQuery(BZObjects objects, String filterCondition);
}
