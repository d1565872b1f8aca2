package bme.ui.flexibleadapter;

import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * View holder of expandable rows: a named row with an optional expand/collapse button
 * (item_action_button, null when the row layout has none).
 */
public class BZExpandableViewHolder extends BZNamedViewHolder {
    public ImageButton mActionButton;

    public BZExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        mActionButton = (ImageButton) view.findViewById(R.id.item_action_button);
    }
}
