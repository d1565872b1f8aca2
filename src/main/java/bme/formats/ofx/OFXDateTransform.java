package bme.formats.ofx;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.simpleframework.xml.transform.Transform;

/**
 * Parses OFX dates: an 8-character date in the device time zone, or a 14- or 18-character time in
 * GMT, optionally followed by a bracketed hour offset. The formats are instance state, and
 * SimpleDateFormat is not thread-safe.
 */
public class OFXDateTransform implements Transform<Date> {

	SimpleDateFormat dateFormat;
	SimpleDateFormat dateTimeFormat;
	SimpleDateFormat dateMillisecondFormat;
	DecimalFormat mOffsetFormat;
	Pattern mTimeZonePattern;
	int mCurrentOffset;
	static final long ONE_MINUTE_IN_MILLIS = 60000;

	public OFXDateTransform() {
		dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateMillisecondFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.US);
		dateMillisecondFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mOffsetFormat = new DecimalFormat("#");
		
		// Matches "[" followed by an optional sign, a digit, any one character and then digits.
		// For "[-5:EST]" it matches "[-5:".
		mTimeZonePattern = Pattern.compile("\\[[+-]?\\d.?\\d*");

	} 
	
	private int getTimeZoneOffsetMinutes(String str) {
	
		double offset = 0;
		Scanner scanner = new Scanner(str);
		scanner.useLocale(Locale.US);
		// A horizon of 0 searches the whole string.
		String result = scanner.findWithinHorizon(mTimeZonePattern, 0);
		if (result != null) {
			// +0:00
			// -5
			// -6.0
			String number = "";
			try {
				// Drops the "[" and any plus sign. DecimalFormat stops at the first character it cannot parse, so
				// "-5:" gives -5. A parse failure leaves the offset at 0, i.e. GMT.
				number = result.substring(result.charAt(1) == '+' ? 2 : 1);
				Number parsed = mOffsetFormat.parse(number);
				offset = parsed.doubleValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		scanner.close();
		
		// For example, "-5" gives -300 minutes.
		return (int) (60*(int)offset+60*(offset-(int)offset));
	}	

	private Date parseString(String str, boolean skipDateTime) throws ParseException {
		int timeZone = 0;
		int strLength = str.length();
		SimpleDateFormat dateFormatLocal = null;
		// On the retry, the string is cut to the longest known layout shorter than itself. For
		// example, "200511070000" (12 characters) becomes "20051107".
		if (skipDateTime) {
			if (strLength > 18)
				str = str.substring(0, 18);
			else if (strLength > 14)
				str = str.substring(0, 14);
			else if (strLength > 8)
				str = str.substring(0, 8);
			strLength = str.length();
		}
		int bracket = str.indexOf('[');
		if (bracket >= 0) {
			// A bracketed offset is read first and the date is parsed without it, as GMT.
			timeZone = getTimeZoneOffsetMinutes(str);
			str = str.substring(0, bracket);
			if (str.length() == 8) {
				str = str + "000000";
			}
			strLength = str.length();
		}
		if (strLength == 8) {
			dateFormatLocal = dateFormat;
		} else if (strLength == 14) {
			dateFormatLocal = dateTimeFormat;
		} else if (strLength == 18) {
			dateFormatLocal = dateMillisecondFormat;

		} else if (strLength > 18) {
			// A zone may follow a time with or without milliseconds: "20051107000000[-5:EST]".
			dateFormatLocal = str.charAt(14) == '.' ? dateMillisecondFormat : dateTimeFormat;
			timeZone = getTimeZoneOffsetMinutes(str);

		} else {
			// Any other length is tried as a full timestamp. If that fails, read retries with
			// truncation.
			dateFormatLocal = dateTimeFormat;
		}		
		// Sample formats
		// <DTASOF>20051107000000[-5:EST]
		// <DTEND>20100518
		Date parsed = dateFormatLocal.parse(str);
		// The time was parsed as GMT but is local to the offset, so the offset is subtracted:
		// 00:00 at [-5:EST] is 05:00 GMT.
		parsed.setTime(parsed.getTime() - timeZone * ONE_MINUTE_IN_MILLIS);
		return parsed;
	}	
	
	@Override
	public Date read(String value) {
		Date parsed = null;
		try {
			parsed = parseString(value, false);
		} catch (ParseException e) {
			e.printStackTrace();
			try {
				parsed = parseString(value, true);
			} catch (ParseException e1) {
				e1.printStackTrace();
				// Unparseable input becomes the current time rather than null.
				parsed = new Date();
			}
		}
		return parsed;
	}

	@Override
	public String write(Date time) throws Exception {
		return dateMillisecondFormat.format(time);
	}

}
