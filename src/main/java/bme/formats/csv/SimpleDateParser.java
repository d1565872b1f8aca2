/*
 * Parses date and time text by trying a fixed list of strict US-locale patterns in turn, accepting
 * one only when formatting the result back reproduces the input exactly. The pattern that last
 * succeeded is tried first on the next call, so a file written in one style mostly matches on the
 * first attempt. parseDateStringAsCalendar wraps the result in a Calendar.
 */
package bme.formats.csv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SimpleDateParser {
    private ArrayList<SimpleDateFormat> mDateFormats = new ArrayList<SimpleDateFormat>();
    /**
     * Null until the first success; the private parse returns null for a null formatter, so the
     * list is then tried.
     */
    private SimpleDateFormat mLastUsedFormatter;

    public SimpleDateParser() {
        //order is extremely important
        addDateFormat("yyyy'd'MM'd'dd");
        // In these four patterns the letter d is a quoted literal separator, not a day field.
        addDateFormat("yyyy'd'M'd'dd");
        addDateFormat("yyyy'd'MM'd'd");
        addDateFormat("yyyy'd'M'd'd");
        addDateFormat("dd'd'MM'd'yyyy");
        addDateFormat("d'd'MM'd'yyyy");
        addDateFormat("dd'd'M'd'yyyy");
        addDateFormat("d'd'M'd'yyyy");

        addDateFormat("yyyyMMddHHmmss");
        addDateFormat("yyyyMMddHHmm");
        addDateFormat("yyyyMMdd");

        addDateFormat("yyyy-MM-dd HH:mm:ss");
        addDateFormat("yyyy-MM-dd HH:mm");
        addDateFormat("yyyy-MM-dd");
        addDateFormat("yyyy-MM-d");
        addDateFormat("yyyy-M-dd");
        addDateFormat("yyyy-M-d");

        addDateFormat("dd.MM.yyyy HH:mm:ss");
        addDateFormat("dd.MM.yyyy HH:mm");
        addDateFormat("dd.MM.yyyy");
        addDateFormat("d.MM.yyyy");
        addDateFormat("dd.M.yyyy");
        addDateFormat("d.M.yyyy");

        addDateFormat("dd-MM-yyyy HH:mm:ss");
        addDateFormat("dd-MM-yyyy HH:mm");
        addDateFormat("dd-MM-yyyy");
        addDateFormat("d-MM-yyyy");
        addDateFormat("dd-M-yyyy");
        addDateFormat("d-M-yyyy");

        addDateFormat("dd/MM/yyyy HH:mm:ss");
        addDateFormat("dd/MM/yyyy HH:mm");
        addDateFormat("dd/MM/yyyy");
        addDateFormat("d/MM/yyyy");
        addDateFormat("dd/M/yyyy");
        addDateFormat("d/M/yyyy");

        // Time-only patterns leave the date part at the formatter's default day.
        addDateFormat("HH:mm:ss");
        addDateFormat("HH:mm");
        addDateFormat("HHmmss");
        addDateFormat("HHmm");
    }

    private void addDateFormat(String dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // into the next year.
        dateFormatter.setLenient(false);
        mDateFormats.add(dateFormatter);
    }

    private Date parseDateString(SimpleDateFormat dateFormatter, String dateString) {
        Date date = null;
        if (dateFormatter != null) {
            try {
                date = dateFormatter.parse(dateString);
            } catch (ParseException e) {
                date = null;
            }
            // accept only if formatting back gives the exact input
            if (date != null) {
                // Example: a one-digit day and month parse under "dd.MM.yyyy" but format back with
                // leading zeros, so they fail here and match later under "d.M.yyyy". Trailing text
                // that parse ignores is rejected the same way.
                if (!dateString.equals(dateFormatter.format(date))) {
                    date = null;
                }
            }
        }
        return date;
    }

    public Date parseDateString(String dateString) {
        Date date = parseDateString(mLastUsedFormatter, dateString);
        if (date == null) {
            for (SimpleDateFormat dateFormatter : mDateFormats) {
                date = parseDateString(dateFormatter, dateString);
                if (date != null) {
                    // Cached only on success; a failed call keeps the previous formatter.
                    mLastUsedFormatter = dateFormatter;
                    break;
                }
            }
        }
        // An unreadable string gives null.
        return date;
    }

    public Calendar parseDateStringAsCalendar(String dateString) {
        Date date = parseDateString(dateString);
        // An unreadable string yields a Calendar holding the current time rather than null.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTimeInMillis(date.getTime());
        }
        return calendar;
    }
}
