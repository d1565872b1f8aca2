package bme.formats.ofx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The STATUS aggregate of a response: a code (0 is success) and its severity (INFO, WARN or
 * ERROR).
 */
@Order(elements = {"CODE", "SEVERITY"})
public class OFXStatus {

	@Element(name = "CODE")
	private int mCode;
	@Element(name = "SEVERITY")
	private String mSeverity;

	public OFXStatus() {
	}

	public OFXStatus(int code, String severity) {
		mCode = code;
		mSeverity = severity;
	}

}
