/*
 * Shows a profile field holding a BZNamedObject in an AutoCompleteObjectView. The object comes
 * from the active profile when the initial value is set. At bind it is loaded by ID from the
 * database if it has not been read yet, then handed to the view.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.textview.AutoCompleteObjectView;

public class ObjectProfilePreference extends ProfilePreference {
	private AutoCompleteObjectView mObjectView;
	private BZNamedObject mValue;

	public ObjectProfilePreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public ObjectProfilePreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public ObjectProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ObjectProfilePreference(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize(){
		setLayoutResource(R.layout.preference_layout_linear);
		setWidgetLayoutResource(R.layout.preference_object);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {		
		// defaultValue is the integer from onGetDefaultValue (0 if absent), but getProfileObject
		// does not use it.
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
        mObjectView = (AutoCompleteObjectView) view.findViewById(R.id.preference_item);      
        // If the profile has no object for this key, the view is left as inflated.
        if(mValue!=null){
           // Loads only when the ID is positive and the object has not yet been read from the
           // database, so repeated binds don't query again.
           if(mValue.getID()>0 && !mValue.getSelectedFromDB()){
              mValue.selectAsNamedObject(getDatabaseHelper(),mValue.getID());
           }
           mObjectView.setObject(mValue);
        }
	}
}
