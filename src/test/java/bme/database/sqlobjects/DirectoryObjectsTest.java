package bme.database.sqlobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.velrilix.budgetlib.AppStart;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every directory class creates, reads back, changes and deletes its own row.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryObjectsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void eachDirectoryObjectIsCreatedReadChangedAndDeleted() {
        DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Class<?>[] classes = {BudgetType.class, Budget.class, Account.class, BudgetItem.class, Project.class,
                Contractor.class, Unit.class, Currency.class, ExchangeRatesSource.class, PermanentType.class, SMSTune.class, Profile.class};
        for (Class<?> cls : classes) {
            BZNamedObject object = (BZNamedObject) BZNamedObject.getInstance(cls.getName());
            object.setName("First");
            object.save(dbh);
            long id = object.getID();
            assertTrue(cls.getSimpleName(), id > 0);

            BZNamedObject read = (BZNamedObject) BZNamedObject.getInstance(cls.getName());
            read.selectID(dbh, id);
            assertTrue(cls.getSimpleName(), read.getSelectedFromDB());
            assertEquals(cls.getSimpleName(), "First", read.getName());

            read.setName("Second");
            read.addModifiedField("mName");
            read.save(dbh, read.getModifiedFields());
            BZNamedObject changed = (BZNamedObject) BZNamedObject.getInstance(cls.getName());
            changed.selectID(dbh, id);
            assertEquals(cls.getSimpleName(), "Second", changed.getName());

            assertTrue(cls.getSimpleName(), changed.delete(dbh));
            BZNamedObject deleted = (BZNamedObject) BZNamedObject.getInstance(cls.getName());
            deleted.selectID(dbh, id);
            assertFalse(cls.getSimpleName(), deleted.getSelectedFromDB());
        }
    }
}
