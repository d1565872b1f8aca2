package biz.velrilix.budgetlib;

import org.junit.Rule;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportFilesActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();


    @Test
    public void csvImportCreatesTheAccountAndContractorAndSavesTheRows() throws Exception {
        ImportSteps.writeFile("import.csv", "Date,Account,Amount,Payee,Notes\n"
                + "2024-03-01,Visa 1234,-12.50,Corner Cafe,lunch\n"
                + "2024-03-02,Visa 1234,100,Employer,salary\n");
        ImportFilesActivity activity = ImportSteps.open(R.string.menu_import_csv, ImportFilesActivity.class);

        ImportSteps.clickCheckBox(activity, R.id.checkBoxImportAccounts);
        ImportSteps.clickCheckBox(activity, R.id.checkBoxImportContractors);
        ImportSteps.readAndImport(activity, "import.csv", 2);

        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Accounts WHERE Accounts_Name = 'Visa 1234'"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Contractors WHERE Contractors_Name = 'Corner Cafe'"));
        assertEquals(2, ImportSteps.count("SELECT COUNT(*) FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID"
                + " WHERE A.Accounts_Name = 'Visa 1234' AND T.Transactions_Value IN (-12.5, 100)"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Transactions_Time LIKE '20240301%' AND Transactions_Note = 'lunch'"));
    }

    @Test
    public void csvRowsWithAnEmptyOrUnknownAccountAreLoggedNotSaved() throws Exception {
        String known = RuntimeEnvironment.getApplication().getString(R.string.bz_account);
        ImportSteps.writeFile("accounts.csv", "account;amount;notes\n;5;no name\nNobody;6;unknown\n" + known + ";7;known\n");
        ImportFilesActivity activity = ImportSteps.open(R.string.menu_import_csv, ImportFilesActivity.class);

        ImportSteps.clickCheckBox(activity, R.id.checkBoxEventLog);
        ImportSteps.readAndImport(activity, "accounts.csv", 3);

        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Transactions_Value = 7 AND Transactions_Note = 'known'"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Accounts"));
        String noAccount = activity.getString(R.string.events_new_transaction_fail_no_account);
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", noAccount + " ()"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", noAccount + " (Nobody)"));
    }

    @Test
    public void ofxImportSavesTheStatementIntoANewAccount() throws Exception {
        ImportSteps.writeFile("statement.ofx", "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nENCODING:USASCII\nCHARSET:1252\n\n"
                + "<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20240305<LANGUAGE>ENG</SONRS></SIGNONMSGSRSV1>"
                + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD"
                + "<BANKACCTFROM><BANKID>0001<ACCTID>40817810<ACCTTYPE>CHECKING</BANKACCTFROM>"
                + "<BANKTRANLIST><DTSTART>20240301<DTEND>20240305"
                + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240302120000<TRNAMT>-7.25<FITID>A1<NAME>Book & Paper<MEMO>pens</STMTTRN>"
                + "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240303<TRNAMT>250.00<FITID>A2<NAME>Refund</STMTTRN>"
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>242.75<DTASOF>20240305</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n");
        ImportFilesActivity activity = ImportSteps.open(R.string.menu_import_ofx, ImportFilesActivity.class);

        ImportSteps.clickCheckBox(activity, R.id.checkBoxImportAccounts);
        ImportSteps.readAndImport(activity, "statement.ofx", 2);

        assertEquals(2, ImportSteps.count("SELECT COUNT(*) FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID"
                + " WHERE A.Accounts_Number = '40817810' AND T.Transactions_ExternID IN ('A1', 'A2')"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Transactions_Value = -7.25 AND Transactions_ShortMessage = 'Book & Paper; pens'"));
    }
}
