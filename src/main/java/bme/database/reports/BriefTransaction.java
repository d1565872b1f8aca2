package bme.database.reports;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Transactions;
import bme.database.transactionreports.BaseTransaction;
import bme.database.transactionreports.TransactionHeader;
import bme.formats.ofx.OFXDocument;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * One currency group of the brief transactions report. The turnovers are the sums that
 * BriefTransactions.getSelectQuery returns for the currency; the children are the transactions of
 * the accounts in that currency, one row per detail.
 */
public class BriefTransaction extends BaseTransaction<Transactions>
{
	private double mRate;
	private double mMaxValue;
	private double mIncomeValue;
	private double mOutcomeValue;
	private double mExcludedIncomeValue;
	private double mExcludedOutcomeValue;
	private double mConnectedIncomeValue;
	private double mConnectedOutcomeValue;
	private double mForeignIncomeValue;
	private double mForeignOutcomeValue;
	private double mPlannedIncomeValue;
	private double mPlannedOutcomeValue;

	public BriefTransaction()
	{
		super();
		setTableName("Currencies");

		// The children are shown as list rows, so each row is read with the account, budget item,
		// contractor, project, unit and node names it shows.
		getChildren().setObjectMappingListener(new BZObjectMappingListener()
		{
			@Override
			public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean loadNested)
			{
				if (object.hasListedObject())
				{
					object.setAsListedObjectFromResultSet(cursor);
				}
				else
				{
					object.setAsNamedObjectFromResultSet(cursor);
				}
			}

			@Override
			public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String fieldName,
					BZObject nestedObject, long nestedId, boolean loadNested)
			{
			}
		});
	}

	@Override
	protected Transactions instaniateChildren()
	{
		return new Transactions();
	}

	@Override
	public Transactions getChildren()
	{
		return (Transactions) super.getChildren();
	}

	/**
	 * The keys must match the column aliases of BriefTransactions.getSelectQuery.
	 */
	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map)
	{
		super.initDBReadOnlyFieldsMap(map);
		map.put("mRate", "Currencies_Rate");
		map.put("mMaxValue", "Transactions_MaxValue");
		map.put("mIncomeValue", "Transactions_IncomeValue");
		map.put("mOutcomeValue", "Transactions_OutcomeValue");
		map.put("mExcludedIncomeValue", "Transactions_IncomeEliminableValue");
		map.put("mExcludedOutcomeValue", "Transactions_OutcomeEliminableValue");
		map.put("mConnectedIncomeValue", "Transactions_IncomeConnectedValue");
		map.put("mConnectedOutcomeValue", "Transactions_OutcomeConnectedValue");
		map.put("mForeignIncomeValue", "Transactions_IncomeForeignValue");
		map.put("mForeignOutcomeValue", "Transactions_OutcomeForeignValue");
		map.put("mPlannedIncomeValue", "Transactions_IncomePlannedValue");
		map.put("mPlannedOutcomeValue", "Transactions_OutcomePlannedValue");
	}

	/**
	 * The group is the currency of the accounts, so its children are the transactions of those
	 * accounts that also pass the report condition.
	 */
	@Override
	protected String getChildrenCondition(BZExpandableItems master, String filterCondition)
	{
		String condition = "A.Currencies_ID = " + getID();
		if ((filterCondition != null) && (!filterCondition.equals("")))
		{
			condition = filterCondition + " AND " + condition;
		}
		return condition;
	}

	/**
	 * Puts every transaction of the group that is checked (or all of them when onlyChecked is
	 * false) to the document once, though its details come as several rows.
	 */
	@Override
	public void putToOFXDocument(OFXDocument ofxDocument, DatabaseHelper databaseHelper, BZObjectMappingListener mappingListener, boolean onlyChecked)
	{
		for (long id : getTransactionsIds(onlyChecked))
		{
			TransactionHeader header = new TransactionHeader();
			header.setID(id);
			header.putToOFXDocument(ofxDocument, databaseHelper, mappingListener, false);
		}
	}

	/**
	 * Connects every transaction of the group that is checked (or all of them when onlyChecked is
	 * false) with its unconnected counterpart and returns how many were connected.
	 */
	@Override
	public int connectTransactions(DatabaseHelper databaseHelper, boolean onlyChecked)
	{
		int count = 0;
		for (long id : getTransactionsIds(onlyChecked))
		{
			TransactionHeader header = new TransactionHeader();
			header.setID(id);
			count += header.connectTransactions(databaseHelper, false);
		}
		return count;
	}

	private LinkedHashSet<Long> getTransactionsIds(boolean onlyChecked)
	{
		LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
		for (BZObject transaction : getChildren().getObjects())
		{
			if (transaction.getID() > 0 && (transaction.getChecked() || getChecked() || !onlyChecked))
			{
				ids.add(transaction.getID());
			}
		}
		return ids;
	}

	public double getRate()
	{
		return mRate;
	}

	public double getMaxValue()
	{
		return mMaxValue;
	}

	public double getIncomeValue()
	{
		return mIncomeValue;
	}

	public double getOutcomeValue()
	{
		return mOutcomeValue;
	}

	public double getExcludedIncomeValue()
	{
		return mExcludedIncomeValue;
	}

	public double getExcludedOutcomeValue()
	{
		return mExcludedOutcomeValue;
	}

	public double getConnectedIncomeValue()
	{
		return mConnectedIncomeValue;
	}

	public double getConnectedOutcomeValue()
	{
		return mConnectedOutcomeValue;
	}

	public double getForeignIncomeValue()
	{
		return mForeignIncomeValue;
	}

	public double getForeignOutcomeValue()
	{
		return mForeignOutcomeValue;
	}

	public double getPlannedIncomeValue()
	{
		return mPlannedIncomeValue;
	}

	public double getPlannedOutcomeValue()
	{
		return mPlannedOutcomeValue;
	}

	/**
	 * Balance of the actual turnovers: plain, connected, excluded and foreign income and outcome
	 * (outcome is negative). Planned turnovers are left out.
	 */
	public double getTotalValue()
	{
		return mIncomeValue + mOutcomeValue
				+ mConnectedIncomeValue + mConnectedOutcomeValue
				+ mExcludedIncomeValue + mExcludedOutcomeValue
				+ mForeignIncomeValue + mForeignOutcomeValue;
	}

	/**
	 * Balance of the planned turnovers.
	 */
	public double getTotalPlannedValue()
	{
		return mPlannedIncomeValue + mPlannedOutcomeValue;
	}
}
