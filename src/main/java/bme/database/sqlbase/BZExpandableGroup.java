/*
 * Abstract expandable group item bound to a table. Its list view type is its flex layout resource,
 * and it is selected as a named object in a single tree pass. It supplies no children condition of
 * its own, and both CSV export methods write nothing, so group rows add neither header nor data
 * lines.
 */
package bme.database.sqlbase;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public abstract class BZExpandableGroup<ChildrensClass extends BZNamedObjects> 
		extends BZExpandableItem {

	public BZExpandableGroup(String tableName) {
		super();
		setTableName(tableName);
	}
	
	@Override
	public int getItemViewType() {
		return getFlexLayoutResource();
	}
	
	@Override
	public boolean getSelectAsNamedObjectOnTreeAtOnce() {
		return true;
	}
	
	@Override
	protected String getChildrenCondition(BZExpandableItems masterObject, String extendedCondition) {
		return null;
	}

	@Override
	public void saveHeaderToFile(Context context,
			DatabaseHelper databaseHelper, PrintWriter resultCSVFile) {
	}

	@Override
	public void saveToFile(Context context, DatabaseHelper databaseHelper,
			BZObjectMappingListener mappingListener, PrintWriter resultCSVFile,
			SimpleDateFormat currentDateFormat, boolean initializeNames, DecimalFormat groupsDecimalFormat) {
	}

}
