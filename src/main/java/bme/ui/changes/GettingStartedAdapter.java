/*
 * Lists the getting-started strings from R.array.getting_started. Each row shows an icon glyph
 * chosen by its position, tinted with one purple color read in the constructor.
 */
package bme.ui.changes;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.view.IconTextView;

/**
 * Adapter for "getting started" window.
 */
public class GettingStartedAdapter extends BaseChangesAdapter {

    // icon font glyphs
    private static String DEFAULT_ICON = "\uf069";
    private static String[] ICONS = {
            "\uf046",
            "\uf09d",
            "\uf0b1",
            "\uf204",
            "\uf003",
            "\uf05a",
            "\uf044",
            "\uf059",
    };

    private int mIconColor;

    /**
     * Constructor
     *
     * @param context - context
     */
    public GettingStartedAdapter(Context context) {
        super(context);

        mIconColor = getContext().getResources().getColor(R.color.holo_purple_light);
    }

    /**
     * ICONS has eight entries, so positions 0 to 7 get their own glyph, and position 8 or later
     * gets DEFAULT_ICON.
     */
    private String getIcon(int position) {
        return position < ICONS.length ? ICONS[position] : DEFAULT_ICON;
    }

    @Override
    protected void loadStrings(Context context, ChangesItems changesItems) {
        changesItems.loadStringArray(context, R.array.getting_started);
    }

    @Override
    protected void setupView(View view, int position) {
        // The item is cast to String, matching the string array loaded in loadStrings.
        String text = (String) getItem(position);

        IconTextView iconTextView = (IconTextView) view.findViewById(R.id.name);
        iconTextView.setIconText(getIcon(position), mIconColor, 0, text);
    }
}
