/*
 * Maps scheduled (permanent) transactions to the PermanentTransactions table and shows them as
 * child rows of a grouped list. The table definition and two triggers turn a schedule into real
 * rows: before a schedule row is inserted or updated with PermanentTransactions_TriggersOn = 1,
 * the caller fills PermanentValues with the dates to generate. The trigger copies the schedule
 * into Transactions once per date and then empties PermanentValues. getSelectQuery returns one row
 * per detail line, and setupChildViewItem paints such a row using its BriefPermanentTransaction
 * group for the currency rate and the bar scale.
 */
package bme.database.sqlobjects;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.ReadableColors;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.PermanentTransactionIndexes;
import bme.database.preview.ListedTransaction;
import bme.database.reports.BriefPermanentTransaction;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsRelativeLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

/**
 * Inherits the Transactions list behaviour and retargets it to the PermanentTransactions table
 * with its own query, columns, triggers and row layout.
 */
public class PermanentTransactions extends Transactions {

	public PermanentTransactions() {
		super();
		
		// The table name must be set here because getCreateTableQuery and the trigger helpers
		// build SQL from mTableName.
		setTableName("PermanentTransactions");
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new PermanentTransactionIndexes();
	}
	
	/**
	 * Date and EndDate default to the local day as a YYYYMMDD number and Time to HHMMSS, so 5
	 * March 2024 at 14:07:09 stores 20240305 and 140709. CurrencyRate defaults to 1, meaning the
	 * value is in base currency.
	 */
	@Override
	public String getCreateTableQuery() {
		return 
				"CREATE TABLE `"+mTableName+"`("
				+ mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ " PermanentTransactions_Date       INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , "
				+ " PermanentTransactions_Time  "  			+ "	 INTEGER NOT NULL DEFAULT (strftime('%H%M%S','now', 'localtime')) , "
				+ " PermanentTransactions_EndDate    INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , "
				+ " PermanentTransactions_Value REAL NOT NULL,  "
				+ " PermanentTransactions_Note VARCHAR(250),  "
				+ " PermanentTransactions_Planned INTEGER NOT NULL DEFAULT 1,  "
				+ " Accounts_ID INTEGER NOT NULL REFERENCES Accounts, "
				+ " Projects_ID INTEGER REFERENCES Projects, "
				+ " Contractors_ID INTEGER REFERENCES Contractors, "
				+ " BudgetItems_ID INTEGER REFERENCES BudgetItems,"
				+ " Currencies_ID INTEGER REFERENCES Currencies, "
				+ " PermanentTransactions_CurrencyValue REAL NOT NULL DEFAULT PermanentTransactions_Value,  "
				+ " PermanentTransactions_CurrencyRate  REAL NOT NULL DEFAULT 1, "
				+ " PermanentTypes_ID INTEGER NOT NULL REFERENCES PermanentTypes, "
				+ " PermanentTransactions_TriggersOn INTEGER );";
	}
	
