/*
 * A coded object that may have a parent in the same tree; when its values are collected for
 * saving, the parent's ID is written to the Parent_ID column.
 */
package bme.database.sqlbase;

import android.content.ContentValues;

public class BZTreeObject extends BZCodedObject {

	private BZTreeObject mParent;
	
	public BZTreeObject() {
		super();
	}
	
	public BZTreeObject(String aName) {
		super(aName);
	}
	
	public BZTreeObject(String aName, BZTreeObject aParent) {
		super(aName);
		mParent = aParent;
	}
	
	public BZTreeObject getParent() {
		return mParent;
	}

	// граница работы с провайдером БД
	
	@Override
	protected void getContentValues(ContentValues values) {
		super.getContentValues(values);
		
		// Root objects with no parent leave Parent_ID out of the values entirely instead of
		// putting null.
		if (mParent!=null) {
			values.put("Parent_ID", mParent.getID());
		}
	}

}
