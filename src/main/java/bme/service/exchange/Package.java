package bme.service.exchange;

import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZExchangeables;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Envelope;
import bme.database.sqlexchange.Node;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.database.virtualobjects.ExchangeableTable;
import bme.database.xmlbase.CalendarTransform;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.strings.BZRegExp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Пакет обмена данными между узлами.
 *
 * The envelope names the sending and the receiving node and carries the package number. The
 * package holds the records changed since the last envelope to the receiving node (one list per
 * exchangeable table, masters before the records that refer to them) and the actions of the
 * records deleted since then. Changes that came from the receiving node are not sent back.
 */
@Root
public class Package
{
	/**
	 * Exchangeable collections in the order they are applied.
	 */
	private static final Class<?>[] EXCHANGEABLE_CLASSES = new Class<?>[] {
		Currencies.class,
		BudgetTypes.class,
		Budgets.class,
		SMSTunes.class,
		BudgetItems.class,
		Contractors.class,
		Projects.class,
		Units.class,
		Accounts.class,
		PermanentTransactions.class,
		Transactions.class,
		ConnectedTransactions.class
	};

	@Element
	private Envelope mEnvelope;
	@Attribute(required = false)
	private String mVersionName;
	@ElementList(required = false)
	private ArrayList<BZExchangeables> mObjects;
	@Element(required = false)
	private Actions mDeletedActions;

	private DatabaseHelper mDatabaseHelper;

	public Package()
	{
	}

	public Package(DatabaseHelper db, Node localNode, Node remoteNode, String versionName)
	{
		mDatabaseHelper = db;
		mEnvelope = new Envelope(localNode, remoteNode);
		mVersionName = versionName;
		mObjects = new ArrayList<BZExchangeables>();
		mDeletedActions = new Actions();
	}

	private static Serializer createSerializer()
	{
		Matcher matcher = new Matcher()
		{
			CalendarTransform calendarTransfrom = new CalendarTransform();

			public Transform<?> match(@SuppressWarnings("rawtypes") Class clazz) throws Exception
			{
				if (Calendar.class.isAssignableFrom(clazz))
				{
					return calendarTransfrom;
				}
				return null;
			}
		};
		return new Persister(matcher);
	}

