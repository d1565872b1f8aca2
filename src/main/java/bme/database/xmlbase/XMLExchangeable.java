package bme.database.xmlbase;

import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reference to an exchangeable object; the UUID lets the receiving database find its own ID.
 */
@Root
public class XMLExchangeable extends XMLObject {

	@Attribute(required = false)
	private String mUUID;

	public XMLExchangeable() {
	}

	public XMLExchangeable(String className, long id, String uuid) {
		super(className, id);
		mUUID = uuid;
	}

	@Override
	protected void setObjectValues(BZObject object) {
		super.setObjectValues(object);
		((BZExchangeable) object).setUUID(mUUID);
	}
}
