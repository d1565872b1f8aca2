package bme.formats.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.velrilix.budgetlib.AppStart;


@RunWith(RobolectricTestRunner.class)
public class SimpleDateParserTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void readsOnlyThePatternThatFormatsBackExactly() {
        SimpleDateParser parser = new SimpleDateParser();
        Calendar day = parser.parseDateStringAsCalendar("5.3.2020");
        assertEquals(2020, day.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));

        // month 13 does not roll over into the next year
        Calendar now = Calendar.getInstance();
        Calendar wrong = parser.parseDateStringAsCalendar("01.13.2020");
        assertEquals(now.get(Calendar.YEAR), wrong.get(Calendar.YEAR));
        // an unreadable date is no date, not the current time
        assertNull(parser.parseDateString("01.13.2020"));
    }
}
