package bme.database.reports;

import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

/**
 * One account row of the brief fact report: balance and actual income and outcome of the period,
 * with the account's icon.
 */
public class FactBriefItem extends BZNamedObject {

	private double mBalance;
	private double mIncomeActualValue;
	private double mOutcomeActualValue;


	public FactBriefItem() {
		super();

		setTableName("Accounts");

		mBalance = 0;
		mIncomeActualValue = 0;
		mOutcomeActualValue = 0;
	}

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> pMap) {
		super.initDBReadOnlyFieldsMap(pMap);

		// The keys must match the column aliases produced by FactBriefItems.getSelectQuery.
		pMap.put("mBalance", "Accounts_Balance");
		pMap.put("mIncomeActualValue", "Accounts_IncomeActualValue");
		pMap.put("mOutcomeActualValue", "Accounts_OutcomeActualValue");
	}

	/**
	 * The account icon and colour come with every row, and are only read, never saved.
	 */
	@Override
	protected boolean hasReadOnlyIcon() {
		return true;
	}

	public double getBalance() { return mBalance; }

	public double getIncomeActualValue() { return mIncomeActualValue; }

	public double getOutcomeActualValue() { return mOutcomeActualValue; }

}
