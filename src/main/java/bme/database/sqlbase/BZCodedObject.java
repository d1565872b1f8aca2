/*
 * Adds a text code to a named object, stored in the "<table>_Code" column, and lets objects be
 * found and matched by that code. The column name is derived in setTableName and then used by the
 * field maps, select query, cursor index caching and lookups. findByCode fills this object from a
 * custom condition and reports whether a row with a positive id was loaded. synchronizeID resolves
 * a missing id by trying UUID first, then code, then name.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCodedObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.xmlbase.XMLCodedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BZCodedObject extends BZNamedObject 
{
	private String mCodeFieldName;

	@Attribute
	private String mCode;
	
	public BZCodedObject() 
	{
		super();
		mCode = "";
	}

	public BZCodedObject(String name) 
	{
		super(name);
		mCode = "";
	}

	public BZCodedObject(String name, String code) 
	{
		super(name);
		mCode = code;
	}

	public BZCodedObject(int id, String name, String code) 
	{
		super(id,name);
		mCode = code;
	}

	public String getCode() 
	{
		return mCode;
	}

	public String getCodeFieldName()
	{
		return mCodeFieldName;
	}

	public String getFirstCode(String delimiter)
	{
		String result = "";
		if( !mCode.isEmpty() )
		{
			// split takes a regular expression; appending the delimiter keeps the result
			// non-empty, so "A;B" with ";" gives "A".
			String[] mCodes = (mCode+delimiter).split(delimiter);
			if(mCodes.length > 0) result = mCodes[0];  
		}
		
		return result;
	}

	public void setCode(String code) 
	{
		this.mCode = code;
	}

	@Override
	protected void setTableName(String tableName)
	{
		mCodeFieldName = tableName.concat("_Code");
		super.setTableName(tableName);
	}

	@Override
	protected void initFields(Context context, String formType,
			LinkedHashMap<String, String> fields) 
	{
		super.initFields(context, formType, fields);
		if(formType.equals("edit"))
		{
			// The code is shown only on the edit form.
			fields.put("mCode", context.getString(R.string.code));
		}
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) 
	{
		super.initDBFieldsMap(fieldsMap);
		fieldsMap.put("mCode", mCodeFieldName);
	}
	
	@Override
	protected String getSelectQuery(long ID) 
	{
		String getObjectQuery = null;
		
		if(mTableName != "")
		{
			getObjectQuery = "SELECT "+mIdFieldName+", "+getNameFieldName()+", "+mCodeFieldName;
			getObjectQuery +=" FROM "+mTableName+" WHERE "+mIdFieldName+" = "+ID;
		}
		
		return getObjectQuery;
	}

	/**
	 * The match is loaded into this object; the result is true only when the loaded id is
	 * positive, and a partial search matches the code anywhere in the column.
	 */
	public Boolean findByCode(DatabaseHelper databaseHelper, String code, Boolean isPartial)
	{
		Boolean result = false;
		// Quotes are doubled so the code stays inside the SQL literal
		String escapedCode = code != null ? code.replace("'", "''") : null;
		
		if(isPartial)
			SelectWithCustomConditions(databaseHelper, getTableName()+"_Code LIKE '%"+escapedCode+"%'");
		else 
			SelectWithCustomConditions(databaseHelper, getTableName()+"_Code = '"+escapedCode+"'");
		
		if(getID() > 0) result = true;
		return result;
	}

	/**
	 * Same search as the helper version, but it runs on an already open database.
	 */
	public Boolean findByCode(SQLiteDatabase database, String code, Boolean isPartial)
	{
		Boolean result = false;
		// Quotes are doubled so the code stays inside the SQL literal
		String escapedCode = code != null ? code.replace("'", "''") : null;
	
		if(isPartial)
			SelectWithCustomConditions(database, getTableName()+"_Code LIKE '%"+escapedCode+"%'");
		else 
			SelectWithCustomConditions(database, getTableName()+"_Code = '"+escapedCode+"'");
	
		if(getID() > 0) result = true;
		return result;
	}


	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() 
	{
		return new BZCodedObjectIndexes();
	}

	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) 
	{
		super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
		
		if(!cursorColumnsIndexes.getInitialized())
			((BZCodedObjectIndexes)cursorColumnsIndexes).Code = cursor.getColumnIndex(mTableName.concat("_Code"));
	}

	@Override
	public void copyAsNamedObject(BZObject sourceObject) 
	{
		super.copyAsNamedObject(sourceObject);
		mCode = ((BZCodedObject)sourceObject).getCode();
	}

	@Override
	public void setAsNamedObjectFromResultSet(Cursor cursor) 
	{
		super.setAsNamedObjectFromResultSet(cursor);
		
		BZCodedObjectIndexes childCursorIndexes = (BZCodedObjectIndexes)getCursorColumnsIndexes();
		
		// The code is kept when the cursor has no code column.
		if(childCursorIndexes.Code >= 0)
			mCode = cursor.getString(childCursorIndexes.Code);
	}

	@Override
	protected Object replaceNestedObjectWithXMLObject()
	{
		return getUUID() != null ? new XMLCodedObject(getClass().getName(), getID(), getUUID(), getName(), mCode) : null; 
	}

	/**
	 * Runs only while the id is still negative and the code is non-empty; if no row matches, the
	 * id is set to -1.
	 */
	protected void synchronizeIDByCode(DatabaseHelper databaseHelper)
	{
		if(getID() < 0 && !mCode.isEmpty())
		{
			long locID = -1;

			String mQuery = " SELECT T." + getIdFieldName() + " AS ID"
					      + "   FROM "  + getTableName()      + " T"
					      + "   WHERE " + mCodeFieldName     + " = '" + mCode.replace("'", "''") + "'";

			Cursor cursor = getCursor(databaseHelper, mQuery, new String[]{});

			if(cursor != null)
			{
				if(cursor.moveToFirst()) locID = cursor.getLong(0);
				cursor.close();
				// The database is closed only when a cursor was returned.
				closeDatabase(databaseHelper);
			}
			
			setID(locID);
		}
	}
	
	@Override
	public void synchronizeID(DatabaseHelper databaseHelper)
	{
		// Order matters: each later step only acts if the earlier ones left the id negative, as
		// the code step checks.
		synchronizeIDByUUID(databaseHelper);
		synchronizeIDByCode(databaseHelper);
		synchronizeIDByName(databaseHelper);
	}
	
}
