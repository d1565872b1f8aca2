package bme.ui.changes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lines shown by a changes adapter, one list row each.
 */
public class ChangesItems extends ArrayList<String> {

    /**
     * Appends every string of the string-array resource.
     */
    public void loadStringArray(Context context, int arrayResId) {
        addAll(Arrays.asList(context.getResources().getStringArray(arrayResId)));
    }
}
