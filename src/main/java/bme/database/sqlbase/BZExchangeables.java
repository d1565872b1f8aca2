/*
 * Collection counterpart of BZExchangeable. It installs SQLite triggers that log every insert,
 * update and delete into the Actions table, maps itself to and from XML with Simple XML, and
 * drives per-object synchronization during an exchange. createTriggers builds each trigger from
 * getTriggersBody, which wraps the statements from getActionsTriggersStatement. On insert, the
 * trigger first fills a missing node with the local node and a missing UUID with a random hex
 * value, and then logs the row. synchronize prepares each object's ID, nested objects, defaults
 * and node before the objects are saved.
 */
package bme.database.sqlbase;

import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZExchangeableIndexes;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Node;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class BZExchangeables extends BZObjects {

	public BZExchangeables() {
	}

	public BZExchangeables(String tableName) {
		super(tableName);
	}

	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZExchangeableIndexes();
	}
	
	/**
	 * Заготовка для вставки в обработчик.
	 * При вставке сначала проставляет узел и UUID записи,
	 * затем фиксирует операцию в таблице Actions.
	 */
	protected String getActionsTriggersStatement(String entryVarID, String UUIDFieldName, int actionType) {

		String updateNodeFromLocal = "";
		String selectValues;
		
		// Insert triggers first patch the new row: Nodes_ID comes from the first node flagged
		// local, and the UUID from hex(randomblob(16)), which gives 32 hex characters. Each is set
		// only while still NULL, so values supplied by an exchange are kept. The row is then read
		// back from the table, because NEW does not show these updates.
		if (actionType == Action.ACTION_INSERT) {
			updateNodeFromLocal =  
		"		UPDATE " + getTableName() + " SET " + 
		"			Nodes_ID =   " +
		"	( " +
		"		SELECT ND.Nodes_ID " +
		"		  FROM Nodes ND " +
		"		 WHERE ND.Nodes_IsLocal = 1 " +
		"		 LIMIT 1 " +
		"	)" +
		"		  WHERE " + getIdFieldName() + " = " + entryVarID + "." + getIdFieldName() + " " +
		"		AND Nodes_ID IS NULL;  " + 
		 
		"		UPDATE " + getTableName() + " SET " + 
		"			" + UUIDFieldName + " = hex(randomblob(16)) " +
		"		  WHERE " + getIdFieldName() + " = " + entryVarID + "." + getIdFieldName() + " " +
		"		AND " + UUIDFieldName + " IS NULL; ";
			
			// После того что обновили узел берем эту запись со всеми ключиками.
			selectValues = 
		"			SELECT  " +
		"				strftime('%Y%m%d%H%M%S','now', 'localtime'),   " +
		"				" + String.valueOf(actionType) + ",  " +
		"				'" + getTableName() + "',   " +
		"				T." + getIdFieldName() + ",   " +
		"				T." + UUIDFieldName + "  " +
		"			 FROM " + getTableName() + " T " +
		"			WHERE T." + getIdFieldName() + " = " + entryVarID + "." + getIdFieldName();
		} else {
			// Update and delete triggers take the ID and UUID straight from NEW or OLD, since no
			// row is patched. Every Actions row gets a 14-digit local timestamp in the form
			// %Y%m%d%H%M%S.
			selectValues = 
		"			SELECT  " +
		"				strftime('%Y%m%d%H%M%S','now', 'localtime'),   " +
		"				" + String.valueOf(actionType) + ",  " +
		"				'" + getTableName() + "',   " +
		"				" + entryVarID + "." + getIdFieldName() + ",   " +
		"				" + entryVarID + "." + UUIDFieldName + "  ";
		}
				
		
		
		// The result is a run of semicolon-terminated statements meant to sit between BEGIN and
		// END of a trigger.
		return 
				updateNodeFromLocal + // Добавляем узел
		"		 INSERT INTO Actions " +
		"			( " +
		"				Actions_Time,   " +
		"	 				Actions_Type, " +
		"		 				Actions_TablesName,  " +
		"				Actions_RecordsID,   " +
		"				Actions_RecordsUUID " +
		"			)" + 
		selectValues + 
		"		;";
	}
	
	/**
	 * Тело триггера выгрузки изменений.
	 */
	private String getTriggersBody(String entryVarID, String UUIDFieldName, int actionType, String when) {

		// Если исключена запись по условию, то экшнов писать не должны
		// (к этому моменту обязательно произошла запись ID).
		String statements = getActionsTriggersStatement(entryVarID, UUIDFieldName, actionType);

		String triggerType = "";
		// Update triggers fire only for rows that already had a UUID before the change.
		if (actionType == Action.ACTION_UPDATE) {
			triggerType = "WHEN OLD." + UUIDFieldName + " IS NOT NULL";
		}
		
		// The when text must not be null. It either opens its own WHEN clause or is ANDed onto the
		// update guard. For example, an update with when X on table T gives WHEN OLD.T_UUID IS NOT
		// NULL AND (X).
		if (!when.isEmpty()) {
			if (triggerType.isEmpty()) {
				triggerType = triggerType + " WHEN ";
			} else {
				triggerType = triggerType + " AND ";
			}
			triggerType = triggerType + " (" + when + ")";
		}
		return triggerType +
				" BEGIN " +
				statements + 
				"END;" ;
	}


	/**
	 * Создает триггер выгрузки изменений.
	 * @param database
	 */
	protected void createActionsTrigger(
			SQLiteDatabase database
			, String triggerComment
			, String actionType
			, String entryVarID
			, int actionTypeID
			, String when) {

		String UUIDFieldName = getTableName() + "_UUID";

		String triggerName = getTableName() + triggerComment;

		String statements = getTriggersBody(entryVarID, UUIDFieldName, actionTypeID, when);
		
		// Удаляем прежний тригер
		String dropTrigger = " DROP TRIGGER IF EXISTS " + triggerName;
		// Dropping first lets this run again, for example on a schema upgrade, without CREATE
		// TRIGGER failing because the name already exists.
		database.execSQL(dropTrigger);

		String createTriggerDB =  
				"CREATE TRIGGER " + triggerName + " " +
				actionType + " " +
				"ON " + getTableName() + " " + 
				statements;
		
		database.execSQL(createTriggerDB);

	}

	@Override
	public void createTriggers(SQLiteDatabase database) {

		super.createTriggers(database);

		// These three trigger names must match the ones removed in dropTriggers; the parent
		// triggers are created first.
		createActionsTrigger(database, "AfterInsert_90"
				, "AFTER INSERT", "NEW"
				, Action.ACTION_INSERT, "");
		createActionsTrigger(database, "AfterUpdate_90"
				, "AFTER UPDATE", "NEW"
				, Action.ACTION_UPDATE, "");
		createActionsTrigger(database, "AfterDelete_90"
				, "AFTER DELETE", "OLD"
				, Action.ACTION_DELETE, "");
		
	}
	
	protected void dropTrigger(SQLiteDatabase database, String triggerComment) {

		String triggerName = getTableName() + triggerComment;
		
		String deleteTriggerDB =  
				" DROP TRIGGER IF EXISTS " + triggerName;
		
		database.execSQL(deleteTriggerDB);

	}

	@Override
	public void dropTriggers(SQLiteDatabase database) {
		
		super.dropTriggers(database);

		dropTrigger(database, "AfterInsert_90");
		dropTrigger(database, "AfterUpdate_90");
		dropTrigger(database, "AfterDelete_90");

	}

	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper
			, BZEditable filterFieldsList
			, String additionalCondition
			, String sortOrder) {

		// Нод не подставляем ну не нужен он
		return super.getSelectQuery(databaseHelper, filterFieldsList, additionalCondition, sortOrder);
	}

	/**
	 * Мапинг в XML
	 */
	public void toXML(StringWriter sw) {

		Serializer serializer = new Persister();
		try {
			// Errors are printed and passed on to the caller.
			serializer.write(this, sw);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Мапинг из XML
	 */
	public void fromXML(StringReader sr) {

		Serializer serializer = new Persister();
		try {
			// Errors are printed and passed on to the caller.
			serializer.read(this, sr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Проведет синхронизацию всех объектов.
	 * @param databaseHelper
	 */
	public void synchronize(DatabaseHelper databaseHelper, Node node, HashSet<String> ids) {

		// Objects marked SYNCMODE_SKIP keep their stored ID and node, but their mode is still
		// recorded. For the rest, the ID is resolved before the nested objects, which receive this
		// object as their master. The node id is set last, so node must not be null.
		for (int index = 0; index < getCount(); index ++) {
			BZExchangeable obj = (BZExchangeable) getObject(index);
			int syncMode = obj.getSyncronizationMode(ids);
			if (syncMode != BZExchangeable.SYNCMODE_SKIP) {
				obj.synchronizeID(databaseHelper);// сначала id
				obj.synchronizeNestedObjects(databaseHelper, node);
				obj.setDefaultValues(databaseHelper, node);
				obj.setNodeID(node.getID());
				
			}
			obj.setSyncMode(syncMode);

		}

	}

	public boolean isExchangeable() {
		if (getCount() > 0) {
			// Decided from the first object alone; an empty list counts as not exchangeable.
			return ((BZExchangeable) getObject(0)).isExchangeable();
		}
		return false;
	}
	
	/**
	 * Главная таблица обмена.
	 */
	public String getExchangeMasterTableName() {
		return null;
	}

}
