package bme.formats.ofx;

import android.content.Context;

import bme.database.sqlobjects.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Writes an OFX 1.x file: the "KEY:VALUE" header, a blank line, then the document with every tag
 * closed (SGML allows the end tags, and XML readers need them).
 */
public class OFXWriter {

	private static final String HEADER =
			"OFXHEADER:100\r\n" +
			"DATA:OFXSGML\r\n" +
			"VERSION:102\r\n" +
			"SECURITY:NONE\r\n" +
			"ENCODING:UTF-8\r\n" +
			"CHARSET:NONE\r\n" +
			"COMPRESSION:NONE\r\n" +
			"OLDFILEUID:NONE\r\n" +
			"NEWFILEUID:NONE\r\n" +
			"\r\n";

	/**
	 * Returns false when the file cannot be written; the reason goes to the events log.
	 */
	public boolean writeToFile(Context context, OFXDocument document, File file) {
		Matcher matcher = new Matcher() {
			OFXDateTransform dateTransform = new OFXDateTransform();
			OFXAmountTransform amountTransform = new OFXAmountTransform();

			public Transform<?> match(@SuppressWarnings("rawtypes") Class valueType) throws Exception {
				if (Date.class.isAssignableFrom(valueType))
					return dateTransform;
				if (valueType == double.class || valueType == Double.class)
					return amountTransform;

				return null;
			}
		};
		Serializer serializer = new Persister(matcher);

		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(HEADER);
				serializer.write(document, writer);
			} finally {
				writer.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Event.write(context, e);
		}
		return false;
	}

}
