/*
 * Computes one summary row of planned income and outcome, converted into a chosen currency, from
 * planned transactions linked to a permanent transaction. The query reads only transactions of
 * non-eliminable budget items. It returns the MAX of the IDs and a constant name so that the
 * aggregate fits a named object.
 */
package bme.database.reports;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Currency;

import java.util.LinkedHashMap;

public class PlanBriefItem extends BZNamedObject {

	private Currency mCurrency;
	private double mIncomePlannedValue;
	private double mOutcomePlannedValue;


	public PlanBriefItem() {
		super();

		setTableName("Transactions");

		mCurrency = new Currency ();
		mIncomePlannedValue = 0;
		mOutcomePlannedValue = 0;
	}

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> pMap) {
		super.initDBReadOnlyFieldsMap(pMap);

		// Maps the two computed columns onto the planned value fields when a row is read.
		pMap.put("mIncomePlannedValue", "Transactions_IncomePlannedValue");
		pMap.put("mOutcomePlannedValue", "Transactions_OutcomePlannedValue");
	}

    @Override
    protected boolean getIsSelectQueryWithCustomConditionsExists() { return true; }

    @Override
    protected String getSelectQueryWithCustomConditions (String pAdditionalCondition) {

		// Amounts are scaled by the account currency rate over the report currency rate, each 1
		// when missing, so 100 at rates 3 and 1.5 gives 200. Positive results go to income and the
		// rest to outcome. Inner joins drop any transaction that lacks a joined row. The join
		// keeps only Eliminable 0, so the (1 - Eliminable) factor is 1 for every row that reaches
		// the sums.
		String lSelectQuery =
				"SELECT "
				+ " MAX(T.Transactions_ID) AS Transactions_ID, "
				+ " 1 AS Transactions_Name, "
				+ " SUM( "
				+ " 	CASE "
				+ " 		WHEN T.Transactions_Planned = 0 "
				+ " 		THEN 0 "
				+ " 		ELSE "
				+ " 			CASE "
				+ " 				WHEN T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 "
				+ " 				THEN (1 - BI.BudgetItems_Eliminable) * T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 				ELSE 0 "
				+ " 			END "
				+ " 		END "
				+ " ) AS Transactions_IncomePlannedValue, "
				+ " SUM( "
				+ " 	CASE "
				+ " 		WHEN T.Transactions_Planned = 0 "
				+ " 		THEN 0 "
				+ " 		ELSE "
				+ " 			CASE "
				+ " 				WHEN T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 "
				+ " 				THEN 0 "
				+ " 				ELSE (1 - BI.BudgetItems_Eliminable) * T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 			END "
				+ " 		END "
				+ " ) AS Transactions_OutcomePlannedValue "
				+ " FROM Transactions T"
				+ "		JOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) "
				+ "		JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) "
				+ "		JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
				+ "		JOIN Currencies CB ON (CB.Currencies_ID = " + mCurrency.getID() + ") "
				+ "		JOIN BudgetItems BI ON (BI.BudgetItems_ID = T.BudgetItems_ID "
				+ " AND BudgetItems_Eliminable = 0)";

		// The base query has no WHERE, so the condition is added with WHERE rather than AND.
		if (pAdditionalCondition != null && !pAdditionalCondition.isEmpty())
			lSelectQuery += " WHERE " + pAdditionalCondition;

		return lSelectQuery;
	}

	public Currency getCurrency() { return mCurrency; }

	public Currency getCurrency(DatabaseHelper pDBHelper) {

		if (!mCurrency.getSelectedFromDB()) mCurrency.selectID(pDBHelper, mCurrency.getID());

		return mCurrency;
	}

	public void setCurrency(Currency pCurrency) { mCurrency.setID(pCurrency.getID());}

	public double getIncomePlannedValue() { return mIncomePlannedValue;}

	public double getOutcomePlannedValue() { return mOutcomePlannedValue;}

}
