package bme.database.sqlobjects;

import bme.database.sqlbase.BZNamedObject;

/**
 * An app whose notifications were read; the name is its package name.
 */
public class AppPackage extends BZNamedObject {

	public AppPackage() {
		super();
		setTableName("AppPackages");
	}
}
