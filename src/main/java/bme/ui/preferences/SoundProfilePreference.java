/*
 * Shows a ringtone picker inside a preference row and keeps the chosen media path in the profile
 * string. The value is read from getProfileString when the initial value is set, or at the first
 * bind if that has not happened yet. Each bind gives the value to the spinner and adds a listener
 * that writes any new choice straight back with setProfileString. An optional clear button sets
 * the value to an empty string in both places. Clicking the preference passes the click on to the
 * spinner once a view has been bound.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.RingtoneSpinner;
import bme.utils.android.BZTheme;

public class SoundProfilePreference extends ProfilePreference {
    /**
     * Set only in onBindViewHolder, so it stays null until the row is first bound.
     */
    private RingtoneSpinner mRingtoneSpinner;
    /**
     * Cached media path: null means not loaded yet, and an empty string means the sound was
     * cleared.
     */
    private String mValue;

    public SoundProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public SoundProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public SoundProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SoundProfilePreference(Context context) {
        super(context);
        initialize();
    }

    /**
     * Every constructor calls this, so the row and widget layouts are the same whichever
     * constructor inflation uses.
     */
    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_sound);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue and defaultValue are ignored, because the value always comes from the
        // profile.
        this.mValue = getProfileString();
    }

    @Override
    public void performClick() {
        // Before the first bind there is no spinner, so the click is dropped.
        if (mRingtoneSpinner != null) {
            mRingtoneSpinner.performClick();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.mRingtoneSpinner = (RingtoneSpinner)holder.findViewById(R.id.preference_item);
        // Covers a bind that happens before onSetInitialValue has loaded the value.
        if (this.mValue == null) {
            this.mValue = getProfileString();
        }
        this.mRingtoneSpinner.setMediaPath(this.mValue);
        this.mRingtoneSpinner.setOnItemsSelectedListener(new RingtoneSpinner.RingtoneSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, String object) {
                mValue = object;
                // The profile is written on every selection, so no separate save step is needed.
                setProfileString(mValue);
            }
        });

        ImageView imageView = (ImageView) holder.findViewById(R.id.preference_button_clear);
        // The clear button is optional in the widget layout, so its absence is tolerated.
        if (imageView != null) {
            BZTheme.setImage(imageView, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mValue = "";
                    // The spinner is reset directly so that the path it shows matches the cleared
                    // value.
                    mRingtoneSpinner.setMediaPath("");
                    setProfileString(mValue);
                }
            });
        }
    }
}
