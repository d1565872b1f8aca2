package bme.formats.csv;

import org.junit.Rule;
import biz.velrilix.budgetlib.AppStart;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSVReaderTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();


    private static List<CSVTransaction> read(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new CSVReader().fromCSV(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(bytes), false, bytes.length)
                .getTransactions();
    }

    @Test
    public void theSeparatorComesFromTheHeaderAndQuotedValuesKeepIt() throws Exception {
        List<CSVTransaction> semicolons = read("\uFEFFDate;Account;Amount;Note\n01.03.2024;Cash;-5,50;\"tea; cake\"\n");
        assertEquals(1, semicolons.size());
        assertEquals("Cash", semicolons.get(0).mAccount);
        assertEquals(-5.5, semicolons.get(0).mValue, 0.001);
        assertEquals("tea; cake", semicolons.get(0).mNote);

        // quoted header cells name their columns too
        List<CSVTransaction> quoted = read("\"Date\";\"Account\";\"Amount\";\"Note\"\n01.03.2024;Cash;-5,50;\"tea; cake\"\n");
        assertEquals(1, quoted.size());
        assertEquals("Cash", quoted.get(0).mAccount);
        assertEquals(-5.5, quoted.get(0).mValue, 0.001);

        List<CSVTransaction> bars = read("payer|account|amount\nShop|Card|1 200.00\n");
        assertEquals(1, bars.size());
        assertEquals("Shop", bars.get(0).mContractor);
        assertEquals(1200.0, bars.get(0).mValue, 0.001);
    }

    @Test
    public void linesWithoutAnAccountOrAReadableAmountAreNoRows() throws Exception {
        List<CSVTransaction> rows = read("account,amount,notes\n"
                + "Cash,abc,not an amount\n"
                + "Cash,0,a zero amount\n"
                + "Cash\n"
                + "Cash,12,good\n");
        assertEquals(1, rows.size());
        assertEquals("good", rows.get(0).mNote);

        // without the required columns nothing is a row
        assertEquals(0, read("date,value,notes\n01.03.2024,12,x\n").size());
    }
}
