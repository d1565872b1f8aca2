/*
 * Shows an integer setting in a DecimalSpinner inside the preference widget and stores it as an
 * int in the standard preference storage. The value is restored, or taken from the XML default, in
 * onSetInitialValue, handed to the spinner at each bind, and persisted when the spinner's ready
 * callback fires.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.DecimalSpinner;

public class NumericPreference extends Preference {
	
	private DecimalSpinner mDecimalSpinner;
	/**
	 * Starts at 0, so a bind that happens before onSetInitialValue still has a number to show.
	 */
	private Integer mValue = Integer.valueOf(0);
	
	public NumericPreference(Context context) {
		super(context);
		initialize();
	}

	public NumericPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NumericPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public NumericPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	private void initialize(){
		setWidgetLayoutResource(R.layout.preference_numeric);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// A missing default, such as no defaultValue attribute, becomes 0; otherwise the Integer
		// from onGetDefaultValue is unboxed.
		int mDefValue = (defaultValue==null)?0:(Integer)defaultValue;
		if (restorePersistedValue) {
			// Restores the stored int, and uses the default only if nothing is persisted under the
			// key.
			mValue = getPersistedInt(mDefValue);
        } else {
        	mValue = mDefValue;
        }
	}

	@Override
	public void performClick() {
		if(mDecimalSpinner!=null){
			mDecimalSpinner.performClick();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		mDecimalSpinner = (DecimalSpinner) view.findViewById(R.id.preference_item);
		mDecimalSpinner.setVibration(AppPreferences.getCalculatorVibration(getContext()));
		mDecimalSpinner.setInteger(mValue);
		mDecimalSpinner.setOnReadyListener(new DecimalSpinner.DecimalSpinnerOnReadyListener() {					
			@Override
			public CharSequence beforeInitializeSymbol(CharSequence value) {
				return value;
			}			
			@Override
			public String beforeApplySymbol(String value) {
				return value;
			}			
			@Override
			public void onReady(DecimalSpinner view) {
				// The cache is updated along with storage so that a rebind shows the committed
				// number.
				mValue = view.getInteger();
				persistInt(view.getInteger());
			}
		});		
	}

}
