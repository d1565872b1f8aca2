/*
 * Manages the Actions table as a collection: its schema, an insert trigger that assigns the local
 * node, and the list query joined to Nodes. It also binds each row into a list item. For exchange,
 * deleteByUUIDs applies received deletions according to a node's settings. The static updateNode
 * helpers reassign the node of logged actions through the content provider. The collection is
 * read-only in the UI.
 */
package bme.database.sqlexchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.ActionIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.utils.strings.BZRegExp;

import java.util.HashSet;

/**
 * 
 * Коллекция действий 
 *
 */

public class Actions extends BZNamedObjects {

	public Actions() {
		
		super();
		
		this.setTableName("Actions");
		
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new ActionIndexes();
	}

	/**
	 * Actions_Time has INTEGER affinity but receives the 14-digit text from Action, so SQLite
	 * stores it as an integer; SUBSTR in the list query still reads it as text. Nodes_ID may be
	 * left empty on insert because the trigger below fills it.
	 */
	@Override
	public String getCreateTableQuery() {
		
		return "CREATE TABLE `" + this.mTableName + "`(" +
				this.mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" Actions_Time   		INTEGER NOT NULL, " +
				" Actions_Type   		INTEGER NOT NULL, " +
				" Actions_TablesName  	VARCHAR(400) NOT NULL, " +
				" Actions_RecordsID		INTEGER NOT NULL, " +
				" Actions_RecordsUUID 	TEXT, " +
				" Nodes_ID INTEGER REFERENCES Nodes )";

	}		

	/**
	 * Rows inserted without a node get the first node flagged Nodes_IsLocal = 1. If no local node
	 * exists, the subquery yields NULL and Nodes_ID stays NULL.
	 */
	@Override
	public void createTriggers(SQLiteDatabase database) {

		database.execSQL(
		  " CREATE TRIGGER ActionsAfterInsert_01 AFTER INSERT ON Actions "
		+ " WHEN NEW.Nodes_ID IS NULL "
		+ " BEGIN "
		+ " 		UPDATE Actions SET "
		+ "			Nodes_ID =   "
		+ "	( "
		+ " 		SELECT ND.Nodes_ID "
		+ " 		  FROM Nodes ND "
		+ " 		 WHERE ND.Nodes_IsLocal = 1 "
		+ " 		 LIMIT 1 "
		+ "	)	"
		+ " 		  WHERE Actions_ID = NEW.Actions_ID; "
		+ " END; ");
	 
	}
	
	/**
	 * The base class drops its triggers first; IF EXISTS makes a repeated drop harmless.
	 */
	@Override
	public void dropTriggers(SQLiteDatabase database) {

		super.dropTriggers(database);
		
		database.execSQL(
		  " DROP TRIGGER IF EXISTS ActionsAfterInsert_01");
	 
	}
	
	/**
	 * Both branches build the same query, and only the WHERE part differs; a null or empty
	 * whereClause selects every action. The inner join drops actions whose Nodes_ID is NULL. The
	 * node name becomes the action's name and the record UUID becomes its UUID. The first 8
	 * characters of the time (yyyyMMdd) serve as both the day ID and the day name.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filterObject,
			String additionalFields, String whereClause) {

		String sqLiteQuery = ((whereClause != null) && (!whereClause.isEmpty())) ?
			 "SELECT A.Actions_ID, " +
			"          ND.Nodes_Name AS Actions_Name, " +
			"          A.Actions_Time, " +
			"          A.Actions_Type, " +
			" 		A.Actions_TablesName, " +
			" 		A.Actions_RecordsID,	" +
			" 		A.Actions_RecordsUUID AS Actions_UUID, " +
			" 		A.Nodes_ID, " +
			" 		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_ID," +
			" 		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_Name " +
			"  FROM Actions A " +
			" 	JOIN Nodes ND ON (ND.Nodes_ID = A.Nodes_ID)" +
			" WHERE " + whereClause :
			 "SELECT A.Actions_ID, " +
			"          ND.Nodes_Name AS Actions_Name, " +
			"          A.Actions_Time, " +
			"          A.Actions_Type, " +
			" 		A.Actions_TablesName, " +
			" 		A.Actions_RecordsID,	" +
			" 		A.Actions_RecordsUUID AS Actions_UUID, " +
			" 		A.Nodes_ID, " +
			" 		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_ID," +
			" 		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_Name " +
			"  FROM Actions A " +
			" 	JOIN Nodes ND ON (ND.Nodes_ID = A.Nodes_ID)";
		
		// Newest first; actions with the same time are ordered by descending ID.
		sqLiteQuery += " ORDER BY  A.Actions_Time DESC, " +
				"  A.Actions_ID DESC"; 
		
		return sqLiteQuery;
	}

	/**
	 * Returns false when the node does not receive deleted data. When it does, an empty table list
	 * or "0" accepts every table. Otherwise the result is whatever BZRegExp.textContainsWord
	 * reports for the table name in the ID list.
	 */
	private boolean getReceiveFlag(boolean flagReceive, String strIDs, String tableName) {
		
		if (flagReceive) {
			 
			 if (strIDs.isEmpty() || strIDs.equals("0")) {
				 
				 return flagReceive;
				 
			 } else {
				 
				 return BZRegExp.textContainsWord(strIDs, tableName);
				 
			 }
			 
		} else {
			 
			 return flagReceive;
			 
		 }
		 
	}

