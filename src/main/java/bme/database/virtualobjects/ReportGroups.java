/*
 * Builds a read-only list of report grouping choices in memory instead of reading a table. Each
 * row's ID is an Android string resource id and its name is that resource's localized text. The
 * mode field, set with setMode before the cursor is built, picks the rows getCursor emits:
 * MODE_ANALYTIC and MODE_PERIOD give one block each, MODE_ALL gives both, and
 * MODE_PARSER_DIMENSIONS gives four dimension rows. getClassName turns a selected row ID back into
 * the entity class name for those four dimensions.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Units;

public class ReportGroups extends BZNamedObjects {

    public static final int MODE_ANALYTIC = 1;
    public static final int MODE_PERIOD = 2;
    public static final int MODE_ALL = 3;
    public static final int MODE_PARSER_DIMENSIONS = 4;

    /**
     * Read only by getCursor and defaults to MODE_ALL in both constructors; any value other than
     * the four constants yields an empty cursor.
     */
    private int mMode;

    public ReportGroups() {
        super();
        setTableName("ReportGroups");

        mMode = MODE_ALL;
    }

    /**
     * Unlike the no-argument constructor, this one does not call setTableName.
     */
    public ReportGroups(String id) {
        super(id);

        mMode = MODE_ALL;
    }

    /**
     * The ID is the resource id itself, so it can later be compared against R.string constants as
     * getClassName does; the two values must stay in the order of the cursor's columns.
     */
    public static void addRow(Context context, MatrixCursor cursor, int typeID) {
        cursor.addRow(new Object[]{typeID, context.getString(typeID)});
    }

    @Override
    protected Cursor getCursor(
            DatabaseHelper db, String accessType, String[] foreignKeys) {
        String[] columns = new String[]{"ReportGroups_ID", "ReportGroups_Name"};
        Context context = db.getContext();
        MatrixCursor cr = new MatrixCursor(columns);
        // MODE_ALL passes both this check and the next one, so its cursor holds the eight analytic
        // rows followed by the seven period rows, fifteen in all.
        if (mMode == MODE_ALL || mMode == MODE_ANALYTIC) {
            addRow(context, cr, R.string.bz_budget_items);
            addRow(context, cr, R.string.bz_projects);
            addRow(context, cr, R.string.bz_contractors);
            addRow(context, cr, R.string.bz_units);
            addRow(context, cr, R.string.bz_budget_types);
            addRow(context, cr, R.string.bz_budgets);
            addRow(context, cr, R.string.bz_accounts);
            addRow(context, cr, R.string.bz_currencies);
        }
        if (mMode == MODE_ALL || mMode == MODE_PERIOD) {
            addRow(context, cr, R.string.bz_transactions);
            addRow(context, cr, R.string.tab_planfact_days);
            addRow(context, cr, R.string.tab_planfact_weeks);
            addRow(context, cr, R.string.tab_planfact_months);
            addRow(context, cr, R.string.tab_planfact_quarters);
            addRow(context, cr, R.string.tab_planfact_six_months);
            addRow(context, cr, R.string.tab_planfact_years);
        }
        // Every row emitted in this mode is one of the four IDs that getClassName maps to a class,
        // so a selection from this list always resolves to a non-null name.
        if (mMode == MODE_PARSER_DIMENSIONS) {
            addRow(context, cr, R.string.bz_contractors);
            addRow(context, cr, R.string.bz_units);
            addRow(context, cr, R.string.bz_projects);
            addRow(context, cr, R.string.bz_budget_items);
        }
        return cr;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    // Group IDs are the string resource ids used as row IDs in the cursor
    public static String getClassName(long groupID) {
        // Stays null for any other ID, for example R.string.bz_transactions or a period row, so
        // callers must handle a null class name.
        String result = null;
        if (groupID == R.string.bz_contractors) {
            result = Contractors.class.getName();
        } else if (groupID == R.string.bz_units) {
            result = Units.class.getName();
        } else if (groupID == R.string.bz_projects) {
            result = Projects.class.getName();
        } else if (groupID == R.string.bz_budget_items) {
            result = BudgetItems.class.getName();
        }
        return result;
    }

    @Override
    protected void closeDatabase(DatabaseHelper db) {

    }

    @Override
    protected String getSelectQuery(
            DatabaseHelper db, BZEditable obj, String accessType,
            String filter) {
        String query = "SELECT * from ReportGroups";;
        return query;
    }
    
    @Override
    protected String getTableAliasForField(String pFieldName) {
        String result = "";
        return result;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_report_groups;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
