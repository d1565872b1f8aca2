/*
 * Builds one list page for a set of named objects: the layout and list adapter are chosen by the
 * interface preference, and the page gets swipe-to-refresh, an optional bottom sheet, a floating
 * action button and a filter spinner. The listener setters must be called before setObject,
 * because the scale detector is created there only if a scale listener is already set. setObject
 * must run before createView, because createView uses the adapter and passes it the click and
 * check listeners. After that, getAdapter and getView give the owning pager adapter access to the
 * page.
 */
package bme.activity.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

public class NamedObjectsView {

    private IListAdapter mAdapter;
    private View mView;
    private ScaleGestureDetector mScaleDetector;

    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    private BZFlexibleAdapter.BZFlexibleAdapterClickListener mOnListItemClickListener;
    private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener mOnListItemCheckListener;

    protected int getContentResource(Context context) {
        // An interface preference of "1" selects the first layout; any other value selects the v2
        // layout.
        if (BZAppPreferences.getInterface(context).equals("1"))
            return R.layout.namedobjects_refresh;
        else
            return R.layout.namedobjects_refresh_v2;
    }

    public View createView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Uses the adapter's context to choose the layout, so setObject must already have been
        // called.
        mView = inflater.inflate(getContentResource(mAdapter.getContext()), container, false);

        final ProgressBar progress = (ProgressBar) mView.findViewById(R.id.bottom_sheet_progress_bar);
        // Starts the first data load at once, with the bottom sheet's progress bar passed to the
        // adapter.
        mAdapter.refreshDataAsync(progress);
        View listView = mView.findViewById(android.R.id.list);
        // The click and check listeners are read here, so they must be set before createView to
        // reach the list.
        mAdapter.setupListView(listView, mOnListItemClickListener, mOnListItemCheckListener);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mScaleDetector != null)
                    mScaleDetector.onTouchEvent(event);
                // Returning false lets the list still handle scrolling and clicks after the scale
                // detector has seen the event.
                return false;
            }
        });

        final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout) mView.findViewById(R.id.main_layout);
        swipeRefreshlayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshlayout.setRefreshing(true);
                // A delay of 0 runs the refresh on a later pass of the UI thread's message queue,
                // after setRefreshing(true) has been requested, and the indicator is cleared once
                // refreshData returns.
                swipeRefreshlayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.refreshData();
                            swipeRefreshlayout.setRefreshing(false);
                        }
                    }
                }, 0);
            }
        });

        final ImageButton bottomSheetCaption = (ImageButton) mView.findViewById(R.id.bottom_sheet_captiom);
        // The caption arrow is optional in the layout and starts pointing up to match the
        // collapsed state set below.
        if (bottomSheetCaption != null)
            BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);

        LinearLayout bottomSheet = (LinearLayout) mView.findViewById(R.id.layout_bottom_sheet);
        // Only layouts that contain a bottom sheet get its collapsed start state, the arrow
        // updates and the toggle handlers.
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheet.setClickable(true);
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // The sheet always starts collapsed, which matches the upward arrow set earlier.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Arrow points down while expanded and up while collapsed
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            if (bottomSheetCaption != null)
                                BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                        }
                        break;
                        case BottomSheetBehavior.STATE_EXPANDED: {
                            if (bottomSheetCaption != null)
                                BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                        }
                        break;
                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap moves only between the expanded and collapsed states; a tap while the
                    // sheet is dragging, settling or hidden does nothing.
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            LinearLayout captionBlock = (LinearLayout)mView.findViewById(R.id.layout_bottom_sheet_header);
            // The whole header block toggles the sheet in the same way as the caption arrow, so
            // both give the same result.
            captionBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        FloatingActionButton actionButton = (FloatingActionButton) mView.findViewById(R.id.floating_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter != null)
                    mAdapter.actionButtonClick();
            }
        });
        // A read-only adapter hides the action button; otherwise the helper sets how the button
        // appears. A click runs the adapter's action only while an adapter exists.
        if ((mAdapter != null) && (!mAdapter.isReadOnly()))
            ViewsHelper.setActionButtonAppearanceBehaviour(actionButton);
        else
            actionButton.setVisibility(View.GONE);
        // The hide behaviour is tied to the list view found above, so it follows that list's
        // scrolling.
        ViewsHelper.setActionButtonHideBehaviour(inflater.getContext(), listView, actionButton);
        ViewsHelper.setActionButtonColor(actionButton);

        final FiltersSpinner spinner = (FiltersSpinner)mView.findViewById(R.id.reportFilters);
        spinner.setShowCaptionInside(true);

        // The spinner shows and edits the adapter's own filter object, and once the spinner is
        // ready the data is reloaded with that filter.
        spinner.setFilter(mAdapter.getFilters());
        spinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner spn) {
                mAdapter.refreshData();
            }
        });
        return mView;
    }

    protected IListAdapter createAdapter(Context context, BZNamedObjects objects, BZFilters filters, String customCondition) {
        // The adapter type follows the same layout choice as getContentResource, so the first
        // layout gets BZNamedObjectsAdapter and the v2 layout gets BZFlexibleListAdapter.
        if (getContentResource(context) == R.layout.namedobjects_refresh)
            return new BZNamedObjectsAdapter(context, filters, objects, "", customCondition);
        else
            return new BZFlexibleListAdapter(context, filters, objects, "", customCondition);
    }

    public void setObject(Context context, BZNamedObjects objects, BZFilters filters, String customCondition) {
        mAdapter = createAdapter(context, objects, filters, customCondition);
        // The scale detector exists only if a scale listener was set before this call; otherwise
        // the list touch handler skips scaling.
        if (mOnScaleGestureListener != null)
            mScaleDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener) {
        mOnScaleGestureListener = onScaleGestureListener;
    }

    public void setOnListItemClickListener(BZFlexibleAdapter.BZFlexibleAdapterClickListener onItemClickListener) {
        mOnListItemClickListener = onItemClickListener;
    }

    public void setOnListItemCheckListener(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckedListener) {
        mOnListItemCheckListener = onItemCheckedListener;
    }

    public IListAdapter getAdapter() {
        return mAdapter;
    }

    public View getView() {
        return mView;
    }
}
