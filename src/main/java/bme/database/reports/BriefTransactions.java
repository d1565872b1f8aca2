/*
 * Summarises transactions per account currency and lets the user export or link the checked ones.
 * getSelectQuery builds one SQL statement that joins transactions to their details, accounts,
 * budgets, budget items and connected-transaction links. It sums signed amounts into actual,
 * eliminable, connected, foreign and planned income and outcome columns, one row per currency.
 * getVirtualField and getTableAliasForField tell the base class how to place filter fields when it
 * builds the WHERE text. setupGroupViewItem renders each resulting BriefTransaction. The
 * action-mode menu starts OFX export or transaction connection, which walk mObjects and report the
 * outcome in a centred toast.
 */
package bme.database.reports;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Event;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXWriter;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each group row is one currency from the summary query, mapped to a BriefTransaction; the export
 * and connect actions cast every entry of mObjects to that type.
 */
public class BriefTransactions extends BZExpandableItems
{
	public BriefTransactions()
	{
		super();
		// The table is Currencies because the query groups by C.Currencies_ID, so each group's ID
		// is a currency ID, as setupGroupViewItem relies on when it compares it with the profile
		// currency.
		setTableName("Currencies");
	}

	@Override
	public String getVirtualField(String aFieldAlias, String aDefaultValue)
	{
		String fieldTitle = aDefaultValue;

		// A filter on the note alias is matched against the transaction note and the detail note
		// joined by a space, so text from either can match; for example, notes "Lunch" and "cafe"
		// give "Lunch cafe".
		if (aFieldAlias.equals("mNote"))
		{
			fieldTitle = "Transactions_Note || ' ' || TD.TransactionDetails_Note";
		}

		return fieldTitle;
	}

	/**
	 * BudgetItems_ID, Projects_ID and Units_ID are columns of TransactionDetails in this query
	 * (the BI, P and U joins use TD), so filters on them must be prefixed with TD; every other
	 * field is read from the Transactions alias T.
	 */
	@Override
	protected String getTableAliasForField(
		String aFieldAlias)
	{
		String aliasForField;

		if (
			aFieldAlias.equals("BudgetItems_ID")
				|| aFieldAlias.equals("Projects_ID")
				|| aFieldAlias.equals("Units_ID"))
		{
			aliasForField = "TD";
		}
		else
		{
			aliasForField = "T";
		}

		return aliasForField;
	}

