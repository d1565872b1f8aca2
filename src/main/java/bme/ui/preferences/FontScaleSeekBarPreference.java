/*
 * A seek bar preference limited to the range 75 to 125 that calls BZConfiguration.setFontScale
 * each time a value is persisted.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v7.preference.SeekBarPreference;
import android.util.AttributeSet;

import bme.utils.android.BZConfiguration;

public class FontScaleSeekBarPreference extends SeekBarPreference {
    public FontScaleSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setMin(75);
        setMax(125);
        // The arrow keys move the bar by 5, so stepping from 75 to 125 takes ten steps.
        setSeekBarIncrement(5);
    }

    @Override
    protected boolean persistInt(int value) {
        // The value is stored first, so setFontScale runs after the new value is saved. It runs
        // even when persisting fails, and the caller still receives the save result.
        boolean result = super.persistInt(value);
        BZConfiguration.setFontScale(getContext(), true);
        return result;
    }
}
