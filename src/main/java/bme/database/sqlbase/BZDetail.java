/*
 * A detail row that points to a master object: it writes the master's id under the master's id
 * column when saved and takes its read-only state from the master.
 */
package bme.database.sqlbase;

import android.content.ContentValues;

import java.text.DecimalFormat;

public class BZDetail extends BZExchangeable
{

	private BZObject mMasterObject;

	public BZObject getMasterObject() 
	{
		return mMasterObject;
	}

	public void setMasterObject(BZObject masterObject) 
	{
		mMasterObject = masterObject;
	}
	
	@Override
	protected void getContentValues(ContentValues values)
	{
		super.getContentValues(values);
		if(mMasterObject != null) 
			{
				// The column name comes from the master, so the detail table must have a column
				// with the same name as the master's id field.
				values.put(mMasterObject.getIdFieldName(), Long.valueOf(mMasterObject.getID()));
			}
	}

	@Override
	public boolean isReadOnly()
	{
		// Needs a master to be set, since it is read without a null check.
		return mMasterObject.isReadOnly();
	}

	/**
	 * Gives an empty name here.
	 */
	public String getName(BZObject parentRow, DecimalFormat decimalFormat)
	{
		return "";
	}
	
}