	/**
	 * Processes the loaded actions in list order, which is newest first. An action whose table the
	 * node accepts is deleted by UUID. Any other action is deleted only if its master UUID is
	 * already in deletedObjectsUUIDs. Each deleted UUID is added to that set, so a master deleted
	 * earlier in the same loop also removes later dependents.
	 */
	public void deleteByUUIDs(DatabaseHelper dbHelper, Node node, HashSet<String> deletedObjectsUUIDs) {

		boolean wasDeletedAnyObject = false;
		
		for (int i = 0; i < this.getCount(); i++) {

			Action action = (Action) this.getObject(i);

			boolean wasDeletedCurrentObject = false;
			boolean flagReceive = getReceiveFlag(
				node.getReceiveDeletedData(), 
				node.getReceiveDeletedDataTables().getIDs(), 
				action.getTable());
			
			if (flagReceive) {
					
				// The node ID is stamped on the action before deletion, so the deletion is
				// attributed to the sending node.
				action.setNodeID(node.getID());
				
				wasDeletedCurrentObject = 
					action.deleteByUUID(dbHelper, action.getTable(), true);

			} else {
				
				String masterUUID = action.getMasterUUID(dbHelper);
				
				if (!masterUUID.isEmpty() && deletedObjectsUUIDs.contains(masterUUID)) {
					
					action.setNodeID(node.getID());
					
					wasDeletedCurrentObject = 
						action.deleteByUUID(dbHelper, action.getTable(), true);
					
				}
				
			}
			
			if (wasDeletedCurrentObject) {
				
				deletedObjectsUUIDs.add(action.getUUID());

			}

			// Once any deletion succeeds this flag stays true; afterDelete then runs once for the
			// whole batch.
			if (!wasDeletedAnyObject) {
				wasDeletedAnyObject = wasDeletedCurrentObject;
			}
			
		}

		afterDelete(dbHelper, wasDeletedAnyObject);
		
	}

	/**
	 * Fills the name, the localized time and the one-character type mark; the name view's tag
	 * stores the list position.
	 */
	@Override
	public void setupListViewItem(BZObjectsAdapter callingAdapter, int itemIndex, View convertView,
			final int position, BZNamedObject namedObjectInstance) {
		
		Action a = (Action) namedObjectInstance;
		
		TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
		itemName.setTag(position);
		itemName.setText(a.getName());

		TextView itemTime = (TextView) convertView.findViewById(R.id.item_time);
		itemTime.setText(a.getDateTime(callingAdapter.getContext()));
		
		TextView itemCode = (TextView) convertView.findViewById(R.id.item_code);
		itemCode.setText(a.getTypeName());
		
	}
	
	@Override
	public int getListViewItemResource() {
		return R.layout.namedobjects_item_event;
	}
	
	/**
	 * All fields are read from alias A, because the list query uses Actions only through that
	 * alias.
	 */
	@Override
	protected String getTableAliasForField(String fieldName) {
		
		return "A";
		
	}

	/**
	 * Sets the node on every action of the given table whose record UUID matches, through the
	 * content provider's Actions URI; the values are passed as bound arguments.
	 */
	public static void updateNodeByUUID(ContentResolver contentResolver, String tableName, String eventUUID, long applyNode) {

		ContentValues cv = new ContentValues();
		
		cv.put("Nodes_ID" , applyNode);

		contentResolver.update(
			Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
			cv, "Actions_TablesName = ? AND " +
					"Actions_RecordsUUID = ?", new String[] { tableName, eventUUID });
	
	}
	

	/**
	 * Same as above, but matches by record ID, which is concatenated into the selection rather
	 * than bound.
	 */
	public static void updateNode(ContentResolver contentResolver, String tableName, long eventID, long applyNode) {

		ContentValues cv = new ContentValues();
		
		cv.put("Nodes_ID" , applyNode);

		contentResolver.update(
			Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
			cv, "Actions_TablesName = ? AND " +
					"Actions_RecordsID = " + String.valueOf(eventID), new String[] { tableName });
	
	}

	/**
	 * IDs is inserted verbatim into IN (...), so the caller must pass a comma-separated list of
	 * numeric IDs.
	 */
	public static void updateNode(ContentResolver contentResolver, String tableName, String IDs, long applyNode) {

		ContentValues cv = new ContentValues();
		
		cv.put("Nodes_ID" , applyNode);

		contentResolver.update(
			Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
			cv, "Actions_TablesName = ? AND " +
					"Actions_RecordsID IN (" + IDs + ")", new String[] { tableName });
	
	}

	@Override
	public int getTitleId() {
		return R.string.bz_actions;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
}
