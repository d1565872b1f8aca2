/*
 * Collection of SMSTune objects backed by the SMSTunes table. It supplies the create statement and
 * the list select ordered by name, adds import and parser-keyword entries to the list screen's
 * menu, and routes their selection. filterBySourceLowerCaseKeyPhrase works only on tunes already
 * loaded into this collection and returns a new collection that holds those same tune objects.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ParserObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.utils.android.BZTheme;
import bme.utils.strings.BZRegExp;

import java.util.Locale;

public class SMSTunes extends BZNamedObjects {

    public SMSTunes() {
        super();
        this.setTableName("SMSTunes");
    }

    @Override
    public String getCreateTableQuery() {
        // The value and balance position defaults of 1 and 2 match the SMSTune constructor
        // defaults. Name, income words and outcome words are NOT NULL, which the empty-string
        // defaults satisfy. The decimal separator is one character wide.
        String sql = "CREATE TABLE `" + mTableName + "`("
                + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + mTableName + "_Name VARCHAR(150) NOT NULL, "
                + mTableName + "_IncomeWords VARCHAR(500) NOT NULL, "
                + mTableName + "_OutcomeWords VARCHAR(500) NOT NULL, "
                + mTableName + "_FailWords VARCHAR(500), "
                + mTableName + "_TransferWords VARCHAR(500), "
                + mTableName + "_NoBalanceWords VARCHAR(500), "
                + mTableName + "_OnlyBalanceWords VARCHAR(500), "
                + mTableName + "_DecimalSeparator VARCHAR(1), "
                + mTableName + "_ValuePosition   INTEGER NOT NULL DEFAULT 1, "
                + mTableName + "_BalancePosition INTEGER NOT NULL DEFAULT 2,"
                + mTableName + "_CurrencyMayBeOmitted INTEGER,"
                + mTableName + "_ExternVersion INTEGER, "
                + mTableName + "_ExternID INTEGER)";

        return sql;
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dh, BZEditable parentObject, String usage, String additionalWhere) {
        // A non-empty additionalWhere is appended raw after WHERE, so the caller passes a full
        // condition written against alias S, such as "S.SMSTunes_ExternID = 5". A null or empty
        // value selects every row. Both branches select the same columns.
        String result;
        if (additionalWhere != null && !additionalWhere.isEmpty()) {
            result = "SELECT "
                    + "S.SMSTunes_ID,  "
                    + "S.SMSTunes_UUID, "
                    + "S.SMSTunes_Name, "
                    + "S.SMSTunes_IncomeWords,    \t "
                    + "S.SMSTunes_OutcomeWords,   \t "
                    + "S.SMSTunes_FailWords,   \t \t "
                    + "S.SMSTunes_TransferWords,  \t "
                    + "S.SMSTunes_NoBalanceWords,  \t "
                    + "S.SMSTunes_OnlyBalanceWords,  "
                    + " S.SMSTunes_DecimalSeparator,   "
                    + "S.SMSTunes_ValuePosition,  \t "
                    + "S.SMSTunes_BalancePosition, \t "
                    + "S.SMSTunes_CurrencyMayBeOmitted, \t "
                    + "S.SMSTunes_CurrencyLeftAligned,  S.SMSTunes_Sources, "
                    + "\t S.SMSTunes_ExternID, "
                    + "\t\t\t S.SMSTunes_ExternVersion " +
                    "\t\t FROM SMSTunes S "
                    + " WHERE " + additionalWhere;
        } else {
            result = "SELECT "
                    + "S.SMSTunes_ID,  "
                    + "S.SMSTunes_UUID, "
                    + "S.SMSTunes_Name, "
                    + "S.SMSTunes_IncomeWords,    \t "
                    + "S.SMSTunes_OutcomeWords,   \t "
                    + "S.SMSTunes_FailWords,   \t \t "
                    + "S.SMSTunes_TransferWords,  \t "
                    + "S.SMSTunes_NoBalanceWords,  \t "
                    + "S.SMSTunes_OnlyBalanceWords,  "
                    + " S.SMSTunes_DecimalSeparator,   "
                    + "S.SMSTunes_ValuePosition,  \t "
                    + "S.SMSTunes_BalancePosition, \t "
                    + "S.SMSTunes_CurrencyMayBeOmitted, \t "
                    + "S.SMSTunes_CurrencyLeftAligned,  S.SMSTunes_Sources, "
                    + "\t S.SMSTunes_ExternID, "
                    + "\t\t\t S.SMSTunes_ExternVersion " +
                    "\t\t FROM SMSTunes S ";
        }
        // The ordering is appended after either branch, so filtered and unfiltered lists both come
        // back sorted by name.
        return result + " ORDER BY  S.SMSTunes_Name";
    }

    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int menuObjectsId) {
        // Base menu items are added first. Both import items use the same item id, so either one
        // reaches the same branch in onOptionsItemSelected.
        super.onCreateOptionsMenu(context, menu, menuObjectsId);
        MenuItem menuItem;
        menuItem = menu.add(Menu.NONE, R.string.menu_sms_tunes_import, 9, R.string.menu_sms_tunes_import);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(menuItem, context, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);

        menuItem = menu.add(Menu.NONE, R.string.menu_sms_tunes_import, 20, R.string.menu_sms_tunes_import);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(menuItem, context, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);

        // The keywords by which parsed messages find contractors, units and budget items.
        menuItem = menu.add(Menu.NONE, R.string.menu_parser_objects, 21, R.string.menu_parser_objects);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        // The superclass handles its own items first, and a match on either id here forces the
        // result to true. The cast requires the context to be a NamedObjectsActivity, or it throws
        // ClassCastException.
        boolean handled = super.onOptionsItemSelected(context, item);
        if (item.getItemId() == R.string.menu_sms_tunes_import) {
            importSMSTunes((NamedObjectsActivity) context, R.string.menu_sms_tunes_import);
            handled = true;
        } else if (item.getItemId() == R.string.menu_parser_objects) {
            context.startActivity(new Intent(context, ParserObjectEditorActivity.class));
            handled = true;
        }
        return handled;
    }

    private void importSMSTunes(RetainActivity context, int menuId) {
        // The indeterminate progress dialog is set up and started before the import dialog is
        // created, and the same handler is passed to that dialog.
        ProgressDialogHandler pdh = context.getProgressDialogHandler();
        pdh.setDialogIndeterminate(true);
        pdh.setDialogMessage(context.getString(R.string.message_sms_tunes_reading));
        pdh.startProgressDialog();
        SMSTunesImportDialog smsi = new SMSTunesImportDialog(context, pdh);
        smsi.show(menuId);
    }

    public SMSTunes filterBySourceLowerCaseKeyPhrase(String phrase, Locale locale) {
        SMSTunes smstunes = new SMSTunes();
        // An empty or null phrase gives an empty collection without scanning.
        if (phrase == null || phrase.isEmpty()) {
            return smstunes;
        }
        String phraseRegEx = BZRegExp.preparePattern(phrase);
        // The prepared pattern is wrapped in word boundaries and padded with ".*" because
        // String.matches must match the whole string. If the prepared pattern matches "bank"
        // literally, sources "mybank, bank" match through the second word, while "mybank" alone
        // does not.
        String wrappedPhrase = BZRegExp.addBoundaries(phraseRegEx, "\\b", "\\b").toString();
        String sourceRegEx = ".*" + wrappedPhrase + ".*";
        for (int i = 0; i < this.getCount(); i++) {
            SMSTune smst = (SMSTune) this.getObject(i);
            // Only the sources are lowercased, using the given locale. The phrase is not
            // lowercased here, so the caller must pass it lowercased.
            if (smst.getSources().toLowerCase(locale).matches(sourceRegEx)) {
                smstunes.mObjects.add(smst);
            }
        }
        return smstunes;
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        // Every field maps to alias S, the alias both select queries give the SMSTunes table.
        return "S";
    }

    @Override
    public int getTitleId() {
        // The string resource used as the title of the tune list.
        return R.string.bz_sms_tunes;
    }
}
