package bme.formats.ofx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

/**
 * Reads an OFX file. An OFX 2.x file is XML already. An OFX 1.x file starts with "KEY:VALUE"
 * header lines and goes on in SGML, where the tags of plain values are not closed; the header is
 * dropped and those tags are closed before the XML is parsed.
 */
public class OFXReader {

	private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)([^<>/\\s]+)[^<>]*>");
	private static final Pattern AMPERSAND_PATTERN = Pattern.compile("&(?![A-Za-z][A-Za-z0-9]*;|#[0-9]+;|#x[0-9A-Fa-f]+;)");
	private static final Pattern HEADER_PATTERN = Pattern.compile("^\\s*([A-Z]+)\\s*:\\s*(\\S*)\\s*$", Pattern.MULTILINE);

	/**
	 * Returns null when the file cannot be read or parsed.
	 */
	public OFXDocument read(File file) {
		try {
			return fromXML(toXML(readText(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private OFXDocument fromXML(String xml) throws Exception {
		org.simpleframework.xml.transform.Matcher matcher = new org.simpleframework.xml.transform.Matcher() {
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
		// Not strict: the elements of a statement that are not mapped (balances, check numbers and
		// the like) are skipped.
		return serializer.read(OFXDocument.class, xml, false);
	}

	/**
	 * The text is decoded by the charset the header names: ENCODING:UTF-8 for an OFX 1.x file
	 * with UTF-8, else CHARSET (1252 is windows-1252). An XML file names its encoding in its
	 * declaration.
	 */
	private String readText(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		InputStream stream = new FileInputStream(file);
		try {
			int offset = 0;
			int count;
			while (offset < bytes.length && (count = stream.read(bytes, offset, bytes.length - offset)) > 0) {
				offset += count;
			}
		} finally {
			stream.close();
		}

		String text = new String(bytes, "ISO-8859-1");
		String charset = "UTF-8";
		int start = text.indexOf('<');
		String header = start > 0 ? text.substring(0, start) : "";
		if (!text.startsWith("<?xml", Math.max(start, 0))) {
			String encoding = null;
			String headerCharset = null;
			Matcher matcher = HEADER_PATTERN.matcher(header);
			while (matcher.find()) {
				if (matcher.group(1).equals("ENCODING"))
					encoding = matcher.group(2);
				else if (matcher.group(1).equals("CHARSET"))
					headerCharset = matcher.group(2);
			}
			if (!"UTF-8".equalsIgnoreCase(encoding)) {
				charset = "ISO-8859-1";
				if (headerCharset != null && headerCharset.matches("\\d+"))
					charset = "windows-" + headerCharset;
				else if (headerCharset != null && !headerCharset.isEmpty() && !headerCharset.equalsIgnoreCase("NONE"))
					charset = headerCharset;
			}
		} else {
			Matcher matcher = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']").matcher(text.substring(Math.max(start, 0)));
			if (matcher.find())
				charset = matcher.group(1);
		}

		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Drops the OFX 1.x header and closes each tag that is followed by a value and not by its own
	 * end tag: "<CODE>0<SEVERITY>INFO</STATUS>" becomes
	 * "<CODE>0</CODE><SEVERITY>INFO</SEVERITY></STATUS>". A "&" that starts no entity reference is
	 * data in SGML and is escaped. An XML (OFX 2.x) text is returned as it is.
	 */
	private String toXML(String text) {
		int start = text.indexOf("<OFX>");
		if (start < 0 || text.substring(0, start).contains("<?")) {
			return text;
		}

		StringBuilder result = new StringBuilder(text.length() + text.length() / 4);
		Matcher matcher = TAG_PATTERN.matcher(text);
		String openName = null;
		int position = start;

		while (matcher.find(position)) {
			String value = escapeAmpersands(text.substring(position, matcher.start()));
			// A tag with a value before the next tag is a leaf; it is closed unless the next tag is
			// its own end tag.
			if (openName != null && !value.trim().isEmpty()) {
				String trimmed = trimEnd(value);
				result.append(trimmed);
				boolean closedInText = matcher.group(1).length() > 0 && matcher.group(2).equals(openName);
				if (!closedInText)
					result.append("</").append(openName).append('>');
				result.append(value.substring(trimmed.length()));
			} else {
				result.append(value);
			}
			result.append(matcher.group());
			openName = matcher.group(1).length() == 0 ? matcher.group(2) : null;
			position = matcher.end();
		}

		String rest = escapeAmpersands(text.substring(position));
		if (openName != null && !rest.trim().isEmpty()) {
			String trimmed = trimEnd(rest);
			result.append(trimmed).append("</").append(openName).append('>').append(rest.substring(trimmed.length()));
		} else {
			result.append(rest);
		}

		return result.toString();
	}

	private String escapeAmpersands(String value) {
		return AMPERSAND_PATTERN.matcher(value).replaceAll("&amp;");
	}

	private String trimEnd(String value) {
		int end = value.length();
		while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}

}
