/*
 * Models the collection of budget accounts: it defines the Accounts table and builds list queries
 * for three screen contexts. It filters and matches loaded accounts against SMS tunes and
 * account-number masks, adds an SMS import menu action, and greys out closed accounts in list
 * rows. Accounts are grouped under budget types: the master filter limits rows to the selected
 * type, and every list query joins Budgets and BudgetTypes so that the shared ORDER BY can sort by
 * them.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.ImportSMSActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AccountIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.utils.appwidgets.Messages;

public class Accounts extends BZCodedObjects {

    public Accounts() {
        super();
        //tell the class the name of the table.
        setTableName("Accounts");
    }

    @Override
    public String getCreateTableQuery() {
        // Every column name is prefixed with the table name, so the ID column comes out as
        // Accounts_ID. Credit limit defaults to 0. The Default*, Commission*, Correction* and
        // FinancialInstitutions_ID columns all point to other tables.
        return "CREATE TABLE `" + mTableName + "`(" + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + mTableName + "_Name VARCHAR(50) NOT NULL, " + mTableName + "_Number VARCHAR(50) NOT NULL, "
                + mTableName + "_Code VARCHAR(400) NOT NULL,  " + mTableName + "_Icon VARCHAR(1),  " + mTableName
                + "_IconColor INTEGER, Budgets_ID INTEGER REFERENCES Budgets,Currencies_ID INTEGER REFERENCES Currencies, "
                + "SMSTunes_ID INTEGER REFERENCES SMSTunes, DefaultProjects_ID INTEGER REFERENCES Projects, "
                + "DefaultIncomeContractors_ID INTEGER REFERENCES Contractors, DefaultContractors_ID INTEGER REFERENCES Contractors, "
                + "DefaultIncomeBudgetItems_ID  INTEGER REFERENCES BudgetItems, DefaultOutcomeBudgetItems_ID INTEGER REFERENCES BudgetItems,"
                + "DefaultTransferBudgetItems_ID INTEGER REFERENCES BudgetItems,CommissionBudgetItems_ID INTEGER REFERENCES BudgetItems,"
                + "CorrectionBudgetItems_ID INTEGER REFERENCES BudgetItems,FinancialInstitutions_ID INTEGER REFERENCES Contractors, "
                + "Accounts_CreditLimit REAL DEFAULT 0, Accounts_Closed INTEGER )";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbhelper, BZEditable master, String activity_name, String where) {
        String query = "";
        // The activity name picks the column set. The plain adapter needs only icon, name, closed
        // flag and section. The "importSMS" view inner-joins SMSTunes, so accounts without a
        // matching tune drop out, and it shows the number and tune name inside the account name.
        // Any other caller gets the full editable column set with the currency inner-joined.
        if (activity_name.equals("BZObjectAdapter")) {
            query = "SELECT A.Accounts_ID,       A.Accounts_Icon,        A.Accounts_IconColor,        A.Accounts_Closed,        A.Accounts_Name, "
                    + "B.Budgets_ID \t\t\tAs Sections_ID, BT.BudgetTypes_Name || ' \u2192 ' || B.Budgets_Name \tAs Sections_Name "
                    + "FROM Accounts A\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) \t\t"
                    + "JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID)  ";
        } else if (activity_name.equals("importSMS")) {
            query = "SELECT A.Accounts_ID,       A.Accounts_Code,        A.Accounts_Icon,        A.Accounts_IconColor,        "
                    + "A.Accounts_Name || ' (' || Accounts_Number || ' - ' || ST.SMSTunes_Name || ')' AS Accounts_Name,\t\t"
                    + "A.Accounts_CreditLimit,       A.Accounts_Number,\t\tA.Budgets_ID,       A.Currencies_ID,\t\t"
                    + "A.SMSTunes_ID,\t\tA.DefaultProjects_ID,\t\tA.DefaultIncomeContractors_ID,\t\tA.DefaultContractors_ID,\t\t"
                    + "A.DefaultIncomeBudgetItems_ID,\t\tA.DefaultOutcomeBudgetItems_ID,\t\tA.DefaultTransferBudgetItems_ID,\t\t"
                    + "A.DefaultIncomeUnits_ID,\t\tA.DefaultOutcomeUnits_ID,\t\tA.Accounts_Closed, \t\t0 AS Accounts_Value, \t\t"
                    + "B.Budgets_ID \t\t\tAs Sections_ID,      BT.BudgetTypes_Name || ' \u2192 ' || B.Budgets_Name \tAs Sections_Name "
                    + "FROM Accounts A\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) \t"
                    + "JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) \t"
                    + "JOIN SMSTunes ST ON (A.SMSTunes_ID = ST.SMSTunes_ID) ";
        } else {
            query = "SELECT A.Accounts_ID,  A.Accounts_UUID,  A.Accounts_Code,  A.Accounts_Icon,  A.Accounts_IconColor,  A.Accounts_Name, "
                    + "B.Budgets_ID \t\t\tAs Sections_ID, B.Budgets_Name \t\tAs Sections_Name, B.Budgets_IconColor \tAs Sections_Color, "
                    + "A.Accounts_CreditLimit, A.Accounts_Number, A.Currencies_ID, A.DefaultProjects_ID, A.DefaultIncomeContractors_ID, "
                    + "A.DefaultContractors_ID, A.DefaultIncomeBudgetItems_ID, A.DefaultOutcomeBudgetItems_ID, A.DefaultTransferBudgetItems_ID, "
                    + "A.DefaultIncomeUnits_ID, A.DefaultOutcomeUnits_ID, A.CommissionBudgetItems_ID, A.CorrectionBudgetItems_ID, "
                    + "A.FinancialInstitutions_ID, A.SMSTunes_ID, B.Budgets_ID,  B.Budgets_Name,  A.Accounts_Closed,  0 AS Accounts_Value "
                    + "FROM Accounts A \tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) \t"
                    + "JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) \t"
                    + "JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) ";
        }
        // The caller's condition is wrapped in parentheses so that any OR inside it cannot bind to
        // clauses added later. A null or empty condition adds no WHERE at all.
        if ((where != null) && (!where.isEmpty()))
            query = query + " WHERE (" + where + ")";
        // Rows are sorted by budget type, then budget, so sections stay contiguous. Within a
        // budget, lower Accounts_Closed values come first, then rows are sorted by name.
        return query
                + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, B.Budgets_Name, B.Budgets_ID, A.Accounts_Closed ASC, A.Accounts_Name ";
    }

    @Override
    public void onCreateOptionsMenu (Context context, Menu menu, int parentMenuItemId) {
        super.onCreateOptionsMenu(context, menu, parentMenuItemId);
	    // Добавляем кнопки меню
	    int menuOrder = parentMenuItemId + 1;
        // The string resource ID doubles as the menu item ID, which is how onOptionsItemSelected
        // recognises the item. Its order comes just after the parent item.
        MenuItem menuItem = menu.add(0, R.string.menu_sms_import, menuOrder, R.string.menu_sms_import);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

	@Override
	public boolean onOptionsItemSelected(Context context, MenuItem item){
        // The base class handles its own items first. Only the SMS import item forces the result
        // to true.
        boolean res = super.onOptionsItemSelected(context, item);
		if (item.getItemId() == R.string.menu_sms_import) {
			importTransactions(context);
			res = true;
		}
		return res;
	}

	public void importTransactions(Context context) {
		Intent i = new Intent(context, ImportSMSActivity.class);
		context.startActivity(i);
	}

    @Override
    public BZFilters getMasterFilters(BZObject parent, BZFilters filtersForMaster) {
        filtersForMaster = super.getMasterFilters(parent, filtersForMaster);
        // Restricts the account list to the budget type chosen in the master list, comparing
        // BT.BudgetTypes_ID with the parent's ID.
        filtersForMaster.addFilter("mBudgetType", "", "BudgetTypes_ID", "BT", true, BZConditions.EQUAL, parent.getID());

        return filtersForMaster;
    }

    /**
     * Builds a new collection by testing whether each account's SMS tune ID exists in sms_tunes.
     * With mode_in true it keeps accounts whose tune is found; with false it keeps those whose
     * tune is absent. Accounts go straight into the new list's mObjects rather than through add().
     */
    public Accounts filterAccountsBySMSTunes(DatabaseHelper dbhelper, SMSTunes sms_tunes, boolean mode_in) {
        Accounts filtered = new Accounts();
        for (int i = 0; i < getCount(); i++) {
            Account acc = (Account) getObject(i);
            BZObject stun = sms_tunes.getObjectByID(acc.getSMSTuneId(dbhelper));
            if (mode_in != true) {
                if (stun == null) filtered.mObjects.add(acc);
            } else {
                if (stun != null) filtered.mObjects.add(acc);
            }
        }
        return filtered;
    }

    /**
     * For each loaded account, the number field is turned into a regular expression built around
     * one_number_pattern. Accounts whose expression is empty are skipped. String.matches needs the
     * whole parsed_number to match. Hits are appended to rcp, which may already hold entries.
     */
    public void findMatchedByNumber(String parsed_number, String one_number_pattern, boolean case_sens, Accounts rcp) {
        for (BZObject obj : mObjects) {
            Account acc = (Account) obj;
            String grouped = ((BZObject) obj).getGroupedForRegexpItem(acc.getNumber(), one_number_pattern, case_sens, true);
            if ((!grouped.isEmpty())&&(parsed_number.matches(grouped))) {
                rcp.add(obj);
            }
        }
    }

    /**
     * Returns null for null or empty input. The number field can hold several comma-separated
     * numbers. For example, "1234,\n 5678" becomes "1234,  5678", splits into "1234" and "  5678",
     * and the trimmed "5678" matches an input of "5678".
     */
    public Account findByNumberIgnoreCase(final String number) {
        Account acc_res = null;
        if ((number == null)||(number.isEmpty()))
            return acc_res;
        for (int i = 0; i < getCount(); i++) {
            Account acc = ((Account) getObject(i));
            String str_mask = acc.getNumber().replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ").trim();
            if (str_mask.isEmpty())
                continue;
            String[] numbers = str_mask.split(",");
            for (String mask : numbers) {
                if ((mask != null)&&(mask.trim().equalsIgnoreCase(number))) {
                    acc_res = acc;
                    // This break only ends the scan of one account's numbers. The outer loop keeps
                    // going, so when several accounts match, the last one in list order is
                    // returned.
                    break;
                }
            }
        }

        return acc_res;
    }

	protected void setTextColor(TextView txtTitle, Account acn){
        // Closed accounts stay in the list but are drawn in the secondary text colour, setting
        // them apart from open ones.
        if (acn.getClosed()){
            txtTitle.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }else{
            txtTitle.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        }
	}

    @Override
    public void setupListViewItem(BZObjectsAdapter objectsAdapter, int position, View view, int viewType, BZNamedObject obj) {
        // Lets the base class fill the row first, then overrides only the title colour according
        // to the closed flag.
        super.setupListViewItem(objectsAdapter, position, view, viewType, obj);
        Account acn = (Account)obj;
        TextView txtTitle = (TextView)view.findViewById(R.id.item_name);
        setTextColor(txtTitle, acn);
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(){
        return true;
    }

    @Override
     public int getListViewItemResource(){
         return R.layout.namedobjects_item_sectionable;
     }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new AccountIndexes();
    }

    @Override
    protected String getTableAliasForField(String fldname){
        // Returns the Accounts alias for every field name, regardless of fldname. This fits
        // filters on account columns; the budget-type filter above supplies its own BT alias.
        return "A";
    }

    @Override
    public void afterSave (DatabaseHelper dbhelper) {
        // After an account is saved, messages are sent to refresh the widgets and the reports.
        Messages.sendWidgetsUpdate(dbhelper);
        Messages.sendReportsRefresh(dbhelper);
    }

    @Override
    public String getMastersClassName() {
        return "bme.database.sqlobjects.BudgetTypes";
    }

    @Override
    public int getTitleId(){
        return R.string.bz_accounts;
    }
}
