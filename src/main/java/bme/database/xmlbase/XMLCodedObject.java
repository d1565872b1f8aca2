package bme.database.xmlbase;

import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reference to a coded object: adds its code.
 */
@Root
public class XMLCodedObject extends XMLNamedObject {

	@Attribute(required = false)
	private String mCode;

	public XMLCodedObject() {
	}

	public XMLCodedObject(String className, long id, String uuid, String name, String code) {
		super(className, id, uuid, name);
		mCode = code;
	}

	@Override
	protected void setObjectValues(BZObject object) {
		super.setObjectValues(object);
		((BZCodedObject) object).setCode(mCode);
	}
}
