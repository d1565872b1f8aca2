/*
 * Hosts a chart in a pager page and loads its data either on the calling thread or through the
 * inner DataLoader task. Subclasses fill the chart by overriding createChartDataset,
 * selectChartData and afterSelectChartData; the base versions return null or do nothing.
 * setupContentView finds the chart, starts the first async load and wires swipe-to-refresh to the
 * same path. Only one loader is kept in mChartDataset's owner at a time: a refresh asked for while
 * it runs is recorded as a restart flag, and the finishing task starts a fresh loader instead of
 * showing its now-stale result.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZDataLoader;
import bme.database.basecharts.BaseChartDataset;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public class ChartPagerView extends FilterablePagerView {

	/**
	 * Async task that runs selectChartData off the UI thread, clearing the chart before and
	 * redrawing it after.
	 */
	public class DataLoader extends BZDataLoader {
		private ProgressBar mProgressBar;
		/**
		 * Set true in onPostExecute so a delayed progress-bar post that fires late does not show
		 * the bar again.
		 */
		private boolean mIsPostExecute;
		/**
		 * Set from outside when a refresh is requested mid-run; checked once the task finishes.
		 */
		private boolean mRestartRequired = false;
		@Override
		protected Void doInBackground(Void... params) {
			if (mChartDataset != null) {
				// Sync the dataset's budget type with this view's id before each load, as
				// refreshData also does.
				mChartDataset.setBudgetTypeId(getId());
			}
			selectChartData(mChartView);
			return null;
		}
		private void showProgressBar(final int aAfterMS) {
			if (aAfterMS > 0) {
				// The Handler binds to the calling thread's looper; onPreExecute runs on the UI
				// thread, so the post lands there.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The bar appears only if the load is still running after the delay, so
						// loads shorter than the delay show no bar.
						if (getStatus() != Status.FINISHED && !mIsPostExecute) {
							if (mProgressBar != null) {
								mProgressBar.setVisibility(View.VISIBLE);
							}
						}
					}
				}, aAfterMS);
			} else {
				if (!mIsPostExecute) {
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		@Override
		protected void onPreExecute() {
			// Clears the chart's data on the UI thread before the background select starts.
			beforeSelectChartData(mChartView);
			mIsPostExecute = false;
			if (mProgressBar != null) {
				showProgressBar(500);
			}
		}
		@Override
		protected void onProgressUpdate(final Integer... values) {
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			mIsPostExecute = true;
			// A newer request came in while loading: the result is dropped and a new loader with
			// the same bar is started; its own restart flag starts false.
			if (mRestartRequired) {
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(mProgressBar);
				mDataLoader.executeInParalel();
			} else {
				// Subclass post-processing runs before the chart is told its data changed and is
				// redrawn.
				afterSelectChartData();
				mChartView.notifyDataSetChanged();
				invalidateChart(Easing.EasingOption.EaseInSine);
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
		public void setRestartRestartRequired(boolean aValue) {
			mRestartRequired = aValue;
		}
		@Override
		public boolean getRestartRestartRequired() {
			return mRestartRequired;
		}
		public void setProgressBar(final ProgressBar aValue) {
			mProgressBar = aValue;
		}
		public boolean getIsPostExecute() {
			return mIsPostExecute;
		}
	}

	private BZFilters mFilters;
	private BaseChartDataset mChartDataset;
	/**
	 * Built in setupContentView, so it is null until the content view is set up.
	 */
	protected Chart<?> mChartView;
	private DataLoader mDataLoader;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String mCustomCondition = "";
	
	protected BaseChartDataset getChartDataset() {
		return mChartDataset;
	}
	/**
	 * createChartDataset is called from this constructor, so a subclass override runs before the
	 * subclass's own fields are initialised.
	 */
	public ChartPagerView(final Context aContext) {
		super(aContext);
		mChartDataset = createChartDataset();
	}
	@Override
	public void setFilters(final BZFilters aValue) {
		mFilters = aValue;
	}
	@Override
	public BZFilters getFilters() {
		return mFilters;
	}
	protected void selectChartData(Chart<?> aChart) {
	}
	
	protected void beforeSelectChartData(Chart<?> aChart) {
		aChart.setData(null);
	}
	protected void afterSelectChartData() {
	}
	
	/**
	 * Synchronous counterpart of DataLoader: same steps on the calling thread, without the
	 * progress bar or notifyDataSetChanged.
	 */
	@Override
	public void refreshData() {
		if (mChartDataset != null) {
			mChartDataset.setBudgetTypeId(getId());
		}
		beforeSelectChartData(mChartView);
		selectChartData(mChartView);
		afterSelectChartData();
		invalidateChart(Easing.EasingOption.EaseInSine);
	}
	@Override
	public void refreshDataAsync(final ProgressBar aProgressBar) {
		// While a loader is running, only flag it to restart; otherwise create a new loader, since
		// a finished AsyncTask cannot be executed again.
		if (mDataLoader != null) {
			if (mDataLoader.getStatus() != AsyncTask.Status.FINISHED) {
				mDataLoader.setRestartRestartRequired(true);
			} else {
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(aProgressBar);
				mDataLoader.executeInParalel();
			}
		} else {
			mDataLoader = new DataLoader();
			mDataLoader.setProgressBar(aProgressBar);
			mDataLoader.executeInParalel();
		}
	}
	protected BaseChartDataset createChartDataset() {
		return null;
	}
	@SuppressWarnings("deprecation")
	public void invalidateChart(final Easing.EasingOption aEasingOption) {
		// Below API 11 the chart is only redrawn; from API 11 it is animated on the Y axis over
		// 500 ms.
		if (Build.VERSION.SDK_INT < 11) {
			mChartView.invalidate();
		} else {
			mChartView.animateY(500, aEasingOption);
		}
		// Any highlighted value is cleared after each redraw.
		mChartView.highlightValues(null);
	}
	protected Chart<?> createChartView(final View aRootView) {
		final Chart<?> chart = (Chart<?>) aRootView.findViewById(R.id.chart);
		
		// a long click toggles the value labels of all data sets
		chart.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View aView) {
				ChartData<?> cd = chart.getData();
				if (cd != null) {
					List<? extends IDataSet<?>> sets = cd.getDataSets();
					for(IDataSet<?> set : sets) {
						set.setDrawValues(!set.isDrawValuesEnabled());
					}
					chart.notifyDataSetChanged();
				}
				return true;
			}
		});
		
		return chart;
	}
	@Override
	protected int getContentResource(final Context aContext) {
		return R.layout.chart_mp_view_date_range_pie;
	}
    @Override
    protected void setupContentView(final View aRootView) {
    	super.setupContentView(aRootView);
		mChartView = createChartView(aRootView);
		final ProgressBar progressBar = (ProgressBar) aRootView.findViewById(R.id.bottom_sheet_progress_bar);
		// The first data load starts as soon as the view is built.
		refreshDataAsync(progressBar);
        final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout) aRootView.findViewById(R.id.main_layout);
        swipeRefreshlayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshlayout.setRefreshing(true);
                refreshDataAsync(progressBar);
                // Posting with 0 delay hides the swipe indicator right after the refresh starts;
                // the progress bar reports the load instead.
                swipeRefreshlayout.postDelayed(new Runnable() {
                    @Override public void run() { swipeRefreshlayout.setRefreshing(false); } }, 0);
            }
        });
    }
	public String getCustomCondition() {
		return mCustomCondition;
	}
	public void setCustomCondition(final String aCustomCondition) {
		mCustomCondition = aCustomCondition;
	}

	/**
	 * Clears the given chart's highlights 2000 ms later, on the looper of the calling thread.
	 */
	public void clearHighlight(final Chart<?> aChart) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
    			aChart.highlightValues(null);
            }
        }, 2000);
	}
}
