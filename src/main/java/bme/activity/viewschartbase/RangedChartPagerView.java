/*
 * Adds a date-range pager above the settings chart page and keeps it in step with the view's
 * filters. Setting filters pushes their range into the pager, and a spinner becoming ready or a
 * page being selected hands the current filters to that page's spinner and reloads the chart
 * asynchronously.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.viewpager.DatesRangeViewPager;

public class RangedChartPagerView extends SettingsChartPagerView {

	private DatesRangeViewPager mDatesRange;

	public RangedChartPagerView(final Context aContext) {
		super(aContext);
	}
	/**
	 * Every filter change also moves the pager to the new range.
	 */
	@Override
	public void setFilters(final BZFilters aValue) {
		super.setFilters(aValue);
		setRange(aValue);
	}
	/**
	 * Gives the spinner the view's current filters, then starts an async reload.
	 */
	protected void applyRange(final BaseDatesRangeSpinner aDatesRangeSpinner) {
		aDatesRangeSpinner.setFilters(getFilters());
		final ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
		refreshDataAsync(progressBar);
	}
	@Override
    protected void setupContentView(final View aContentView) {
    	super.setupContentView(aContentView);
		mDatesRange = (DatesRangeViewPager) aContentView.findViewById(R.id.datesRange);
		mDatesRange.setRange(getFilters());
		mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
			@Override
			public void onReady(final BaseDatesRangeSpinner aDatesRangeSpinner) {
				applyRange(aDatesRangeSpinner);
				final ProgressBar progressBar = (ProgressBar) aContentView.findViewById(R.id.bottom_sheet_progress_bar);
				refreshDataAsync(progressBar);
			}
		});
		mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int aState) {
			}
			@Override
			public void onPageScrolled(final int aPosition, final float aPositionOffset, final int aPositionOffsetPixels) {
			}
			@Override
			public void onPageSelected(final int aPosition) {
				// Pages are applied only when the pager reports that its data changed, and only if
				// a spinner exists at that position.
				if (mDatesRange.getNotifyDataSetChanged()) {
					final BaseDatesRangeSpinner view = mDatesRange.getSpinner(aPosition);
					if (view != null) {
						applyRange(view);
					}
				}
			}
		});
    }
	/**
	 * Guards against calls from setFilters before setupContentView has created the pager.
	 */
	@Override
	public void setRange(final BZFilters aFilters) {
		if (mDatesRange != null) {
			mDatesRange.setRange(aFilters);
		}
	}
	@Override
	protected int getContentResource(final Context aContext) {
		return R.layout.namedobjects_refresh_date_range;
	}
}