	public static boolean isClassExchangable(Class<?> cls)
	{
		for (Class<?> exchangeableClass : EXCHANGEABLE_CLASSES)
		{
			if (exchangeableClass.isAssignableFrom(cls))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Null when the text is not a package.
	 */
	public static Package fromXML(ByteArrayInputStream in)
	{
		try
		{
			return createSerializer().read(Package.class, in, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public int getNumber()
	{
		return mEnvelope.getNumber();
	}

	/**
	 * Numbers the envelope, gathers the changes when the receiving node takes data from this one,
	 * and stores the envelope, whose time is where the next package starts.
	 */
	public void preparePackage()
	{
		Node remoteNode = mEnvelope.getTargetNode();
		String lastSendDate = mEnvelope.getLastSendDate(mDatabaseHelper);
		if (lastSendDate == null)
		{
			lastSendDate = "0";
		}
		String remoteNodeID = String.valueOf(remoteNode.getID());

		mEnvelope.setNumber(mDatabaseHelper);

		if (Boolean.TRUE.equals(remoteNode.getSendData()))
		{
			mDeletedActions.getObjects(mDatabaseHelper,
					"A.Actions_Type = ? AND A.Actions_Time > ? AND A.Nodes_ID <> ?",
					new String[] { String.valueOf(Action.ACTION_DELETE), lastSendDate, remoteNodeID });
			// The list comes newest first; the deletions are sent in the order they were made, so
			// the rows that referred to a deleted record are deleted before it.
			Collections.reverse(mDeletedActions.getObjects());

			for (Class<?> exchangeableClass : EXCHANGEABLE_CLASSES)
			{
				BZExchangeables objects;
				try
				{
					objects = (BZExchangeables) exchangeableClass.newInstance();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					continue;
				}
				// Each record is loaded by its own query, nested objects included, so they are
				// written as references. Records deleted since are not found and left out.
				for (long recordID : getChangedRecordsIDs(objects.getTableName(), lastSendDate, remoteNodeID))
				{
					BZObject object = BZObject.getInstance(objects.getObjectClassName());
					if (object != null)
					{
						object.selectID(mDatabaseHelper, recordID);
						if (object.getSelectedFromDB())
						{
							objects.add(object);
						}
					}
				}
				if (objects.getCount() > 0)
				{
					mObjects.add(objects);
				}
			}
		}

		mEnvelope.save(mDatabaseHelper);
	}

	/**
	 * IDs of the records of the table inserted, updated or shared (queued by the user) after the
	 * date by any node but the receiving one.
	 */
	private ArrayList<Long> getChangedRecordsIDs(String tableName, String lastSendDate, String remoteNodeID)
	{
		ArrayList<Long> recordsIDs = new ArrayList<Long>();
		Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(
				"SELECT DISTINCT Actions_RecordsID FROM Actions"
				+ " WHERE Actions_TablesName = ?"
				+ " AND Actions_Type IN (?, ?, ?)"
				+ " AND Actions_Time > ?"
				+ " AND (Nodes_ID IS NULL OR Nodes_ID <> ?)"
				+ " ORDER BY Actions_RecordsID",
				new String[] {
						tableName,
						String.valueOf(Action.ACTION_INSERT),
						String.valueOf(Action.ACTION_UPDATE),
						String.valueOf(Action.ACTION_SHARE),
						lastSendDate,
						remoteNodeID });
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				recordsIDs.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return recordsIDs;
	}

	public BZByteArrayOutputStream toMemoryXML() throws Exception
	{
		BZByteArrayOutputStream stream = new BZByteArrayOutputStream();
		createSerializer().write(this, stream);
		stream.close();
		return stream;
	}

	/**
	 * A file that does not exist when the package could not be written.
	 */
	public File toTempFileXML()
	{
		// Named by the number until the temporary file exists.
		File file = new File(mDatabaseHelper.getContext().getCacheDir(), "xch" + mEnvelope.getNumber() + ".xml");
		try
		{
			file = File.createTempFile("xch", ".xml", mDatabaseHelper.getContext().getCacheDir());
			createSerializer().write(this, file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			file.delete();
		}
		return file;
	}

	/**
	 * A false flag stays false. With the flag set, an empty list or "0" means every table;
	 * otherwise the table name must appear as a word in the list.
	 */
	private static boolean getReceiveFlag(Boolean flagReceive, ExchangeableTable tables, String tableName)
	{
		if (!Boolean.TRUE.equals(flagReceive))
		{
			return false;
		}
		String tablesIDs = tables != null ? tables.getIDs() : "";
		if (tablesIDs == null || tablesIDs.isEmpty() || tablesIDs.equals("0"))
		{
			return true;
		}
		return BZRegExp.textContainsWord(tablesIDs, tableName);
	}

	/**
	 * Applies the package from the sending node: the deletions its record on this side accepts,
	 * then the new and modified records (masters first, each matched to the local one by UUID),
	 * and stores the envelope as applied.
	 */
	public void applyChanges(DatabaseHelper db)
	{
		Node sourceNode = new Node();
		if (!sourceNode.findByCode(db, mEnvelope.getSourceNode().getCode(), false))
		{
			Event.write(db, R.string.events_exchange_fail_to_read_incoming_message, mEnvelope.getSourceNode().getCode(), Event.EVENT_EXCHANGE);
			return;
		}
		Node localNode = new Node();
		localNode.findByCondition(db, "Nodes_IsLocal = 1");

		if (mDeletedActions != null)
		{
			mDeletedActions.deleteByUUIDs(db, sourceNode, new HashSet<String>());
		}

		if (mObjects != null)
		{
			// The UUIDs of everything in the package: a record tied to a master (a transaction of
			// a permanent transaction) is applied only together with it.
			HashSet<String> exchangedUUIDs = new HashSet<String>();
			for (BZExchangeables objects : mObjects)
			{
				for (BZObject object : objects.getObjects())
				{
					String uuid = ((BZExchangeable) object).getUUID();
					if (uuid != null && !uuid.isEmpty())
					{
						exchangedUUIDs.add(uuid);
					}
				}
			}

			for (BZExchangeables objects : mObjects)
			{
				String tableName = objects.getExchangeMasterTableName() != null ? objects.getExchangeMasterTableName() : objects.getTableName();
				boolean receiveNew = getReceiveFlag(sourceNode.getReceiveNewData(), sourceNode.getReceiveNewDataTables(), tableName);
				boolean receiveModified = getReceiveFlag(sourceNode.getReceiveModifiedData(), sourceNode.getReceiveModifiedDataTables(), tableName);

				objects.synchronize(db, sourceNode, exchangedUUIDs);

				for (BZObject object : objects.getObjects())
				{
					BZExchangeable exchangeable = (BZExchangeable) object;
					int syncMode = exchangeable.getSyncMode();
					if (syncMode == BZExchangeable.SYNCMODE_SKIP)
					{
						continue;
					}
					boolean isNew = exchangeable.getID() < 0;
					if (syncMode == BZExchangeable.SYNCMODE_APPLY || (isNew ? receiveNew : receiveModified))
					{
						exchangeable.save(db, true);
					}
				}
			}
		}

		mEnvelope.getSourceNode().setID(sourceNode.getID());
		mEnvelope.getTargetNode().setID(localNode.getID());
		mEnvelope.setID(-1);
		mEnvelope.save(db);
	}
}
