package bme.database.sqlexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class NodesTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static final String TABLET_CODE = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Main screen, Exchange > Devices: the list of the remote nodes. */
    private static NamedObjectsActivity openNodes() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        BudgetActivity main = Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_nodes));
        NamedObjectsActivity list = Robolectric.buildActivity(NamedObjectsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** The new node's editor, opened by the list's add button. */
    private static View newNodeEditor(NamedObjectsActivity list) {
        list.findViewById(R.id.floating_action_button).performClick();
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor.getCurrentView().getView();
    }

    private static String query(String sql) {
        DatabaseHelper helper = new DatabaseHelper(context());
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareTheLocalCodeAndAddARemoteNode() {
        NamedObjectsActivity list = openNodes();
        String localCode = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");

        list.onOptionsItemSelected(new RoboMenuItem(R.string.menu_node_local_share));
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(localCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View editor = newNodeEditor(list);
        ((TextView) editor.findViewWithTag("mName")).setText("Tablet");
        ((TextView) editor.findViewWithTag("mCode")).setText(TABLET_CODE);
        ((TextView) editor.findViewWithTag("mPassword")).setText("secret");
        ((ObjectEditorActivity) editor.getContext()).onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        ShadowLooper.idleMainLooper();

        assertEquals("secret", query("SELECT Nodes_Password FROM Nodes WHERE Nodes_Code = '" + TABLET_CODE
                + "' AND Nodes_Name = 'Tablet' AND Nodes_IsLocal IS NULL"));
    }

    @Test
    public void theCodeMustBeAUUIDOtherThanTheLocalOneWhichCanBeRenewed() {
        NamedObjectsActivity list = openNodes();
        String localCode = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");

        TextView code = (TextView) newNodeEditor(list).findViewWithTag("mCode");
        code.setText("not-a-code");
        assertTrue(String.valueOf(code.getError()).startsWith(context().getString(R.string.bz_node_code_error_message)));
        code.setText(localCode);
        assertTrue(String.valueOf(code.getError()).startsWith(context().getString(R.string.bz_node_code_error_message_this_node)));
        code.setText(TABLET_CODE);
        assertNull(code.getError());

        list.onOptionsItemSelected(new RoboMenuItem(R.string.menu_node_local_new_id));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String newCode = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
        assertNotEquals(localCode, newCode);
        assertTrue(newCode.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }
}
