/*
 * Report pager view that lets the user choose the first- and second-level grouping of an
 * expandable report and edit its filters, all from spinners in the content layout. Two ReportGroup
 * objects mirror the adapter's group mode and children mode. They are loaded from the adapter when
 * it is created, overwritten from saved settings, and shown in the two spinners. Spinner
 * selections, the swap button and the filters spinner write back into the adapter and then call
 * refreshData. The spinner fields stay null until setupContentView runs, so methods that may run
 * earlier check them first.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.utils.android.BZTheme;

import org.json.JSONObject;

public class TunableReportPagerView extends RangedReportPagerView {

	MultiSpinner mGroupSpinner;
	MultiSpinner mSubgroupSpinner;
	FiltersSpinner mFiltersSpinner;

    /**
     * Named object for the adapter's group mode; its ID is what the group spinner shows as
     * selected.
     */
    private BZNamedObject mReportFirstLevelGroup = new ReportGroup();
    /**
     * Named object for the adapter's children mode, shown in the subgroup spinner.
     */
    private BZNamedObject mReportSecondLevelGroup = new ReportGroup();

    public TunableReportPagerView(Context context) {
		super(context);
	}

	@Override
	public void instaniateAdapter(String adapterName) {
		super.instaniateAdapter(adapterName);

		// Reads the modes the newly created adapter starts with, so both spinners open on the
		// adapter's current grouping.
		final IExpandableAdapter adapter = getIExpandableAdapter();
		mReportFirstLevelGroup.selectAsNamedObject(adapter.getDatabaseHelper(), adapter.getMode());
		mReportSecondLevelGroup.selectAsNamedObject(adapter.getDatabaseHelper(), adapter.getChildrensMode());
	}

	@Override
	protected int getContentResource(Context context) {
		// Interface preference "1" selects the v2 layout; any other value selects v3.
		if (BZAppPreferences.getInterface(context).equals("1"))
			return R.layout.report_list_view_tunable_v2;
		else
			return R.layout.report_list_view_tunable_v3;
	}

    @Override
    public void loadSettings(DatabaseHelper db, ListViewSetting setting, BZFilters filters, JSONObject settingObject) {
        super.loadSettings(db, setting, filters, settingObject);

        if (settingObject!=null) {

            final IExpandableAdapter adapter = getIExpandableAdapter();

            // optInt yields 0 when the key is absent, and a mapped id that is not positive leaves
            // the current grouping untouched.
            int parentGroup = settingObject.optInt("activeGroup");
            // Saved settings hold a stable id, which BZStableIds.getResourceId maps to the value
            // used as the adapter mode.
            parentGroup = BZStableIds.getResourceId(parentGroup);
            if (parentGroup>0) {
                mReportFirstLevelGroup.selectAsNamedObject(db, parentGroup);
                adapter.setModeNoRefresh(parentGroup);
                if (mGroupSpinner!=null) {
                    mGroupSpinner.setText(mReportFirstLevelGroup);
                    mGroupSpinner.setSelectedID(mReportFirstLevelGroup.getID());
                }
            }

            int childGroup = settingObject.optInt("activeSubgroup"); // New value
            // When the newer key is missing or 0, the older "activePage" key is read instead, so
            // settings saved under either name restore the subgroup.
            if (childGroup==0)
                childGroup = settingObject.optInt("activePage"); // Old value
            childGroup = BZStableIds.getResourceId(childGroup);
            if (childGroup>0) {
                mReportSecondLevelGroup.selectAsNamedObject(db, childGroup);
                adapter.setChildrensMode(childGroup);
                if (mSubgroupSpinner!=null) {
                    mSubgroupSpinner.setText(mReportSecondLevelGroup);
                    mSubgroupSpinner.setSelectedID(mReportSecondLevelGroup.getID());
                }
            }

            // Filters are pushed to the spinner only when settings were present; with a null
            // settingObject nothing in this block runs.
            if (mFiltersSpinner!=null)
                mFiltersSpinner.setFilter(filters);

        }
    }

    @Override
	public void applyInitialFilters(boolean reloadOnly) {
		super.applyInitialFilters(reloadOnly);
		// Keeps the filters spinner in step with the filters the base class just applied.
		if (mFiltersSpinner!=null)
			mFiltersSpinner.setFilter(getFilters());
	}

	protected MultiSpinner setupSpinner(View contentView, int id, BZNamedObject reportGroup) {

		// The id must resolve to a MultiSpinner in the inflated layout, because the cast and the
		// calls below have no null check.
		final MultiSpinner spinner = (MultiSpinner) contentView.findViewById(id);
		// Single selection, with the choices listed by the ReportGroups list class.
		spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
		spinner.setListClassName(ReportGroups.class.getName());

		spinner.setText(reportGroup);
		spinner.setSelectedID(reportGroup.getID());

		return spinner;
	}

	@Override
	protected void setupContentView(View contentView) {
		super.setupContentView(contentView);

		mGroupSpinner = setupSpinner(contentView, R.id.reportFirstLevelGroup, mReportFirstLevelGroup);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				IExpandableAdapter adapter = getIExpandableAdapter();
				if (adapter!=null) {
					// The spinner item id is the group mode itself; it is narrowed to int and set
					// without a refresh, and then refreshData reloads once.
					adapter.setModeNoRefresh((int)id);
					refreshData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		mSubgroupSpinner = setupSpinner(contentView, R.id.reportSecondLevelGroup, mReportSecondLevelGroup);
        mSubgroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				IExpandableAdapter adapter = getIExpandableAdapter();
				if (adapter!=null) {
					adapter.setChildrensMode((int)id);
					refreshData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// The swap button is optional and is only wired up when the chosen layout contains it.
		ImageButton btnSwap = (ImageButton) contentView.findViewById(R.id.reportGroupLevelsSwap);
		if (btnSwap!=null) {
			BZTheme.setImage(btnSwap, getContext(), R.attr.ic_action_swap_vert, R.drawable.ic_action_swap_vert);
			btnSwap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saves the group spinner's text and id before they are overwritten; for
					// example, group id 5 and subgroup id 7 become group 7 and subgroup 5.
					CharSequence groupText = mGroupSpinner.getText();
					long groupID = mGroupSpinner.getSelectedID();

					mGroupSpinner.setText(mSubgroupSpinner.getText());
					mGroupSpinner.setSelectedID(mSubgroupSpinner.getSelectedID());

					mSubgroupSpinner.setText(groupText);
					mSubgroupSpinner.setSelectedID(groupID);

					IExpandableAdapter adapter = getIExpandableAdapter();
					if (adapter!=null) {
						// Both modes are applied before a single refreshData, so the report
						// reloads once with the swapped levels.
						adapter.setModeNoRefresh((int)mGroupSpinner.getSelectedID());
						adapter.setChildrensMode((int)mSubgroupSpinner.getSelectedID());
						refreshData();
					}
				}
			});
		}

		mFiltersSpinner = (FiltersSpinner) contentView.findViewById(R.id.reportFilters);
		mFiltersSpinner.setShowCaptionInside(true);
		mFiltersSpinner.setFilter(getFilters());
		mFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
			@Override
			public void onReady(FiltersSpinner spinner) {
				// When the filters spinner reports it is ready, its filter becomes the report's
				// range and the data is reloaded.
				setRange(spinner.getFilter());
				refreshData();
			}
		});
	}

}
