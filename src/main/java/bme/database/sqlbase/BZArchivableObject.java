/*
 * Adds an optional archived flag to a named, exchangeable object and keeps it in the column named
 * after the table with an "_Archived" suffix. isArchivable returns false here, so the flag, its
 * column mapping, its index caching and its read from cursors only take effect in subclasses that
 * override it to return true.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.cursor.BZArchivableObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BZArchivableObject extends BZExchangeable
{
	@Element(required = false)
	private Boolean mArchived;

	private String mArchivedFieldName;

	public BZArchivableObject()
	{
		super();
		
		// The flag starts false only for archivable types; otherwise it stays null.
		if (isArchivable()) mArchived = false;
	}

	public BZArchivableObject(String name)
	{
		super(name);
		if (isArchivable()) mArchived = false;
	}
	
	public BZArchivableObject(long id)
	{
		// The id constructor leaves the flag null.
		super(id);
	}

	public Boolean getArchived()
	{
		return mArchived;
	}

	public void setArchived(boolean archived)
	{
		mArchived = archived;
	}

	@Override
	protected void setTableName(String tableName)
	{
		if(isArchivable())
		{
			// For example, table "Accounts" gives the column "Accounts_Archived".
			mArchivedFieldName = tableName.concat("_Archived");
		}
		super.setTableName(tableName);
	}

	@Override
	protected void initFields(Context context, String formType,
			LinkedHashMap<String, String> fields)
	{
		super.initFields(context, formType, fields);
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap)
	{
		super.initDBFieldsMap(fieldsMap);
		if(isArchivable())
		{
			fieldsMap.put("mArchived", mArchivedFieldName);
		}
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() 
	{
		return new BZArchivableObjectIndexes();
	}

	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) 
	{
		super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
		
		// The index is cached only on the first pass, before the shared index object is marked
		// initialized.
		if(!cursorColumnsIndexes.getInitialized() && isArchivable())
			((BZArchivableObjectIndexes)cursorColumnsIndexes).Archived = cursor.getColumnIndex(mArchivedFieldName);
	}

	@Override
	public void copyAsNamedObject(BZObject sourceObject) 
	{
		super.copyAsNamedObject(sourceObject);
		if(isArchivable())
			mArchived = ((BZArchivableObject)sourceObject).getArchived();
	}

	public void setArchivedFromResultSet(Cursor cursor) 
	{
		if(isArchivable())
		{
			BZArchivableObjectIndexes childCursorIndexes = (BZArchivableObjectIndexes)getCursorColumnsIndexes();
			// A negative index means the cursor has no archived column, so the current value is
			// kept.
			if(childCursorIndexes.Archived >= 0)
				mArchived = 0l != cursor.getLong(childCursorIndexes.Archived);
		}
	}

	@Override
	public void setAsNamedObjectFromResultSet(Cursor cursor) 
	{
		super.setAsNamedObjectFromResultSet(cursor);
		setArchivedFromResultSet(cursor);
	}
	
	protected boolean isArchivable()
	{
		return false;
	}
}
