/*
 * Lists permanent transactions in an expandable list with a bottom sheet holding a filters spinner
 * and an actual/planned radio pair, plus a floating button that opens the object editor for a new
 * transaction. The mode lives in the adapter's "mPlanned" filter. Radio clicks write it through
 * setMode and refresh, and updateModeButtons reads it back so the radios mirror the filter. The
 * first data load runs asynchronously once the filters spinner reports it is ready, and the layout
 * itself is chosen from the interface preference.
 */
package bme.activity.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

public class PermanentTransactionsView extends ExpandablePagerView {
    private RadioButton mActualRadio;
    private RadioButton mPlannedRadio;

    public PermanentTransactionsView(Context context) {
        super(context);
    }

    @Override
    protected int getContentResource(Context context) {
        // A preference value of exactly "1" selects the first layout; any other string selects the
        // v2 layout.
        if (BZAppPreferences.getInterface(context).equals("1")) {
            return R.layout.expandable_list_view_bottomsheet_fab_radio_plan;
        }  else {
            return R.layout.expandable_list_view_bottomsheet_fab_radio_plan_v2;
        }
    }

    @Override
    protected void setupContentView(final View contentView) {
        super.setupContentView(contentView);

        final ImageButton bottomSheetCaption = (ImageButton)contentView.findViewById(R.id.bottom_sheet_captiom);

        if (bottomSheetCaption != null) {
            BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward,
                    R.drawable.ic_action_arrow_upward);
        }

        final LinearLayout bottomSheet = (LinearLayout)contentView.findViewById(R.id.layout_bottom_sheet);

        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheet.setClickable(true);
            // Starts collapsed, which matches the up arrow already set on the caption above.
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Only the two settled states swap the arrow, up when collapsed and down when
                    // expanded; dragging and settling states leave the icon as it is.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward,
                                        R.drawable.ic_action_arrow_upward);
                            }
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward,
                                        R.drawable.ic_action_arrow_downward);
                            }
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between expanded and collapsed; a tap while the sheet is dragging,
                    // settling or hidden does nothing, since neither branch matches.
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });

            LinearLayout bottomSheetHeader = (LinearLayout)contentView.findViewById(R.id.layout_bottom_sheet_header);

            // The header toggles the sheet by the same rule as the caption button, so a tap
            // anywhere on it opens or closes the sheet.
            bottomSheetHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });

        }

        FloatingActionButton actionButton = (FloatingActionButton)contentView.findViewById(R.id.floating_action_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTransaction(getContext());
            }
        });

        View listView = contentView.findViewById(android.R.id.list);

        ViewsHelper.setActionButtonHideBehaviour(getContext(), listView, actionButton);
        ViewsHelper.setActionButtonColor(actionButton);
        ViewsHelper.setActionButtonAppearanceBehaviour(actionButton);

        FiltersSpinner filtersSpinner = (FiltersSpinner)contentView.findViewById(R.id.reportFilters);

        filtersSpinner.setShowCaptionInside(true);
        filtersSpinner.setFilter(getAdapter().getFilters());

        // The first data load waits for the spinner to be ready, then runs asynchronously with the
        // sheet's progress bar and brings the radios in line with the filter state.
        filtersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner filtersSpinner) {
                ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);

                getAdapter().refreshDataAsync(progressBar);
                updateModeButtons();
            }
        });

        mActualRadio = (RadioButton)contentView.findViewById(R.id.radio_set_actual_filter);
        mActualRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False selects actual transactions; the filter is changed first so that
                // refreshData loads with the new mode.
                setMode(false);
                refreshData();
            }
        });
        mPlannedRadio = (RadioButton)contentView.findViewById(R.id.radio_set_plan_filter);
        mPlannedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(true);
                refreshData();
            }
        });

        // Sets the radios right away from the current filter, before any data arrives; onReady
        // repeats this once the spinner is ready.
        updateModeButtons();
    }

    /**
     * Exactly one radio ends up checked, because planned mirrors the mode and actual takes its
     * negation.
     */
    private void updateModeButtons() {
        boolean planned = getPlannedMode();

        if (mPlannedRadio != null) {
            mPlannedRadio.setChecked(planned);
        }

        if (mActualRadio != null) {
            mActualRadio.setChecked(!planned);
        }

    }

    /**
     * The view is in planned mode only when the "mPlanned" filter exists, is active and holds
     * true; a missing or inactive filter counts as actual. The value is cast to Boolean, which
     * matches what setMode stores.
     */
    private boolean getPlannedMode() {
        BZFilter filter = getAdapter().getFilters().getFilter("mPlanned");

        if (filter != null && filter.getActive()) {
            return (Boolean)filter.getValue();
        } else {
            return false;
        }
    }

    /**
     * Forces the filter active with an EQUAL condition so the chosen mode always applies. If the
     * adapter has no "mPlanned" filter, the call has no effect and getPlannedMode keeps returning
     * false.
     */
    public void setMode(boolean isPlanned) {
        BZFilter filter = getAdapter().getFilters().getFilter("mPlanned");

        if (filter != null) {
            filter.setActive(true);
            filter.setCondition(BZConditions.EQUAL);
            filter.setValue(isPlanned);
        }

    }

    private void newTransaction(Context context) {
        IExpandableAdapter adapter = getAdapter();

        if (adapter != null) {
            BZFilters parentFilters = adapter.getFilters();
            // Adds 1 for mSign as a default value on the filters that are passed to the editor.
            parentFilters.addDefaultValue("mSign", 1);

            // The editor receives the object class name, -1 as the object id, "edit" as the
            // activity id, and the parent filters along with their defaults.
            Intent intent = new Intent(context, ObjectEditorActivity.class);
            intent.putExtra("className", adapter.getObjectClassName());
            intent.putExtra("objectID", (long)-1);
            intent.putExtra("activityID", "edit");
            intent.putExtra("parentFilters", parentFilters);

            // запускаем редактор объекта и ждем события завершения редактирования, чтобы обновить данные
            if (Activity.class.isAssignableFrom(context.getClass())){
                ((Activity)context).startActivityForResult(intent,ActivityRequestCodes.REQUEST_REFRESH_DATA);
            } else {
                // A non-Activity context cannot receive a result, so here the editor is started
                // plainly and no refresh follows when it closes.
                context.startActivity(intent);
            }
        }

    }

}
