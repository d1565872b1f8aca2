/*
 * Maps an object's reflected fields onto rows of one SQLite table, reading and writing them either
 * straight through an SQLiteDatabase or through the app's content provider with a ContentResolver.
 * Subclasses supply the table name, the map from Java field name to column name and the hook
 * methods, and this class walks that map and converts each value by its Java type. A read runs a
 * select query, caches the cursor's column indexes, sets the id, then maps the columns, either
 * itself or through a BZObjectMappingListener. A write updates one row when mID is positive,
 * updates many rows when mIDs holds a comma-separated list, and inserts otherwise. The same field
 * map also drives export to CSV lines, JSON-like text, Bundles and Simple XML.
 */
package bme.database.sqlbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZObjectIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlflexible.BZFlexible;
import bme.database.xmlbase.XMLObject;
import bme.formats.csv.CSVColumnName;
import bme.ui.preferences.AppPreferences;
import bme.utils.strings.BZRegExp;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Replace;

/**
 * Base for persisted entities: mID names a single row, while a non-empty mIDs string switches the
 * object into a multi-row mode used by batch updates and multi-object fields.
 */
@Root
public class BZObject extends BZFlexible {
	/**
	 * Shared sentinel id; it differs from the -1 that constructors and clearKeyFields use for an
	 * unsaved object.
	 */
	public static long ID_EMPTY = -1000;
	/**
	 * Set only through setTableName; the no-argument and id constructors leave it null, so a
	 * subclass has to set it before any query, URI or content-values call.
	 */
	protected String mTableName;
	/**
	 * Primary key column, derived as the table name plus "_ID" (table "accounts" gives
	 * "accounts_ID"); setIdFieldName can replace it afterwards.
	 */
	protected String mIdFieldName;
	/**
	 * Created lazily by getTimeFormat and used only to turn Calendar and Date fields into
	 * ContentValues text.
	 */
	SimpleDateFormat mTimeFormat;
	private ArrayList<String> mActualColumns;
	Bundle mParentBundle;
	/**
	 * Marks an item in getGroupedForRegexpItem as a ready regular expression; the prefix is
	 * stripped before use.
	 */
	public static final String REGEXP_PREFIX = "::";
	private String listClassName;

	/**
	 * Appends "s" to the runtime class name, so a class "a.b.Account" yields "a.b.Accounts";
	 * override it when the list class is named differently.
	 */
	protected String defineListClassName() {
		return getClass().getName().concat("s");
	}

	private void setListClassName() {
		listClassName = defineListClassName();
	}

	public String getListClassName() {
		return listClassName;
	}

	/**
	 * Also derives the id column and the list class name. The BZObject(String) constructor calls
	 * this, so an overriding defineListClassName runs before the subclass's own field
	 * initializers.
	 */
	protected void setTableName(String tableName) {
		mTableName = tableName;
		mIdFieldName = mTableName.concat("_ID");
		setListClassName();
	}

	public String getTableName() {
		return mTableName;
	}

