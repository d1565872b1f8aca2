/*
 * A text field that opens a full-window dialog for editing a filter set and shows that set's name
 * once the user confirms. Tapping it hides the keyboard and builds the editor rows from a
 * BZFiltersAdapter in "edit" mode over the current BZFilters. The dialog is then shown. Pressing
 * OK refreshes the caption from the stored filters and notifies the ready-listener. setFilter and
 * setShowCaptionInside decide the text shown, with or without a "Filter: " style prefix.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AlertDialogLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFiltersAdapter;
import bme.database.filter.BZFilters;

public class FiltersSpinner extends TextViewSpinner {
    private PopupWindow mPopupWindow;
    private BZFilters mFilters;
    private FiltersSpinnerOnReadyListener mFiltersSpinnerOnReadyListener;
    private boolean mShowCaptionInside;

    public FiltersSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
        // Shows the plain caption until a filter is set.
        setText(R.string.menu_filter);
    }

    private void initializeListeners() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
    }

    private void initialize() {
        if (mPopupWindow == null || getRootContext() != getContext())
            mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
    }


    /**
     * Every row is built up front into a LinearLayout: for each adapter position an optional
     * section header is added, then the item view, so N positions give between N and 2N child
     * views.
     */
    public static View getContentView(Context context, BZFilters filters) {
        BZFiltersAdapter filtersAdapter = new BZFiltersAdapter(context, filters, "edit", null, null);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View curContentView = layoutInflater.inflate(R.layout.filterseditor_linear, null);
        LinearLayout linearLayout = (LinearLayout) curContentView.findViewById(R.id.linearLayout);

        View convertView = null;
        for (int i = 0; i < filtersAdapter.getCount(); i++) {
            // A null section view means no header for that position, so only the item view is
            // added.
            convertView = filtersAdapter.getSectionView(i, null, linearLayout);
            if(convertView != null)
                linearLayout.addView(convertView);
            linearLayout.addView(filtersAdapter.getView(i, null, linearLayout));
        }
        return curContentView;
    }

    private void showPopup(final View parent, final int xoff, final int yoff) {
        hideKeyboard(getRootContext(), parent);

        View curContentView = getContentView(getRootContext(), mFilters);
        AlertDialog.Builder builder = new AlertDialog.Builder(getRootContext());
        builder.setTitle(R.string.menu_filter);
        builder.setView(curContentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is refreshed only on OK; there is no cancel button, so closing the
                // dialog any other way leaves the text and listener untouched.
                setFiltersText();

                dialog.dismiss();
                if(mFiltersSpinnerOnReadyListener != null)
                    mFiltersSpinnerOnReadyListener.onReady(FiltersSpinner.this);
            }
        });

        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
        // The soft-input mode is set after show(), so the dialog window resizes when the keyboard
        // opens over the editor rows.
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // stretch the dialog to the full window
        AlertDialogLayout layout = (AlertDialogLayout) mAlertDialog.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
        // If the panel is not found, the dialog keeps its default size.
        if(layout!= null) {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(param);
            mAlertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Four cases: no filters gives the caption or an empty string; filters named "Food" give
     * "<caption>: Food" when showing the caption inside, or just "Food" otherwise.
     */
    private void setFiltersText() {
        if (mFilters == null) {
            if(mShowCaptionInside)
                setText(R.string.menu_filter);
            else
                setText("");
        } else {
            if(mShowCaptionInside)
                setText(getRootContext().getResources().getText(R.string.menu_filter) + ": " + mFilters.getName());
            else
                setText(mFilters.getName());
        }
    }


    public void setFilter(BZFilters filters) {
        mFilters = filters;
        setFiltersText();
    }

    public BZFilters getFilter() {
        return mFilters;
    }

    public void setFiltersSpinnerOnReadyListener(FiltersSpinnerOnReadyListener filtersSpinnerOnReadyListener) {
        mFiltersSpinnerOnReadyListener = filtersSpinnerOnReadyListener;
    }

    /**
     * Takes effect only the next time the text is rebuilt, by setFilter or by OK in the dialog.
     */
    public void setShowCaptionInside(boolean showCaptionInside) {
        mShowCaptionInside = showCaptionInside;
    }

    public interface FiltersSpinnerOnReadyListener {
        void onReady(FiltersSpinner spinner);
    }
}
