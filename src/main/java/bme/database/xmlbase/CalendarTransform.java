package bme.database.xmlbase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes a Calendar as its local time with the zone offset, so it reads back as the same moment.
 * SimpleDateFormat is not thread-safe, so one instance serves one serializer.
 */
public class CalendarTransform implements Transform<Calendar> {

	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	@Override
	public Calendar read(String value) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mFormat.parse(value));
		return calendar;
	}

	@Override
	public String write(Calendar value) throws Exception {
		return mFormat.format(value.getTime());
	}
}
