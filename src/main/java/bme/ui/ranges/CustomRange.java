package bme.ui.ranges;

import java.util.Calendar;

/**
 * A named date range. Either bound may be null.
 */
public class CustomRange {
    public String mName;
    public Calendar mStart;
    public Calendar mEnd;

    public CustomRange(String name, Calendar start, Calendar end) {
        mName = name;
        mStart = start;
        mEnd = end;
    }
}
