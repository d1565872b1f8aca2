/*
 * Lists envelopes, each a row that links a source node to a target node and stores a time and a
 * number. It supplies the table's CREATE statement and a SELECT that joins Nodes twice to build a
 * "source -> target" display name. The same SELECT derives a day key from the time and sorts
 * newest first. Each resulting Envelope is bound to a list item showing its name, formatted time
 * and number.
 */
package bme.database.sqlexchange;

import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EnvelopeIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;

public class Envelopes extends BZNamedObjects {
	public Envelopes(){
		super();
		
		setTableName("Envelopes");
	}

	@Override
	public int getTitleId() {
		return R.string.bz_envelopes;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public String getCreateTableQuery(){
		String value = "";
	
		value += "CREATE TABLE `" + mTableName + "`(";
		value += mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ";
		
		value += mTableName + "_Time    INTEGER NOT NULL, ";
		value += mTableName + "_Number  INTEGER NOT NULL, ";
		
		// Deleting either referenced node cascades to the envelope rows that point at it.
		value += " SourceNodes_ID INTEGER NOT NULL REFERENCES Nodes ON DELETE CASCADE,";
		value += "   TargetNodes_ID INTEGER NOT NULL REFERENCES Nodes ON DELETE CASCADE ";

		value += " )";
		
		return value;
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new EnvelopeIndexes();
	}


	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable object, String whereClause1, String whereClause2) {
		
		String query = "";
		// The alias is "E" whatever field name is passed, so every column in the query is
		// qualified with it.
		String mainAlias = getTableAliasForField("");
		
		query += "SELECT ";
		
		query += " NDS.Nodes_Name || ' -> ' || NDT.Nodes_Name AS Envelopes_Name,";
				
		query += " " + mainAlias + "." + mIdFieldName + ",";
			
		query += "    " + mainAlias + "." + mTableName + "_Time ,";
		query += "    " + mainAlias + "." + mTableName + "_Number ,";
	
		query += "    " + mainAlias + ".SourceNodes_ID, " + mainAlias + ".TargetNodes_ID, ";
				
		// The first eight characters of the time's text form serve as both day id and day name, so
		// rows that share that prefix fall into one day group.
		query += "\t\tSUBSTR(" + mainAlias + "." + mTableName + "_Time, 1, 8) AS EnvelopeDays_ID,";
		query += "\t\tSUBSTR(" + mainAlias + "." + mTableName + "_Time, 1, 8) AS EnvelopeDays_Name ";
		
		query += " FROM " + mTableName + " " + mainAlias;
		
		query += "\tJOIN Nodes NDS ON (NDS.Nodes_ID = " + mainAlias + ".SourceNodes_ID)";
		query += "\tJOIN Nodes NDT ON (NDT.Nodes_ID = " + mainAlias + ".TargetNodes_ID)";
		
		
		// where parameters filters
		if(whereClause1 != null && !whereClause1.isEmpty()){
			query += " WHERE " + whereClause1;
		}

		// Rows with equal times are ordered by id descending, so the higher id comes first.
		query += " ORDER BY " + mainAlias + "." + mTableName + "_Time DESC, " + mainAlias + "." + mIdFieldName + " DESC ";
		
		return query;
	}

	@Override
	public void setupListViewItem(BZObjectsAdapter adapter, int pos, View v, int iGroup, BZNamedObject object) {
		
		// The cast needs the adapter to hold Envelope objects; any other type throws
		// ClassCastException.
		Envelope envelope = (Envelope)object;
		
        TextView foldernametxt = (TextView) v.findViewById(R.id.item_name);
        foldernametxt.setTag(iGroup);
        foldernametxt.setText(envelope.getName());

        TextView timetxt = (TextView) v.findViewById(R.id.item_time);
        timetxt.setText(envelope.getDateTime(adapter.getContext()));

        TextView codetxt = (TextView) v.findViewById(R.id.item_code);
        codetxt.setText(String.valueOf(envelope.getNumber()));
	}

	@Override
	public int getListViewItemResource() {
		return R.layout.namedobjects_item_event;
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		return "E";
	}
}
