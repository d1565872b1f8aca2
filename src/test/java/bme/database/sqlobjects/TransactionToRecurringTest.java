package bme.database.sqlobjects;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TransactionToRecurringTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void theRecurringCommandOfANewTransactionOpensAPlannedCopyThatSavesAsRecurring() throws Exception {
        Activity main = launch();
        new PermanentType("Monthly", 0, 1).save(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        ObjectEditorActivity transaction = menu(main, R.string.menu_new);
        typeAmount(transaction, "mCurrencyValue", "40");
        transaction.onOptionsItemSelected(new RoboMenuItem(R.string.bz_permanent_transaction));

        ObjectEditorActivity recurring = next(transaction);
        assertTrue(texts(recurring.getCurrentView().getView()).contains("40"));
        pick(recurring, "mPermanentType", "Monthly");
        recurring.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));

        assertEquals("40", value("SELECT PermanentTransactions_CurrencyValue FROM PermanentTransactions"
                + " WHERE PermanentTransactions_Planned = 1 AND PermanentTypes_ID = 1"));
        assertEquals("0", value("SELECT COUNT(*) FROM Transactions WHERE PermanentTransactions_ID IS NULL"));
        assertEquals("1", value("SELECT MIN(Transactions_Planned) FROM Transactions WHERE PermanentTransactions_ID = 1"));
    }
}
