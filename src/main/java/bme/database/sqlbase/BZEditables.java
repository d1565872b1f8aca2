/*
 * Binds named objects into list rows and into group and child rows of an expandable list by
 * writing each object's name into the row's item_name text view. It also supplies the layout
 * resources for those rows and hooks for options menus. Capability flags report that by default
 * items are not read-only, have no details, and may be deleted and mass-edited.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZObjectsAdapter;

public class BZEditables {
	
	
	public void setupListViewItem(BZObjectsAdapter aListAdapter, int aParentPosition, View aItemView, int aPosition, BZNamedObject aEditableObject) {
		TextView vItemName = ((TextView)aItemView.findViewById(R.id.item_name));
		// The row position is stored as the name view's tag so code holding only the view can
		// recover the position.
		vItemName.setTag(Integer.valueOf(aPosition));
		vItemName.setText(aEditableObject.getName());
	}
	
	public void setupGroupViewItem(BZExpandableListAdapter aExpandableListAdapter, int aGroupPosition, View aItemView, BZNamedObject aGroupObject, int aGroupIndex) {
		TextView vGroupName = ((TextView)aItemView.findViewById(R.id.item_name));
		vGroupName.setText(aGroupObject.getName());
	}

	public void setupChildViewItem(BZExpandableListAdapter aExpandableListAdapter, int aChildPosition, View aItemView, BZNamedObject aChildObject, int aParentPosition, int aParentIndex) {
		TextView vParentName = ((TextView)aItemView.findViewById(R.id.item_name));
		vParentName.setText(aChildObject.getName());
	}
	
	public int getListViewItemResource() {
		return R.layout.namedobjects_item;
	}
	
	/**
	 * Groups use their own layout, while child rows reuse the flat list's item layout.
	 */
	public int getGroupViewItemResource() {
		return R.layout.namedobjects_item_group;
	}
	
	public int getChildViewItemResource () {
		return R.layout.namedobjects_item;
	}
	
	public void onCreateOptionsMenu(Context aContext, Menu aMenu, int aLastPosition) {
	}
	
	public boolean onOptionsItemSelected(Context aContext, MenuItem item) {
		return false;
	}

	/**
	 * Returns whatever findViewById finds for item_checked, so it is null for a layout without
	 * that view.
	 */
	public CheckBox getListViewCheckBox(View aView) {
		return ((CheckBox)aView.findViewById(R.id.item_checked));
	}

	public boolean getHasDetails() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}
	
	public boolean isDeletable() {
		return true;
	}
	
	public boolean isMassEditable() {
		return true;
	}

	
}