	/**
	 * Every column uses the same signed amount, detail value times transaction rate; a positive
	 * amount feeds an Income column and a negative one an Outcome column. For example, a value of
	 * 10 at rate 2.5 gives 25, which is counted in Transactions_IncomeValue when the transaction
	 * is not planned, the budget item is not eliminable, and the item's budget type matches the
	 * account's budget or its type does not mark shared transactions. Because BI is a LEFT JOIN, a
	 * detail with no budget item has NULL flags, fails those tests and lands only in the planned
	 * and max columns.
	 */
	@Override
	protected String getSelectQuery(
		DatabaseHelper aDatabaseHelper,
		BZEditable aProfileObject,
		String aSortOrder,
		String aWhereQuery)
	{
		// Per-currency totals of actual, eliminable, connected, foreign and planned turnovers
		String selectBriefQuery =
			"SELECT  C.Currencies_ID, C.Currencies_Presentation,  C.Currencies_Name,  C.Currencies_Rate," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND BI.BudgetItems_Eliminable = 0" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_IncomeValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND BI.BudgetItems_Eliminable = 0" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_OutcomeValue," +
			"  MAX( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE - TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \tEND  ) AS Transactions_MaxValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND CTS.ConnectedTransactions_ID IS NULL" +
			"              AND BI.BudgetItems_Eliminable = 1" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_IncomeEliminableValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND CTS.ConnectedTransactions_ID IS NULL" +
			"              AND BI.BudgetItems_Eliminable = 1" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_OutcomeEliminableValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND CTS.ConnectedTransactions_ID IS NOT NULL" +
			"              AND BI.BudgetItems_Eliminable = 1" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_IncomeConnectedValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND CTS.ConnectedTransactions_ID IS NOT NULL" +
			"              AND BI.BudgetItems_Eliminable = 1" +
			"              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
			"                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_OutcomeConnectedValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
			"                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_IncomeForeignValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0" +
			"              AND T.Transactions_Planned = 0" +
			"              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
			"                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_OutcomeForeignValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0" +
			"              AND T.Transactions_Planned = 1" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_IncomePlannedValue," +
			"  SUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0" +
			"              AND T.Transactions_Planned = 1" +
			" \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
			" \t\tELSE 0" +
			" \tEND  ) AS Transactions_OutcomePlannedValue" +
			"  FROM Transactions T" +
			"  JOIN Accounts A   ON (A.Accounts_ID = T.Accounts_ID)" +
			" JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
			" JOIN Budgets B \t  ON (B.Budgets_ID = A.Budgets_ID)" +
			" JOIN TransactionDetails TD \tON (TD.Transactions_ID = T.Transactions_ID)" +
			" LEFT JOIN Projects P \tON (P.Projects_ID = TD.Projects_ID)" +
			" LEFT JOIN BudgetItems BI \tON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
			" LEFT JOIN Units U \tON (U.Units_ID = TD.Units_ID)" +
			"\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
			" LEFT JOIN Contractors CS\tON (CS.Contractors_ID = T.Contractors_ID)" +
			"LEFT JOIN ConnectedTransactions CTS    ON (CTS.StartTransactions_ID = T.Transactions_ID" +
			"       OR CTS.EndTransactions_ID = T.Transactions_ID)";

		// The caller's condition is inserted before GROUP BY so it filters individual detail rows,
		// not the per-currency totals; a null or empty condition summarises every transaction. Its
		// field prefixes come from getTableAliasForField.
		if (aWhereQuery != null && !aWhereQuery.isEmpty())
		{
			selectBriefQuery += " WHERE " + aWhereQuery;
		}

		// Grouping by every selected currency column yields exactly one row per currency that has
		// matching rows, sorted by currency name.
		selectBriefQuery +=
			" GROUP BY  C.Currencies_ID, C.Currencies_Presentation,  C.Currencies_Name,  C.Currencies_Rate" +
			"  ORDER BY C.Currencies_Name";

		return selectBriefQuery;
	}

