/*
 * Binds a profile field holding a BZNamedObject to a MultiSpinner. It switches between single and
 * multiple selection depending on whether the active profile marks the key as a multi-object
 * field. The object is fetched from the profile when the initial value is set and configured into
 * the spinner at bind time. The selection listeners then change it in place and save only this key
 * through saveProfile.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

public class MultiSpinnerProfilePreference extends ProfilePreference {
	private MultiSpinner mObjectView;
	/**
	 * Object returned by the active profile for this key; the listeners change it directly and
	 * then call saveProfile, with no setFieldValue call in between.
	 */
	private BZNamedObject mValue;

	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize(){
		setLayoutResource(R.layout.preference_layout_linear);
		setWidgetLayoutResource(R.layout.preference_object);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as an integer, falling back to 0; it reaches getProfileObject,
		// which does not use it.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {		
		mValue = getProfileObject((Integer)defaultValue);
	}
	
	@Override
	public void performClick(){
		if(mObjectView!=null){
			mObjectView.performClick();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);		
        mObjectView = (MultiSpinner) view.findViewById(R.id.preference_item);  
        // When the profile has no object for this key, the spinner is left unconfigured and no
        // listeners are attached.
        if(mValue!=null){
    		if(getActiveProfile().isMultiObjectField(getKey())) { //if field is array
    			mObjectView.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_MULTIPLY);
                // In multi mode the IDs are loaded from the database first, so the length and
                // amount limits and the checked IDs read next come from loaded data.
                mValue.selectIDs(getDatabaseHelper());
            	mObjectView.setMaxItemsLength(mValue.getMaxAccumulatedLength());
                mObjectView.setMaxItemsAmount(mValue.getMaxAccumulatedAmount());
    			mObjectView.setCheckedIDs(mValue.getIDs());
    		}else {
                mObjectView.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
                // The name is loaded only when an ID is set and the object has not yet been read
                // from the database, so repeated binds don't query again; an ID of 0 or below
                // stays unloaded.
                if(mValue.getID()>0 && !mValue.getSelectedFromDB()){
                	mValue.selectAsNamedObject(getDatabaseHelper(), mValue.getID());
                }
                mObjectView.setSelectedID(mValue.getID());
    		}

            mObjectView.setText(mValue);
            mObjectView.setListClassName(mValue.getListClassName());
       
            mObjectView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View itemView,int position, long id) {
        			// Picking the item that is already selected skips both the reload and the
        			// save.
        			if(mValue.getID() != id){
            			mValue.selectAsNamedObject(getDatabaseHelper(),id);
            			saveProfile();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) {}
        	});
            
            mObjectView.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
				
				@Override
				public void onItemsSelected(MultiSpinner view, View source, String idsValue) {
					// idsValue is the spinner's ID list; the displayed text becomes the object's
					// name, so the row and the stored profile show the same summary.
					mValue.setIDs(idsValue);
					mValue.setName(view.getText().toString());
					saveProfile();					
				}
			});
            
			mObjectView.setMultiSpinnerListener(mValue.getMultiSpinnerListener());
        }
	}
}
