/*
 * Adds a period selector to a chart page: a single-choice spinner of report groups in period mode
 * whose selection becomes the chart dataset's additional periodical mode and triggers an async
 * reload. The period starts from the dataset's current mode, or a months default when there is no
 * dataset, and loadSettings can replace it from a saved setting's "activeSubgroup" extra. A
 * second, first-level spinner is put into analytic mode before its drop-down opens.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BaseChartDataset;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

import org.json.JSONObject;

public class PeriodicalChartPagerView extends TunableChartPagerView {

	private MultiSpinner mSpinnerPeriod;
	/**
	 * Currently chosen period; shown by mSpinnerPeriod and kept in step with the dataset's
	 * periodical mode.
	 */
	private BZNamedObject mReportPeriod;

	public PeriodicalChartPagerView(final Context aContext) {
		super(aContext);
		final DatabaseHelper dbHelper = new DatabaseHelper(aContext);
		mReportPeriod = new ReportGroup();
		// The dataset already exists here because the base constructor created it.
		final BaseChartDataset chartDataset = getChartDataset();
		if (chartDataset != null) {
			mReportPeriod.selectAsNamedObject(dbHelper, chartDataset.getAdditionalPeriodicalMode());
		} else {
			mReportPeriod.selectAsNamedObject(dbHelper, R.string.tab_planfact_months);
		}
	}

	@Override
	public void loadSettings(final DatabaseHelper aDbHelper,
			final ListViewSetting aListViewSetting,
			final BZFilters aFilters,
			final JSONObject aExtras) {
		super.loadSettings(aDbHelper, aListViewSetting, aFilters, aExtras);
		if (aExtras != null) {
			final BaseChartDataset chartDataset = getChartDataset();
			// The extra holds a stable id, the one written by
			// SettingsChartPagerView.putSettingsExtras, mapped back to a resource id; values not
			// above zero leave the period unchanged.
			final int activeReportId = BZStableIds.getResourceId(aExtras.optInt("activeSubgroup"));
			if (activeReportId > 0) {
				mReportPeriod.selectAsNamedObject(aDbHelper, activeReportId);
				// The dataset may be null, as in the constructor.
				if (chartDataset != null) {
					chartDataset.setAdditionalPeriodicalMode(activeReportId);
				}
				// The spinner exists only after setupContentView, so settings loaded earlier
				// change only the stored period, which setupContentView then shows.
				if (mSpinnerPeriod != null) {
					mSpinnerPeriod.setText(mReportPeriod);
					mSpinnerPeriod.setSelectedID(mReportPeriod.getID());
				}
			}
		}
	}

	@Override
	protected void setupContentView(final View aContentView) {
		super.setupContentView(aContentView);
		final MultiSpinner spinnerReportGroup = (MultiSpinner) aContentView.findViewById(R.id.reportFirstLevelGroup);
		spinnerReportGroup.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
			@Override
			public void onPrepareSpinner(final MultiSpinner aSpinner) {
				final ReportGroups reportGroups = (ReportGroups) aSpinner.getObjects();
				if (reportGroups != null) {
					reportGroups.setMode(ReportGroups.MODE_ANALYTIC);
				}
			}
			@Override
			public BZFilters onSetParentFilters() {
				return null;
			}
			@Override
			public BZFilters onGetOriginalParentFilters() {
				return null;
			}

		});
		// Single selection because the period is one value that replaces the dataset's mode.
		mSpinnerPeriod = (MultiSpinner) aContentView.findViewById(R.id.reportSecondLevelGroup);
		mSpinnerPeriod.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
		mSpinnerPeriod.setListClassName(ReportGroups.class.getName());
		mSpinnerPeriod.setText(mReportPeriod);
		mSpinnerPeriod.setSelectedID(mReportPeriod.getID());

		mSpinnerPeriod.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
			@Override
			public void onPrepareSpinner(final MultiSpinner aSpinner) {
				final ReportGroups reportGroups = (ReportGroups) aSpinner.getObjects();
				if (reportGroups != null) {
					// The period spinner lists MODE_PERIOD groups, and the first-level spinner
					// lists MODE_ANALYTIC groups.
					reportGroups.setMode(ReportGroups.MODE_PERIOD);
				}
			}
			@Override
			public BZFilters onSetParentFilters() {
				return null;
			}
			@Override
			public BZFilters onGetOriginalParentFilters() {
				return null;
			}

		});
		mSpinnerPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final BaseChartDataset chartDataset = getChartDataset();
				if (chartDataset != null) {
					// The selected row id is used directly as the new periodical mode; without a
					// dataset nothing is reloaded.
					chartDataset.setAdditionalPeriodicalMode((int) id);
					final ProgressBar progressBar = (ProgressBar) aContentView.findViewById(R.id.bottom_sheet_progress_bar);
					refreshDataAsync(progressBar);
				}
			}
			@Override
			public void onNothingSelected(final AdapterView<?> aParent) {
			}
		});
	}
}
