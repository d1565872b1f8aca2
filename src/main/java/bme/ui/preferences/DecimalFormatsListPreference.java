/*
 * A ListPreference whose choices are set in code after the base constructor runs, so any entries
 * given in XML attributes are replaced.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class DecimalFormatsListPreference extends ListPreference {
    public DecimalFormatsListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context) {
        super(context);
        initEntries();
    }

    /**
     * Every constructor ends here. Entries and entry values share one array, so the stored value
     * is exactly the label picked, Test1 or Test2.
     */
    private void initEntries() {
        CharSequence[] entryValues = { "Test1", "Test2" };
        this.setEntries(entryValues);
        this.setEntryValues(entryValues);
    }
}
