/*
 * Adds saved list-view settings and a bottom sheet to a chart page. The settings spinner lists
 * only settings of this chart's list view; choosing one loads its filters and JSON extras through
 * loadSettings, optionally keeps the current date range, and reloads the chart asynchronously,
 * while clearing it returns to the initial filters. When a setting is created, listed or edited,
 * the current filters and the dataset's mode, period and currency are passed in the intent as
 * "parentFilters" default values, so a new setting captures the current view. The bottom sheet
 * starts collapsed and its caption arrow follows its state.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BaseChartDataset;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsChartPagerView extends ChartPagerView {

	/**
	 * Setting currently applied; null until one is loaded, which the spinner shows as the gear
	 * icon and id 0.
	 */
	private ListViewSetting mListViewSetting;
	
	public SettingsChartPagerView(final Context aContext) {
		super(aContext);
	}
	
	@Override
	public void loadSettings(final DatabaseHelper aDbHelper,
			final ListViewSetting aListViewSetting,
			BZFilters aFilters,
			final JSONObject aExtras) {
		// Only remembers the setting here; subclasses also read the filters and extras.
		mListViewSetting = aListViewSetting;
	}

	/**
	 * Stable ids are stored rather than resource ids; PeriodicalChartPagerView reads
	 * "activeSubgroup" back through BZStableIds.getResourceId.
	 */
	protected void putSettingsExtras(final JSONObject aJSONObject, BaseChartDataset aChartDataset) throws JSONException {
		aJSONObject.put("activeGroup", BZStableIds.getStableId(aChartDataset.getMode()));
		aJSONObject.put("activeSubgroup", BZStableIds.getStableId(aChartDataset.getAdditionalPeriodicalMode()));
		aJSONObject.put("activeCurrency", aChartDataset.getCurrencyId());
	}
	private String getSettingsExtras() throws JSONException {
		final JSONObject extras = new JSONObject();
		BaseChartDataset chartDataset = getChartDataset();
		putSettingsExtras(extras, chartDataset);
		return extras.toString();
	}
	
	/**
	 * The current filters are attached under "mFilters" only when a new setting is created; for
	 * listing and editing any such value is removed. The "mExtras" value is always refreshed, and
	 * is skipped if building the JSON fails. A null input gets a new BZFilters, so the result is
	 * never null.
	 */
	private BZFilters createListViewSettingParentFilter(BZFilters aFilters, boolean aCreateFilterCondition) {
		if (aFilters == null) {
			aFilters = new BZFilters();
		}
		if (aCreateFilterCondition) {
			aFilters.addDefaultValue("mFilters", getFilters().toString());
		} else {
			aFilters.deleteDefaultValue("mFilters");
		}
		try {
			aFilters.addDefaultValue("mExtras", getSettingsExtras());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aFilters;
	}

    @Override
    protected void setupContentView(final View aContentView) {
    	super.setupContentView(aContentView);
    	
        final ImageButton bottomSheetCaption = (ImageButton) aContentView.findViewById(R.id.bottom_sheet_captiom);
        if (bottomSheetCaption != null) {
        	BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        }

        final LinearLayout bottomSheet = (LinearLayout) aContentView.findViewById(R.id.layout_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheet.setClickable(true);
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // Starts collapsed with the upward arrow; the callback below swaps the arrow for the
            // expanded state.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            // manage the caption's image
            // then set the bottom sheet callback
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (bottomSheetCaption != null) {
                            	BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            }
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (bottomSheetCaption != null) {
                            	BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            }
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

            // set the click to bottom sheet caption
            bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the caption or the header toggles between collapsed and expanded;
                    // any other state, such as dragging, is left alone.
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            LinearLayout bottomSheetHeader = (LinearLayout) aContentView.findViewById(R.id.layout_bottom_sheet_header);
            bottomSheetHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
        }

        final MultiSpinner listViewSettingsSpinner = (MultiSpinner) aContentView.findViewById(R.id.listViewSettings);
        listViewSettingsSpinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        listViewSettingsSpinner.setCanClear(true);
        if (mListViewSetting == null) {
        	listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
        	listViewSettingsSpinner.setSelectedID(0);
        } else {
        	listViewSettingsSpinner.setText(mListViewSetting);
        	listViewSettingsSpinner.setSelectedID(mListViewSetting.getID());
        }

        listViewSettingsSpinner.setListClassName(ListViewSettings.class.getName());

        // Restricts the drop-down to settings of one list view: the loaded setting's view, or with
        // none loaded, the view matched to the dataset's class with 0 as the second argument.
        listViewSettingsSpinner.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
					@Override
					public void onPrepareSpinner(final MultiSpinner aSpinner) {
					}

					@Override
					public BZFilters onSetParentFilters() {
						final BZFilters filters = new BZFilters();
						long listViewId;
						if (mListViewSetting == null) {
							listViewId = ListViews.getListViewId(getChartDataset().getClass(), 0);
						} else {
							listViewId = mListViewSetting.getListView().getID();
						}
						filters.addFilter("mListView", "", "ListViews_ID", "LVS", true, BZConditions.EQUAL, listViewId);
						return filters;
					}

					@Override
					public BZFilters onGetOriginalParentFilters() {
						return null;
					}
				});
        listViewSettingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// A positive id applies that setting with the current dates kept; otherwise the
				// selection was cleared, so the gear icon returns, the stored setting takes the
				// cleared id, and the initial filters are reloaded.
				if (id > 0) {
					applySetting(id, false);
				} else {
					listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
					if (mListViewSetting != null) {
						mListViewSetting.setID(id);
					}
					applyInitialFilters(false);
					final ProgressBar progressBar = (ProgressBar) aContentView.findViewById(R.id.bottom_sheet_progress_bar);
					refreshDataAsync(progressBar);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        listViewSettingsSpinner.setOnItemLongSelectedListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> aParent, final View aView, final int aPosition, final long aId) {
				// A long press applies the setting with its own saved dates instead of keeping the
				// current range.
				applySetting(aId, true);
				return true;
			}
		});
        listViewSettingsSpinner.setMultiSpinnerListener(new MultiSpinner.MultiSpinnerListener() {
			@Override
			public void onNewObject(final Intent aIntent, final BZFilters aFilters) {
				// Only a new setting gets the current filters as its default.
				BZFilters filters = createListViewSettingParentFilter(aFilters, true);
				if (filters != null) {
					aIntent.putExtra("parentFilters", filters);
				}
			}
			@Override
			public void onListObjects(final Intent aIntent, final BZFilters aFilters) {
				BZFilters filters = createListViewSettingParentFilter(aFilters, false);
				if (filters != null) {
					aIntent.putExtra("parentFilters", filters);
				}
			}
			@Override
			public void onEditObject(final Intent aIntent, final BZFilters aFilters) {
				BZFilters filters = createListViewSettingParentFilter(aFilters, false);
				if (filters != null) {
					// Editing also passes the spinner's selected id so the edit screen can
					// preselect that setting.
					filters.addDefaultValue("selectedID", listViewSettingsSpinner.getSelectedID());
					aIntent.putExtra("parentFilters", filters);
				}
			}
		});
	}
	/**
	 * Reads the setting from the database by id, then lets loadSettings apply its extras before
	 * the filters change. Unless aSkipDates, the current "mDateTime" and "mDateTime_01" filters
	 * overwrite the setting's, so switching settings keeps the date range on screen. A setting
	 * with no filters triggers no setFilters and no reload.
	 */
	private void applySetting(final long aId, final boolean aSkipDates) {
		final DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		final ListViewSetting setting = new ListViewSetting();
		setting.selectID(dbHelper, aId);
		BZFilters filters = setting.getFilters();
		final JSONObject extras = setting.getExtras();
		loadSettings(dbHelper, setting, filters, extras);
		if (filters != null) {
			if (!aSkipDates) {
				BZFilters oldFilters = getFilters();
				filters.copyFrom(oldFilters, "mDateTime");
				filters.copyFrom(oldFilters, "mDateTime_01");
			}
			setFilters(filters);
			final ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
			refreshDataAsync(progressBar);
		}
	}
}
