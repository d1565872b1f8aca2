package bme.database.sqlexchange;

import bme.database.sqlbase.BZNamedObject;

/**
 * A named scope of exchanged data; a node names the scope it may send and the one it must not.
 */
public class Scope extends BZNamedObject {

	public Scope() {
		super();
		setTableName("Scopes");
	}
}
