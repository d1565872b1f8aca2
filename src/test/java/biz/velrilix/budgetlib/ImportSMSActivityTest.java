package biz.velrilix.budgetlib;

import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.views.ImportSMSMessagesView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.SMSTune;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class ImportSMSActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();


    /** The SMS template of the bank: "credit" is income, "purchase" outcome, amount first, balance second. */
    private static void tuneAccountForBank(String number) {
        tuneAccountForBank(number, new SMSTune("Test bank", "credit", "purchase", 1, 2));
    }

    private static void tuneAccountForBank(String number, SMSTune tune) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        tune.save(helper);
        Account account = new Account();
        account.selectID(helper, 1);
        account.setNumber(number);
        account.getSMSTune().setID(tune.getID());
        account.save(helper, new ArrayList<String>(Arrays.asList("mNumber", "mSMSTune")));
    }

    @Test
    public void smsImportSavesTheInboxMessagesOfTheAccount() throws Exception {
        tuneAccountForBank("4081");
        SmsInboxProvider.install("BANK", System.currentTimeMillis() - 180000,
                "Card 4081 credit 500.00 USD balance 500.00 USD",
                "Card 4081 purchase 120.50 USD balance 379.50 USD",
                "Card 9999 purchase 1.00 USD balance 1.00 USD");
        ImportSMSActivity activity = ImportSteps.open(R.string.menu_sms_import, ImportSMSActivity.class);

        selectAccount(activity);
        activity.findViewById(R.id.bn_next_step).performClick();
        assertEquals(2, messages(activity).getAdapter().getObjectsCount());
        ImportSteps.clickActionItem(activity, R.string.menu_import);
        ImportSteps.waitFor(() -> !activity.getHandler().getProgressRunning());

        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Accounts_ID = 1 AND Transactions_Value = 500"));
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Accounts_ID = 1 AND Transactions_Value = -120.5"));
        assertEquals(2, ImportSteps.count("SELECT COUNT(*) FROM Transactions"));
    }

    @Test
    public void smsWithoutABalanceCarriesTheBalanceOnToTheNextMessage() throws Exception {
        // The messages name no card: the account is the one whose number is the sender.
        tuneAccountForBank("BANK", new SMSTune("Test bank", "credit", "purchase", "", 1, 2, "cashback", ".", false));
        SmsInboxProvider.install("BANK", System.currentTimeMillis() - 240000,
                "Credit 500.00 USD, balance 500.00 USD",
                "Purchase 20.00 USD, cashback 1.00 USD",
                "Purchase 100.00 USD, balance 380.00 USD");
        ImportSMSActivity activity = ImportSteps.open(R.string.menu_sms_import, ImportSMSActivity.class);

        selectAccount(activity);
        activity.findViewById(R.id.bn_next_step).performClick();
        assertEquals(3, messages(activity).getAdapter().getObjectsCount());
        ImportSteps.clickActionItem(activity, R.string.menu_import);
        ImportSteps.waitFor(() -> !activity.getHandler().getProgressRunning());

        // 500 - 20 = 480 before the last message, so its balance of 380 needs no correction
        assertEquals(3, ImportSteps.count("SELECT COUNT(*) FROM Transactions"));
        assertEquals(380, ImportSteps.count("SELECT SUM(Transactions_Value) FROM Transactions WHERE Accounts_ID = 1"));
    }

    @Test
    public void receiptTextFilesImportSavesTheReceiptsOfTheAccountFolder() throws Exception {
        tuneAccountForBank("4081");
        long time = System.currentTimeMillis() - 120000;
        ImportSteps.writeFile("BlitzBudget/Receipts/4081/shop.txt", "Card 4081 purchase 45.00 USD balance 955.00 USD").setLastModified(time);
        ImportSteps.writeFile("BlitzBudget/Receipts/4081/notes.doc", "Card 4081 purchase 9.00 USD").setLastModified(time);
        ImportSMSActivity activity = ImportSteps.open(R.string.menu_text_files_import, ImportSMSActivity.class);

        selectAccount(activity);
        activity.findViewById(R.id.bn_next_step).performClick();
        assertEquals(1, messages(activity).getAdapter().getObjectsCount());
        ImportSteps.clickActionItem(activity, R.string.menu_import);
        ImportSteps.waitFor(() -> !activity.getHandler().getProgressRunning());

        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Accounts_ID = 1 AND Transactions_Value = -45"));
        // the balance in the receipt (955) tells of 1000 before it: a correction transaction
        assertEquals(1, ImportSteps.count("SELECT COUNT(*) FROM Transactions WHERE Accounts_ID = 1 AND Transactions_Value = 1000"));
        assertEquals(2, ImportSteps.count("SELECT COUNT(*) FROM Transactions"));
    }

    /** Opens the account list of the settings page and taps the only account with a number. */
    static void selectAccount(ImportSMSActivity activity) throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        activity.findViewById(R.id.spinnerAccount).performClick();
        ListView list = ImportSteps.findList(ReportSteps.popup().getContentView());
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // the account has messages: the next step is offered
        assertTrue(activity.findViewById(R.id.bn_next_step).isShown());
    }

    /** The messages page, which the next step shows. */
    static ImportSMSMessagesView messages(ImportSMSActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        return (ImportSMSMessagesView) ((ViewsPageAdapter<?>) pager.getAdapter()).getView(1);
    }
}
