/*
 * Opens ObjectEditorActivity on click and forwards every extra from the intent attached to this
 * preference.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.ObjectEditorActivity;

public class ObjectEditorActivityPreference extends Preference {
	
	public ObjectEditorActivityPreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public ObjectEditorActivityPreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public ObjectEditorActivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ObjectEditorActivityPreference(Context context) {
		super(context);
		initialize();
	}
	
	@Override
	public void performClick() {
		Intent intent = getIntent();
	    Intent newIntent = new Intent(getContext(), ObjectEditorActivity.class);
	    newIntent.putExtras(intent);
	    // Re-puts objectID as a long under the same key. getIntExtra returns 0 when the extra is
	    // missing or stored as another type, so an int extra 7 becomes 7L and a missing one
	    // becomes 0L.
	    newIntent.putExtra("objectID", (long) newIntent.getIntExtra("objectID", 0));      
	    getContext().startActivity(newIntent);
	}

	private void initialize(){
		
	}
}
