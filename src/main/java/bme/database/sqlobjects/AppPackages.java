package bme.database.sqlobjects;

import bme.database.sqlbase.BZNamedObjects;

/**
 * Apps whose notifications were read (table AppPackages: ID and package name).
 */
public class AppPackages extends BZNamedObjects {

	public AppPackages() {
		super();
		setTableName("AppPackages");
	}
}
