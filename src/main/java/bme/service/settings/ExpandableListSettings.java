/*
 * Remembers which groups of an expandable list are expanded by storing their ids as a
 * comma-separated string under the key mExpandedIds, in a private SharedPreferences file named by
 * mSettingsName. Call read before either expand method so that the id list and mHasNoIds match the
 * stored state. addExpandedId and removeExpandedId change only the in-memory list until save
 * writes it back. setSettingsName switches the preference file and should come before read or
 * save.
 */
package bme.service.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ExpandableListView;

import bme.database.adapters.IExpandableAdapter;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

import java.util.ArrayList;

public class ExpandableListSettings {
	/**
	 * Used when the constructor is given a null name.
	 */
	private static String DEFAULT_SETTINGS_NAME = "ExpandableList";
	
	private String mSettingsName;

	ArrayList<Long> mExpandableIds;
	/**
	 * True only when no mExpandedIds entry exists. This separates a list that was never saved from
	 * one saved with no ids, and the flag starts false until read runs.
	 */
	private boolean mHasNoIds;
		
	public ExpandableListSettings(String settingsName){
		if (settingsName == null){
			mSettingsName = DEFAULT_SETTINGS_NAME;	
		} else {
			mSettingsName = settingsName;
		}
							
		mExpandableIds = new ArrayList<Long>();
	}
	
	public void read(Context context){

		SharedPreferences mSharedPreferences = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
		
		// A stored empty string counts as saved ids, leaving the list empty, so expand with an
		// adapter would then collapse every group.
		if (mSharedPreferences.contains("mExpandedIds")){
			String expandable_items = mSharedPreferences.getString("mExpandedIds", "");

			try {
				// A malformed entry stops parsing but is caught; ids parsed before it stay in the
				// list.
				splitExpandableIds(expandable_items);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mHasNoIds = false;
		} else {
			mHasNoIds = true;
		}
		
	}

	private void splitExpandableIds(String expandableIdFromPreferences){
		mExpandableIds.clear();
		long new_expanded_id;
		
		if(expandableIdFromPreferences == null || expandableIdFromPreferences.isEmpty()) return;
		
		String[] expanded_ids = expandableIdFromPreferences.split(",");
		
		for(String expanded_id : expanded_ids){
			// The id 0 is skipped and duplicates are dropped; for example, 5,0,7,5 becomes [5, 7].
			if("0".equals(expanded_id)) continue;
			
			new_expanded_id = Long.valueOf(expanded_id);
			
			if(!mExpandableIds.contains(new_expanded_id)){
				mExpandableIds.add(new_expanded_id);
			}
		}
	}

	private String getStringOfExpandableIds(){
		StringBuilder sb = new StringBuilder();
		
		for (Long id : mExpandableIds){
			// A comma is written only between ids, so [5, 7] is saved as 5,7.
			if(sb.length() > 0) sb.append(",");
			
			sb.append(id);
		}
		
		return sb.toString();
	}


	public void addExpandedId(long expandedId) {
		
		if(!mExpandableIds.contains(expandedId)){
			mExpandableIds.add(expandedId);
		}
	}

	public void removeExpandedId(long expandedId) {
		// The long argument is boxed to Long, so this removes by value rather than by index. An
		// absent id is ignored.
		mExpandableIds.remove(expandedId);
	}

	public void save(Context context) {
		
		String expandable_items = getStringOfExpandableIds();
		
		SharedPreferences settings = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
    	
		SharedPreferences.Editor editor = settings.edit();

    	editor.putString("mExpandedIds", expandable_items);
    	editor.commit();		
	}	
	
	public void expand(IExpandableAdapter expandableAdapter, BZObjects objects){
		// When nothing was ever stored, groups are left as they are; otherwise every group whose
		// id is not remembered is collapsed.
		if(!mHasNoIds){
			for (final BZObject object : objects.getObjects()) {
				if (!mExpandableIds.contains(object.getID())) {
					expandableAdapter.collapseGroup(object);
				}
			}
				
		}
	}
	
	public void expand(ExpandableListView expandableListView, BZObjects objects){
		boolean hasExpanded = false;
		int position;
		
		for (Long id : mExpandableIds) {
			position = objects.getPositionByID(id);
					
			if (position >= 0) {
				expandableListView.expandGroup(position);
				
				hasExpanded = true;
			}
		}
		
		// If no remembered id matched a group and the list has exactly one group, that group is
		// expanded.
		if(!hasExpanded){
			if(objects.getCount() == 1){
				expandableListView.expandGroup(0);
			}
		}
	}
	
	public void setSettingsName(String newName, long id){
		// For example, List with id 12 becomes List_12.
		mSettingsName = newName.concat("_").concat(String.valueOf(id));
	}
}
