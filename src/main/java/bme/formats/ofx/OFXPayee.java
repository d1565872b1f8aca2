package bme.formats.ofx;

import org.simpleframework.xml.Element;

/**
 * The PAYEE aggregate of a statement transaction. Only its NAME is used.
 */
public class OFXPayee {

	@Element(name = "NAME", required = false)
	private String mName;

	public OFXPayee() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

}
