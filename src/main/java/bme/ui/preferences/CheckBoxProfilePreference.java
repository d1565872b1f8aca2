/*
 * Shows a profile-backed boolean as a checkbox in the preference row and keeps the current value
 * in mValue. The value is loaded in onSetInitialValue and pushed into the checkbox on each bind.
 * Each toggle updates mValue, stores it through setProfileBoolean and refreshes the dependent
 * preferences.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import biz.velrilix.budgetlib.R;

public class CheckBoxProfilePreference extends ProfilePreference {
    private CheckBox mCheckBox;
    private Boolean mValue;

    public CheckBoxProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public CheckBoxProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CheckBoxProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CheckBoxProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setWidgetLayoutResource(R.layout.preference_boolean);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute yields false.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // restorePersistedValue is ignored; the XML default is passed to getProfileBoolean on
        // every initialisation.
        mValue = getProfileBoolean((Boolean)defaultValue);
    }

    @Override
    public void performClick() {
        // A click on the row toggles the checkbox, which runs the listener below; before the first
        // bind there is no checkbox and the click does nothing.
        if (mCheckBox != null)
            mCheckBox.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mCheckBox = (CheckBox)holder.findViewById(R.id.preference_item);
        // The state is set before the new listener is attached, so this listener does not write
        // the loaded value straight back.
        mCheckBox.setChecked(mValue);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValue = isChecked;
                setProfileBoolean(isChecked);
                notifyDependencyChange(shouldDisableDependents());
            }
        });
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents are disabled when the parent rule says so, or when the value is unchecked or
        // not loaded yet.
        return super.shouldDisableDependents() || (mValue == null || !mValue);
    }
}