	@Override
	public void setupGroupViewItem(
		BZExpandableListAdapter aArrayAdapter,
		int aGroupPosition,
		View aView,
		BZNamedObject aNamedObject,
		int aViewID)
	{
		// The base class fills the common parts of the row first; the code below overwrites only
		// the summary-specific views.
		super.setupGroupViewItem(
			aArrayAdapter,
			aGroupPosition,
			aView,
			aNamedObject,
			aViewID);

		DecimalFormat currencyFormat = aArrayAdapter.getCurrencyFormat();
		DecimalFormat moneyFormat = aArrayAdapter.getMoneyFormat();

		// The cast assumes the adapter holds only BriefTransaction objects, as produced from this
		// class's query.
		BriefTransaction briefTransaction = (BriefTransaction) aNamedObject;

		TextView itemRate = (TextView) aView.findViewById(R.id.item_desc);

		// The exchange rate is hidden for the profile's own currency because the group ID is the
		// currency ID; other currencies show their rate in the secondary text colour.
		if (getProfileCurrencyId(aArrayAdapter.getDatabaseHelper()) == briefTransaction.getID())
		{
			itemRate.setVisibility(View.GONE);
		}
		else
		{
			itemRate.setVisibility(View.VISIBLE);
			itemRate.setText(currencyFormat.format(briefTransaction.getRate()));
			itemRate.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
		}

		// The balance is coloured by sign, using the negative or positive amount colour.
		ViewsHelper.setText(
			aView,
			R.id.textViewBalance,
			briefTransaction.getTotalValue(),
			moneyFormat,
			BZAppColors.NEGATIVE_AMOUNT_COLOR,
			BZAppColors.POSITIVE_AMOUNT_COLOR);

		// Set available balance
		ViewsHelper.setTextOrGoneLayoutIfEqual(
			aView,
			R.id.layout_available_balance,
			R.id.textViewAvailableBalance,
			0.0,
			0.0,
			moneyFormat,
			BZAppColors.NEGATIVE_AMOUNT_COLOR,
			BZAppColors.POSITIVE_AMOUNT_COLOR);

		// Set transaction amounts
		ViewsHelper.setTwoColumnsLayoutOrGone(
			aView,
			R.id.layout_turnovers_actual,
			R.id.textViewOutcomeValue,
			briefTransaction.getOutcomeValue(),
			BZAppColors.OUTCOME_TEXT_COLOR,
			R.id.textViewIncomeValue,
			briefTransaction.getIncomeValue(),
			BZAppColors.INCOME_TEXT_COLOR,
			moneyFormat);

		// Set connected transaction amounts
		boolean isSet = BZAppPreferences.getReportSummaryTransfersVisible(aArrayAdapter.getContext());
		// When the transfers preference is off, zeros are passed instead of the stored connected
		// amounts, so this section receives no values to show.
		double connectedOutcomeValue = isSet ? briefTransaction.getConnectedOutcomeValue() : 0;
		double connectedIncomeValue = isSet ? briefTransaction.getConnectedIncomeValue() : 0;
		ViewsHelper.setTwoColumnsLayoutOrGone(
			aView,
			R.id.layout_connected_transactions,
			R.id.textViewConnectedOutcomeValue,
			connectedOutcomeValue,
			BZAppColors.OUTCOME_TEXT_COLOR,
			R.id.textViewConnectedIncomeValue,
			connectedIncomeValue,
			BZAppColors.INCOME_TEXT_COLOR,
			moneyFormat);

		// The excluded section follows the same rule as the connected one, driven by its own
		// preference.
		isSet = BZAppPreferences.getReportSummaryExcludedVisible(aArrayAdapter.getContext());
		double excludedOutcomeValue = isSet ? briefTransaction.getExcludedOutcomeValue() : 0;
		double ExcludedIncomeValue = isSet ? briefTransaction.getExcludedIncomeValue() : 0;
		ViewsHelper.setTwoColumnsLayoutOrGone(
			aView,
			R.id.layout_excluded_transactions,
			R.id.textViewExcludedOutcomeValue,
			excludedOutcomeValue,
			BZAppColors.OUTCOME_TEXT_COLOR,
			R.id.textViewExcludedIncomeValue,
			ExcludedIncomeValue,
			BZAppColors.INCOME_TEXT_COLOR,
			moneyFormat);

		// Set foreign transaction amounts
		ViewsHelper.setTwoColumnsLayoutOrGone(
			aView,
			R.id.layout_foreign_transactions,
			R.id.textViewForeignOutcomeValue,
			briefTransaction.getForeignOutcomeValue(),
			BZAppColors.OUTCOME_TEXT_COLOR,
			R.id.textViewForeignIncomeValue,
			briefTransaction.getForeignIncomeValue(),
			BZAppColors.INCOME_TEXT_COLOR,
			moneyFormat);

		// Set estimate amounts
		ViewsHelper.setTwoColumnsLayoutOrGone(
			aView,
			R.id.layout_turnovers_planned,
			R.id.textViewFutureOutcomeValue,
			briefTransaction.getPlannedOutcomeValue(),
			BZAppColors.OUTCOME_TEXT_COLOR,
			R.id.textViewFutureIncomeValue,
			briefTransaction.getPlannedIncomeValue(),
			BZAppColors.INCOME_TEXT_COLOR,
			moneyFormat);

		// Set available balance
		ViewsHelper.setTextOrGoneIfEqual(
			aView,
			R.id.textViewFutureAvailableBalance,
			0.0,
			0.0,
			moneyFormat,
			BZAppColors.NEGATIVE_AMOUNT_COLOR,
			BZAppColors.POSITIVE_AMOUNT_COLOR);

		// Set estimate balance
		ViewsHelper.setTextOrGoneIfEqual(
			aView,
			R.id.textViewFutureBalance,
			briefTransaction.getTotalPlannedValue(),
			0.0,
			moneyFormat,
			BZAppColors.NEGATIVE_AMOUNT_COLOR,
			BZAppColors.POSITIVE_AMOUNT_COLOR);
	}

