package bme.database.xmlbase;

import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Resolve;

/**
 * Reference written to XML in place of a nested object: its class name and ID. On reading it
 * resolves back to an instance of that class with these values, marked as nested.
 */
@Root
public class XMLObject {

	@Attribute
	private String mClassName;

	@Attribute
	private long mID;

	public XMLObject() {
	}

	public XMLObject(String className, long id) {
		mClassName = className;
		mID = id;
	}

	protected void setObjectValues(BZObject object) {
		object.setID(mID);
	}

	/**
	 * Null when the class is unknown.
	 */
	@Resolve
	public Object resolve() {
		BZObject object = BZObject.getInstance(mClassName);
		if (object != null) {
			setObjectValues(object);
			object.setIsNested(true);
		}
		return object;
	}
}
