package bme.formats.ofx;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;

/**
 * The sign-on message set. Its SONRS response holds the status, the server time and the
 * language.
 */
@Order(elements = {"SONRS/STATUS", "SONRS/DTSERVER", "SONRS/LANGUAGE"})
public class OFXSignonMessage {

	@Path("SONRS")
	@Element(name = "STATUS", required = false)
	private OFXStatus mStatus;
	@Path("SONRS")
	@Element(name = "DTSERVER", required = false)
	private Date mServerDate;
	@Path("SONRS")
	@Element(name = "LANGUAGE", required = false)
	private String mLanguage;

	public OFXSignonMessage() {
	}

	// The server time of a written file is the time it is made.
	public OFXSignonMessage(int statusCode, String severity, String language) {
		mStatus = new OFXStatus(statusCode, severity);
		mServerDate = new Date();
		mLanguage = language;
	}

}
