/*
 * Plan total turnover list over Transactions that opens in budgets mode with day-level children.
 * It supplies its own empty-state text and export file name.
 */
package bme.database.reports;

import biz.velrilix.budgetlib.R;

public class PaymentSchedules extends PlanTotalTurnovers {

	@Override
	protected int getDefaultChildrensMode() {
		return R.string.tab_planfact_days;
	}

	@Override
	protected int getDefaultMode() {
		return R.string.bz_budgets;
	}

	public PaymentSchedules() {
		super();

		setTableName("Transactions");
	}

	@Override
	public int getEmptyDescriptionResourceId() {
		return R.string.content_schedule;
	}
	
	@Override
	protected String getExportStableFileName() {
		return "PaymentsSchedule";
	}
}
