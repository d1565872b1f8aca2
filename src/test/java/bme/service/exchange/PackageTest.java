package bme.service.exchange;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.velrilix.budgetlib.AppStart;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Node;
import bme.database.sqlobjects.Contractor;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static final String TABLET_CODE = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void thePackageHoldsTheChangesSinceTheNodeWasAddedAndTheSharedRecordsButNotWhatTheNodeSent() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("Nodes_Name", "Tablet");
        values.put("Nodes_Code", TABLET_CODE);
        helper.getWritableDatabase().insert("Nodes", null, values);
        Node local = new Node();
        local.findByCondition(helper, "Nodes_IsLocal = 1");
        Node tablet = new Node();
        tablet.findByCode(helper, TABLET_CODE, false);
        // Changes are taken from the second after the node's time.
        Thread.sleep(1100);

        Contractor none = new Contractor();
        none.selectID(helper, 1);
        Action share = new Action(none);
        share.setAllFieldsModified();
        share.save(helper);
        new Contractor("Corner shop").save(helper);
        Contractor received = new Contractor("From the tablet");
        received.setNodeID(tablet.getID());
        received.save(helper);

        Package outgoing = new Package(helper, local, tablet, "1");
        outgoing.preparePackage();
        String xml = outgoing.toMemoryXML().toString("UTF-8");

        assertTrue(xml.contains("mName=\"" + none.getName() + "\""));
        assertTrue(xml.contains("mName=\"Corner shop\""));
        assertFalse(xml.contains("From the tablet"));
        // The rows older than the node, not shared, stay home.
        assertFalse(xml.contains("class=\"bme.database.sqlobjects.Projects\""));
    }
}
