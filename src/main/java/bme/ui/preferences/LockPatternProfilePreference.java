/*
 * Lets a profile field hold a lock-pattern string chosen through a LockPatternSpinner placed in
 * the preference row. The value is read from the active profile when the initial value is set and
 * pushed into the spinner at each bind. It is written back to the profile whenever the spinner
 * reports a selection or the clear button is tapped.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.LockPatternSpinner;
import bme.utils.android.BZTheme;

public class LockPatternProfilePreference extends ProfilePreference {

	private LockPatternSpinner mLockPatternSpinner;
	/**
	 * Current pattern string, kept in step with the profile field; it is empty when cleared or
	 * unset, because getProfileString turns a null field into "".
	 */
	private String mValue;
	
	public LockPatternProfilePreference(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public LockPatternProfilePreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public LockPatternProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	    initialize();
	}

	public LockPatternProfilePreference(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		setLayoutResource(R.layout.preference_layout_linear);
		setWidgetLayoutResource(R.layout.preference_lockpattern);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// Both framework arguments are ignored: the value comes from the active profile, not from
		// SharedPreferences or the XML default.
		mValue = getProfileString();
	}

	@Override
	public void performClick() {
		// The spinner reference exists only after the first bind, so a click before that does
		// nothing.
		if(mLockPatternSpinner!=null){
			mLockPatternSpinner.performClick();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		mLockPatternSpinner = (LockPatternSpinner) view.findViewById(R.id.preference_item);
		mLockPatternSpinner.setLockPattern(mValue,false);
		mLockPatternSpinner.setOnSelectedListener(new LockPatternSpinner.LockPatternSpinnerOnSelectedListener() {
			
			@Override
			public void onSelected(View view, String lockPattern) {
				// Updating the cached value as well lets a later rebind show the new pattern
				// without reading the profile again.
				mValue = lockPattern;
				setProfileString(mValue);
			}
			
			@Override
			public Context onGetContext() {
				return getContext();
			}
		});
		
		ImageView clear = (ImageView) view.findViewById(R.id.preference_button_clear);		
		// The clear button is optional in the widget layout; without it the row offers no way to
		// clear.
		if(clear!=null){
			BZTheme.setImage(clear,getContext(),R.attr.ic_action_content_clear,R.drawable.ic_action_content_clear);
			clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing stores an empty string rather than null, which matches what
					// getProfileString returns for an unset field.
					mValue = "";
					mLockPatternSpinner.setLockPattern(mValue,true);
					setProfileString(mValue);
				}
			});
		}		
	}
}
