/*
 * Holds a list of coded objects for one table and offers code-based lookups over the loaded items.
 * The code column name is derived when the table is set and is used in the create-table and select
 * queries. The other methods walk mObjects and either match codes as regular expressions, compare
 * them exactly, or join them into strings.
 */
package bme.database.sqlbase;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCodedObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.utils.strings.BZRegExp;

import java.util.Locale;

public class BZCodedObjects extends BZNamedObjects
{
	private String mCodeFieldName;
	
	public BZCodedObjects() 
	{
		super();
	}

	public BZCodedObjects(String tableName)
	{
		super(tableName);
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() 
	{
		return new BZCodedObjectIndexes();
	}

	@Override
    public String getCreateTableQuery()
	{
		String query;
		
		// The code column is required and limited to 50 characters, and the name column to 150.
		query = "CREATE TABLE `" + mTableName
				 + "`("+mIdFieldName+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				 + getNameFieldName()+" VARCHAR(150) NOT NULL, "
				 + mCodeFieldName+" VARCHAR(50) NOT NULL  "
		         + ")";
		
        return query;		
	}
	
	@Override
	protected void setTableName(String tableName)
	{
        super.setTableName(tableName);
		mCodeFieldName = tableName.concat("_Code");
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable parentObject, String parentFieldName, String filterCondition)
	{
		String query = "SELECT "+mIdFieldName+", "+getNameFieldName()+", "+mCodeFieldName+" FROM " + mTableName;
		
		if(filterCondition != null && !filterCondition.isEmpty()) query += " WHERE " + filterCondition;
		
		// Rows come back sorted by name, whatever the filter is.
		query	+= " ORDER BY " + getNameFieldName();

		return query;
	}

	public String getCodeFieldName()
	{
		return mCodeFieldName;
	}

	public String getGroupedForRegexpCodes(String delimiter, Boolean isNormPattern, String delimiter2, boolean isFirst_level)
	{
		StringBuilder result = new StringBuilder(); 
		// Because the result starts with the delimiter, a non-empty delimiter also puts "|" before
		// the first code: "^" with codes a and b gives "^|(a)|(b)".
		result.append(delimiter);
		
		for	(BZObject item: mObjects) 
		{
			String mCode = ((BZCodedObject)item).getCode();
			// Either the item builds its own pattern, or the code is prepared as a pattern and
			// wrapped in a group.
			String mCodeGrouped = isNormPattern ? item.getGroupedForRegexpItem(mCode, delimiter2, isFirst_level, false) : "("+BZRegExp.preparePattern(mCode)+")";
			if(!mCodeGrouped.isEmpty()) 
			{
				if(result.length()>0) result.append("|");
				result.append(mCodeGrouped);
			}
		}
		
		return result.toString();
	}

	/**
	 * The memo is the pattern and only the codes are lowercased, so the memo is matched exactly as
	 * given; the first code that contains it at word boundaries wins.
	 */
	public BZCodedObject findByCodeLowerCaseKeyPhrase(String aMemo, Locale locale, boolean isFullword)
	{
		BZCodedObject result = null;
		
		if(aMemo != null && !aMemo.isEmpty())
		{
			String mRegExpr;
			
			// matches needs the whole string, so ".*" on both sides lets the phrase occur anywhere
			// in the code.
			if(isFullword)
				mRegExpr = ".*"+BZRegExp.addBoundaries(BZRegExp.preparePattern(aMemo), "\\b", "\\b").toString()+".*";
			else 
				mRegExpr = ".*\\b"+BZRegExp.escapePattern(aMemo)+"\\b.*";
			
			for(int i=0; i<getCount(); i++)
			{
				BZCodedObject mObject = (BZCodedObject)getObject(i);
				String mCode = mObject.getCode().toLowerCase(locale);
				
				if( !mCode.isEmpty() && mCode.matches(mRegExpr) )
				{  
					result = mObject;
					break;
				}
			}
			
		}
		
		return result;
	}

	/**
	 * Works the other way round from the key phrase search: each item's code becomes a pattern
	 * that is tested against the given code, and the first match in list order is returned.
	 */
	public BZObject getMatchedByCode(String code, String delimiter, boolean isStrictMatching)
	{
		BZObject result = null;
		for(BZObject item : mObjects)
		{
			String pattern = item.getGroupedForRegexpItem(((BZCodedObject)item).getCode(), delimiter, isStrictMatching, true);
			if(!pattern.isEmpty() && code.matches(pattern))
			{
				result = item;
				break;
			}

		}
		
		return result;
	}
	
	/**
	 * Returns the first item whose code is exactly equal, or null.
	 */
	public BZCodedObject getObjectByCode(String code)
	{
		BZCodedObject result = null;
		for(BZObject item : mObjects)
		{
			if((((BZCodedObject)item).getCode()).equals(code))
			{
				result = (BZCodedObject)item;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Joins the codes of checked items with commas in list order, for example "A,C"; it is empty
	 * when none are checked.
	 */
	public String getCheckedCodes()
	{
		StringBuilder result = new StringBuilder();
		
		for(BZObject item : mObjects)
		{
			if(item.getChecked())
			{
				if(result.length() > 0) result.append(",");
				result.append(((BZCodedObject)item).getCode());
			}
		}

		return result.toString();
	}
	
}