	/**
	 * The parent triggers are created first; each trigger here is dropped before it is created, so
	 * running this again on an existing database does not fail on a duplicate name.
	 */
	@Override
	public void createTriggers(SQLiteDatabase db) {
		
		super.createTriggers(db);
		
		
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterInsert_01");
		
		// The join ON (1 = 1) is a cross join, so one Transactions row is produced per
		// PermanentValues row, with that row's date and time and the schedule's other fields. For
		// example, three rows in PermanentValues give three transactions, and an empty
		// PermanentValues gives none. PermanentValues is emptied afterwards, so it must be
		// refilled before each insert.
		db.execSQL(
				"CREATE TRIGGER PermanentTransactionsAfterInsert_01 "
				+" AFTER INSERT ON PermanentTransactions"
				+" WHEN NEW.PermanentTransactions_TriggersOn = 1"
				+" BEGIN " + ""
				+" 		INSERT INTO Transactions "
				+" 			( "
				+"				Transactions_Date,    "
				+"				Transactions_Time,  "
				+"				Transactions_Value,   "
				+"				Transactions_Note,   "
				+"				Transactions_Planned,   "
				+"				Accounts_ID,  "
				+"				Projects_ID,  "
				+"				Contractors_ID,  "
				+"				BudgetItems_ID, "
				+"				Units_ID, "
				+"				Currencies_ID,  "
				+"				Transactions_CurrencyValue,   "
				+"				Transactions_CurrencyRate,  "
				+"				PermanentTransactions_ID "
				+"			)"
				+"			SELECT  "
				+"				PV.PermanentValues_Date,    "
				+"				PV.PermanentValues_Time,  "
				+"				PT.PermanentTransactions_Value,   "
				+"				PT.PermanentTransactions_Note,   "
				+"				PT.PermanentTransactions_Planned,   "
				+"				PT.Accounts_ID,  "
				+"				PT.Projects_ID,  "
				+"				PT.Contractors_ID,  "
				+"				PT.BudgetItems_ID, "
				+"				PT.Units_ID, "
				+"				PT.Currencies_ID,  "
				+"				PT.PermanentTransactions_CurrencyValue,   "
				+"				PT.PermanentTransactions_CurrencyRate,  "
				+"				PT.PermanentTransactions_ID "
				+"			FROM PermanentTransactions PT "
				+"					JOIN PermanentValues PV "
				+ "						ON (1 = 1) "
				+ "		   WHERE PT.PermanentTransactions_ID = NEW.PermanentTransactions_ID "
				+ "		; "
				+ "			DELETE FROM PermanentValues; "
				+" END; "
				);
		
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterUpdate_01");

		// Only generated transactions dated today or later are deleted and rebuilt, so past
		// occurrences keep their values. New rows come from PermanentValues dates from today on.
		// The schedule's detail lines are then copied into TransactionDetails for every generated
		// transaction from today on, and finally PermanentValues is cleared as in the insert
		// trigger.
		db.execSQL(
				"CREATE TRIGGER PermanentTransactionsAfterUpdate_01 "
				+" AFTER UPDATE ON PermanentTransactions "
				+" WHEN NEW.PermanentTransactions_TriggersOn = 1" + ""
				+"			AND OLD.PermanentTransactions_UUID IS NOT NULL"
				+" BEGIN " + ""
				//удаление ранее созданных 
				+"		DELETE FROM Transactions  "
				+"		 WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID " 
				+"				AND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');" + ""

				+" 		INSERT INTO Transactions "
				+" 			( "
				+"				Transactions_Date,    "
				+"				Transactions_Time,  "
				+"				Transactions_Value,   "
				+"				Transactions_Note,   "
				+"				Transactions_Planned,   "
				+"				Accounts_ID,  "
				+"				Projects_ID,  "
				+"				Contractors_ID,  "
				+"				BudgetItems_ID, "
				+"				Units_ID, "
				+"				Currencies_ID,  "
				+"				Transactions_CurrencyValue,   "
				+"				Transactions_CurrencyRate,  "
				+"				PermanentTransactions_ID "
				+"			)"
				+"			SELECT  "
				+"				PV.PermanentValues_Date,    "
				+"				PV.PermanentValues_Time,  "
				+"				PT.PermanentTransactions_Value,   "
				+"				PT.PermanentTransactions_Note,   "
				+"				PT.PermanentTransactions_Planned,   "
				+"				PT.Accounts_ID,  "
				+"				PT.Projects_ID,  "
				+"				PT.Contractors_ID,  "
				+"				PT.BudgetItems_ID, "
				+"				PT.Units_ID, "
				+"				PT.Currencies_ID,  "
				+"				PT.PermanentTransactions_CurrencyValue,   "
				+"				PT.PermanentTransactions_CurrencyRate,  "
				+"				PT.PermanentTransactions_ID "
				+"			FROM PermanentTransactions PT "
				+"					JOIN PermanentValues PV "
				+ "						ON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )"
				+ "		   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID "
				+ "		; "
				

				+"		INSERT INTO TransactionDetails  "
				+"			(   " 
				+"                Transactions_ID,  "
				+"				TransactionDetails_CurrencyValue,   "
				+"				Projects_ID,  "
				+"				BudgetItems_ID,  "
				+"				Units_ID, "
				+"				TransactionDetails_Note,   "
				+"                PermanentTransactionDetails_ID " 
				+"			)"
				+"			SELECT  "
				+"				T.Transactions_ID,   "
				+"				PTD.PermanentTransactionDetails_CurrencyValue,   "
				+"				PTD.Projects_ID,  "
				+"				PTD.BudgetItems_ID, "
				+"				PTD.Units_ID, "
				+"				PTD.PermanentTransactionDetails_Note,   "
				+"				PTD.PermanentTransactionDetails_ID  "
				+"			FROM PermanentTransactionDetails PTD "
				+"				 JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID "
				+"							AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )"
				+ "		   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID "
				+ "		; "

				+ "			DELETE FROM PermanentValues; "
				+" END;"
				);
		
		
	}
	/**
	 * Removes the parent's triggers and this class's own, including the two created in
	 * createTriggers.
	 */
	@Override
	public void dropTriggers(SQLiteDatabase db) {
		
		super.dropTriggers(db);
		
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterInsert_01");
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterUpdate_01");
		dropTrigger(db, "AfterDelete_90");

		
	}
	
