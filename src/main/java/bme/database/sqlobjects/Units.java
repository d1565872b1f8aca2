/*
 * Defines the Units table, whose rows can nest under a parent unit and belong to a budget type.
 * getCreateTableQuery builds the schema, getSelectQuery lists units joined to their budget type,
 * and that type's ID and name are exposed as Sections_ID and Sections_Name so units can be grouped
 * by type. getMasterFilters limits the list to one budget type, and getMastersClassName names the
 * class that supplies that master.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObjects;

public class Units extends BZTreeObjects {

    public Units(){
        super();
        // Column names below are built from mTableName, so this value also decides names such as
        // Units_ID.
        setTableName("Units");
    }

    @Override
    public String getCreateTableQuery() {
        // Parent_ID refers back to this same table, so units can form a tree. BudgetTypes_ID has
        // no NOT NULL, so a unit may have no budget type.
        return "CREATE TABLE `" + mTableName + "`(" +
                mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " VARCHAR(50) NOT NULL, " +
                getCodeFieldName() + " VARCHAR(400) , " +
                "BudgetTypes_ID INTEGER REFERENCES BudgetTypes , " +
                "Parent_ID INTEGER REFERENCES " + mTableName + ")";
    }


    @Override
    protected String getTableAliasForField(String AFieldName){
        // Every field maps to alias U whatever its name, matching the only alias the select query
        // gives to Units.
        return "U";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper ADatabaseHelper, BZEditable AStartObject, String AQueryType, String AFilterCondition){
        // The inner JOIN drops any unit whose BudgetTypes_ID is null or points to no BudgetTypes
        // row, so such units never appear in this list.
        String lMainQuery =
        "SELECT U.Units_ID," +
        "\tU.Units_UUID,  " +
        "\tU.Units_Name, " +
        "\tU.Units_Code, " +
        "\tU.Units_Archived, " +
        "\tU.Units_IsHidden, " +
        "\tU.BudgetTypes_ID, " +
        "   " +
        "BT.BudgetTypes_ID As Sections_ID, " +
        "  BT.BudgetTypes_Name As Sections_Name" +
        " FROM Units U" +
        "\t\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = U.BudgetTypes_ID) " +
        " WHERE 1 = 1 ";
        // "WHERE 1 = 1" lets extra conditions always start with AND. An empty or null condition
        // adds nothing.
        if (AFilterCondition != null && !AFilterCondition.equals("")) {
            lMainQuery += " AND (" + AFilterCondition + ")";
        }
        // Sorting by type name and then type ID keeps units of one type together even when two
        // types share a name. Within a type, units are ordered by the archived column and then by
        // name.
        return lMainQuery + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, U.Units_Archived, " +  getNameFieldName();
    }

    @Override
    public BZFilters getMasterFilters(BZObject AObject, BZFilters AExistentFilters) {
        BZFilters lMasterFilters = super.getMasterFilters(AObject, AExistentFilters);
        // The filter key mBudgetType compares BudgetTypes_ID with the master object's ID, so only
        // units of the selected budget type are listed.
        lMasterFilters.addFilter("mBudgetType","",
                "BudgetTypes_ID", "",
                true,
                BZConditions.EQUAL,
                AObject.getID());
        return lMasterFilters;
    }

    @Override
    public String getMastersClassName() {
        // The class is named by a string, so the compiler does not check it if BudgetTypes is
        // renamed or moved.
        return "bme.database.sqlobjects.BudgetTypes";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_units;
    }

}
