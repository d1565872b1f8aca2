/*
 * Plan total turnover row whose table name is set to Transactions.
 */
package bme.database.reports;

public class PaymentSchedule extends PlanTotalTurnover {

	public PaymentSchedule() {
		super();

		setTableName("Transactions");
	}
}