	/**
	 * Runs the condition query and reads only the id column of the first row; no row, a null
	 * query, a null db or an exception all end with id -1. setID also clears mSelectedFromDB, and
	 * no other field is loaded here.
	 */
	protected void SelectWithCustomConditions(SQLiteDatabase db,
			String conditions) {
		long id = -1;
		String query = getSelectQueryWithCustomConditions(conditions);
		if (query != null) {
			if (db != null) {
				try {

					// The conditions are built into the SQL text rather than bound, so the caller
					// must pass a valid WHERE fragment.
					Cursor c = db
							.rawQuery(
									query,
									new String[] {});
					if (c.moveToFirst()) {
						id = c.getLong(c.getColumnIndex(mIdFieldName));
					}
					c.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
		// Runs on every path, so a failed lookup leaves -1 and findByCondition then returns false.
		setID(id);
	}

	protected Uri getContentUri() {
		return Uri.withAppendedPath(DatabaseProvider.getContentUri(),
				mTableName);
	}

	/**
	 * The query string goes to ContentResolver.query as the selection, with an empty sort order;
	 * every caller in this class passes an empty args array.
	 */
	private Cursor getCursor(Context context, String query, String[] args) {
		return context.getContentResolver().query(
				Uri.withAppendedPath(DatabaseProvider.getContentUri(),
						mTableName), args, query, args, "");
	}

	protected Cursor getCursor(DatabaseHelper db, String query, String[] args) {
		return getCursor(db.getContext(), query, args);
	}

	/**
	 * Provider-based lookup. When getIsSelectQueryWithCustomConditionsExists is true, the first
	 * row is mapped onto this object in full with nested loading; otherwise only its id is read
	 * and selectID reloads the whole object. When no row matches, mID is left unchanged, and the
	 * full-mapping branch keeps id at -1, so it never reselects.
	 */
	protected void SelectWithCustomConditions(DatabaseHelper db,
			String conditions) {
		long id = -1;
		String query = getSelectQueryWithCustomConditions(conditions);
		if (query != null) {
			try {
				Cursor c = getCursor(db, query, new String[] {});
				if (c != null) {
					if (c.moveToFirst()) {
						// Resetting the flag makes setCacheForColumnsIndexes look up the column
						// positions again for this cursor, instead of reusing positions cached
						// from a cursor whose columns may differ.
						BZCursorColumnsIndexes cci = getCursorColumnsIndexes();
						cci.setInitialized(false);
						setCacheForColumnsIndexes(c, cci);

						if (getIsSelectQueryWithCustomConditionsExists()) {
							setObjectFromResultSet(c, db, true);
						} else {
							id = c.getLong(c.getColumnIndex(mIdFieldName));
						}
					}
					c.close();
					// This hook does nothing here; subclasses may release the connection after the
					// cursor is closed.
					closeDatabase(db);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
		// Runs only on the id-only branch, where a positive id was found.
		if (id > 0) {
			selectID(db, id, true);
		}
	}

	protected boolean getIsSelectQueryWithCustomConditionsExists() {
		return false;
	}

	/**
	 * Multi-id load: beforeAccumulateObjectFromResultSet resets state once, then
	 * accumulateObjectFromResultSet is called once per row. Both hooks are empty here, so the
	 * subclass decides how several rows combine into this one object.
	 */
	private void Select(DatabaseHelper db, String ids) {
		String query = getSelectQuery(ids);
		if (query != null) {
			try {
				beforeAccumulateObjectFromResultSet();
				Cursor c = getCursor(db, query, new String[] {});
				if (c != null) {
					if (c.moveToFirst()) {
						BZCursorColumnsIndexes cci = getCursorColumnsIndexes();
						cci.setInitialized(false);
						setCacheForColumnsIndexes(c, cci);
						do {
							accumulateObjectFromResultSet(c, db);
						} while (c.moveToNext());
					}
					c.close();
					closeDatabase(db);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
	}

	/**
	 * Maps every returned row onto this same object in turn, so with several rows the last one
	 * wins. The id is set from each row through setObjectHiddenValuesFromResultSet.
	 */
	private void Select(DatabaseHelper db, long id, boolean loadNested) {
		String query = getSelectQuery(id);
		if (query != null) {
			try {
				Cursor c = getCursor(db, query, new String[] {});
				if (c != null) {
					if (c.moveToFirst()) {
						BZCursorColumnsIndexes cci = getCursorColumnsIndexes();
						cci.setInitialized(false);
						setCacheForColumnsIndexes(c, cci);
						do {
							setObjectFromResultSet(c, db, loadNested);
						} while (c.moveToNext());
					}
					c.close();
					closeDatabase(db);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
	}

	/**
	 * Direct-database load. It passes a null DatabaseHelper into the mapping, so Calendar and Date
	 * fields are skipped, because their formats come from the helper. Nested references only get
	 * their id stored, because selectID with a null helper performs no query.
	 */
	private void Select(SQLiteDatabase db, long id) {
		String query = getSelectQuery(id);
		if (query != null) {
			if (db != null) {
				try {
					Cursor c = db.rawQuery(query, new String[] {});
					if (c.moveToFirst()) {
						BZCursorColumnsIndexes cci = getCursorColumnsIndexes();
						cci.setInitialized(false);
						setCacheForColumnsIndexes(c, cci);
						do {
							setObjectFromResultSet(c, null, true);
						} while (c.moveToNext());
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
	}

	/**
	 * Inserts all mapped fields through the provider, then takes the new row id from the last path
	 * segment of the returned URI and notifies through updateActionsNode. Nothing is sent when no
	 * field produced a value.
	 */
	private long Insert(ContentResolver resolver) {
		ContentValues cv = new ContentValues();
		getContentValues(cv);
		if (cv.size() > 0) {
			Uri uri = resolver.insert(Uri.withAppendedPath(
					DatabaseProvider.getContentUri(), mTableName), cv);
			if (uri != null) {
				String result = uri.getLastPathSegment();
				try {
					// A returned URI ending in "/42" sets mID to 42; a non-numeric segment throws,
					// is caught, and leaves mID unchanged.
					this.mID = Long.parseLong(result);
					updateActionsNode(resolver, mID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Reads the table's real columns first, so getContentValues(cv) leaves out mapped fields that
	 * have no column in this database. On failure SQLiteDatabase.insert returns -1, which then
	 * becomes mID.
	 */
	private long Insert(SQLiteDatabase db) {
		mActualColumns = getColumnsList(db);
		ContentValues cv = new ContentValues();
		getContentValues(cv);
		if (cv.size() > 0) {
			try {
				mID = db.insert(mTableName, null, cv);
				return mID;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			System.out.println("ContentValues for BZObject is null");
		return -1;
	}

	/**
	 * Runs only when some field is listed as modified or every field is flagged as modified. The
	 * values are limited to those fields, and the WHERE clause matches this object's id (for
	 * example "accounts_ID = 5"). It returns the number of rows changed, and updateActionsNode
	 * runs only when that number is positive.
	 */
	private long Update(ContentResolver resolver, ArrayList<String> modifiedFields) {
		if(modifiedFields.size() > 0 || isAllFieldsModified()) {
			ContentValues cv = new ContentValues();
			getContentValues(cv, modifiedFields);
			if (cv.size() > 0) {
				long result = resolver.update(
						Uri.withAppendedPath(DatabaseProvider.getContentUri(),
								mTableName), cv, mIdFieldName + " = " + getID(),
						null);
				if (result > 0)
					updateActionsNode(resolver, getID());
				return result;
			} else
				System.out.println("ContentValues for BZObject is null");
		}
		return -1;
	}

	/**
	 * Same rules as the provider update, but executed directly; an exception is printed and gives
	 * -1.
	 */
	private long Update(SQLiteDatabase db, ArrayList<String> modifiedFields) {
		if (modifiedFields.size() > 0 || isAllFieldsModified()) {
			ContentValues cv = new ContentValues();
			getContentValues(cv, modifiedFields);
			if (cv.size() > 0) {
				try {
					return db.update(mTableName, cv, mIdFieldName + " = "
							+ getID(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				System.out.println("ContentValues for BZObject is null");
		}
		return -1;
	}

	/**
	 * Copies this object's values into the detail table. A throwaway detail object supplies the
	 * field map, and the rows are matched by this object's key column against every id in getIDs.
	 * Detail fields that this class does not declare are skipped when getField fails. It returns 0
	 * when there are no details or no values.
	 */
	private long UpdateDetails(ContentResolver resolver,
			ArrayList<String> modifiedFields) {
		BZDetails details = getDetails(false);
		if (details != null) {
			BZObject obj = details.createObject();
			LinkedHashMap<String, String> fieldsMap = obj.getFieldsMap();

			ContentValues cv = new ContentValues();
			getContentValues(cv, fieldsMap, modifiedFields);
			if (cv.size() > 0) {
				long result = resolver.update(
						Uri.withAppendedPath(DatabaseProvider.getContentUri(),
								obj.getTableName()), cv, mIdFieldName
								+ " In (" + getIDs() + ")", null);
				return result;
			}
		}
		return 0;
	}

	private long UpdateDetails(SQLiteDatabase db,
			ArrayList<String> modifiedFields) {
		BZDetails details = getDetails(false);
		if (details != null) {
			BZObject obj = details.createObject();
			LinkedHashMap<String, String> fieldsMap = obj.getFieldsMap();

			ContentValues cv = new ContentValues();
			getContentValues(cv, fieldsMap, modifiedFields);
			if (cv.size() > 0) {
				try {
					return db.update(obj.getTableName(), cv, mIdFieldName
							+ " In (" + getIDs() + ")", null);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Batch update of every id in getIDs, followed by a per-id notification and then the cascade
	 * into the detail table. The detail result becomes the return value.
	 */
	private long UpdateObjects(ContentResolver resolver,
			ArrayList<String> modifiedFields) {
		ContentValues cv = new ContentValues();
		getContentValues(cv, modifiedFields);
		long result = 0;
		if (cv.size() > 0) {
			result = resolver.update(
					Uri.withAppendedPath(DatabaseProvider.getContentUri(),
							mTableName), cv, mIdFieldName + " In (" + getIDs()
							+ ")", null);
			if (result > 0) {
				// A "0" entry can appear because setObjectFieldValue stores "0" for a null
				// multi-id column, so such entries are skipped here.
				String[] idsList = getIDs().split(",");
				for (String id : idsList)
					if (!"0".equals(id))
						updateActionsNode(resolver, id);
			}
		}
		return result>=0?UpdateDetails(resolver, modifiedFields):result;
	}

	/**
	 * An exception sets the result to -1, and the detail cascade is then skipped.
	 */
	private long UpdateObjects(SQLiteDatabase db,
			ArrayList<String> modifiedFields) {
		ContentValues cv = new ContentValues();
		getContentValues(cv, modifiedFields);
		long result = 0;
		if (cv.size() > 0) {
			try {
				result = db.update(mTableName, cv, mIdFieldName + " In ("
						+ getIDs() + ")", null);
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
		}
		return result >= 0 ? UpdateDetails(db, modifiedFields) : result;
	}

	/**
	 * beforeInsertORUpdate runs first so a subclass can adjust fields or the modified list. The
	 * path is then chosen: mID 5 updates one row, mID -1 with mIDs "4,5" updates both rows, and
	 * mID -1 with empty mIDs inserts.
	 */
	private long InsertORUpdate(SQLiteDatabase db,
			ArrayList<String> modifiedFields) {
		beforeInsertORUpdate(db, modifiedFields);
		return mID > 0 ? Update(db, modifiedFields) : ((!mIDs.isEmpty()) ? UpdateObjects(db, modifiedFields)
				: Insert(db));
	}

	private long InsertORUpdate(DatabaseHelper db, ContentResolver resolver,
			ArrayList<String> modifiedFields) {
		beforeInsertORUpdate(db, resolver, modifiedFields);
		return mID > 0 ? Update(resolver, modifiedFields) : ((!mIDs.isEmpty()) ? UpdateObjects(resolver,
				modifiedFields) : Insert(resolver));
	}

	/**
	 * Passes an empty modified list, so an update writes nothing unless setAllFieldsModified was
	 * called; an insert ignores the list.
	 */
	private long InsertORUpdate(DatabaseHelper db) {
		return InsertORUpdate(db, db.getContext().getContentResolver(),
				new ArrayList<String>());
	}

	private long InsertORUpdate(DatabaseHelper db,
			ArrayList<String> modifiedFields) {
		ContentResolver resolver = db.getContext().getContentResolver();

		InsertORUpdate(db, resolver, modifiedFields);
		return -1;
	}

	/**
	 * Writes a 14-character timestamp such as "yyyyMMddHHmmss" would format. setObjectFieldValue
	 * parses any stored string whose length is not 8 with the helper's date-time format.
	 */
	protected SimpleDateFormat instaniateDateTimeFormatter() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	}

	private SimpleDateFormat getTimeFormat() {
		if (mTimeFormat == null)
			mTimeFormat = instaniateDateTimeFormatter();
		return mTimeFormat;
	}

	/**
	 * Reads one field reflectively and puts it into cv under the column name, choosing the put
	 * overload by the field's declared type. A null value writes nothing, so the column is left
	 * out. Any type not listed is treated as a BZObject reference and stored as its id.
	 */
	protected void putContentValue(ContentValues cv, String fieldName,
			String defaultFieldName) {
		Field field;
		try {
			field = getField(fieldName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return;
		}

		Object value = getFieldValue(field);
		if (field == null || value == null)
			return;
		Class<?> cl = field.getType();
		if (cl.equals(String.class)) {
			cv.put(defaultFieldName, value.toString());
		} else if (cl.equals(Integer.class) || cl.equals(int.class)) {
			cv.put(defaultFieldName, (Integer) value);
		} else if (cl.equals(Long.class) || cl.equals(long.class)) {
			cv.put(defaultFieldName, (Long) value);
		} else if (cl.equals(Double.class) || cl.equals(double.class)) {
			cv.put(defaultFieldName, (Double) value);
		} else if (cl.equals(Boolean.class)) {
			cv.put(defaultFieldName, (Boolean) value);
		} else if (cl.equals(Calendar.class)) {
			cv.put(defaultFieldName, getTimeFormat().format(
					((Calendar) value).getTime()));
		} else if (cl.equals(java.util.Date.class)) {
			cv.put(defaultFieldName, getTimeFormat().format(((Date) value)));
		} else if (BZFilters.class.isAssignableFrom(cl)) {
			cv.put(defaultFieldName, ((BZFilters) value).toString());
		} else {
			long id = ((BZObject) value).getID();
			// An unsaved reference, with an id of 0 or below, leaves the column out of the
			// statement rather than writing a non-positive key.
			if (id > 0) {
				cv.put(defaultFieldName, id);
			}
		}
	}

	/**
	 * Hook for fields that hold several ids; here nothing is written, and those links are stored
	 * in a separate table by saveMultiObject.
	 */
	protected void putMultiObjectContentValue(ContentValues cv,
			String fieldName, String defaultFieldName) {

	}

	/**
	 * Multi-object fields always go to the hook, whatever the modified list says; other fields are
	 * written only when they are listed as modified or every field is flagged.
	 */
	protected void getContentValues(ContentValues cv,
			LinkedHashMap<String, String> fieldsMap,
			ArrayList<String> modifiedFields) {
		for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {
			String fieldName = entry.getKey();
			if (!isMultiObjectField(fieldName)) {
				if (isAllFieldsModified() || (modifiedFields.indexOf(fieldName) != -1))
					putContentValue(cv, fieldName, entry.getValue());
			} else
				putMultiObjectContentValue(cv, fieldName, entry.getValue());
		}
	}

	/**
	 * Filled lazily by the subclass's initDBFieldsMap, which maps Java field name to column name;
	 * the insertion order drives the column order of every export.
	 */
	public LinkedHashMap<String, String> getFieldsMap() {
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		return mFieldsMap;
	}

	protected void getContentValues(ContentValues cv,
			ArrayList<String> modifiedFields) {
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		getContentValues(cv, mFieldsMap, modifiedFields);
	}

	private ArrayList<String> getColumnsList(SQLiteDatabase db) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(".concat(mTableName).concat(
				")"), new String[] {});
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					result.add(c.getString(c.getColumnIndex("name")));
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}

	/**
	 * Writes every mapped field, ignoring the modified list; it is used by both insert paths.
	 */
	protected void getContentValues(ContentValues cv) {

		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		for (Map.Entry<String, String> entry : mFieldsMap.entrySet()) {
			String defaultFieldName = entry.getValue();
			// Skip fields that have no column in the actual table
			if (mActualColumns != null
					&& !mActualColumns.contains(defaultFieldName))
				continue;

			String fieldName = entry.getKey();
			if (!isMultiObjectField(fieldName))
				putContentValue(cv, fieldName, defaultFieldName);
			else
				putMultiObjectContentValue(cv, fieldName, defaultFieldName);
		}
	}

	protected String getInsertQuery() {
		return null;
	}

	protected String getUpdateQuery() {
		return null;
	}

	protected String getAlterTableQuery(int version) {
		return "";
	}

	/**
	 * Selects only the id column. A subclass that keeps this query gets a log entry for each
	 * mapped field, because setObjectFieldValue finds no such column; for id 5 it reads "SELECT
	 * t_ID FROM t WHERE t_ID = 5".
	 */
	protected String getSelectQuery(long id) {
		if (mTableName != "") {
			return "SELECT " + mIdFieldName + " FROM " + mTableName + " WHERE "
					+ mIdFieldName + " = " + id;
		} else
			return null;
	}

	/**
	 * ids is placed into IN as given, for example "3,7".
	 */
	protected String getSelectQuery(String ids) {
		if (mTableName != "") {
			return "SELECT " + mIdFieldName + " FROM " + mTableName + " WHERE "
					+ mIdFieldName + " IN (" + ids + ")";
		} else
			return null;
	}

	/**
	 * With empty conditions it returns "SELECT t_ID FROM t ORDER BY t_ID". The ordering means the
	 * callers that read the first row get the lowest matching id.
	 */
	protected String getSelectQueryWithCustomConditions(String conditions) {
		if (mTableName != "") {
			String query = "SELECT " + mIdFieldName + " FROM " + mTableName;
			if (!conditions.isEmpty())
				query += " WHERE " + conditions;
			query += " ORDER BY " + mIdFieldName;
			return query;
		} else
			return null;
	}

	/**
	 * Copies one column into one field, converting by the field's declared type. A missing column
	 * is logged and the field left alone. A Calendar or Date needs db because the parse formats
	 * come from it. A BZObject field is filled in place, never replaced.
	 */
	protected void setObjectFieldValue(Cursor c, DatabaseHelper db,
			String fieldName, String defaultFieldName, Boolean loadNested)
			throws IllegalArgumentException, IllegalAccessException {
		Field field;
		try {
			field = getField(fieldName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return;
		}

		if (field != null) {
			Class<?> cl = field.getType();
			int columnIndex = c.getColumnIndex(defaultFieldName);
			if (columnIndex < 0) {
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName
						+ " = " + defaultFieldName);
			} else {
				if (cl.equals(String.class)) {
					String value = c.getString(columnIndex);
					// A NULL column becomes "" so String fields are never null after a load.
					field.set(this, value == null ? "" : value);
				} else if (cl.equals(Integer.class)) {
					field.set(this, c.getInt(columnIndex));
				} else if (cl.equals(int.class)) {
					field.setInt(this, c.getInt(columnIndex));
				} else if (cl.equals(Long.class)) {
					field.set(this, c.getLong(columnIndex));
				} else if (cl.equals(long.class)) {
					field.setLong(this, c.getLong(columnIndex));
				} else if (cl.equals(Double.class)) {
					field.set(this, c.getDouble(columnIndex));
				} else if (cl.equals(double.class)) {
					field.setDouble(this, c.getDouble(columnIndex));
				} else if (cl.equals(Boolean.class)) {
					// Any non-zero integer maps to true; for example 0 gives false and 2 gives
					// true.
					field.set(this, ((0 == c.getLong(columnIndex)) ? false
							: true));
				} else if (cl.equals(Calendar.class)) {
					if (db != null) {
						String dateStr = c.getString(columnIndex);
						// A NULL column keeps this default, so the field receives the current time
						// rather than null.
						Date date = new Date();
						if (dateStr != null) {
							// Eight characters are taken as a date without time and anything else
							// as a date-time; a parse failure returns early, leaving the field's
							// previous value.
							if (dateStr.length() == 8)
								try {
									date = db.getDatabaseDateFormat().parse(
											dateStr);
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							else
								try {
									date = db.getDatabaseDateTimeFormat().parse(
											dateStr);
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
						}
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						field.set(this, calendar);
					}
				} else if (cl.equals(java.util.Date.class)) {
					if (db != null) {
						String dateStr = c.getString(columnIndex);
						Date date = new Date();
						if (dateStr != null) {
							if (dateStr.length() == 8)
								try {
									date = db.getDatabaseDateFormat().parse(dateStr);
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							else
								try {
									date = db.getDatabaseDateTimeFormat().parse(
											dateStr);
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
						}
						field.set(this, date);
					}
				} else if (cl.equals(BZFilters.class)) {
					// The text is parsed into the filters object already held by the field; when
					// that field is null the column is ignored.
					String value = c.getString(columnIndex);
					Object filtersField = getFieldValue(field);
					if (filtersField != null)
						((BZFilters) filtersField).fromString(value);
				} else { // value for the field
					// Remaining types are referenced BZObject instances, already created by the
					// owner, which receive either an id list or a single id.
					Object fieldValue = getFieldValue(field);
					if (fieldValue != null) {
						BZObject value = (BZObject) fieldValue;
						if (isMultiObjectField(fieldName)) {
							String IDs = c.getString(columnIndex);
							// A NULL id list becomes "0", so the object enters multi-id mode with
							// a placeholder that later id loops skip.
							if (IDs == null)
								IDs = "0";
							value.setIDs(IDs);
						} else {
							long id = c.getLong(columnIndex);
							// With nested loading the referenced row is fetched, by the listener
							// if one is set, otherwise recursively through selectID; without it
							// only the id is stored.
							if (loadNested) {
								if (mObjectMappingListener != null)
									mObjectMappingListener.onMapNested(this,
											db, fieldName, value, id, loadNested);
								else
									value.selectID(db, id, loadNested);
								// Marking it nested makes replace() write it to XML as a
								// class-and-id reference instead of a full object.
								value.setIsNested(true);
							} else
								value.setID(id);
						}
					}
				}
			}
		}
	}

	/**
	 * Column positions cached once per cursor and reused for every row of that cursor.
	 */
	private BZCursorColumnsIndexes mCursorColumnsIndexes;

	public BZCursorColumnsIndexes getCursorColumnsIndexes() {
		if (mCursorColumnsIndexes == null)
			mCursorColumnsIndexes = getColumnsIndexesInstance();
		return mCursorColumnsIndexes;
	}

	/**
	 * Subclasses return a holder with slots for their own columns.
	 */
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZObjectIndexes();
	}

	/**
	 * Adopts the holder the caller passed and, if it is not yet initialized, looks up the id
	 * column's position.
	 */
	protected void setCacheForColumnsIndexes(Cursor c,
			BZCursorColumnsIndexes cci) {
		if (mCursorColumnsIndexes != cci)
			mCursorColumnsIndexes = cci;
		if (!cci.getInitialized()) {
			BZObjectIndexes i = (BZObjectIndexes) mCursorColumnsIndexes;
			// The position is -1 when the cursor has no id column;
			// setObjectHiddenValuesFromResultSet then leaves the id untouched.
			i.ID = c.getColumnIndex(mIdFieldName);
		}
	}

	/**
	 * Relies on setCacheForColumnsIndexes having run for this cursor first, and on the holder
	 * being a BZObjectIndexes.
	 */
	protected void setObjectHiddenValuesFromResultSet(Cursor c) {
		BZObjectIndexes cci = (BZObjectIndexes) mCursorColumnsIndexes;
		if (cci.ID >= 0)
			setID(c.getLong(cci.ID));
	}

	public void setAsNamedObjectFromResultSet(Cursor c) {
		setObjectHiddenValuesFromResultSet(c);
	}

	/**
	 * Keys each entry by Java field name, not column name, and chooses the put method by the
	 * value's runtime class. Calendar and Date become milliseconds, a referenced object only its
	 * id, and null values are omitted. Unsupported types are logged.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();

		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		for (Map.Entry<String, String> entry : mFieldsMap.entrySet()) {
			String fieldName = entry.getKey();
			Object value = getFieldValue(fieldName);
			if (value != null) {
				Class<?> cl = value.getClass();
				if (cl.equals(String.class)) {
					bundle.putString(fieldName, (String) value);
				} else if (cl.equals(Integer.class) || cl.equals(int.class)) {
					bundle.putInt(fieldName, (Integer) value);
				} else if (cl.equals(Long.class) || cl.equals(long.class)) {
					bundle.putLong(fieldName, (Long) value);
				} else if (cl.equals(Double.class) || cl.equals(double.class)) {
					bundle.putDouble(fieldName, (Double) value);
				} else if (cl.equals(boolean.class) || cl.equals(Boolean.class)) {
					bundle.putBoolean(fieldName, ((Boolean) value).booleanValue());
				} else if (Calendar.class.isAssignableFrom(cl)) {
					bundle.putLong(fieldName, ((Calendar) value).getTimeInMillis());
				} else if (Date.class.isAssignableFrom(cl)) {
					bundle.putLong(fieldName, ((Date) value).getTime());
				} else if (BZObject.class.isAssignableFrom(cl)) {
					bundle.putLong(fieldName, ((BZObject) value).getID());
				}  else
					Log.d("toBundle", "Bundling failed: " + fieldName);
			}
		}
		return bundle;
	}

	/**
	 * Restores only keys present in the bundle and chooses by the field's declared type. Calendar,
	 * Date and BZObject values are written into the instance the field already holds, so those
	 * fields must be non-null beforehand.
	 */
	public void fromBundle(Bundle bundle) {
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		for (Map.Entry<String, String> entry : mFieldsMap.entrySet()) {
			String fieldName = entry.getKey();
			Class<?> cl = getFieldType(fieldName);
			if(cl != null && bundle.containsKey(fieldName)) {
				if (cl.equals(String.class)) {
					setFieldValue(fieldName, bundle.getString(fieldName));
				} else if (cl.equals(Integer.class) || cl.equals(int.class)) {
					setFieldValue(fieldName, bundle.getInt(fieldName));
				} else if (cl.equals(Long.class) || cl.equals(long.class)) {
					setFieldValue(fieldName, bundle.getLong(fieldName));
				} else if (cl.equals(Double.class) || cl.equals(double.class)) {
					setFieldValue(fieldName, bundle.getDouble(fieldName));
				} else if (cl.equals(Boolean.class)|| cl.equals(boolean.class)) {
					setFieldValue(fieldName, bundle.getBoolean(fieldName));
				} else if (Calendar.class.isAssignableFrom(cl)) {
					long value = bundle.getLong(fieldName);
					Calendar v = (Calendar)getFieldValue(fieldName);
					v.setTimeInMillis(value);
				} else if (Date.class.isAssignableFrom(cl)) {
					long value = bundle.getLong(fieldName);
					Date v = (Date)getFieldValue(fieldName);
					v.setTime(value);
				} else if (BZObject.class.isAssignableFrom(cl)) {
					Long value = bundle.getLong(fieldName);
					BZObject v = (BZObject) getFieldValue(fieldName);
					v.setID(value);
				} else
					Log.d("toBundle", "Bundling failed: " + fieldName);
			}
		}		
	}

	/**
	 * Maps writable fields first, then read-only ones, which are loaded but never written back.
	 * Failures in read-only fields are only logged. Marking the object as selected lets castTo,
	 * fastSelect and the export methods skip another query.
	 */
	public void setAsObjectFromResultSet(Cursor c, DatabaseHelper db,
			Boolean loadNested) {
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		for (Map.Entry<String, String> entry : mFieldsMap.entrySet()) {
			String fieldName = entry.getKey();
			String defaultFieldName = entry.getValue();
			try {
				setObjectFieldValue(c, db, fieldName, defaultFieldName,
						loadNested);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		if (mReadOnlyFieldsMap.isEmpty())
			initDBReadOnlyFieldsMap(mReadOnlyFieldsMap);
		for (Map.Entry<String, String> entry : mReadOnlyFieldsMap.entrySet()) {
			String fieldName = entry.getKey();
			String defaultFieldName = entry.getValue();
			try {
				setObjectFieldValue(c, db, fieldName, defaultFieldName,
						loadNested);
			} catch (IllegalArgumentException e) {
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName
						+ " = " + defaultFieldName);
			} catch (IllegalAccessException e) {
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName
						+ " = " + defaultFieldName);
			}
		}
		mSelectedFromDB = true;
	}

	/**
	 * The id is set first from the cached position, so a listener's onMap already sees it. A
	 * listener may still call setAsObjectFromResultSet, as the fast listener does.
	 */
	public void setObjectFromResultSet(Cursor c, DatabaseHelper db,
			Boolean loadNested) {
		setObjectHiddenValuesFromResultSet(c);

		if (mObjectMappingListener != null)
			mObjectMappingListener.onMap(this, c, db, loadNested);
		else
			setAsObjectFromResultSet(c, db, loadNested);
	}

	private LinkedHashMap<String, String> mFieldsMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> mReadOnlyFieldsMap = new LinkedHashMap<String, String>();
	/**
	 * True only after setAsObjectFromResultSet; setID, setIDs and every select reset it.
	 */
	private Boolean mSelectedFromDB;

	/**
	 * Serialized as an XML attribute by the Simple framework.
	 */
	@Attribute
	private long mID;

	/**
	 * Comma-separated ids; empty means the object is in single-id mode and getIDs falls back to
	 * mID.
	 */
	private String mIDs;
	private Boolean mChecked;
	/**
	 * Defaults depend on the constructor: 100 and 100 for the no-argument one, 20 and 30 for the
	 * others. This class only stores and returns them.
	 */
	private int mMaxAccumulatedLength;
	private int mMaxAccumulatedAmount;
	private BZObjectMappingListener mObjectMappingListener;
	private boolean mIsNested;
	private BZExpandableItem mParent;
	/**
	 * Set by setAllFieldsModified or by the XML commit callback; while true, updates write every
	 * mapped field. Nothing in this class clears it.
	 */
	private boolean mIsAllFieldsModified;

	/**
	 * Subclasses add entries of Java field name to column name; every reflective read, write and
	 * export walks these entries.
	 */
	protected void initDBFieldsMap(LinkedHashMap<String, String> map) {

	}

	/**
	 * Same shape as the writable map, for columns that are loaded but never saved.
	 */
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {

	}

	/**
	 * Called once per row by Select(db, ids) after beforeAccumulateObjectFromResultSet.
	 */
	protected void accumulateObjectFromResultSet(Cursor c, DatabaseHelper db) {

	}

	protected void beforeAccumulateObjectFromResultSet() {

	}

	protected void beforeInsertORUpdate(SQLiteDatabase db,
			ArrayList<String> modifiedFields) {

	}

	protected void beforeInsertORUpdate(DatabaseHelper db,
			ContentResolver resolver, ArrayList<String> modifiedFields) {

	}

	/**
	 * isFinal is true only when the caller passed it to save(db, isFinal); the other save
	 * overloads pass false.
	 */
	protected void afterSave(DatabaseHelper db, boolean isFinal) {

	}

	protected void afterDelete(DatabaseHelper db) {

	}

	protected void beforeDelete(DatabaseHelper db) {

	}

	protected void closeDatabase(Context db) {
	}

	protected void closeDatabase(DatabaseHelper db) {
	}

	/**
	 * Called before nested selects so nested field objects exist before setObjectFieldValue writes
	 * into them.
	 */
	protected void initNestedObjectsOnDemand() {
		// only for delayed init
	}

	/**
	 * Leaves mTableName and mIdFieldName null and the id at -1.
	 */
	public BZObject() {
		mID = -1;
		mIDs = "";
		mChecked = false;
		mFieldsMap = new LinkedHashMap<String, String>();
		mReadOnlyFieldsMap = new LinkedHashMap<String, String>();
		mSelectedFromDB = false;
		mMaxAccumulatedLength = 100;
		mMaxAccumulatedAmount = 100;
		mIsNested = false;
		mIsAllFieldsModified = false;
	}

	/**
	 * mID is never assigned here and keeps the Java default 0, which InsertORUpdate treats as
	 * unsaved because it is not above 0.
	 */
	public BZObject(String tableName) {
		setTableName(tableName);

		mIDs = "";
		mChecked = false;
		mFieldsMap = new LinkedHashMap<String, String>();
		mReadOnlyFieldsMap = new LinkedHashMap<String, String>();
		mSelectedFromDB = false;
		mMaxAccumulatedLength = 20;
		mMaxAccumulatedAmount = 30;
		mIsNested = false;
		mIsAllFieldsModified = false;
	}

	/**
	 * Sets only the id; the table name still has to come from setTableName.
	 */
	public BZObject(long id) {
		mID = id;
		mIDs = "";
		mChecked = false;
		mFieldsMap = new LinkedHashMap<String, String>();
		mReadOnlyFieldsMap = new LinkedHashMap<String, String>();
		mSelectedFromDB = false;
		mMaxAccumulatedLength = 20;
		mMaxAccumulatedAmount = 30;
		mIsNested = false;
		mIsAllFieldsModified = false;
	}

	/**
	 * Changing the id makes the loaded data stale, so the selected flag is cleared.
	 */
	public void setID(long id) {
		mSelectedFromDB = false;
		mID = id;
	}

	public void setIDs(String ids) {
		mSelectedFromDB = false;
		mIDs = ids;
	}

	public boolean hasIDs() {
		return ((mIDs != null) && (!mIDs.isEmpty()));
	}

	/**
	 * With mIDs "" and mID 12 it returns "12", so IN clauses work in both single-id and multi-id
	 * mode.
	 */
	public String getIDs() {
		if (!mIDs.isEmpty())
			return mIDs;
		else
			return String.valueOf(mID);
	}

	/**
	 * With mIDs "3,0,5" the loop keeps 3 and 5, dropping non-positive ids. Empty mIDs gives an
	 * empty list even when mID is set, and a non-numeric entry throws NumberFormatException.
	 */
	public ArrayList<Long> getIDsAsArrayList() {
		String IDs[] = (mIDs.isEmpty() ? (new String[] {}) : mIDs.concat(",")
				.split(","));
		ArrayList<Long> list = new ArrayList<Long>();
		for (int i = 0; i < IDs.length; i++) {
			long id = Long.parseLong(IDs[i]);
			if (id > 0)
				list.add(id);
		}
		return list;
	}

	/**
	 * Compares exact text, so "5" does not match "05"; empty mIDs always gives false.
	 */
	public boolean containsID(String anID) {
		String IDs[] = (mIDs.isEmpty() ? (new String[] {}) : mIDs.concat(",")
				.split(","));
		boolean result = false;
		for (int i = 0; i < IDs.length; i++) {
			if (anID.equals(IDs[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The first id sets both mID and mIDs, and later ids are appended once: adding 4 to "" gives
	 * "4", then 7 gives "4,7", and 4 again changes nothing. mID stays at the first id.
	 */
	public void addToIDs(long id) {
		if (!mIDs.isEmpty()) {
			String[] IDs = mIDs.concat(",").split(",");
			boolean found = false;
			for (int i = 0; i < IDs.length; i++) {
				if (Long.parseLong(IDs[i]) == id) {
					found = true;
					break;
				}
			}
			if (!found)
				mIDs = mIDs.concat(",").concat(String.valueOf(id));
		} else {
			mID = id;
			mIDs = String.valueOf(id);
		}
	}

	/**
	 * Skips a leading 0 placeholder: "0,9" gives 9, "0" gives 0, and an unparsable first entry
	 * gives -1. Empty mIDs returns mID.
	 */
	public long getFirstOfIDs() {
		if (!mIDs.isEmpty()) {
			long result = -1;
			String[] IDs = mIDs.concat(",").split(",");
			if (IDs.length > 0) {
				try {
					result = Long.valueOf(IDs[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (IDs.length > 1 && result == 0) {
				try {
					result = Long.valueOf(IDs[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		} else
			return mID;
	}

	/**
	 * "3,8" gives 8; an unparsable last entry throws, because no exception is caught here.
	 */
	public long getLastOfIDs() {
		if (!mIDs.isEmpty()) {
			long result = -1;
			String[] IDs = mIDs.concat(",").split(",");
			if (IDs.length > 0) {
				result = Long.valueOf(IDs[IDs.length - 1]);
			}
			return result;
		} else
			return mID;
	}

	public int getMaxAccumulatedLength() {
		return mMaxAccumulatedLength;
	}

	public void setMaxAccumulatedLength(int mMaxAccumulatedLength) {
		this.mMaxAccumulatedLength = mMaxAccumulatedLength;
	}

	public int getMaxAccumulatedAmount() {
		return mMaxAccumulatedAmount;
	}

	public void setMaxAccumulatedAmount(int mMaxAccumulatedAmount) {
		this.mMaxAccumulatedAmount = mMaxAccumulatedAmount;
	}

	/**
	 * Loads nothing when mIDs is empty, and the object then stays marked as not selected.
	 */
	public void selectIDs(DatabaseHelper db) {
		mSelectedFromDB = false;
		if (mIDs.length() > 0) {
			Select(db, mIDs);
		}
	}

	/**
	 * A non-positive id or a null db only stores the id with no query; otherwise the main row is
	 * loaded first and details after it.
	 */
	public void selectID(DatabaseHelper db, long id, boolean loadNested) {
		mSelectedFromDB = false;
		if (loadNested) {
			initNestedObjectsOnDemand();
		}
		if (id > 0 && db != null) {
			Select(db, id, loadNested);
			selectDetails(db);
		} else
			mID = id;
	}

	/**
	 * Same as the three-argument form with nested loading always on.
	 */
	public void selectID(DatabaseHelper db, long id) {
		mSelectedFromDB = false;
		initNestedObjectsOnDemand();
		if (id > 0 && db != null) {
			Select(db, id, true);
			selectDetails(db);
		} else
			mID = id;
	}

	/**
	 * Direct-database variant; its mapping skips date fields and nested loads, as
	 * Select(SQLiteDatabase, long) does.
	 */
	public void selectID(SQLiteDatabase db, long id) {
		mSelectedFromDB = false;
		initNestedObjectsOnDemand();
		if (id > 0 && db != null) {
			Select(db, id);
			selectDetails(db);
		} else
			mID = id;
	}

	public void selectDetails(SQLiteDatabase db) {
	}

	public void selectDetails(DatabaseHelper db) {
	}

	public String getIdFieldName() {
		return mIdFieldName;
	}

	public long getID() {
		return mID;
	}

	public String getVirtualID() {
		return String.valueOf(mID);
	}

	public boolean isAllFieldsModified() {
		return mIsAllFieldsModified;
	}

	public void setAllFieldsModified() {
		mIsAllFieldsModified = true;
	}
	
	/**
	 * Unlike the DatabaseHelper overloads, this one runs no saveDetails, multi-object saving or
	 * afterSave hook.
	 */
	public void save(SQLiteDatabase db) {
		InsertORUpdate(db, getModifiedFields());
	}

	public void save(SQLiteDatabase db, ArrayList<String> modifiedFields) {
		InsertORUpdate(db, modifiedFields);
	}

	/**
	 * Passes a null DatabaseHelper, which only beforeInsertORUpdate receives; no details or
	 * afterSave follow.
	 */
	public void save(ContentResolver resolver) {
		InsertORUpdate(null, resolver, getModifiedFields());
	}

	/**
	 * Lets a subclass narrow the delete of old link rows, which by default matches all rows for
	 * this object's id.
	 */
	protected String saveMultiObjectBeforeDelete(String fieldName,
			String whereClause) {
		return whereClause;
	}

	/**
	 * By default a link row stores the referenced id under the referenced object's id column.
	 */
	protected void saveMultiObjectBeforeInsert(String fieldName,
			BZObject fieldValue, String value, ContentValues cv) {
		cv.put(fieldValue.getIdFieldName(), value);
	}

	/**
	 * Replaces the link rows of one multi-object field. The link table name joins the referenced
	 * table and this table, so "tags" plus "notes" gives "tagsnotes". All rows for this id are
	 * deleted, then one row is inserted per id in the field's getIDs, skipping "0".
	 */
	protected void saveMultiObject(ContentResolver resolver, String fieldName) {
		BZObject fieldValue = (BZObject) getFieldValue(fieldName);
		String table = fieldValue.getTableName().concat(this.getTableName());

		String where = mIdFieldName + " = " + getID();
		where = saveMultiObjectBeforeDelete(fieldName, where);
		Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), table);
		resolver.delete(uri, where, null);

		String[] IDs = fieldValue.getIDs().split(",");
		for (String id : IDs) {
			if (!"0".equals(id)) {
				ContentValues values = new ContentValues();
				values.put(mIdFieldName, getID());
				saveMultiObjectBeforeInsert(fieldName, fieldValue, id, values);
				resolver.insert(uri, values);
			}
		}
	}

	/**
	 * Only fields that are both listed as modified and multi-object are rewritten.
	 */
	public void saveMultiObjects(DatabaseHelper context, ArrayList<String> modifiedFields) {
		ContentResolver resolver = context.getContext().getContentResolver();
		for(String fieldName : modifiedFields)
			if(isMultiObjectField(fieldName))
				saveMultiObject(resolver, fieldName);
	}

	/**
	 * Writes with an empty modified list, saves details only when the object has a positive id
	 * afterwards, then always calls afterSave with isFinal false.
	 */
	public void save(DatabaseHelper db) {
		InsertORUpdate(db);
		if (this.getID() > 0)
			saveDetails(db);
		afterSave(db, false);
	}

	public void save(DatabaseHelper db, ArrayList<String> modifiedFields) {
		InsertORUpdate(db, modifiedFields);
		if (this.getID() > 0)
			saveDetails(db);
		afterSave(db, false);
	}

	/**
	 * Skips the main row when nothing is modified, but still saves details and multi-object links
	 * whenever the object has a positive id.
	 */
	public void save(DatabaseHelper db, boolean isFinal) {
		if(getModifiedFields().size() > 0 || isAllFieldsModified()) {
			InsertORUpdate(db, getModifiedFields());
		}
		if (this.getID() > 0) {
			saveDetails(db);
			saveMultiObjects(db, getModifiedFields());
		}
		afterSave(db, isFinal);
	}

	public void saveDetails(DatabaseHelper db) {
	}

	public void saveDetails(DatabaseHelper db, String fieldName, ArrayList<String> modifiedFields) {
	}

	/**
	 * Returns true only when exactly one row was removed. afterDelete runs even when no row
	 * matched, and any exception is printed and gives false.
	 */
	public boolean delete(DatabaseHelper db) {
		int result = 0;
		try {
			beforeDelete(db);

			ContentResolver resolver = db.getContext().getContentResolver();
			result = resolver.delete(
					Uri.withAppendedPath(DatabaseProvider.getContentUri(),
							mTableName), mIdFieldName + " = " + getID(), null);

			if (result > 0)
				updateActionsNode(resolver, getID());
			afterDelete(db);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result == 1);
	}

	protected void updateActionsNode(ContentResolver resolver, String IDs) {
	}

	protected void updateActionsNode(ContentResolver resolver, long id) {
	}

	protected void updateActionsNodeByUUID(ContentResolver resolver,
			String IDs, String uuidText) {
	}

	/**
	 * Setting the id to -1 makes the next save insert a new row, provided mIDs is empty.
	 */
	@Override
	public void clearKeyFields() {
		setID(-1);
	}

	/**
	 * Here it only reports the object's own flag.
	 */
	public boolean getCheckedOrChildrenChecked() {
		return mChecked;
	}

	public Boolean getChecked() {
		return mChecked;
	}

	public void setChecked(Boolean checked) {
		this.mChecked = checked;
	}

	/**
	 * Builds one alternation pattern from a separated list. The item is lowercased, including
	 * raw-regex pieces, and split with Scanner, which treats separator as a regular expression.
	 * For "Food, ::caf.*" with separator ",", markBoundaries false and wrapWithAny true, the
	 * result is "(.*P.*)|(.*caf.*.*)", where P is what preparePattern and addBoundaries make of
	 * "food".
	 */
	public String getGroupedForRegexpItem(String item, String separator,
			boolean markBoundaries, boolean wrapWithAny) {
		StringBuilder sb = new StringBuilder();
		Scanner s = new Scanner(item.toLowerCase(Locale.getDefault()));
		s.useLocale(Locale.US);
		s.useDelimiter(separator);
		String delim = "";
		if (markBoundaries)
			delim = "\\b";
		int startLength = REGEXP_PREFIX.length();
		while (s.hasNext()) {
			String value = s.next().trim();
			boolean isRegExp;
			// Items with the prefix are taken as ready regular expressions
			if (isRegExp = value.startsWith(REGEXP_PREFIX)) {
				value = value.substring(startLength);
			} else {
				value = BZRegExp.preparePattern(value);
			}
			// Empty pieces, such as those from ",,", add no group, so no empty alternative can
			// match everything.
			if (!value.isEmpty()) {
				if (sb.length() > 0)
					sb.append("|");
				sb.append("(");
				if (wrapWithAny)
					sb.append(".*");
				if (isRegExp) {
					sb.append(delim);
					sb.append(value);
					sb.append(delim);
				} else {
					sb.append(BZRegExp.addBoundaries(value, delim, delim));
				}
				if (wrapWithAny)
					sb.append(".*");
				sb.append(")");
			}
		}
		s.close();
		return sb.toString();
	}

	/**
	 * Returns null for a field that has no mapping.
	 */
	public String getDBFieldName(String fieldName) {
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		return mFieldsMap.get(fieldName);
	}

	public String getDBFiltersFieldName(String fieldName) {
		return "";
	}

	public Boolean getSelectedFromDB() {
		return mSelectedFromDB;
	}

	/**
	 * Accepts either an instance of setClass, loaded only if not already selected, or a Long id,
	 * which creates a new instance and loads it. Any other input, or a failed instantiation, gives
	 * null.
	 */
	public static BZObject castTo(DatabaseHelper db, Object obj,
			Class<?> setClass) {
		BZObject value = null;
		if (obj != null) {
			if (setClass.isAssignableFrom(obj.getClass())) {
				value = (BZObject) obj;
				if (!value.getSelectedFromDB())
					value.selectID(db, value.getID());
			} else if (Long.class.isAssignableFrom(obj.getClass())) {
				try {
					value = (BZObject) setClass.newInstance();
					value.selectID(db, (Long) obj);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	public void setIdFieldName(String idFieldName) {
		mIdFieldName = idFieldName;
	}

	/**
	 * Success means the lookup left a positive id.
	 */
	public boolean findByCondition(DatabaseHelper db, String conditions) {
		SelectWithCustomConditions(db, conditions);
		return getID() > 0;
	}

	public boolean findByCondition(SQLiteDatabase db, String conditions) {
		SelectWithCustomConditions(db, conditions);
		return getID() > 0;
	}

	public void saveHeaderToFile(Context context, DatabaseHelper db,
			PrintWriter out) {
		LinkedHashMap<String, String> fields = getEditableFields(context,
				"edit");
		if (fields.isEmpty())
			fields = getEditableFields(context, "export");
		String separator = AppPreferences.getExportCSVSeparator(context);
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String fieldName = entry.getKey();
			if (isPasswordField(fieldName))
				continue;

			Field f = null;
			try {
				f = this.getClass().getDeclaredField(entry.getKey());
			} catch (NoSuchFieldException e) {
			}
			if (f != null) {
				CSVColumnName anno = f.getAnnotation(CSVColumnName.class);
				if (anno != null)
					out.print(anno.name());
				else
					out.print(entry.getValue());
			} else
				out.print(entry.getValue());
			out.print(separator);
		}
		out.println("");
	}

	/**
	 * Appends each non-null value as a quoted string, dates formatted for the locale. The running
	 * index decides comma placement, so a second call continues the same list; it returns the
	 * updated count.
	 */
	private int fieldsSetToJSON(LinkedHashMap<String, String> fields,
			Context context, DatabaseHelper db, StringBuilder sb, int index) {
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String fieldName = entry.getKey();
			Object value = getFieldValue(fieldName);
			Class<?> cl;
			cl = getFieldType(fieldName);
			if (value != null) {
				if (index != 0) {
					sb.append(", ");
				}
				index = index + 1;
				if (String.class.isAssignableFrom(cl)) {
					sb.append("\"");
					sb.append(value);
					sb.append("\"");
				} else if (Integer.class.isAssignableFrom(cl)|| cl.equals(int.class)) {
					sb.append("\"");
					sb.append(value);
					sb.append("\"");
				} else if (Double.class.isAssignableFrom(cl) || cl.equals(double.class)) {
					sb.append("\"");
					sb.append(value);
					sb.append("\"");	
				} else if (Boolean.class.isAssignableFrom(cl)) {
					sb.append("\"");
					sb.append(value);
					sb.append("\"");
				} else if (Calendar.class.isAssignableFrom(cl)) {
					sb.append("\"");
					sb.append(DateUtils.formatDateTime(
							context,
							((Calendar) value).getTimeInMillis(),
							DateUtils.FORMAT_SHOW_YEAR
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_NUMERIC_DATE
									| DateUtils.FORMAT_SHOW_TIME));
					sb.append("\"");
				} else {
					sb.append("\"");
					sb.append(value.toString());
					sb.append("\"");
				}

			}
		}

		return index;
	}

	public void getSimpleJSON(Context context, DatabaseHelper db,
			StringBuilder sb) {
		sb.append("{ ");
		sb.append("\"id\": ");
		sb.append(getID());
		sb.append("}");
	}

	/**
	 * Produces {"id": n, "cell": [...]} with editable fields first and read-only fields after
	 * them.
	 */
	public void getJSON(Context context, DatabaseHelper db, StringBuilder sb) {
		LinkedHashMap<String, String> fields = getEditableFields(context,
				"edit");
		if (mReadOnlyFieldsMap.isEmpty())
			initDBReadOnlyFieldsMap(mReadOnlyFieldsMap);

		sb.append("{ ");
		sb.append("\"id\": ");
		sb.append(getID());
		sb.append(", ");
		sb.append("\"cell\": [");

		int index = fieldsSetToJSON(fields, context, db, sb, 0);
		index = fieldsSetToJSON(mReadOnlyFieldsMap, context, db, sb, index);

		sb.append("]}");
	}

	public void saveToFile(Context context, DatabaseHelper db,
			BZObjectMappingListener listener, PrintWriter out, boolean stripIDs, DecimalFormat decimalFormat) {
		saveToFile(context, db, listener, out, null, stripIDs, decimalFormat);
	}

	/**
	 * Loads the object with the given listener in place only for this select, then restores the
	 * previous listener; an already selected object is left as it is.
	 */
	public void prepareForSavingToFile(DatabaseHelper db,
			BZObjectMappingListener listener) {
		if (!mSelectedFromDB) {
			BZObjectMappingListener savedListener = mObjectMappingListener;
			mObjectMappingListener = listener;
			selectForSavingToFile(db);
			mObjectMappingListener = savedListener;
		}
	}
	
	protected void selectForSavingToFile(DatabaseHelper db) {
		selectID(db, getID());
	}

	/**
	 * Loads the object if needed, then writes one CSV line over the same fields as saveToFile's
	 * header. Strings, dates and other objects are quoted, numbers are not, doubles go through
	 * decimalFormat when given, and dates through dataFormat or a numeric locale format. A null
	 * value leaves an empty cell, and a separator follows every column.
	 */
	public void saveToFile(Context context, DatabaseHelper db,
			BZObjectMappingListener listener, PrintWriter out, SimpleDateFormat dataFormat, boolean stripIDs, DecimalFormat decimalFormat) {
		if (!mSelectedFromDB) {
			BZObjectMappingListener savedListener = mObjectMappingListener;
			mObjectMappingListener = listener;
			selectForSavingToFile(db);
			mObjectMappingListener = savedListener;
		}

		beforeSaveToFile(context, db);
		LinkedHashMap<String, String> fields = getEditableFields(context,
				"edit");
		if (fields.isEmpty())
			fields = getEditableFields(context, "export");
		String separator = AppPreferences.getExportCSVSeparator(context);
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String fieldName = entry.getKey();
			Object value = getFieldValue(fieldName);
			Class<?> cl;
			cl = getFieldType(fieldName);
			if (value != null && !isPasswordField(fieldName)) {
				if (String.class.isAssignableFrom(cl)) {
					out.print("\"");
					out.print(value);
					out.print("\"");
				} else if (Integer.class.isAssignableFrom(cl)|| cl.equals(int.class)) {
					out.print(value);
				} else if (Double.class.isAssignableFrom(cl) || cl.equals(double.class)) {
					if(decimalFormat == null)
						out.print(value);
					else
						out.print(decimalFormat.format(value));
				} else if (Boolean.class.isAssignableFrom(cl)) {
					out.print(value);
				} else if (Calendar.class.isAssignableFrom(cl)) {
					out.print("\"");
					if(dataFormat == null)
						out.print(DateUtils.formatDateTime(
								context,
								((Calendar) value).getTimeInMillis(),
								DateUtils.FORMAT_SHOW_YEAR
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_NUMERIC_DATE
										| DateUtils.FORMAT_SHOW_TIME));
					else
						out.print(dataFormat.format(((Calendar) value).getTime()));
					out.print("\"");
				} else {
					out.print("\"");
					out.print(value.toString());
					out.print("\"");
				}

			}
			out.print(separator);
		}
		out.println("");
	}

	protected void beforeSaveToFile(Context context, DatabaseHelper db) {

	}

	/**
	 * Needs an accessible no-argument constructor; any failure, or a null class, gives null.
	 */
	public static BZObject getInstance(Class<? extends BZObject> cl) {
		if (cl != null) {
			try {
				return cl.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Takes a fully qualified class name; a null, empty or unknown name gives null.
	 */
	public static BZObject getInstance(String className) {
		Class<?> cl = null;
		if ((className != null) && (!className.isEmpty()))
			try {
				cl = Class.forName(className);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		if (cl != null) {
			try {
				return (BZObject) cl.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Equal when the runtime class and id match, so two unsaved objects of one class, both with id
	 * -1, compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = (o != null && getClass() == o.getClass());
		if (result)
			result = this.getID() == ((BZObject) o).getID();
		return result;
	}

	/**
	 * For table "a" and map {x to X, y to Y} it returns "a.X, a.Y".
	 */
	public String getDatabaseFields(String tableName) {
		StringBuilder sb = new StringBuilder();
		if (mFieldsMap.isEmpty())
			initDBFieldsMap(mFieldsMap);
		for (Map.Entry<String, String> entry : mFieldsMap.entrySet()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(tableName);
			sb.append(".");
			sb.append(entry.getValue());
		}
		return sb.toString();
	}

	public BZObjectMappingListener getObjectMappingListener() {
		return mObjectMappingListener;
	}

	public void setObjectMappingListener(
			BZObjectMappingListener mObjectMappingListener) {
		this.mObjectMappingListener = mObjectMappingListener;
	}

	public void setIsNested(boolean isNested) {
		mIsNested = isNested;
	}

	public boolean getIsNested() {
		return mIsNested;
	}

	protected Object replaceNestedObjectWithXMLObject() {
		return new XMLObject(getClass().getName(), mID);
	}

	/**
	 * Called by Simple before writing; a nested object is written as an XMLObject holding its
	 * class name and id instead of its fields.
	 */
	@Replace
	public Object replace() {
		return (mIsNested ? replaceNestedObjectWithXMLObject() : this);
	}

	/**
	 * Called by Simple after reading; flagging every field as modified makes the next save write
	 * every column.
	 */
	@Commit
	public void commit() {
		mIsAllFieldsModified = true;
	}

	public void copyAsNamedObject(BZObject obj) {
		mID = obj.getID();
	}

	public void setParentBundle(Bundle bundle) {
		mParentBundle = bundle;
	}

	public Bundle getParentBundle() {
		return mParentBundle;
	}

	/**
	 * Gives a nested reference only its id, with no further query, while the main object is still
	 * mapped in full.
	 */
	private BZObjectMappingListener getFastMappingListenner() {
		return new BZObjectMappingListener() {

			@Override
			public void onMapNested(BZObject mainObject, DatabaseHelper db,
					String fieldName, BZObject destObject, long id,
					boolean loadNested) {
				destObject.setID(id);
			}

			@Override
			public void onMap(BZObject mainObject, Cursor c, DatabaseHelper db,
					boolean loadNested) {
				mainObject.setAsObjectFromResultSet(c, db, loadNested);
			}
		};

	}

	/**
	 * Loads obj without recursing into nested references; the listener stays installed on obj
	 * after the call.
	 */
	protected void fastSelect(BZObject obj, DatabaseHelper db) {
		if (!obj.getSelectedFromDB()) {
			obj.setObjectMappingListener(getFastMappingListenner());
			obj.selectID(db, obj.getID());
		}
	}

	/**
	 * Resets the id to -1 here and in every detail object, so saving a template inserts new rows.
	 */
	public void afterTemplateRead(BZObjectAdapter adapter) {
		mID = -1;
		BZDetails details = getDetails(false);
		if (details != null) {
			ArrayList<BZObject> list = details.getObjects();
			for (BZObject obj : list)
				obj.afterTemplateRead(adapter);
		}
	}

	public boolean hasListedObject() {
		return false;
	}

	public void setAsListedObjectFromResultSet(Cursor c) {
	}

	private boolean mIsTemplate;

	public void setIsTemplate(boolean isTemplate) {
		mIsTemplate = isTemplate;
	}

	public boolean getIsTemplate() {
		return mIsTemplate;
	}

	public BZExpandableItem getExpandableParent() {
		return mParent;
	}

	public void setExpandableParent(BZExpandableItem parent) {
		this.mParent = parent;
	}

	/**
	 * By default it just adds item to the list.
	 * It can be overridden to do some more functionality.
	 */
	public void putToCheckedObjects(ArrayList<BZObject> checkedList) {
		checkedList.add(this);
	}

	protected void itemCheckChanged(BZFlexibleAdapter adapter) {
	}

	public long getLinkID() {
		return 0;
	}

	public boolean getSelectAsNamedObjectOnTreeAtOnce() {
		return false;
	}
	
	public boolean setupAdditionalFilter(Context context, BZFilter additionalFilter, BZFilters filters) {
		return false;
	}

}
