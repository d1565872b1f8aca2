/*
 * Manages the transactions table of a budgeting app: it builds the table schema and three shapes
 * of SELECT that join transactions with accounts, budgets and detail rows, binds each loaded row
 * to a list item view, and sums the values of checked rows into turnover buckets. mMaxValue is
 * reset in beforeGetObjectsFromResultSet and raised in afterSetObjectFromResultSet, and bindView
 * scales each row's bar against it or against the parent group's maximum. Checked sums live in a
 * CheckedTurnovers cache that evaluateCheckedTurnovers rebuilds from mObjects, and
 * getCheckedTurnovers reads it by type and kind. Saves and deletes notify widgets and reports, and
 * a delete also pulls in the other side of each connected pair.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.ReadableColors;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.TransactionIndexes;
import bme.database.filter.BZFilters;
import bme.database.preview.ListedTransaction;
import bme.database.reports.BriefTransaction;
import bme.database.reports.BriefTransactions;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsRelativeLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.appwidgets.Messages;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Transactions extends BZNamedObjects {

    /**
     * Largest absolute value among the loaded rows. bindView uses it as the full bar width when a
     * row has no parent group.
     */
    private double mMaxValue;

    /**
     * Glyph text placed into the Transactions_Icon column for rows that have a
     * PermanentTransactions_ID. It is spliced into the SQL as a quoted literal.
     */
    public static String ICON_LINKED = "\uf08e";
    /**
     * Glyph shown beside the connected account caption in bindView, and appended to the icon of a
     * new row created from saved state.
     */
    public static String ICON_TRANSFER = "\uf1e0";

    /**
     * The first group are turnover types, read as turnoverType by getCheckedTurnovers; EXCLUDED,
     * CONNECTED and FOREIGN are turnover kinds, read as turnoverKind, where any other kind value,
     * such as TURNOVER_USUAL (0), selects the ordinary buckets. Types and kinds share numbers,
     * which is harmless because they go to separate parameters.
     */
    public static final int TURNOVER_USUAL = 0;
    public static final int TURNOVER_INCOME = 1;
    public static final int TURNOVER_OUTCOME = 2;
    public static final int TURNOVER_EXCLUDED = 1;
    public static final int TURNOVER_CONNECTED = 2;
    public static final int TURNOVER_FOREIGN = 3;
    public static final int TURNOVER_ALL = 3;

    /**
     * mCurrentDate is taken once, here, so bindView compares planned transactions against the
     * moment this object was built, not against the moment each row is drawn.
     */
    public Transactions() {
		super();
		setTableName("Transactions");
        mCurrentDate = Calendar.getInstance();
    }

    /**
     * Query name that getSelectQuery treats like the default query except for the ordering, which
     * becomes ascending.
     */
    public static String QUERY_SORTASC = "SortAsc";

    /**
     * Supplies the column index holder that matches the columns produced by getSelectQuery.
     */
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new TransactionIndexes();
    }

    /**
     * Dates are stored as integers of the form yyyymmdd and times as HHMMSS, both defaulting to
     * the local clock, so comparing them as integers orders them in time. Deleting a permanent
     * transaction cascades to the rows generated from it.
     */
    public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" Transactions_Date  		INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , " +
				" Transactions_Time  		INTEGER NOT NULL DEFAULT (strftime('%H%M%S','now', 'localtime')) , " +
				" Transactions_Value REAL NOT NULL,  " +
				" Transactions_Note VARCHAR(250),  " +
				" Transactions_Planned INTEGER NOT NULL DEFAULT 0,  " +

				" Accounts_ID INTEGER NOT NULL REFERENCES Accounts, " +
				" Projects_ID INTEGER REFERENCES Projects, " +
				" Contractors_ID INTEGER REFERENCES Contractors, " +
				" BudgetItems_ID INTEGER REFERENCES BudgetItems," +
                " Currencies_ID INTEGER REFERENCES Currencies, " +
                " Transactions_CurrencyValue REAL NOT NULL DEFAULT Transactions_Value,  " +
                " Transactions_CurrencyRate  REAL NOT NULL DEFAULT 1, " +
				" PermanentTransactions_ID INTEGER REFERENCES PermanentTransactions ON DELETE CASCADE, " +
                " Transactions_ShortMessage VARCHAR(500),  " +
                " Transactions_UUID TEXT" +
				" );";
	}

    /**
     * Moment this collection was built; planned rows dated before it have their running total
     * hidden.
     */
    private Calendar mCurrentDate;

    /**
     * Maps the mNote field to an expression joining the transaction note and the detail note with
     * a space, so a filter on the note matches text from either. Any other field keeps the caption
     * passed in.
     */
    public String getVirtualField(String fieldName, String fieldCaption){
	    if (fieldName.equals("mNote")){
	        return "Transactions_Note || ' ' || TD.TransactionDetails_Note";
        } else {
	        return fieldCaption;
        }
    }

    /**
     * The four listed fields come from the TransactionDetails rows in the default query, so they
     * are qualified with the TD alias; every other field belongs to the Transactions row and gets
     * T.
     */
    @Override
    protected String getTableAliasForField(String fieldName) {
        return !(fieldName.equals("BudgetItems_ID")
            || fieldName.equals("Projects_ID")
            || fieldName.equals("Units_ID")
            || fieldName.equals("TransactionDetails_CurrencyValue"))
                ? "T" : "TD";
    }

    /**
     * Builds one of three queries. QUERY_NAMEDOBJECTS gives one row per detail with values,
     * currency names and node. QUERY_DROPDOWN gives one row per transaction with no detail join
     * and a fixed TransactionDetails_ID of -1. Any other name, QUERY_SORTASC included, gives one
     * row per detail with the detail's own budget item, project and unit.
     */
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable owner, String queryName, String whereValue) {
		String fromQuery;

        // The null check comes first because queryName may be null, which selects the default
        // query shape.
        if (queryName != null && queryName.equals(QUERY_NAMEDOBJECTS)) {

            // Transactions_IconColor is an empty string for rows with no permanent transaction, 0
            // for linked rows dated before today, and LINK_ACTIVE_COLOR for linked rows dated
            // today or later. The one-row Dates subquery is joined on 1 = 1 so every row can read
            // today's date as an integer.
            fromQuery = "SELECT "
                    + " T.Transactions_ID, "
                    + " T.Transactions_UUID, "
                    + " T.PermanentTransactions_ID, "
                    + " T.Transactions_Planned, "
                    + " CASE WHEN T.PermanentTransactions_ID IS NULL "
                    + "		THEN '' "
                    + "		ELSE "
                    + "			CASE WHEN T.Transactions_Date < Dates.CurrentDate"
                    + "				THEN 0 "
                    + "				ELSE " + String.valueOf(BZAppColors.LINK_ACTIVE_COLOR)
                    + "			END"
                    + "	END AS Transactions_IconColor, "
                    + " T.Transactions_Value,  "
                    + " T.Transactions_CurrencyValue, "
                    + " C.Currencies_Name, "
                    + " CA.Currencies_Name AS AccountCurrencies_Name,"
                    + " NDO.Nodes_ID,"
                    + " NDO.Nodes_Name"
                    + " FROM "
                    + " Transactions T "
                    + " JOIN "
                    + "    ( SELECT "
                    + "      	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate "
                    + "  ) AS Dates ON (1 = 1) "
                    + " JOIN Accounts A "
                    + "	ON (A.Accounts_ID = T.Accounts_ID)"
                    + " JOIN Budgets B "
                    + "	ON (B.Budgets_ID = A.Budgets_ID)"
                    + " JOIN Currencies C "
                    + "	ON (C.Currencies_ID = T.Currencies_ID)"
                    + " JOIN Currencies CA"
                    + "	ON (CA.Currencies_ID = A.Currencies_ID)"
                    + " JOIN TransactionDetails TD "
                    + "	ON (TD.Transactions_ID = T.Transactions_ID)"
                    + " LEFT JOIN Projects P "
                    + "	ON (P.Projects_ID = TD.Projects_ID)"
                    + " LEFT JOIN BudgetItems BI "
                    + "	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)"
                    + " LEFT JOIN PermanentTransactions PT "
                    + "	ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) "
                    + " LEFT JOIN Nodes NDO"
                    + "	ON (T.Nodes_ID = NDO.Nodes_ID"
                    + "		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0"
                    + "    )";

        } else if (queryName != null && queryName.equals(QUERY_DROPDOWN)) {

            // Values here are the whole transaction's stored value and currency value, because
            // TransactionDetails is not joined; the date doubles as Sections_ID and Sections_Name
            // so rows can be grouped by day.
            fromQuery = "SELECT "
                    + " T.Transactions_ID, "
                    + " T.PermanentTransactions_ID, "
                    + " T.Transactions_UUID, "
                    + " T.Transactions_Date,"
                    + " T.Transactions_Time, "
                    + " T.Transactions_Date As Sections_ID,"
                    + " T.Transactions_Date As Sections_Name,"
                    + " T.Transactions_Note, "
                    + " T.Transactions_ShortMessage,"
                    + " T.Transactions_Planned,"
                    + " T.Accounts_ID,  "
					+ " CASE WHEN T.PermanentTransactions_ID IS NULL "
					+ "		THEN '' "
                    + "		ELSE '" + ICON_LINKED + "'"
                    + "	END AS Transactions_Icon,"
                    + " CASE WHEN T.PermanentTransactions_ID IS NULL "
                    + "		THEN '' "
                    + "		ELSE "
                    + "			CASE WHEN T.Transactions_Date < Dates.CurrentDate"
                    + "				THEN 0 "
                    + "				ELSE " + String.valueOf(BZAppColors.LINK_ACTIVE_COLOR)
                    + "			END"
                    + "	END AS Transactions_IconColor,"
                    + " A.Accounts_Name," +
                    " A.Accounts_Icon " + " AS AccountIcon," +
                    " A.Accounts_IconColor " + " AS AccountIconColor," +
                    " P.Projects_ID," +
                    " P.Projects_Name, " +
                    " P.Projects_IsHidden, " +
                    " CS.Contractors_ID," +
                    " CS.Contractors_Name," +
                    " CS.Contractors_IsHidden," +
                    " BI.BudgetItems_ID, " +
                    " BI.BudgetItems_Name, " +
                    " BI.BudgetItems_IsHidden, " +
                    " U.Units_ID, " +
                    " U.Units_Name, " +
                    " U.Units_IsHidden, " +
                    " T.Currencies_ID, " +
                    " C.Currencies_Presentation, " +
                    " C.Currencies_Name, " +
                    " -1 AS TransactionDetails_ID, " +
                    " T.Transactions_Value, " +
                    " T.Transactions_CurrencyValue, " +
                    " T.Transactions_CurrencyRate, "+
                    " BI.BudgetItems_Eliminable AS Transactions_Eliminable," +
                    "0 AS Transactions_Total, " +
                    " NDO.Nodes_ID," +
                    " NDO.Nodes_Name"
                    + " FROM "
                    + "Transactions T "
                    + " JOIN "
                    + "    ( SELECT "
                    + "      	CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime, "
                    + "      	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate "
                    + "  ) AS Dates ON (1 = 1) "
                    + " JOIN Accounts A "
                    + "	ON (A.Accounts_ID = T.Accounts_ID)"
                    + " JOIN Budgets B "
                    + "	ON (B.Budgets_ID = A.Budgets_ID)"
                    + " LEFT JOIN Projects P "
                    + "	ON (P.Projects_ID = T.Projects_ID)"
                    + " LEFT JOIN BudgetItems BI "
                    + "	ON (BI.BudgetItems_ID = T.BudgetItems_ID)"
                    + " LEFT JOIN Units U "
                    + "	ON (U.Units_ID = T.Units_ID)"
                    + " LEFT JOIN Currencies C "
                    + "	ON (C.Currencies_ID = T.Currencies_ID)"
                    + " LEFT JOIN Contractors CS"
                    + "	ON (CS.Contractors_ID = T.Contractors_ID)"
                    + " LEFT JOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) "
                    + " LEFT JOIN Nodes NDO"
                    + "	ON (T.Nodes_ID = NDO.Nodes_ID"
                    + "		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0"
                    + "    )";

        } else {

            // Each detail row gets Transactions_Value = detail currency value × transaction rate;
            // for example, a detail of 10 at rate 2.5 shows a value of 25. The note falls back to
            // the transaction note when the detail note is an empty string. IsForeign is 1 only
            // when the budget item's budget type differs from the account's budget type and that
            // item type has MarkSharedTransactions set to 1.
            fromQuery = "SELECT "
                    + " T.Transactions_ID, "
					+ " T.PermanentTransactions_ID,"
                    + " T.Transactions_UUID, "
                    + " T.Transactions_Date,"
                    + " T.Transactions_Time, "
                    + " T.Transactions_Date As Sections_ID,"
                    + " T.Transactions_Date As Sections_Name,"
					+ " CASE WHEN TD.TransactionDetails_Note = '' "
					+ "		THEN T.Transactions_Note "
					+ "		ELSE TD.TransactionDetails_Note "
					+ "	END AS Transactions_Note, "
                    + " T.Transactions_ShortMessage,"
                    + " T.Transactions_Planned,"
                    + " T.Accounts_ID,  "
					+ " CASE WHEN T.PermanentTransactions_ID IS NULL "
					+ "		THEN '' "
                    + "		ELSE '" + ICON_LINKED + "'"
                    + "	END AS Transactions_Icon,"
                    + " CASE WHEN T.PermanentTransactions_ID IS NULL "
                    + "		THEN '' "
                    + "		ELSE "
                    + "			CASE WHEN T.Transactions_Date < Dates.CurrentDate"
                    + "				THEN 0 "
                    + "				ELSE " + String.valueOf(BZAppColors.LINK_ACTIVE_COLOR)
                    + "			END"
                    + "	END AS Transactions_IconColor,"
                    + " A.Accounts_Name," +
                    " A.Accounts_Icon " + " AS AccountIcon," +
                    " A.Accounts_IconColor " + " AS AccountIconColor," +
                    " P.Projects_ID," +
                    " P.Projects_Name, " +
                    " P.Projects_IsHidden, " +
                    " CS.Contractors_ID," +
                    " CS.Contractors_Name," +
                    " CS.Contractors_IsHidden," +
                    " BI.BudgetItems_ID, " +
                    " BI.BudgetItems_Name, " +
                    " BI.BudgetItems_IsHidden, " +
                    " U.Units_ID, " +
                    " U.Units_Name, " +
                    " U.Units_IsHidden, " +
                    " T.Currencies_ID, " +
                    " C.Currencies_Presentation, " +
                    " C.Currencies_Name, " +
                    " TD.TransactionDetails_ID, " +
                    " TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
                    " TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
                    " T.Transactions_CurrencyRate, "+
                    " BI.BudgetItems_Eliminable AS Transactions_Eliminable," +
                    "0 AS Transactions_Total, " + " " +
                    " CT.ConnectedTransactions_ID,"+
                    " CASE " +
                    "   WHEN (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                    "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                    " 	THEN 1 "+
                    "	ELSE 0 END AS IsForeign,"+
                    " NDO.Nodes_ID,"+
                    " NDO.Nodes_Name"
                    + " FROM "
                    + " Transactions T "
                    + " JOIN "
                    + "    ( SELECT "
                    + "      	CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime, "
                    + "      	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate "
                    + "  ) AS Dates ON (1 = 1) "
                    + " JOIN Accounts A "
                    + "	ON (A.Accounts_ID = T.Accounts_ID)"
                    + " JOIN Budgets B "
                    + "	ON (B.Budgets_ID = A.Budgets_ID)"
                    + " JOIN TransactionDetails TD "
                    + "	ON (TD.Transactions_ID = T.Transactions_ID)"
                    + " LEFT JOIN Projects P "
                    + "	ON (P.Projects_ID = TD.Projects_ID)"
                    + " LEFT JOIN BudgetItems BI "
                    + "	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)"
                    + " LEFT JOIN Units U "
                    + "	ON (U.Units_ID = TD.Units_ID)"
                    + " LEFT JOIN BudgetTypes BTBI "
                    + "	ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)"
                    + " LEFT JOIN Currencies C "
                    + "	ON (C.Currencies_ID = T.Currencies_ID)"
                    + " LEFT JOIN Contractors CS"
                    + "	ON (CS.Contractors_ID = T.Contractors_ID)"
					+ " LEFT JOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) "
                    + " LEFT JOIN Nodes NDO"
                    + "	ON (T.Nodes_ID = NDO.Nodes_ID"
                    + "		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0"
                    + "    ) "
                    + "	LEFT JOIN ConnectedTransactions CT "
                    + "		ON CT.StartTransactions_ID = T.Transactions_ID "
                    + "			OR CT.EndTransactions_ID = T.Transactions_ID "
            ;
		}

		// whereValue is appended verbatim after WHERE, so it must use the T and TD aliases defined
		// above; a null or empty value leaves the query unfiltered.
		if (whereValue != null && !whereValue.isEmpty())
			fromQuery += " WHERE " + whereValue; 
		
		// The ID is the last sort key so that rows sharing a date and time keep a fixed order
		// between loads.
		if (queryName != null &&  queryName.equals(QUERY_NAMEDOBJECTS)){
			fromQuery += " ORDER BY " +
                    " T.Transactions_Date ASC," +
                    " T.Transactions_Time ASC," +
                    " T.Transactions_ID ASC";
		} else if (queryName != null && queryName.equals(QUERY_SORTASC)){
            fromQuery += " ORDER BY " +
                    " T.Transactions_Date ASC," +
                    " T.Transactions_Time ASC," +
                    " T.Transactions_ID ASC";
        } else {
			// Every query name other than the two above sorts newest first.
			fromQuery += " ORDER BY " +
                    " T.Transactions_Date DESC," +
                    " T.Transactions_Time DESC," +
                    " T.Transactions_ID DESC";
		}

		return fromQuery;
	}

	/**
	 * Any saved transaction can change balances, so home screen widgets and open reports are both
	 * told to refresh.
	 */
	@Override
	public void afterSave(DatabaseHelper databaseHelper) {
        Messages.sendWidgetsUpdate(databaseHelper);
		Messages.sendReportsRefresh(databaseHelper);
    }

	/**
	 * Deleting affects the same figures as saving, so the same two notifications are sent.
	 */
	@Override
	protected void afterDelete(DatabaseHelper databaseHelper, boolean isCascade) {
        Messages.sendWidgetsUpdate(databaseHelper);
		Messages.sendReportsRefresh(databaseHelper);
	}

	/**
	 * Only acts when restoring from a saved state. The new row gets the negated currency value,
	 * taken from the last row in mObjects if that row is unsaved (ID 0 or below) and from the new
	 * row itself otherwise; for example, an unsaved previous row of 100 makes the new row -100.
	 * The note is cleared and the transfer glyph appended to the icon.
	 */
	protected void beforeAddEmptyObject(BZObject object, Bundle savedInstanceState){
		if (savedInstanceState != null){
            Transaction objectT = (Transaction)object;
            double currencyValue;
            if (mObjects.size() > 0){
                Transaction previousTransaction = (Transaction) mObjects.get(mObjects.size() - 1);
                currencyValue = (previousTransaction.getID() > 0) ?
                        objectT.getCurrencyValue() :
                        previousTransaction.getCurrencyValue();
            } else {
                currencyValue = objectT.getCurrencyValue();
            }
            objectT.setCurrencyValue(currencyValue * -1);
            objectT.setNote("");
			String transferIcon = ICON_TRANSFER;
			if (objectT.getIcon() != null)
				objectT.setIcon(objectT.getIcon().concat(transferIcon));
			else
				objectT.setIcon(transferIcon);
		}
	}

    /**
     * Names the class used as the master (group) collection for this list.
     */
    public String getMastersClassName() {
        return BriefTransactions.class.getName();
    }

    /**
     * Passes a checkbox listener only when the adapter shows checkboxes; bindView then hides the
     * checkbox whenever the listener is null. The adapter is cast to BZNamedObjectsAdapter, so any
     * other adapter type fails here.
     */
    @Override
    public void setupListViewItem(BZObjectsAdapter adapter, int position, final View view,
                                  int positionInList, final BZNamedObject object) {
        BZObjectsAdapter.CheckBoxOnCheckedChangeListener listener =
                (((BZNamedObjectsAdapter)adapter).isCheckboxVisible() ? adapter.getCheckBoxOnCheckedChangeListener() : null);

        bindView(adapter.getContext(), adapter.getDatabaseHelper(),
                view, object, positionInList, null, listener);
    }

    /**
     * The group object is a BriefTransaction whose maximum value scales the bars of its child rows
     * instead of mMaxValue.
     */
    public void setupChildViewItem(BZExpandableListAdapter adapter, int position, View convertView, BZNamedObject childObject, int parentPosition, int childPosition) {
        BriefTransaction parent = (BriefTransaction) adapter.getGroup(parentPosition);
        bindView(adapter.getContext(), adapter.getDatabaseHelper(),
                convertView, childObject, childPosition, parent, adapter.getCheckBoxOnCheckedChangeListener());
    }

    /**
     * Fills one row view. Rows with the empty ID are shown as a bare caption with every other
     * field hidden; real rows get coloured text, a running total, an optional foreign currency
     * line, the signed value, a checkbox and a background bar sized by the row's absolute value.
     */
    private void bindView(final Context context,
                          DatabaseHelper databaseHelper,
                          View view,
                          BZNamedObject namedObject,
                          int positionInList,
                          BriefTransaction parent,
                          CompoundButton.OnCheckedChangeListener listener){

	    // One money format is used for the total, the currency value, the rate and the value in
	    // this row.
	    final DecimalFormat format = BZAppPreferences.getMoneyFormat(context);

        setupSectionView(context, view, positionInList, namedObject, true);

        Transaction transaction = (Transaction) namedObject;
        if (transaction.getID() == BZObject.ID_EMPTY) {

            // The empty row shows only its name in the secondary colour; the hidden fields below
            // keep recycled views from showing data left over from an earlier row.
            ViewsHelper.setTextOrGone(view,
                    R.id.item_name,
                    transaction.getName(),
                    BZAppColors.SECONDARY_TEXT_COLOR);

            ViewsHelper.setGone(view,R.id.item_connected_account);
            ViewsHelper.setGone(view,R.id.item_note);
            ViewsHelper.setGone(view,R.id.item_budget_item);
            ViewsHelper.setGone(view,R.id.item_contractor);
            ViewsHelper.setGone(view,R.id.item_project);
            ViewsHelper.setGone(view,R.id.item_unit);
            ViewsHelper.setGone(view,R.id.item_node);
            ViewsHelper.setGone(view,R.id.item_total);
            ViewsHelper.setGone(view,R.id.item_currency);
            ViewsHelper.setGone(view,R.id.item_value);

            // Invisible rather than gone, so the checkbox still takes its space and the layout
            // stays aligned with real rows.
            ViewsHelper.setInvisible(view,R.id.item_checked);

            // A zero-width bar with a lowered alpha and marker colour index 0 marks the empty row
            // apart from real ones.
            BarsRelativeLayout layout = (BarsRelativeLayout) view.findViewById(R.id.transactions_layout);
            layout.setMarkerColor(ReadableColors.getColor(0L));
            layout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA - 32);
            layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE);
            layout.setBarWidthRatio(0,1);

        } else {

            ListedTransaction preview = transaction.getListedTransaction();

            // Colour precedence is planned, then eliminable, then foreign, then ordinary; a
            // planned row that is also eliminable gets the secondary plan colour.
            int textColor;
            if (transaction.getPlanned()) {
                textColor = transaction.getEliminable() ?
                        BZAppColors.SECONDARY_PLAN_TEXT_COLOR :
                        BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
            } else if (transaction.getEliminable()){
                textColor = BZAppColors.SECONDARY_TEXT_COLOR;
            } else if (transaction.getForeign()) {
                textColor = BZAppColors.FOREIGN_TEXT_COLOR;
            } else  {
                textColor = BZAppColors.PRIMARY_TEXT_COLOR;
            }

            // The account name is prefixed only when the preference is on and the name is not
            // empty, giving for example "Cash, " followed by the date and time.
            String text = transaction.getDateTimeString(context);
            if (BZAppPreferences.getTransactionsShowAccountsName(context)){
                String accountName = preview.getAccount();
                if (accountName != null && !accountName.isEmpty())
                    text = accountName.concat(", ").concat(text);
            }

            ViewsHelper.setIconTextOrGone(view,
                    R.id.item_name,
                    preview.getAccountsIcon(),
                    preview.getAccountsIconColor(),
                    text,
                    textColor);

            // setIconTextOrGone hides the line when the connected accounts caption has nothing to
            // show, so only transfers display it.
            ViewsHelper.setIconTextOrGone(view,
                    R.id.item_connected_account,
                    ICON_TRANSFER,
                    BZAppColors.SECONDARY_TEXT_COLOR,
                    transaction.getConnectedAccountsCaption(databaseHelper),
                    textColor);

            ViewsHelper.setTextOrGone(view,
                    R.id.item_note,
                    transaction.getNote(),
                    textColor);

            ViewsHelper.setTextOrGone(view,
                    R.id.item_budget_item,
                    preview.getBudgetItem(),
                    textColor);

            ViewsHelper.setTextOrGone(view,
                    R.id.item_contractor,
                    preview.getContractor(),
                    textColor);

            ViewsHelper.setTextOrGone(view,
                    R.id.item_project,
                    preview.getProject(),
                    textColor);

            ViewsHelper.setTextOrGone(view,
                    R.id.item_unit,
                    preview.getUnit(),
                    textColor);

            // The node line carries its own glyph as an extra argument.
            ViewsHelper.setTextOrGone(view,
                    R.id.item_node,
                    preview.getNode(),
                    textColor, "\uf1d9");

            // A planned row dated before mCurrentDate gets no running total.
            if (transaction.getPlanned() && transaction.getDateTime().before(mCurrentDate)){
                final TextView totalView = (TextView) view.findViewById(R.id.item_total);
                totalView.setVisibility(View.GONE);
            } else {
                // A null total hides the view; a value below -ViewsHelper.ZERO is drawn in the
                // negative colour, so tiny negative rounding residue still counts as positive.
                final Double total = transaction.getTotal(databaseHelper);
                if (total != null){
                    final TextView totalView = (TextView) view.findViewById(R.id.item_total);
                    totalView.setText (format.format(total));
                    totalView.setVisibility(View.VISIBLE);
                    if (total < -ViewsHelper.ZERO)
                        totalView.setTextColor(BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR);
                    else
                        totalView.setTextColor(BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
                } else {
                    final TextView totalView = (TextView) view.findViewById(R.id.item_total);
                    totalView.setVisibility(View.GONE);
                }
            }

            // The currency line appears only when the rate lies outside 0.99 to 1.01: a rate of
            // 1.005 shows nothing, while a rate of 75 shows the currency value, the currency name
            // and "(75)" after it.
            String currencyText = null;
            if (transaction.getCurrencyRate() > 1.01 || transaction.getCurrencyRate() < 0.99) {
                currencyText = format.format(transaction.getCurrencyValue()).concat(preview.getCurrency());
                if (currencyText != null) {
                    currencyText = currencyText
                            .concat(" (")
                            .concat(format.format(transaction.getCurrencyRate()))
                            .concat(")");
                }
            }

            ViewsHelper.setTextOrGone(view,
                    R.id.item_currency,
                    currencyText,
                    BZAppColors.PRIMARY_TEXT_COLOR);

            // Value colour uses the same small tolerance as the total, so a value just under zero
            // is still shown as income.
            final TextView valueView = (TextView) view.findViewById(R.id.item_value);
            valueView.setText(format.format(transaction.getValue()));
            if (transaction.getValue() < -ViewsHelper.ZERO){
                valueView.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
            } else {
                valueView.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
            }

            // This index decides both checkbox visibility and marker colour, so rows that map to
            // the same index share one colour and only the row at that index offers a checkbox.
            int markedPosition = getFirstIndexWithSameID(positionInList);

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.item_checked);
            // The transaction is stored as the checkbox tag so the shared listener can tell which
            // row was toggled; the listener is attached after setChecked, so restoring the state
            // does not fire it.
            if (listener != null){
                checkBox.setTag(transaction);
                checkBox.setChecked(transaction.getChecked());
                checkBox.setOnCheckedChangeListener(listener);
                if (markedPosition == positionInList){
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
            } else {

                checkBox.setVisibility(View.INVISIBLE);
            }

            BarsRelativeLayout layout = (BarsRelativeLayout) view.findViewById(R.id.transactions_layout);
            layout.setMarkerColor(ReadableColors.getColor(markedPosition));
            layout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

			// Bar colour follows eliminable first, then sign; a value of exactly 0 gets the income
			// colour.
			if (transaction.getEliminable()) {
                layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE);
			} else if (transaction.getValue() < 0) {
                layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
            } else {
                layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
            }

            // The bar is scaled against the group's maximum inside an expandable list and against
            // mMaxValue otherwise; for example, a value of -40 with a maximum of 160 yields a
            // quarter-width bar.
            if (parent != null){
                layout.setBarWidthRatio(Math.abs(transaction.getValue()), parent.getMaxValue());
            } else {
                layout.setBarWidthRatio(Math.abs(transaction.getValue()), mMaxValue);
            }
		}
    }

    public int getTitleId() {
        return R.string.bz_transactions;
    }

    /**
     * Transactions have detail rows, which is why the default query joins TransactionDetails.
     */
    public boolean getHasDetails() {
        return true;
    }

    public int getListViewItemResource() {
        return R.layout.transactions_item;
    }

    /**
     * Child rows in an expandable list use the same layout as plain list rows, so bindView serves
     * both.
     */
    public int getChildViewItemResource() {
        return R.layout.transactions_item;
    }

    /**
     * Cache of checked-row sums in ten buckets: planned, excluded, connected, foreign and
     * ordinary, each split into income (positive) and outcome (zero or negative, kept as negative
     * sums). mCount holds the checked count the sums were built for.
     */
    private class CheckedTurnovers extends ExpandableReportTotals {
        public double mIncomeValue;
        public double mOutcomeValue;
        public double mIncomeExcludedValue;
        public double mOutcomeExcludedValue;
        public double mIncomeConnectedValue;
        public double mOutcomeConnectedValue;
        public double mIncomePlannedValue;
        public double mOutcomePlannedValue;
        public double mIncomeForeignValue;
        public double mOutcomeForeignValue;

        /**
         * Sets the count and zeroes every bucket; evaluateCheckedTurnovers calls it before each
         * rebuild.
         */
        public void initialiaze(int count){
            mCount = count;
            mIncomeValue = 0;
            mOutcomeValue = 0;
            mIncomeExcludedValue = 0;
            mOutcomeExcludedValue = 0;
            mIncomeConnectedValue = 0;
            mOutcomeConnectedValue = 0;
            mIncomePlannedValue = 0;
            mOutcomePlannedValue = 0;
            mIncomeForeignValue = 0;
            mOutcomeForeignValue = 0;
        }
    }
    /**
     * Created on first use by evaluateCheckedTurnovers.
     */
    private CheckedTurnovers mCheckedTurnovers;

    /**
     * Extends the comma-separated ID list with the other end of every ConnectedTransactions pair
     * that has exactly one end in the list, so both sides of a transfer are deleted together. For
     * example, "5" with a pair linking 5 and 9 becomes "5,9". The cursor and database are closed
     * only when a cursor was returned.
     */
    protected String beforeDeleteObjects(DatabaseHelper databaseHelper, String idList, int count){
        Cursor resultSet = getCursor(databaseHelper, "" +
                "  SELECT CT.EndTransactions_ID " +
                "  FROM ConnectedTransactions CT " +
                "  WHERE CT.StartTransactions_ID IN (" + idList + ") " +
                "      AND CT.EndTransactions_ID NOT IN (" + idList + ")" +
                " UNION ALL " +
                "  SELECT CT.StartTransactions_ID " +
                "  FROM ConnectedTransactions CT " +
                "  WHERE CT.EndTransactions_ID IN (" + idList + ") " +
                "      AND CT.StartTransactions_ID NOT IN (" + idList + ")", new String[0]);

                if (resultSet != null) {
                    if (resultSet.moveToFirst()) {
                        do {
                            idList = idList.concat(",").concat(resultSet.getString(0));
                        } while (resultSet.moveToNext());
                    }
                    resultSet.close();
                    closeDatabase(databaseHelper);
                }
        return idList;
    }

    /**
     * Resetting to 0 before each load keeps a maximum from an earlier load from shrinking the bars
     * of the new rows.
     */
    protected void beforeGetObjectsFromResultSet(){
        mMaxValue = 0;
    }

    /**
     * Tracks the largest absolute value, starting from 0 in beforeGetObjectsFromResultSet, so it is
     * never below 0.
     */
    protected void afterSetObjectFromResultSet(DatabaseHelper helper, BZObject object){
        // For example, rows valued -120, 80 and 30 leave mMaxValue at 120.
        mMaxValue = Math.max(mMaxValue, Math.abs(((Transaction)object).getValue()));
    }

    /**
     * Returns the current checked count and rebuilds the sums only when that count differs from
     * the one stored at the last rebuild. Each row's bucket depends on planned, then eliminable
     * with or without a connected transaction, then foreign, and then on sign.
     */
    private int evaluateCheckedTurnovers() {
        if (mCheckedTurnovers == null)
            mCheckedTurnovers = instaniateTotals();

        int checkedCount = getCheckedCount();
        if (checkedCount != mCheckedTurnovers.mCount) {
            mCheckedTurnovers.initialiaze(checkedCount);
            BZObject previousObject = null;
            for (BZObject object : mObjects) {
                // detail rows take the checked state of the first row with the same ID
                if (previousObject == null || previousObject.getID() != object.getID()) {
                    previousObject = object;
                }
                // Rows in a run with the same ID follow the checked state of the run's first row,
                // so every detail of a checked transaction is summed.
                if (previousObject.getChecked()){
                    Transaction transaction = (Transaction) object;
                    double value = transaction.getValue();
                    if (transaction.getPlanned()) {
                        // Value 0 falls into the outcome branch but adds nothing, so the sums are
                        // unaffected.
                        if (value > 0) {
                            mCheckedTurnovers.mIncomePlannedValue += value;
                        }
                        else{
                            mCheckedTurnovers.mOutcomePlannedValue += value;
                        }
                    } else {
                        // Eliminable rows are split by whether the row was loaded with a
                        // ConnectedTransactions ID above 0; those become connected turnover, the
                        // rest excluded turnover.
                        if (transaction.getEliminable()) {
                            if (transaction.getConnectedTransactionId() > 0) {
                                if (value > 0) {
                                    mCheckedTurnovers.mIncomeConnectedValue += value;
                                } else {
                                    mCheckedTurnovers.mOutcomeConnectedValue += value;
                                }
                            } else {
                                if (value > 0) {
                                    mCheckedTurnovers.mIncomeExcludedValue += value;
                                } else {
                                    mCheckedTurnovers.mOutcomeExcludedValue += value;
                                }
                            }
                        } else {
                            if (transaction.getForeign()) {
                                if (value > 0) {
                                    mCheckedTurnovers.mIncomeForeignValue += value;
                                } else {
                                    mCheckedTurnovers.mOutcomeForeignValue += value;
                                }
                            } else {
                                if (value > 0) {
                                    mCheckedTurnovers.mIncomeValue += value;
                                } else {
                                    mCheckedTurnovers.mOutcomeValue += value;
                                }
                            }
                        }
                    }
                }
            }
        }
        return checkedCount;
    }

    /**
     * Factory for the cached totals, used only when the cache is still null.
     */
    public CheckedTurnovers instaniateTotals(){
        return new CheckedTurnovers();
    }

    /**
     * Returns defValue when nothing is checked, otherwise the chosen bucket, or 0 if turnoverType
     * matches no type. isPlanned wins over any kind. For the ordinary kind, TURNOVER_ALL sums all
     * eight unplanned buckets: checked rows of +50 ordinary, -20 ordinary and -30 connected give
     * income 50, outcome -20 and overall 0.
     */
    public double getCheckedTurnovers(int turnoverType,
                                      int turnoverKind,
                                      boolean isPlanned, double defValue){
        double result = defValue;
        int count = evaluateCheckedTurnovers();
        if (count != 0) {
            result = 0;
            if (isPlanned) {
                if (turnoverType == TURNOVER_INCOME)
                    result = mCheckedTurnovers.mIncomePlannedValue;
                else if (turnoverType == TURNOVER_OUTCOME)
                    result = mCheckedTurnovers.mOutcomePlannedValue;
                else if (turnoverType == TURNOVER_ALL)
                    result = mCheckedTurnovers.mIncomePlannedValue + mCheckedTurnovers.mOutcomePlannedValue;
            } else if (turnoverKind == TURNOVER_EXCLUDED) {
                if (turnoverType == TURNOVER_INCOME)
                    result = mCheckedTurnovers.mIncomeExcludedValue;
                else if (turnoverType == TURNOVER_OUTCOME)
                    result = mCheckedTurnovers.mOutcomeExcludedValue;
                else if (turnoverType == TURNOVER_ALL)
                    result = mCheckedTurnovers.mIncomeExcludedValue + mCheckedTurnovers.mOutcomeExcludedValue;
            } else if (turnoverKind == TURNOVER_CONNECTED) {
                if (turnoverType == TURNOVER_INCOME)
                    result = mCheckedTurnovers.mIncomeConnectedValue;
                else if (turnoverType == TURNOVER_OUTCOME)
                    result = mCheckedTurnovers.mOutcomeConnectedValue;
                else if (turnoverType == TURNOVER_ALL)
                    result = mCheckedTurnovers.mIncomeConnectedValue + mCheckedTurnovers.mOutcomeConnectedValue;
            } else if (turnoverKind == TURNOVER_FOREIGN) {
                if (turnoverType == TURNOVER_INCOME)
                    result = mCheckedTurnovers.mIncomeForeignValue;
                else if (turnoverType == TURNOVER_OUTCOME)
                    result = mCheckedTurnovers.mOutcomeForeignValue;
                else if (turnoverType == TURNOVER_ALL)
                    result = mCheckedTurnovers.mIncomeForeignValue + mCheckedTurnovers.mOutcomeForeignValue;
            } else {
                if (turnoverType == TURNOVER_INCOME)
                    result = mCheckedTurnovers.mIncomeValue;
                else if (turnoverType == TURNOVER_OUTCOME)
                    result = mCheckedTurnovers.mOutcomeValue;
                else if (turnoverType == TURNOVER_ALL)
                    result = mCheckedTurnovers.mIncomeValue +
                            mCheckedTurnovers.mOutcomeValue +
                            mCheckedTurnovers.mIncomeConnectedValue +
                            mCheckedTurnovers.mOutcomeConnectedValue +
                            mCheckedTurnovers.mIncomeExcludedValue +
                            mCheckedTurnovers.mOutcomeExcludedValue +
                            mCheckedTurnovers.mIncomeForeignValue +
                            mCheckedTurnovers.mOutcomeForeignValue;
            }
        }
        return result;
    }

    /**
     * Formats both bounds as 14-digit local stamps and deletes the matching Transactions rows
     * through the app's content provider, whose URI is the provider base with "Transactions"
     * appended. Any exception is printed and swallowed, so the caller cannot tell whether rows
     * were removed.
     */
    public void deleteTransactions(Context context, Calendar calendarFrom, Calendar calendarTo){
        try {

            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            String deleteSelection = "Transactions_Time BETWEEN " +
                    dateTimeFormat.format(calendarFrom.getTime()) +
                    " AND " +
                    dateTimeFormat.format(calendarTo.getTime());

            ContentResolver resolver = context.getContentResolver();
            Uri deleteUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Transactions");
            resolver.delete(deleteUri, deleteSelection, null);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the editor for a new transaction (objectID -1), first adding the most frequently used
     * account as a default filter value when one is found (ID above 0).
     */
    public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters filters){
        Account accountObject = new Account(false);
        long newTransactionAccountID = accountObject.getFrequentlyUsedAccountId(databaseHelper, -1L);
        if (newTransactionAccountID > 0)
            filters.addDefaultValue("mAccount", Long.valueOf(newTransactionAccountID), true);

        Intent newTransactionIntent = new Intent(context, ObjectEditorActivity.class);
        newTransactionIntent.putExtra("className", getObjectClassName());
        newTransactionIntent.putExtra("objectID", -1L);
        newTransactionIntent.putExtra("activityID", "edit");
        newTransactionIntent.putExtra("parentFilters", filters);
        // Only an Activity can receive a result, so the refresh request code is used there; any
        // other context just starts the editor.
        if (Activity.class.isAssignableFrom(context.getClass())){
            ((Activity)context).startActivityForResult(newTransactionIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        } else {
            context.startActivity(newTransactionIntent);
        }
    }

    /**
     * Counts this table's rows for one account; it returns 0 when no cursor or no row comes back,
     * and the database is closed only after a cursor was obtained.
     */
    public int getRecordsCount(Context context, long accountID) {
        int result = 0;
        String query = " SELECT COUNT(" + mIdFieldName + ") AS RecordsCount" +
                "   FROM " + mTableName +
                "  WHERE Accounts_ID = " + accountID;
        Cursor cursor = getCursor(context, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
            closeDatabase(context);
        }
        return result;
    }
}
