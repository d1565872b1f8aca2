package bme.formats.ofx;

import biz.velrilix.budgetlib.AppStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OFXReaderTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An OFX 1.x (SGML) statement from a bank and one from a card, in windows-1252. */
    private static final String SGML = "OFXHEADER:100\r\nDATA:OFXSGML\r\nVERSION:102\r\nENCODING:USASCII\r\nCHARSET:1252\r\n\r\n"
            + "<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20240305</SONRS></SIGNONMSGSRSV1>"
            + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STMTRS><CURDEF>EUR<BANKACCTFROM><BANKID>1<ACCTID>111<ACCTTYPE>CHECKING</BANKACCTFROM>"
            + "<BANKTRANLIST><STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240302120000[-5:EST]<TRNAMT>-7,25<FITID>B1<NAME>Caf\u00e9 & Bar</STMTTRN>"
            + "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1>"
            + "<CREDITCARDMSGSRSV1><CCSTMTTRNRS><TRNUID>2<CCSTMTRS><CURDEF>EUR<CCACCTFROM><ACCTID>222</CCACCTFROM>"
            + "<BANKTRANLIST><STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240303<TRNAMT>40.00<FITID>C1<MEMO>refund</STMTTRN>"
            + "</BANKTRANLIST></CCSTMTRS></CCSTMTTRNRS></CREDITCARDMSGSRSV1></OFX>";

    private File write(String name, String text, String charset) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(Charset.forName(charset)));
        }
        return file;
    }

    @Test
    public void readsBankAndCardStatementsOfAnSgmlFile() throws Exception {
        List<OFXTransaction> transactions = new OFXReader().read(write("a.ofx", SGML, "windows-1252")).getTransactions();

        assertEquals(2, transactions.size());
        OFXTransaction debit = transactions.get(0);
        assertEquals("111", debit.getSectionName());
        assertEquals("Caf\u00e9 & Bar", debit.getText());
        assertEquals(-7.25, debit.mValue, 0.001);
        // 12:00 at -5 hours is 17:00 GMT
        assertEquals(1709398800000L, debit.mDate.getTime());
        // the same offset without a zone name
        List<OFXTransaction> noZoneName = new OFXReader().read(write("d.ofx", SGML.replace("[-5:EST]", "[-5]"), "windows-1252")).getTransactions();
        assertEquals(1709398800000L, noZoneName.get(0).mDate.getTime());
        assertEquals("222", transactions.get(1).getSectionName());
        assertEquals("C1", transactions.get(1).mID);
    }

    @Test
    public void aFileNotInTheFormatReadsAsNothing() throws Exception {
        assertNull(new OFXReader().read(write("b.ofx", "Date,Account,Amount\n2024-03-01,Cash,5\n", "UTF-8")));
        assertNull(new OFXReader().read(new File(folder.getRoot(), "missing.ofx")));
    }

    @Test
    public void aWrittenDocumentReadsBackTheSameTransactions() throws Exception {
        OFXDocument document = new OFXReader().read(write("c.ofx", SGML, "windows-1252"));
        File written = folder.newFile("written.ofx");

        assertTrue(new OFXWriter().writeToFile(RuntimeEnvironment.getApplication(), document, written));

        List<OFXTransaction> again = new OFXReader().read(written).getTransactions();
        assertEquals(2, again.size());
        assertEquals("Caf\u00e9 & Bar", again.get(0).getText());
        assertEquals(-7.25, again.get(0).mValue, 0.001);
        assertEquals(1709398800000L, again.get(0).mDate.getTime());
        assertEquals("222", again.get(1).getSectionName());
    }
}
