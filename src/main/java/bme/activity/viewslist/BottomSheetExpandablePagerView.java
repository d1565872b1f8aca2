/*
 * Extends the ranged expandable pager view with a bottom-sheet layout and three controls. The
 * sheet collapses and expands, and its caption arrow flips as it does. A floating action button
 * forwards clicks to actionButtonClick. A filters spinner is kept in step with setFilters, and
 * once ready it sets the date range and reloads the list. The layout id returned by
 * getContentResource is also what ExpandablePagerView.instantiateAdapter inspects when it picks an
 * adapter class.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

public class BottomSheetExpandablePagerView extends RangedExpandablePagerView
{

	/**
	 * Null until setupContentView looks it up; setFilters checks it before use.
	 */
	FiltersSpinner mFiltersSpinner;

	public BottomSheetExpandablePagerView(Context context)
	{
		super(context);
	}

	@Override
	protected void setupContentView(View contentView)
	{
		// The base setup runs first; everything below only adds the sheet, the button and the
		// filter controls on top of it.
		super.setupContentView(contentView);

		final ImageButton bottomSheetCaption = (ImageButton)contentView.findViewById(R.id.bottom_sheet_captiom);
		if (bottomSheetCaption != null) {
			// The sheet starts collapsed, so the caption starts with the upward arrow.
			BZTheme.setImage(bottomSheetCaption,getContext(),R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
		}

		final LinearLayout layout = (LinearLayout)contentView.findViewById(R.id.layout_bottom_sheet);
		if (layout != null)
		{
			// цвет фона как в родительском диалоге
			layout.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
			layout.setClickable(true);

			// BottomSheetBehavior.from needs the layout's parameters to carry a bottom-sheet
			// behavior, and throws IllegalArgumentException otherwise.
			final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(layout);
			bottomSheetBehavior.setState(4);
			bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
			{
				@Override
				public void onStateChanged(@NonNull View bottomSheet, int newState)
				{
					// Only the expanded and collapsed states change the arrow: down when expanded,
					// up when collapsed. Dragging, settling and hidden leave it as it is.
					switch (newState)
					{
						case BottomSheetBehavior.STATE_DRAGGING:
							break;
						case BottomSheetBehavior.STATE_SETTLING:
							break;
						case BottomSheetBehavior.STATE_EXPANDED:
							// развернут
							if (bottomSheetCaption != null) {
								BZTheme.setImage(bottomSheetCaption,getContext(),R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
							}
							break;
						case BottomSheetBehavior.STATE_COLLAPSED:
							// свернут
							if (bottomSheetCaption != null) {
								BZTheme.setImage(bottomSheetCaption,getContext(),R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
							}
							break;
						case BottomSheetBehavior.STATE_HIDDEN:
							break;
						default:
					}
				}

				@Override
				public void onSlide(@NonNull View bottomSheet, float slideOffset)
				{
				}
			});

			// A click only toggles between expanded and collapsed; in any other state, such as
			// mid-drag or settling, it does nothing.
			bottomSheetCaption.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					}
					else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				}
			});

			// так же по нажатию показ/сокрытие
			LinearLayout captionLayout = (LinearLayout)contentView.findViewById(R.id.layout_bottom_sheet_header);
			// The header row toggles the sheet exactly like the caption button, so tapping
			// anywhere on it works.
			captionLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					}
					else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				}
			});
		}

		final FloatingActionButton floatingActionButton = (FloatingActionButton) contentView.findViewById(R.id.floating_action_button);
		floatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The click passes the current context, database helper and filters, all read at
				// click time, to actionButtonClick.
				actionButtonClick(getContext(), getDatabaseHelper(), getFilters());
			}
		});


		// The button is removed when there is no adapter or its children are read-only. Otherwise
		// ViewsHelper ties it to the list view and sets its color and appearance.
		if ((getAdapter() == null) || getAdapter().isChildrenReadOnly()) {
			floatingActionButton.setVisibility(View.GONE);
		}
		else
		{
			View listView = contentView.findViewById(android.R.id.list);
			ViewsHelper.setActionButtonHideBehaviour(getContext(), listView, floatingActionButton);
			ViewsHelper.setActionButtonColor(floatingActionButton);
			ViewsHelper.setActionButtonAppearanceBehaviour(floatingActionButton);
		}


		mFiltersSpinner = (FiltersSpinner)contentView.findViewById(R.id.reportFilters);
		mFiltersSpinner.setShowCaptionInside(true);
		mFiltersSpinner.setFilter(getFilters());
		mFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener()
		{
			@Override
			public void onReady(FiltersSpinner spinner)
			{
				// The range is set from the spinner's filter first, so refreshData reloads with
				// the new dates.
				BottomSheetExpandablePagerView.this.setRange(spinner.getFilter());
				refreshData();
			}
		});
	}

	@Override
	public void setFilters(BZFilters filters)
	{
		// After the base class stores the filters, the spinner is updated to show them, once it
		// exists.
		super.setFilters(filters);

		if (mFiltersSpinner != null) {
			mFiltersSpinner.setFilter(filters);
		}
	}

	@Override
	protected int getContentResource(Context context)
	{
		// This layout is neither of the two layouts that instantiateAdapter checks for, so with it
		// the adapter is a BZExpandableListAdapter.
		return R.layout.expandable_list_view_date_range_bottomsheet;
	}
}
