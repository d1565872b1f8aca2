/*
 * Adds report-group, currency and filter pickers to a ranged chart pager view, and pushes the
 * chosen group and currency into the chart dataset. The constructor takes the currency from the
 * profile and the group from the dataset's mode. If there is no dataset, the group falls back to
 * the budget-items string resource. loadSettings can restore both values from saved JSON and
 * updates the spinners only if they already exist. Choosing a group or currency sets the dataset's
 * mode or currency id and reloads asynchronously; the filters spinner sets the range when ready
 * and also reloads.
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
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

import org.json.JSONObject;

public class TunableChartPagerView extends RangedChartPagerView
{
	// контролы
	MultiSpinner mGroupSpinner;
	/**
	 * The spinners stay null until setupContentView looks them up, so loadSettings and
	 * applyInitialFilters check them for null before touching them.
	 */
	MultiSpinner mCurrencySpinner;
	FiltersSpinner mFiltersSpinner;

	// Переменные для хранения состояния настроек
	private BZNamedObject mReportGroup; // Текущая "Группа" отчета (по каким данным строить)
	/**
	 * Both objects are created once in the constructor and later reselected in place through
	 * selectAsNamedObject, so the spinners are always handed these same instances.
	 */
	private Currency mCurrency; // Текущая "Валюта" отчета

	public TunableChartPagerView(Context context)
	{
		super(context);
		
		// A local helper serves only the lookups in this constructor.
		DatabaseHelper dbHelper = new DatabaseHelper(context);

		mCurrency = new Currency();
		// The profile is built with id -1 and asked for its currency id; that currency is then
		// loaded into mCurrency.
		mCurrency.selectAsNamedObject(dbHelper, (new Profile(-1)).getCurrencyId(dbHelper));
		
		mReportGroup = new ReportGroup();

		// The dataset may be null here; only when it exists does it receive the currency id and
		// supply the initial group mode.
		BaseChartDataset dataset = getChartDataset();
		if (dataset != null) {
			dataset.setCurrencyId(mCurrency.getID());
			mReportGroup.selectAsNamedObject(dbHelper,dataset.getMode());
		}
		else {
			// With no dataset, the budget-items string resource id itself serves as the group key.
			mReportGroup.selectAsNamedObject(dbHelper, R.string.bz_budget_items);
		}

	}

	@Override
	public void loadSettings(DatabaseHelper dbHelper, ListViewSetting setting, BZFilters filters, JSONObject settings)
	{
		// The base settings load first; the group, currency and filters below are layered on top
		// of it.
		super.loadSettings(dbHelper, setting, filters, settings);

		// With null settings the constructor defaults stay in place, and the filters spinner is
		// not resynced here either.
		if (settings != null)
		{
			BaseChartDataset chartDataset = getChartDataset();
			// optInt yields 0 for a missing key; the stable id is mapped to a resource id, and
			// only a positive result changes the group.
			int nGroup = BZStableIds.getResourceId(settings.optInt("activeGroup"));
			if (nGroup > 0) {
				mReportGroup.selectAsNamedObject(dbHelper, nGroup);
				chartDataset.setMode(nGroup);

				if (mGroupSpinner != null) {
					mGroupSpinner.setText(mReportGroup);
					mGroupSpinner.setSelectedID(mReportGroup.getID());
				}
			}

			// optLong also yields 0 when the key is absent, so a missing currency keeps the
			// current one.
			long nCurrency = settings.optLong("activeCurrency");
			if (nCurrency > 0)
			{
				mCurrency.selectAsNamedObject(dbHelper, nCurrency);
				chartDataset.setCurrencyId(nCurrency);

				if (mCurrencySpinner != null) {
					mCurrencySpinner.setText(mCurrency);
					mCurrencySpinner.setSelectedID(mCurrency.getID());
				}
			}
        // устанавливаем переданное значение фильтра в спиннер
			if (mFiltersSpinner != null) {
				mFiltersSpinner.setFilter(filters);
			}
		}

	}

	@Override
	public void applyInitialFilters(boolean setInitialDates)
	{
		// After the base class applies its initial filters, the spinner is made to show the same
		// filters object.
		super.applyInitialFilters(setInitialDates);
        if (mFiltersSpinner != null) {
		mFiltersSpinner.setFilter(getFilters());
    }
	}

	@Override
	protected void setupContentView(final View contentView)
	{
		super.setupContentView(contentView);

		// Single selection from the ReportGroups list; the spinner starts on the group chosen in
		// the constructor or loadSettings.
		mGroupSpinner = (MultiSpinner)contentView.findViewById(R.id.reportFirstLevelGroup);
		mGroupSpinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
		mGroupSpinner.setListClassName(ReportGroups.class.getName());
		mGroupSpinner.setText(mReportGroup);
		mGroupSpinner.setSelectedID(mReportGroup.getID());
		mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				final BaseChartDataset chartDataset = getChartDataset();
				if (chartDataset != null) {
					// The selected item id is used directly as the dataset mode, narrowed to int.
					chartDataset.setMode((int)id);
					final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);
					refreshDataAsync(progressBar);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mCurrencySpinner = (MultiSpinner)contentView.findViewById(R.id.spinnerCurrency);
		mCurrencySpinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
		mCurrencySpinner.setListClassName(Currencies.class.getName());
		mCurrencySpinner.setText(mCurrency);
		mCurrencySpinner.setSelectedID(mCurrency.getID());
		mCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				final BaseChartDataset chartDataset = getChartDataset();
				if (chartDataset != null) {
					// Here the item id is the currency id and is passed through unchanged.
					chartDataset.setCurrencyId(id);
					final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);
					refreshDataAsync(progressBar);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mFiltersSpinner = (FiltersSpinner)contentView.findViewById(R.id.reportFilters);
		mFiltersSpinner.setShowCaptionInside(true);
		// The filters spinner starts from the view's current filters; its ready callback below
		// reacts once it has a usable filter.
		mFiltersSpinner.setFilter(getFilters());
		mFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener()
		{
			@Override
			public void onReady(FiltersSpinner spinner)
			{
				// The range is taken from the spinner's filter before reloading, so the refresh
				// uses the new dates.
				TunableChartPagerView.this.setRange(spinner.getFilter());
				final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);
				refreshDataAsync(progressBar);
			}
		});

	}

}