	/**
	 * Budget item, project and unit are resolved through the detail alias PTD because the full
	 * query joins Projects, BudgetItems and Units on the detail line. Any other field name is
	 * qualified with the schedule alias PT.
	 */
	@Override
	protected String getTableAliasForField (String strFieldName) {
		return 
				(strFieldName.equals("BudgetItems_ID") || strFieldName.equals("Projects_ID") || strFieldName.equals("Units_ID"))
				? "PTD"
				: "PT"
		;
	}
	
	/**
	 * Builds one of two queries. QUERY_NAMEDOBJECTS gives a short list (ID, value, currency value
	 * and currency name) in date order. Any other type, including null, gives the full listing
	 * with one row per PermanentTransactionDetails line. In that listing the value is the detail's
	 * currency amount times the schedule rate, and the total is always 0.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable parent, String strType, String strWhereAddition) {

		// In the full listing the Nodes join keeps only nodes whose Nodes_IsLocal is 0 or null. A
		// schedule with no matching node still appears, with null node fields, because that join
		// is a LEFT JOIN.
		String strSelect = 
				(strType!= null && strType.equals(QUERY_NAMEDOBJECTS))
				? 
					"SELECT " 
				 + " 	 PT.PermanentTransactions_ID,  "
				 + " 	 PT.PermanentTransactions_Value,  "  
				 + "    PT.PermanentTransactions_CurrencyValue, "
				 + " 	 C.Currencies_Name  "
			
				+ " FROM " 
				+ " 	 PermanentTransactions PT "
				+ "  JOIN Accounts A "
				+ " 	 ON (A.Accounts_ID = PT.Accounts_ID) "
				+ " JOIN Budgets B "
				+ " 	 ON (B.Budgets_ID = A.Budgets_ID) "
				+ " JOIN Currencies C "
				+ " 	 ON (C.Currencies_ID = PT.Currencies_ID) "
				+ " JOIN Projects P "
				+ " 	 ON (P.Projects_ID = PT.Projects_ID) "
				+ " JOIN BudgetItems BI "
				+ " 	 ON (BI.BudgetItems_ID = PT.BudgetItems_ID) "
				+ " JOIN Contractors CS"
				+ " 	 ON (CS.Contractors_ID = PT.Contractors_ID) "
				+ " JOIN PermanentTypes PTS"
				+ " 	 ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" 
				:
					"SELECT PT.PermanentTransactions_ID,  "
					+ "PT.PermanentTransactions_Date, "
					+ "PT.PermanentTransactions_Time, "
					+ "PT.PermanentTransactions_EndDate, "

					+ "0 AS PermanentTransactions_Total, "

					+ "PT.PermanentTransactions_Note, "
					+ "PT.PermanentTransactions_Planned, "
					+ "PT.Accounts_ID, "
					+ "A.Accounts_Name, "
					+ "A.Accounts_Icon AS AccountIcon, "
					+ "A.Accounts_IconColor AS AccountIconColor, "
					+ "PT.Projects_ID, "
					+ "P.Projects_Name, "
					+ " PT.Contractors_ID, "
					+ " CS.Contractors_Name, "
					+ " PT.BudgetItems_ID, "
					+ " BI.BudgetItems_Name, "

					+ " PT.Units_ID, "
					+ " U.Units_Name, "
					
					+ " PT.Currencies_ID, "
					+ " C.Currencies_Presentation, "
					+ " C.Currencies_Name, "

					+ "PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate AS PermanentTransactions_Value, "
					+ "PTD.PermanentTransactionDetails_CurrencyValue AS PermanentTransactions_CurrencyValue, "
					+ " PT.PermanentTransactions_CurrencyRate, "

					+ " BI.BudgetItems_Eliminable AS PermanentTransactions_Eliminable, "

					+ " B.Budgets_ID, "
					+ " B.Budgets_Name, "
					+ " PT.PermanentTypes_ID, "
					+ " PTS.PermanentTypes_Name, "

					+ " PT.PermanentTransactions_Notify, "

					+ "	NDO.Nodes_ID,"
					+ "	NDO.Nodes_Name"

				+ " FROM "
				+ " PermanentTransactions PT "
				+ " JOIN Accounts A "
				+ " 	ON (A.Accounts_ID = PT.Accounts_ID) "
				+ " JOIN Budgets B "
				+ " 	ON (B.Budgets_ID = A.Budgets_ID) "
				+ " JOIN Currencies C "
				+ " 	ON (C.Currencies_ID = PT.Currencies_ID) "
				+ " JOIN PermanentTransactionDetails PTD "
				+ " 	ON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID) "				
				+ " LEFT JOIN Projects P "
				+ " 	ON (P.Projects_ID = PTD.Projects_ID) "
				+ " LEFT JOIN BudgetItems BI "
				+ " 	ON (BI.BudgetItems_ID = PTD.BudgetItems_ID) "
				+ " LEFT JOIN Units U "
				+ " 	ON (U.Units_ID = PTD.Units_ID) "
				+ " JOIN Contractors CS"
				+ " 	ON (CS.Contractors_ID = PT.Contractors_ID) "
				+ " JOIN PermanentTypes PTS"
				+ " 	ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" 
				+ " LEFT JOIN Nodes NDO " 
				+ " 	ON (PT.Nodes_ID = NDO.Nodes_ID "
				+ "		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0 "
				+ "    	)"
				;
		// strWhereAddition is appended unchanged after WHERE, so it must use the aliases above
		// (PT, PTD, A, B and so on). A null or empty value adds no filter.
		if (strWhereAddition != null && !strWhereAddition.isEmpty())
			strSelect = strSelect + " WHERE " + strWhereAddition;
	
		// Named objects sort oldest first. The full listing sorts by repeat type, with larger
		// month and then day periods first, and then by newest date and time within each type.
		strSelect +=
				(strType != null && strType.equals(QUERY_NAMEDOBJECTS))
			?	" ORDER BY "
				+ " PT.PermanentTransactions_Date ASC, "
				+ " PT.PermanentTransactions_Time ASC"

			:   " ORDER BY "
				+ " PTS.PermanentTypes_Months DESC, "
				+ "   PTS.PermanentTypes_Days DESC,  "

				+ " PT.PermanentTransactions_Date DESC, "
				+ " PT.PermanentTransactions_Time DESC"
		;
	
		return strSelect;
	}
	
	/**
	 * Fills one child row. The group at groupPosition must be a BriefPermanentTransaction and
	 * object a PermanentTransaction, or the casts fail. Rows whose budget item is eliminable use
	 * the eliminable text and bar colours throughout.
	 */
	@Override
	public void setupChildViewItem (BZExpandableListAdapter adapter, int position, View view, BZNamedObject object, int groupPosition, int childPosition) {

		DecimalFormat df = BZAppPreferences.getMoneyFormat(adapter.getContext());
		BriefPermanentTransaction briefPermanentTransaction = (BriefPermanentTransaction) adapter.getGroup(groupPosition);
		PermanentTransactions permanentTransactions = briefPermanentTransaction.getChildren();
		PermanentTransaction permanentTransaction = (PermanentTransaction) object; 
		ListedTransaction listedTransaction = permanentTransaction.getListedTransaction();
		
		int intTextColor = permanentTransaction.getEliminable()
				? BZAppColors.ELIMINABLE_TEXT_COLOR
				: BZAppColors.PRIMARY_TEXT_COLOR;
		
		String title = permanentTransaction.getName(adapter.getContext());
		
		// When the preference is on and an account name exists, the title becomes, for example,
		// "Cash, " followed by the original title.
		if (BZAppPreferences.getTransactionsShowAccountsName(adapter.getContext())) {
			String accounts_name = listedTransaction.getAccount();
			if (accounts_name != null && !accounts_name.isEmpty()) {
				title = accounts_name.concat(", ").concat(title);
			}
		}
		
		ViewsHelper.setIconTextOrGone (view, R.id.item_name, 
								listedTransaction.getAccountsIcon(), 
								listedTransaction.getAccountsIconColor(), 
								title, 
								intTextColor 
							);

		ViewsHelper.setIconTextOrGone (view, R.id.item_connected_account, ICON_TRANSFER, 
								BZAppColors.SECONDARY_TEXT_COLOR, 
								null, 
								intTextColor
							);
		
		ViewsHelper.setTextOrGone (view, R.id.item_note, 
								permanentTransaction.getNote(),
								intTextColor
							);
		
		ViewsHelper.setTextOrGone (view, R.id.item_budget_item, 
								listedTransaction.getBudgetItem(),
								intTextColor
							);

		ViewsHelper.setTextOrGone (view, R.id.item_contractor, 
								listedTransaction.getContractor(),
								intTextColor 
							);
		
		ViewsHelper.setTextOrGone (view, R.id.item_project, 
								listedTransaction.getProject(),
								intTextColor 
							);
		
		ViewsHelper.setTextOrGone (view, R.id.item_unit, 
								listedTransaction.getUnit(),
								intTextColor 
							);

		ViewsHelper.setTextOrGone (view, R.id.item_node, 
								listedTransaction.getNode(),
								intTextColor,
								"\uf1d9"
							);

		// The shown amount is the row value converted by the group's rate, so a value of -50 with
		// a group rate of 2 shows -100. A negative result picks the outcome colour; zero or
		// positive picks income.
		double totalValue = permanentTransaction.getValue() * briefPermanentTransaction.getCurrencyRate();
		
		int intValueColor = (totalValue < 0)
					? BZAppColors.OUTCOME_TEXT_COLOR
					: BZAppColors.INCOME_TEXT_COLOR; 
				
		TextView tvValue = (TextView) view.findViewById(R.id.item_value);	
		tvValue.setText(df.format(totalValue));				
		tvValue.setTextColor(intValueColor);

		String strCurrency = null;
		
		// A rate within 0.99 to 1.01 on both the row and the group counts as base currency, and no
		// currency or original amount is shown. With a row rate of 1.2, the currency name is
		// followed by the formatted rate, as in "USD (1.20)", and item_total shows the unconverted
		// currency value.
		if (	permanentTransaction.getCurrencyRate() > 1.01
			||	permanentTransaction.getCurrencyRate() < 0.99
			||	briefPermanentTransaction.getCurrencyRate() > 1.01
			||	briefPermanentTransaction.getCurrencyRate() < 0.99
		){

			strCurrency = listedTransaction.getCurrency();
			if (strCurrency != null)
				strCurrency = strCurrency.concat(" (").concat(df.format(permanentTransaction.getCurrencyRate())).concat(")");

			ViewsHelper.setTextOrGone(
					view, R.id.item_total, 
					permanentTransaction.getCurrencyValue(), 
					df, intValueColor
				);
		}
		else {
			ViewsHelper.setTextOrGone(view, R.id.item_total, 
					null,
					BZAppColors.PRIMARY_TEXT_COLOR
				);
		}
				
		ViewsHelper.setTextOrGone (view, R.id.item_currency, 
				strCurrency,
				BZAppColors.PRIMARY_TEXT_COLOR
			);
				
		// Rows sharing an ID show a checkbox only on the first of them; the others keep it
		// invisible so the layout stays aligned. The schedule object is stored as the tag for the
		// shared listener.
		int firstIndex = getFirstIndexWithSameID(childPosition); 
		
		CheckBox cbChecked = (CheckBox) view.findViewById(R.id.item_checked);
		cbChecked.setTag(permanentTransaction);
		cbChecked.setChecked(permanentTransaction.getChecked());
		cbChecked.setOnCheckedChangeListener(adapter.getCheckBoxOnCheckedChangeListener());
		
		if (firstIndex == childPosition) {
			cbChecked.setVisibility(View.VISIBLE);
		}
		else {
			cbChecked.setVisibility(View.INVISIBLE);
		}
			
		BarsRelativeLayout layout = (BarsRelativeLayout) view.findViewById(R.id.transactions_layout);
		// The marker colour is picked from the first index of the row's ID in the group's
		// children, so all rows with the same ID share one colour.
		layout.setMarkerColor(ReadableColors.getColor(permanentTransactions.getFirstIndexWithSameID(childPosition)));
		layout.setBarAlpha(BZAppColors.BACKGROUND_BAR_ALPHA);

		if (permanentTransaction.getEliminable()) {
			layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE);
		}
		else if(totalValue < 0){
			layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
		} else {
			layout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
		}

		// The bar width is the absolute amount relative to the group's maximum value, so -100
		// against a maximum of 400 yields a quarter-width bar.
		layout.setBarWidthRatio(Math.abs(totalValue), briefPermanentTransaction.getMaxValue());
		
	}

	@Override
	protected void beforeAddEmptyObject (BZObject parent, Bundle args) {
	}

	@Override
	protected void afterSetObjectFromResultSet (DatabaseHelper dbHelper, BZObject parent) {
	}
	
	/**
	 * No extra work before deletion; the selection passes through unchanged.
	 */
	@Override
	protected String beforeDeleteObjects(DatabaseHelper dbHelper, String strSelectedItems, int intFlags) {
		
		return strSelectedItems;
	}

	@Override
	public int getChildViewItemResource() {
		return R.layout.transactions_item;
	}

	/**
	 * Bulk editing is not offered for this list.
	 */
	@Override
	public boolean isMassEditable() {
		return false;
	}
	@Override
	public int getTitleId() {
		return R.string.bz_permanent_transactions; 
	}
	
	
	

}
