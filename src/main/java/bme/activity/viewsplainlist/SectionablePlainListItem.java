package bme.activity.viewsplainlist;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

/**
 * Plain list row that belongs to a named section. The section caption is shown above the first row
 * of each run of rows with the same section name.
 */
public abstract class SectionablePlainListItem extends PlainListItem {
    private String mSectionName;

    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }

    protected String formatSectionName(Context context) {
        return getSectionName();
    }

    /**
     * Shows the caption in item_section_name when showSection is set, this row has a section and
     * the previous row (null for the first row) has another one; hides it otherwise.
     */
    protected void setupSectionView(Context context, View view, SectionablePlainListItem previousItem, boolean showSection) {
        IconTextView sectionNameView = (IconTextView) view.findViewById(R.id.item_section_name);
        if (sectionNameView != null) {
            String sectionName = getSectionName();
            boolean hasSection = sectionName != null && !sectionName.isEmpty();
            if (showSection && hasSection
                    && (previousItem == null || !sectionName.equals(previousItem.getSectionName()))) {
                sectionNameView.setText(formatSectionName(context));
                sectionNameView.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
                sectionNameView.setVisibility(View.VISIBLE);
            } else {
                sectionNameView.setVisibility(View.GONE);
            }
        }
    }
}
