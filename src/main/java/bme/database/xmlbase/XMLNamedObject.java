package bme.database.xmlbase;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reference to a named object: adds its name.
 */
@Root
public class XMLNamedObject extends XMLExchangeable {

	@Attribute(required = false)
	private String mName;

	public XMLNamedObject() {
	}

	public XMLNamedObject(String className, long id, String uuid, String name) {
		super(className, id, uuid);
		mName = name;
	}

	@Override
	protected void setObjectValues(BZObject object) {
		super.setObjectValues(object);
		((BZNamedObject) object).setName(mName);
	}
}
