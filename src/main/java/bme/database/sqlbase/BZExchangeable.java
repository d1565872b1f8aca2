/*
 * Extends the base persisted object with a per-table UUID column and an origin node id, so that
 * records can be matched and exchanged between databases. The UUID column name is derived from the
 * table name when that is set. It is read from cursors through a cached column index and written
 * into content values only for records not yet stored. During an exchange, synchronizeID finds the
 * local ID from the UUID or from a custom condition. synchronizeNestedObjects then walks the
 * @Element fields to resolve references and details, and the node id is stamped onto Actions rows
 * after writes.
 */
package bme.database.sqlbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZExchangeableIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLExchangeable;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class BZExchangeable extends BZObject {

	/**
	 * Sync-mode codes come from getSyncronizationMode and are stored with setSyncMode;
	 * BZExchangeables.synchronize resolves IDs and nested objects for every code except
	 * SYNCMODE_SKIP.
	 */
	public static int SYNCMODE_DEFAULT = -1;
	public static int SYNCMODE_SKIP = -101; // не трогать
	public static int SYNCMODE_APPLY = -100; // синхронизировать в любом случае

	/**
	 * Идентификатор гарантированно уникальный для базы, но не для всех БД.
	 * Однако если обеспечить хранение его для всех БД то можно уменьшить
	 * интенсивность пересечений.
	 */
	@Attribute(required = false)
	private String mUUID;
	/**
	 * Название поля содержащего UUID.
	 */
	private String mUUIDFieldName;
	/**
	 * Узел БД с которого пришли данные.
	 */
	private long mNodeID = -1;
	
	/**
	 * Режим синхронизации.
	 */
	private int mSyncMode;

	public BZExchangeable() {
	}

	public BZExchangeable(String tableName) {
		super(tableName);
	}

	public BZExchangeable(long id) {
		super(id);
	}
	
	@Override
	protected void setTableName(String tableName) {
		super.setTableName(tableName);
		// For a table named Items the UUID column becomes Items_UUID; deleteByUUID and the trigger
		// SQL in BZExchangeables build the name with the same table + "_UUID" rule.
		mUUIDFieldName = tableName.concat("_UUID");
	}

	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZExchangeableIndexes();
	}

	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes indexes) {
		super.setCacheForColumnsIndexes(cursor, indexes);
		// The index is looked up only while the shared index cache is still uninitialized;
		// getColumnIndex gives -1 when the cursor has no UUID column.
		if (!indexes.getInitialized()) {
			((BZExchangeableIndexes) indexes).UUID = cursor.getColumnIndex(mUUIDFieldName);
		}
	}

	@Override
	protected void setObjectHiddenValuesFromResultSet(Cursor cursor) {
		super.setObjectHiddenValuesFromResultSet(cursor);
		BZExchangeableIndexes idxs = (BZExchangeableIndexes) getCursorColumnsIndexes();
		// A negative index means the query did not select the UUID column, so mUUID keeps its
		// current value.
		if (idxs.UUID >= 0) {
			mUUID = cursor.getString(idxs.UUID);
		}
	}

	/**
	 * Для новой записи добавляет узел и UUID.
	 */
	@Override
	protected void getContentValues(ContentValues values) {
		super.getContentValues(values);
		// Only a new record (negative ID) gets its node and UUID written; an existing row never
		// has them rewritten here. When either is left out, the insert trigger from
		// BZExchangeables.createTriggers fills the NULL column: the local node, or a random hex
		// UUID.
		if (this.getID() < 0) {
			if (mNodeID > 0) values.put("Nodes_ID", mNodeID);
			if (mUUID != null && !mUUID.isEmpty()) values.put(mUUIDFieldName, mUUID);
		}
	}

	@Override
	protected String getSelectQuery(long ID) {

		// Loads only the id and UUID columns of the single row with the given ID.
		if (mTableName != "") return "SELECT " + mIdFieldName + ", " 
				+ mUUIDFieldName + " FROM " + mTableName + " WHERE " + mIdFieldName + " = " + String.valueOf(ID);
		return null;
	};

	@Override
	protected void updateActionsNodeByUUID(ContentResolver contentResolver, String tableName, String uuid) {
		// The default node id of -1, or 0, leaves Actions rows untouched; only a positive node,
		// set during an exchange, is written. The same rule holds in both updateActionsNode
		// overloads below.
		if (mNodeID > 0) Actions.updateNodeByUUID(contentResolver, tableName, uuid, mNodeID);
	}

	/**
	 * Проставить узел записи.
	 */
	@Override
	protected void updateActionsNode(ContentResolver contentResolver, long id) {
		if (mNodeID > 0) Actions.updateNode(contentResolver, getTableName(), id, mNodeID);
	}

	/**
	 * Проставить узел записи.
	 */
	@Override
	protected void updateActionsNode(ContentResolver contentResolver, String uuid) {
		if (mNodeID > 0) Actions.updateNode(contentResolver, getTableName(), uuid, mNodeID);
	}

	/**
	 * Является ли объект синхронизируемым.
	 */
	public boolean isExchangeable() {
		// Only a null UUID makes an object non-exchangeable; an empty string still counts as
		// exchangeable.
		return this.mUUID != null;
	}
	
	/**
	 * Найдет в базе объект с текущим ID и в случае успеха
	 * возвратит UUID такого объекта.
	 */
	public String getUUID(Context context) {
		// Queries the stored row instead of reading mUUID, and returns an empty string when the
		// cursor is null or no row has this ID.
		String selectedUUID = "";
		DatabaseHelper databaseHelper = new DatabaseHelper(context);

		String selectAllInfo = " SELECT T." + mUUIDFieldName
				+ "   FROM " + mTableName + " T"
				+ "   WHERE T." + mIdFieldName + " = " + String.valueOf(getID());

		Cursor tmpCursor = getCursor(databaseHelper, selectAllInfo, new String[]{});
		if (tmpCursor != null) {
			if (tmpCursor.moveToFirst()) {
				selectedUUID = tmpCursor.getString(0);
			}
			tmpCursor.close();
			closeDatabase(databaseHelper);
		}

		return selectedUUID;
	}

	public String getUUID() {
		return mUUID;
	}

	public void setUUID(String uUID) {
		this.mUUID = uUID;
	}

	/**
	 * Подменяет данный объект на ссылку.
	 */
	@Override
	protected Object replaceNestedObjectWithXMLObject() {
		// A nested exchangeable object is written as a reference holding its class name, ID and
		// UUID; an object without a UUID gives null instead.
		if (mUUID != null) return new XMLExchangeable(this.getClass().getName(), getID(), mUUID);
		return null;
	}

	/**
	 * Поиск ID значения по UUID.
	 * @param databaseHelper
	 */
	protected void synchronizeIDByUUID(DatabaseHelper databaseHelper) {

		// The ID falls back to -1 when the UUID is null or empty or no row matches, so
		// getContentValues then treats the object as new. Single quotes in the UUID are doubled to
		// stay inside the SQL literal: a'b becomes 'a''b'.
		long selectedID = -1;

		if (mUUID != null && !mUUID.isEmpty()) {
			
			String selectAllInfo = " SELECT T." + getIdFieldName() + " AS ID" + 
					   "   FROM " + getTableName() + " T" + 
					   "   WHERE " + mUUIDFieldName + " = '" + mUUID.replace("'", "''") + "'";

			Cursor tmpCursor = getCursor(databaseHelper, selectAllInfo, new String[]{});
			if (tmpCursor != null) {
				if (tmpCursor.moveToFirst()) {
					// If several rows share the UUID, only the first one returned is used.
					selectedID = tmpCursor.getLong(0);
				}
				tmpCursor.close();
				closeDatabase(databaseHelper);
			}
			
		}

		setID(selectedID);
	}
	
	/**
	 * Поиск ID значения по UUID.
	 * @param databaseHelper
	 */
	public void synchronizeID(DatabaseHelper databaseHelper) {

		synchronizeIDByUUID(databaseHelper);

	}

	/**
	 * Поиск ID значения по условию.
	 * @param databaseHelper
	 * @param condition
	 */
	protected void synchronizeIDByCustomCondition(DatabaseHelper databaseHelper, String condition) {

		// The condition is raw SQL appended after WHERE, so it can refer to the table alias T; a
		// null or empty condition resets the ID to -1.
		long selectedID = -1;

		if (condition != null && !condition.isEmpty()) {
			
			String selectAllInfo = " SELECT T." + getIdFieldName() + " AS ID" + 
					   "   FROM " + getTableName() + " T" + 
					   "   WHERE " + condition;

			Cursor tmpCursor = getCursor(databaseHelper, selectAllInfo, new String[]{});
			if (tmpCursor != null) {
				if (tmpCursor.moveToFirst()) {
					selectedID = tmpCursor.getLong(0);
				}
				tmpCursor.close();
				closeDatabase(databaseHelper);
			}
			
		}

		setID(selectedID);
	}
	
	/**
	 * Поиск ID значения по условию.
	 * @param databaseHelper
	 */
	public void synchronizeID(DatabaseHelper databaseHelper, String condition) {

		synchronizeIDByCustomCondition(databaseHelper, condition);

	}

	/**
	 * Синхронизация вложенных объектов.
	 * @param databaseHelper
	 */
	public void synchronizeNestedObjects(DatabaseHelper databaseHelper, Node node) {
		// Пройдемся по полям.
		Class<?> classType  = this.getClass(); 
		
		// getDeclaredFields excludes inherited fields, so the loop climbs from the runtime class
		// through each superclass until it reaches Object. Exchangeable values are checked first
		// and only get their ID resolved by UUID. Detail collections receive this object as their
		// master and are synchronized with a null id set.
		do {
			for (Field field : classType.getDeclaredFields()) {
				
				if (field.isAnnotationPresent(Element.class)) {
					Object value = getFieldValue(field);
					if (value != null) {
						// Во вложениях кроме ссылок могут быть данные.
						if (BZExchangeable.class.isAssignableFrom(value.getClass())) {
							((BZExchangeable) value).synchronizeID(databaseHelper);
						} else
						if (BZDetails.class.isAssignableFrom(value.getClass())) {
							((BZDetails) value).setMasterObject(this);
							((BZDetails) value).synchronize(databaseHelper, node, null);
						}
					}
				}
				
			}
		
			classType = classType.getSuperclass();
			
		} while (classType != Object.class);
		
	}
	
	/**
	 * Hook that BZExchangeables.synchronize calls after the ID and nested objects are resolved and
	 * before the node is set; empty here.
	 */
	protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {		
	}

	public boolean deleteByUUID(DatabaseHelper databaseHelper, String tableName, boolean skipAfterDelete) {

		int deleteCount = 0;

		try {

			Context context = databaseHelper.getContext();
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), tableName);

			// Deletes through the content provider by the UUID column of the given table, doubling
			// single quotes in the UUID as the other queries do.
			deleteCount = contentResolver.delete(uri,
					tableName + "_UUID = '" + String.valueOf(mUUID).replace("'", "''") + "'", null);

			if (deleteCount > 0) {
				// Actions rows get the node stamped only when something was actually deleted.
				updateActionsNodeByUUID(contentResolver, tableName, mUUID);
			}

			// afterDelete runs even when no row matched, unless the caller asks to skip it. Any
			// exception is printed and swallowed, and the result reflects only the count reached
			// before it.
			if (!skipAfterDelete) {
				afterDelete(databaseHelper);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// True only when exactly one row was removed; if two rows shared the UUID, both are
		// deleted but false is returned.
		return deleteCount == 1;

	}

	public void setNodeID(long nodeID) {
		this.mNodeID = nodeID;
	}

	public long getNodeID() {
		return mNodeID;
	}

	/**
	 * Необходимо определить, если уже существуют одинаковые 
	 * для целостности можно заменить полем UUID
	 */
	public int getSyncronizationMode(HashSet<String> ids) {
		
		// The base version ignores the id set and always returns SYNCMODE_DEFAULT, so every object
		// is synchronized.
		return SYNCMODE_DEFAULT;
		
	}

	public int getSyncMode() {
		return mSyncMode;
	}

	public void setSyncMode(int mSyncMode) {
		this.mSyncMode = mSyncMode;
	}

	public void addFilterFields(Context context, BZFilters filters, BZObjects masterTable) {
		
		// The node filter is offered only when Package.isClassExchangable accepts the master
		// list's class. It matches Nodes_ID of the master's alias with an IN condition over nodes.
		if (masterTable != null
				&& bme.service.exchange.Package.isClassExchangable(masterTable.getClass())) {
			
			String cntxTableAlias = masterTable.getAlias("");
			filters.addFilter("mNodeID", context.getString(R.string.bz_node)
					, "Nodes_ID"
					, cntxTableAlias, false, BZConditions.IN, new Node(), context);
		}
	};

	@Override
	public void afterTemplateRead(BZObjectAdapter adapter) {
		super.afterTemplateRead(adapter);
		// A copy made from a template must not keep the source's UUID. Because getContentValues
		// skips an empty UUID, the insert trigger then assigns a fresh one.
		mUUID = "";// Чистим UUID
	}

}
