/*
 * Shows a two-option switch on top of an expandable pager list. Each radio button is labelled from
 * its stored text resource id. A click hands that same id to the adapter as its mode and then
 * starts an asynchronous refresh that uses the bottom sheet progress bar. Both ids must be set
 * through the setters before the content view is set up, because they are read only at that point.
 */
package bme.activity.viewsmisc;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import biz.velrilix.budgetlib.R;

import bme.activity.viewslist.ExpandablePagerView;

public class SwitchablePagerView extends ExpandablePagerView {
    private int mTextResourceId1;
    private int mTextResourceId2;
    private RadioButton mSwitchOption1;
    private RadioButton mSwitchOption2;

    public SwitchablePagerView(Context context) {
        super(context);

    }

    @Override
    protected void setupContentView(final View contentView) {
        super.setupContentView(contentView);
        mSwitchOption1 = (RadioButton) contentView.findViewById(R.id.option1);
        // The label comes from mTextResourceId1 at setup time, so changing the id afterwards does
        // not relabel the button.
        mSwitchOption1.setText(mTextResourceId1);
        mSwitchOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text resource id doubles as the mode key, so the adapter's mode values must
                // match the ids passed to the setters.
                getAdapter().setMode(mTextResourceId1);
                // The progress bar is looked up from the content view on every click and passed to
                // the refresh so it can show progress while data loads.
                ProgressBar progressBar = (ProgressBar) contentView
                        .findViewById(R.id
                                .bottom_sheet_progress_bar);
                getAdapter().refreshDataAsync(progressBar);
            }
        });
        mSwitchOption2 = (RadioButton) contentView.findViewById(R.id.option2);
        mSwitchOption2.setText(mTextResourceId2);
        mSwitchOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the first option: the second label's resource id becomes the mode
                // before the refresh runs.
                getAdapter().setMode(mTextResourceId2);
                ProgressBar progressBar = (ProgressBar) contentView
                        .findViewById(R.id
                                .bottom_sheet_progress_bar);
                getAdapter().refreshDataAsync(progressBar);

            }
        });
    }

    public int getTextResourceId1() {
        return mTextResourceId1;
    }

    public void setTextResourceId1(int mTextResourceId1) {
        this.mTextResourceId1 = mTextResourceId1;
    }

    public int getTextResourceId2() {
        return mTextResourceId2;
    }

    public void setTextResourceId2(int mTextResourceId2) {
        this.mTextResourceId2 = mTextResourceId2;
    }

    @Override
    protected int getContentResource(Context context) {
        // This layout must contain option1, option2 and bottom_sheet_progress_bar, because
        // setupContentView and the click handlers cast and use them without null checks.
        return R.layout.expandable_list_view_switch;
    }
}
