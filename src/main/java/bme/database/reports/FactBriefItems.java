/*
 * Loads one row per open account with its balance converted to a chosen currency and its income
 * and outcome inside a chosen period, and totals these across accounts as rows are read.
 * getSelectQuery builds the SQL from the currency, period, transaction type filter and
 * credit-limit flag set beforehand, and it resets the running totals and the icon string;
 * getObjectFromResultSet then adds each row's values to them. Only unplanned transactions are
 * counted. A transaction dated after the current local time still counts in the balance, but the
 * Dates join gives it NULL bounds, so it never enters income or outcome.
 */
package bme.database.reports;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.database.virtualobjects.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FactBriefItems extends BZNamedObjects {
	private SimpleDateFormat mDateFormat = null;

	private Calendar mPeriodStart;
	private Calendar mPeriodEnd;
	private Currency mCurrency;
	private double mIncomeActualValue;
	private double mOutcomeActualValue;
	private double mBalance;
	private String mIcons;
	private String mTransactionTypeIds; // список через запятую значений eliminable, по которым выполнять отбор
	boolean mBalanceContainsCreditLimit;

	/**
	 * A single-quoted SQL string literal inserted into the query as is; it replaces an empty
	 * account icon in both the SELECT and the GROUP BY.
	 */
	public static String DEFAULT_ICON = "'\uf09d'";

	public FactBriefItems() {
		super();

		setTableName ("Accounts");

		mCurrency = new Currency ();
	}

	@Override
	protected String getSelectQuery(DatabaseHelper pDBHelper, BZEditable pMaster, String pMode, String pAdditionalCondition) {

		// Each detail is converted in one of three branches. When the transaction currency is both
		// the report currency (CB) and the account currency (C), the detail value times the
		// transaction rate is used, rounded only if it differs from T.Transactions_Value by 0.02
		// or more. When it matches CB alone, the detail value is rounded to two places. Otherwise
		// it is scaled by C's rate over CB's rate, each defaulting to 1, so rates 3 and 1.5 turn
		// 100 into 200. Income and outcome split these amounts by sign inside the period bounds.
		String lSelectQuery =
				"SELECT "
				+ " A.Accounts_ID, "
				+ " A.Accounts_Name, "
				+ " CASE "
				+ " 		WHEN A.Accounts_Icon = '' "
				+ "		THEN " + DEFAULT_ICON + " "
				+ " 		ELSE A.Accounts_Icon END AS Accounts_Icon, "
				+ " A.Accounts_IconColor, "
				+
				" SUM( "
				+ " 		CASE "
				+ " 			WHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID "
				+ "				THEN CASE "
				+ " 				WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ " 						 - T.Transactions_Value >= 0.02 "
				+ " 				  OR TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ " 						 - T.Transactions_Value <= - 0.02 "
				+ " 				THEN round(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate, 2) "
				+ " 				ELSE T.Transactions_Value  "
				+ " 			END"
				+ " 			WHEN T.Currencies_ID = CB.Currencies_ID "
				+ " 			THEN round(TD.TransactionDetails_CurrencyValue, 2) "
				+ " 			ELSE "
				+ " 				CASE  "
				+ " 				WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 						 - T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) >= 0.02 "
				+ " 				OR TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 						 - T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) <= - 0.02 "
				+ " 				THEN round(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate,2) * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 				ELSE T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  "
				+ " 			END"
				+ "		END "
				+ " ) AS Accounts_Balance, "
				+ " SUM( "
				+ " 	CASE "
				+ " 			WHEN T.Transactions_Time >= Dates.PeriodStart AND T.Transactions_Time <= Dates.PeriodEnd"
				+ addBudgetItemsConstraint()
				+ "			THEN  "
				+ " 				CASE "
				+ " 					WHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID"
				+ " 					THEN "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0 "
				+ " 							THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ " 							ELSE 0 "
				+ " 						END "
				+ " 					WHEN T.Currencies_ID = CB.Currencies_ID "
				+ " 					THEN "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue > 0 "
				+ " 							THEN TD.TransactionDetails_CurrencyValue "
				+ " 							ELSE 0 "
				+ " 						END "
				+ " 					ELSE  "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 "
				+ " 							THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 							ELSE 0 "
				+ " 						END "
				+ " 				END "
				+ " 			ELSE 0"
				+ "		END "
				+ " ) AS Accounts_IncomeActualValue, "
				+ " SUM( "
				+ " 	CASE "
				+ " 			WHEN T.Transactions_Time >= Dates.PeriodStart AND T.Transactions_Time <= Dates.PeriodEnd"
				+ addBudgetItemsConstraint()
				+ "			THEN "
				+ " 				CASE "
				+ " 					WHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID"
				+ " 					THEN "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0 "
				+ " 							THEN 0 "
				+ " 							ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ " 						END "
				+ " 					WHEN T.Currencies_ID = CB.Currencies_ID "
				+ " 					THEN "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue > 0 "
				+ " 							THEN 0 "
				+ " 							ELSE TD.TransactionDetails_CurrencyValue "
				+ " 						END "
				+ " 					ELSE  "
				+ " 						CASE "
				+ " 							WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 "
				+ " 							THEN 0 "
				+ " 							ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) "
				+ " 						END "
				+ " 				END "
				+ " 			ELSE 0"
				+ "		END "
				+ " ) AS Accounts_OutcomeActualValue "
				+ " FROM Accounts A"
				+ "		JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID)"
				+ "		LEFT JOIN Transactions T ON (A.Accounts_ID = T.Accounts_ID AND T.Transactions_Planned = 0)"
				+
				" 	LEFT JOIN " + "( SELECT " + formatCalendar(mPeriodStart) + " AS PeriodStart, " + formatCalendar(mPeriodEnd) + " AS PeriodEnd, "
				+ "      	CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime "
				+ "  ) AS Dates ON (T.Transactions_Time <= Dates.CurrentTime)"
				+ "		LEFT JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
				+ "		LEFT JOIN Currencies CB ON (CB.Currencies_ID = " + mCurrency.getID() + ") "
				+ "		LEFT JOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)"
				+ addBudgetItemsJoin()
				+  " WHERE A.Accounts_Closed = 0 ";
		// BudgetItems is LEFT JOINed through the details, so this filter also drops rows with no
		// budget item, including an account with no transactions at all; with the flag set, such
		// accounts are listed too.
		if(!mBalanceContainsCreditLimit) lSelectQuery += "		AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) ";


		// Added with AND because the WHERE clause already exists; null and empty conditions both
		// add nothing.
		if (pAdditionalCondition != null && !pAdditionalCondition.isEmpty())
			lSelectQuery += " AND " + pAdditionalCondition;

		// The icon CASE is repeated word for word so that the grouping matches the selected
		// column.
		lSelectQuery +=
				" GROUP BY "
				+ " A.Accounts_ID, "
				+ " A.Accounts_Name, "
				+ " CASE "
				+ " 		WHEN A.Accounts_Icon = '' "
				+ "		THEN " + DEFAULT_ICON + " "
				+ " 		ELSE A.Accounts_Icon END, A.Accounts_IconColor ";
		lSelectQuery += " ORDER BY A.Accounts_Name";

		// The totals are reset here so that each new select starts from zero before
		// getObjectFromResultSet adds rows; building a query without reading it still clears them.
		mBalance = 0;
		mIncomeActualValue = 0;
		mOutcomeActualValue = 0;
		mIcons = "";

		return lSelectQuery;
	}
	private String addBudgetItemsConstraint(){
		// Eliminable is shifted up by one before matching, so a list of "1,2" selects items with
		// Eliminable 0 and 1; a null list adds no filter.
		return (mTransactionTypeIds != null ? " AND BI.BudgetItems_Eliminable + 1 IN (" + mTransactionTypeIds + ")" : "");
	}
	@Override
	protected String getTableAliasForField(String pFieldName) {
		// Every field maps to the Accounts alias "A", since all selected columns are named after
		// Accounts.
		return "A";
	}

	@Override
	protected BZObject getObjectFromResultSet(Cursor pCursor, DatabaseHelper pDBHelper, String pTableAlias, Boolean pUseBaseClassTypes) {
		// The cast expects the parent class to build FactBriefItem rows; the totals and the icon
		// string grow only as rows are read.
		FactBriefItem lResultObject = (FactBriefItem)super.getObjectFromResultSet(pCursor, pDBHelper, pTableAlias, pUseBaseClassTypes);
		mBalance += lResultObject.getBalance();
		mIncomeActualValue += lResultObject.getIncomeActualValue();
		mOutcomeActualValue += lResultObject.getOutcomeActualValue();

		// Icons are joined without separators, so getIcons returns a single string of every
		// non-empty icon in account name order.
		if (!lResultObject.getIcon().isEmpty())
			mIcons = mIcons.concat(lResultObject.getIcon());

		return lResultObject;
	}

	public Currency getCurrency() { return mCurrency; }

	public Currency getCurrency(DatabaseHelper pDBHelper) {

		// Loads the currency row lazily, the first time it is needed.
		if (!mCurrency.getSelectedFromDB()) mCurrency.selectID(pDBHelper, mCurrency.getID());

		return mCurrency;
	}

	/**
	 * Only the ID is copied; the Currency object held here stays owned by this list.
	 */
	public void setCurrency(Currency pCurrency) { mCurrency.setID(pCurrency.getID());}

	public double getIncomeActualValue() { return mIncomeActualValue;}

	public double getOutcomeActualValue() { return mOutcomeActualValue;}

	public double getBalance() { return mBalance; }

	public String getIcons() { return mIcons; }

	public String getIncomeOutcomeIcons() {

		String lIcons = "";

		// Unlike getIcons, this walks the loaded list and keeps only accounts with some income or
		// outcome inside the period.
		for (int  i = 0; i < getCount(); i++) {
			FactBriefItem lFactBriefItem = (FactBriefItem) getObject(i);
			if ((lFactBriefItem.getIncomeActualValue() != 0 || lFactBriefItem.getOutcomeActualValue() != 0) && !lFactBriefItem.getIcon().isEmpty())
				lIcons = lIcons.concat(lFactBriefItem.getIcon());
		}
		return lIcons;
	}

	public void setCurrencyId(DatabaseHelper pDBHelper, long pCurrencyId) {

    	mCurrency.selectID(pDBHelper, pCurrencyId);
    }

	public void setPeriod(long pPeriodId) {

		// The ID is narrowed to int before the lookup. If setPeriod is never called, both bounds
		// stay null and formatCalendar uses the current time for each.
		mPeriodStart = Period.getPeriodStart((int)pPeriodId);
		mPeriodEnd = Period.getPeriodEnd((int)pPeriodId);
	}

	private SimpleDateFormat getDateFormat() {

		if (mDateFormat == null) {

			// Locale.US keeps the digits ASCII, and the 14-digit pattern matches the integer
			// compared with T.Transactions_Time and the strftime value in the Dates subquery.
			mDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.US);
		}
		return mDateFormat;
	}

	private String formatCalendar(Calendar pDate) {
		SimpleDateFormat dateFormat = getDateFormat();
		return pDate == null ? dateFormat.format(new Date().getTime()) : dateFormat.format((pDate.getTime()) );
	}
	public void setTransactionTypeIds(String pTransactionIds) { mTransactionTypeIds = pTransactionIds; }
	public void setBalanceContainsCreditLimit(boolean pBalanceContainsCreditLimit){mBalanceContainsCreditLimit = pBalanceContainsCreditLimit;}
	/**
	 * The join uses the detail's budget item, so TD must already be joined before this text in the
	 * query.
	 */
	private String addBudgetItemsJoin(){return " LEFT JOIN BudgetItems BI ON (BI.BudgetItems_ID = TD.BudgetItems_ID )";}
}
