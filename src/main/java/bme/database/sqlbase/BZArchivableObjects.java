/*
 * Lists archivable objects of one table by id and archived flag and shows archived items in the
 * secondary text colour. The archived column name is derived from the table name when the table is
 * set, and the select query uses it.
 */
package bme.database.sqlbase;

import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZArchivableObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.ui.view.BZAppColors;

public class BZArchivableObjects extends BZExchangeables
{
	private String mArchivedFieldName;
	
	public BZArchivableObjects() 
	{
		super();
	}

	public BZArchivableObjects(String tableName)
	{
		super(tableName);
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() 
	{
		return new BZArchivableObjectIndexes();
	}

	@Override
	protected void setTableName(String tableName)
	{
        super.setTableName(tableName);
		// Column name is the table name plus "_Archived"; it is set after the parent has stored
		// the table name.
		mArchivedFieldName = tableName.concat("_Archived");
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable parentObject, String parentFieldName, String filterCondition)
	{
		// Only the id and archived columns are selected, and the parent object and parent field
		// arguments are not used.
		String query = "SELECT "+mIdFieldName+", "+mArchivedFieldName+" FROM " + mTableName;
		
		if(filterCondition != null && !filterCondition.isEmpty())  
			query += " WHERE " + filterCondition;
		
		return query;
	}

	public String getArchivedFieldName()
	{
		return mArchivedFieldName;
	}

	protected void setTextColor(TextView textView, BZArchivableObject object)
	{
		// Non-archivable objects and archived objects that are false use the primary colour;
		// archived ones use the secondary colour.
		if(object.isArchivable()) 
			if(object.getArchived()) textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			else textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
		else textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
	}
	
    @Override
    //Вызывается для каждой строки списка при отображении
	public void setupListViewItem(BZObjectsAdapter adapter, int position, View view, int viewType, BZNamedObject object)
	{
		// Items that are not archivable keep whatever text colour the view already has.
		if(object.isArchivable()) setTextColor((TextView)view.findViewById(R.id.item_name), (BZArchivableObject)object);
	}
}