	@Override
	public int getGroupViewItemResource()
	{
		return R.layout.report_summaries_group;
	}

	/**
	 * Returns false without writing when no SD card is present, logging the external storage state
	 * as a media event instead. Otherwise it collects the selected groups into one OFX document
	 * and writes it to a timestamped export file.
	 */
	protected boolean saveToOFXFile(
		Context aContext, 
		boolean aIsRecursive)
	{
		boolean result = false;

		if (BZFiles.IsSDCardPresent())
		{
			// Used for objects loaded one level down. Its empty onMapNested stops any further
			// nesting, and onMap fills only the name fields, and only for BZNamedObject instances;
			// other objects are left unmapped.
			BZObjectMappingListener nestedObjectMappingListener = new BZObjectMappingListener()
			{
				@Override
				public void onMapNested(
					BZObject aBriefObject,
					DatabaseHelper aDatabaseHelper,
					String aOnJoinFieldName,
					BZObject aNestedObject,
					long aNestedObjectID,
					boolean isRecursive)
				{

				}

				@Override
				public void onMap(
					BZObject aObject,
					Cursor aCursor,
					DatabaseHelper aDatabaseHelper,
					boolean isRecursive)
				{
					if (BZNamedObject.class.isAssignableFrom(aObject.getClass()))
					{
						((BZNamedObject) aObject).setAsNamedObjectFromResultSet(aCursor);
					}
				}
			};

			// Nested objects are loaded by ID and mapped as named objects only
			BZObjectMappingListener objectMappingListener = new BZObjectMappingListener()
			{
				// Each nested object is switched to the shallow listener before being loaded by
				// its ID with recursion off, so related records arrive with names only.
				@Override
				public void onMapNested(
					BZObject aBriefObject,
					DatabaseHelper aDatabaseHelper,
					String aOnJoinFieldName,
					BZObject aNestedObject,
					long aNestedObjectID,
					boolean isRecursive)
				{
					aNestedObject.setObjectMappingListener(nestedObjectMappingListener);
					aNestedObject.selectID(
						aDatabaseHelper,
						aNestedObjectID,
						false);
				}

				@Override
				public void onMap(
					BZObject aObject,
					Cursor aCursor,
					DatabaseHelper aDatabaseHelper,
					boolean isRecursive)
				{
					// Top-level objects get the full mapping, with the recursion flag passed
					// through.
					aObject.setAsObjectFromResultSet(aCursor, aDatabaseHelper, isRecursive);
				}
			};

			DatabaseHelper databaseHelper = new DatabaseHelper(aContext);
			OFXDocument ofxDocument = new OFXDocument();

			// && binds tighter than ||, so in recursive mode only groups that are checked or have
			// checked children are exported, and in non-recursive mode every group is.
			for (BZObject baseTransaction : mObjects)
			{
				if (
					aIsRecursive && baseTransaction.getCheckedOrChildrenChecked()
						|| !aIsRecursive)
				{
					BriefTransaction briefTransaction = (BriefTransaction) baseTransaction;

					briefTransaction.putToOFXDocument(
						ofxDocument,
						databaseHelper,
						objectMappingListener,
						aIsRecursive);
				}
			}

			// Locale.US keeps the timestamp in ASCII digits whatever the device locale, giving
			// names like "Transactions-" followed by 14 digits and ".ofx". The second-level
			// precision keeps repeated exports from reusing a name unless they fall in the same
			// second.
			String sdf =
				new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

			String fileName = getExportStableFileName() + "-" + sdf;
			String fileExt = ".ofx";
			fileName += fileExt;

			OFXWriter ofxWriter = new OFXWriter();

			// The method's result is whatever the writer reports for this file.
			result =
				ofxWriter.writeToFile(
					aContext,
					ofxDocument,
					BZFiles.getExportFile(aContext, fileName));
		}
		else
		{
			Event.write(aContext, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
		}

		return result;
	}

	@Override
	public void onCreateActionMode(
		ActionMode aActionMode, 
		Menu aMenu)
	{
		MenuItem menuItem;

		// The string resource IDs double as menu item IDs, which is what onActionItemClicked
		// compares against; the order values 501 and 510 place export before connect.
		menuItem = aMenu.add(
			Menu.NONE,
			R.string.menu_export_ofx,
			501,
			R.string.menu_export_ofx);
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		menuItem = aMenu.add(
			Menu.NONE,
			R.string.menu_connect_transactions,
			510,
			R.string.menu_connect_transactions);
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onActionItemClicked(
		Context aContext, 
		ActionMode aActionMode, 
		android.view.MenuItem aMenuItem, 
		int aItemID)
	{
		// Any other item ID is ignored here.
		if (aItemID == R.string.menu_export_ofx)
		{
			saveToOFX(aContext);
		}
		else if (aItemID == R.string.menu_connect_transactions)
		{
			connectTransactions(aContext);
		}
	}

	private void saveToOFX(
		Context aContext)
	{
		// When the package ID is 1, ToProDialog is shown instead and nothing is exported.
		if (BZProfiles.getPackageId(aContext) == 1)
		{
			ToProDialog.show(aContext);
		}
		else
		{
			// Menu-driven export is always recursive, so only checked groups or groups with
			// checked children are written.
			boolean isRecursive = true;

			saveToOFXFileFromMenu(
				aContext,
				isRecursive);
		}
	}

	private void connectTransactions(
		Context aContext)
	{
		boolean isRecursive = true;

		connectTransactions(
			aContext,
			isRecursive);
	}

	public void saveToOFXFileFromMenu(
		Context aContext,
		boolean aIsRecursive)
	{
		// The outcome is reported in a long toast centred on screen, with a done or not-done
		// message.
		boolean done = saveToOFXFile(aContext, aIsRecursive);

		Toast toast;

		if (done)
		{
			toast = Toast.makeText(
				aContext,
				R.string.message_export_done,
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
			toast.show();
		}
		else
		{
			toast = Toast.makeText(
				aContext,
				R.string.message_file_action_not_done,
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
			toast.show();
		}
	}

	public void connectTransactions(
		Context aContext,
		boolean aIsRecursive)
	{
		// The loop uses the same selection rule as the export. The count is the sum of the numbers
		// returned by each selected BriefTransaction. The toast shows that count even when it is
		// zero.
		DatabaseHelper databaseHelper = new DatabaseHelper(aContext);
		int connectedTransactionsCount = 0;

		for (BZObject baseTransaction : mObjects)
		{
			if (
				aIsRecursive && baseTransaction.getCheckedOrChildrenChecked()
					|| !aIsRecursive)
			{
				BriefTransaction briefTransaction = (BriefTransaction) baseTransaction;

				connectedTransactionsCount += briefTransaction.connectTransactions(
					databaseHelper,
					aIsRecursive);
			}
		}

		Toast toast;
		toast = Toast.makeText(
			aContext,
			aContext.getString(R.string.message_transactions_connected, connectedTransactionsCount),
			Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
		toast.show();
	}

	@Override
	protected String getExportStableFileName()
	{
		// Used as the prefix of every export file name before the timestamp and extension are
		// added.
		return "Transactions";
	}
}
