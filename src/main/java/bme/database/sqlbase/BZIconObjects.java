/*
 * Collection counterpart of the icon objects. It owns a table with an id column and a
 * one-character icon column named after the table, builds the create and select SQL for it, and
 * fills list, group and child rows with each item's icon, color and long name.
 */
package bme.database.sqlbase;

import android.view.View;
import android.widget.CheckBox;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZIconObjectIndexes;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

public class BZIconObjects extends BZArchivableObjects {

    private String mIconFieldName;

    public BZIconObjects(){
        super();
    }

    public BZIconObjects(String tableName){
        super(tableName);
    }


    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new BZIconObjectIndexes();
    }

    @Override
    public String getCreateTableQuery() {
        String sCreate = "CREATE TABLE `" + mTableName + "`(";
        sCreate += mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ";
        sCreate += mIconFieldName + " VARCHAR(1)  )";
        return sCreate;
    }

    @Override
    protected void setTableName(String tableName){
        // The icon column name is derived after the superclass has stored the table name, so T
        // gives T_Icon.
        super.setTableName(tableName);
        mIconFieldName = tableName.concat("_Icon");
    }

    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable parentObject, String existingQueryID, String customConditions){
        String sSelect = "SELECT " + mIdFieldName + ", " + mIconFieldName;
        sSelect += " FROM " + mTableName;
        // customConditions is inserted as written after WHERE. A null or empty value produces no
        // WHERE clause.
        if (customConditions != null && !customConditions.isEmpty()){
            sSelect += " WHERE " + customConditions;
        }
        return sSelect;
    }

    public String getIconFieldName(){
        return mIconFieldName;
    }

    public void setupListViewItem(BZObjectsAdapter parentAdapter, int idRowView, View rowView, int position, BZNamedObject item) {
        IconTextView tvItemName = (IconTextView) rowView.findViewById(R.id.item_name);
        // The row position is kept as the name view's tag. Text color here comes from setTextColor
        // for the item, while group and child rows below use the fixed primary text color.
        tvItemName.setTag(position);
        tvItemName.setIconText(item.getIcon(), item.getIconColor(), 0, item.getLongName(parentAdapter.getContext()));
        setTextColor(tvItemName, item);
    }

    public void setupGroupViewItem(BZExpandableListAdapter listAdapter, int idRowView, View rowView, BZNamedObject item, int groupPosition) {
        IconTextView tvItemName = (IconTextView) rowView.findViewById(R.id.item_name);
        tvItemName.setIconText(item.getIcon(), item.getIconColor(), 0, item.getLongName(listAdapter.getContext()));
        tvItemName.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public void setupChildViewItem(BZExpandableListAdapter listAdapter, int idRowView, View rowView, BZNamedObject item, int groupPosition, int childPosition) {
        IconTextView tvItemName = (IconTextView) rowView.findViewById(R.id.item_name);
        tvItemName.setIconText(item.getIcon(), item.getIconColor(), 0, item.getLongName(listAdapter.getContext()));
        tvItemName.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        CheckBox item_checked = (CheckBox) rowView.findViewById(R.id.item_checked);
        // Child layouts without a checkbox skip this block. Otherwise the box stores the item as
        // its tag, shows the item's check state, and receives the adapter's shared listener.
        if (item_checked != null) {
            item_checked.setTag(item);
            item_checked.setChecked(item.getChecked());
            item_checked.setOnCheckedChangeListener(listAdapter.getCheckBoxOnCheckedChangeListener());
        }
    }

}
