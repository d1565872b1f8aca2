/*
 * Shows an ObjectFieldsView for a BZObject in a single-page dialog built by PagerDialogPreference
 * and stores its state as a JSON array string. The key given in XML names the object through
 * BZObject.getInstance and is then replaced by the object's field-preferences key, which is where
 * the string is persisted. Each opening builds a fresh view filled from the stored string, and OK
 * writes the view's JSON back.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

import bme.activity.views.ObjectFieldsView;
import bme.activity.viewsbase.PagerView;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;

import org.json.JSONArray;

public class ObjectFieldsPreference extends PagerDialogPreference {
	
	private ObjectFieldsView mFieldsView;
	private BZObject mObject;
	private String mValue;	

	public ObjectFieldsPreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public ObjectFieldsPreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public ObjectFieldsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ObjectFieldsPreference(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize(){
		// Runs during construction, while getKey still returns the XML key; the object must be
		// resolved from it before setKey replaces it.
		mObject = BZObject.getInstance(getKey());		
		setKey(mObject.getFieldPreferencesKey());
	}
	
	@Override
	protected void createViews(ArrayList<PagerView> aViews) {
		mFieldsView = new ObjectFieldsView(getContext());
		mFieldsView.instantiateAdapter(mObject);
		// A null or empty stored string leaves the view in the state set up by instantiateAdapter.
		if(mValue!=null && !mValue.isEmpty()){
			mFieldsView.fromJSONString(mValue);
		}
		aViews.add(mFieldsView);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// The persisted string is read in both branches, so the XML default is never used.
			mValue = getPersistedString("");
        } else {
        	mValue = getPersistedString("");
        }
	}

	@Override
	protected int getDialogResource(){
		// Uses the layout without tabs because only one page is added.
		return R.layout.viewpager_layout_dialog_no_tabs;
	}
	
	@Override
	protected void setupDialogBuilder(AlertDialog.Builder builder) {
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONArray fieldsArray = mFieldsView.toJSONArray();
				// When toJSONArray yields null, nothing is stored and the previous value stays.
				if(fieldsArray!=null){
					mValue = fieldsArray.toString();
					persistString(mValue);
				}
			}
		});
	}
}
