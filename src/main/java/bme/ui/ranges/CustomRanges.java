package bme.ui.ranges;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * List of named date ranges, in the order they were added.
 */
public class CustomRanges extends ArrayList<CustomRange> {

    public void add(String name, Calendar start, Calendar end) {
        add(new CustomRange(name, start, end));
    }
}
