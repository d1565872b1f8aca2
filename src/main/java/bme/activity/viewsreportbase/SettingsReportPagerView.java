/*
 * Adds saved list settings, a bottom sheet and a floating action button to the report view. A
 * MultiSpinner lists ListViewSetting rows limited to this list view; choosing one loads its
 * filters through applySetting, and clearing it returns to the initial filters. When the spinner
 * opens the setting screens it passes a parentFilters extra with the grouping modes and, for a new
 * setting, the current filters, so a setting can capture the present state. mListViewSetting holds
 * the setting last given to loadSettings and decides the spinner's starting text and the list view
 * id used to filter settings.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsReportPagerView extends ReportPagerView {
    public SettingsReportPagerView(Context context) {
        super(context );
    }


    /**
     * Null until loadSettings runs.
     */
    private ListViewSetting mListViewSetting;

    /**
     * At this level only the setting is stored; it then drives the spinner text in
     * setupContentView and the list view id in onSetParentFilters.
     */
    public void loadSettings(DatabaseHelper databaseHelper,
                             ListViewSetting listViewSetting,
                             BZFilters filters,
                             JSONObject extras){
        mListViewSetting = listViewSetting;
    }



    /**
     * Stores the adapter's group and child modes as stable ids under activeGroup and
     * activeSubgroup; subclasses can add more keys to the same object.
     */
    protected void putSettingsExtras( JSONObject json,
                                    IExpandableAdapter adapter) throws JSONException {
        json.put("activeGroup", BZStableIds.getStableId( adapter.getMode()));
        json.put("activeSubgroup", BZStableIds.getStableId( adapter.getChildrensMode()));
    }

    private String getSettingsExtras() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        putSettingsExtras( jsonObject, getIExpandableAdapter());
        return jsonObject.toString();
    }

    /**
     * Reuses the filter object it is given and creates one only when it is null, so default values
     * are written onto the caller's filters.
     */
    private BZFilters createListViewSettingParentFilter( BZFilters listViewSettingFilters,
                                                         boolean addMFilters){
        BZFilters listViewSettingParentFilter = listViewSettingFilters;
        if( listViewSettingParentFilter == null)
            listViewSettingParentFilter = new BZFilters();

        // Only a new setting gets the current filters as text under mFilters; for listing and
        // editing any mFilters default already on the object is removed.
        if( addMFilters)
            listViewSettingParentFilter.addDefaultValue( "mFilters", getFilters().toString());
        else
            listViewSettingParentFilter.deleteDefaultValue( "mFilters");
        try {
            listViewSettingParentFilter.addDefaultValue( "mExtras", getSettingsExtras());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listViewSettingParentFilter;
    }

    protected void setupContentView(View view) {
        super.setupContentView(view);
        final ImageButton bottomSheetCaption = (ImageButton)view.findViewById( R.id.bottom_sheet_captiom);

        if( bottomSheetCaption != null )
            BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);

        LinearLayout mLayoutBottomSheet = (LinearLayout) view.findViewById(R.id.layout_bottom_sheet);
        // The bottom sheet is optional; when present it starts collapsed and the caption arrow
        // points up when collapsed and down when expanded.
        if( mLayoutBottomSheet != null ) {

            mLayoutBottomSheet.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            //для того, чтобы нажатие на Bottom Sheet не проваливалось в нижележащие view
            mLayoutBottomSheet.setClickable(true);
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mLayoutBottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if( bottomSheetCaption != null )
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if( bottomSheetCaption != null )
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
            // Toggles only between expanded and collapsed; a click during dragging or settling
            // leaves the state unchanged.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED )
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else if( bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED )
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            };
            if( bottomSheetCaption != null )
                bottomSheetCaption.setOnClickListener(onClickListener);
            LinearLayout layoutBottomSheetHeader = (LinearLayout)
                    view.findViewById( R.id.layout_bottom_sheet_header);
            // Whenever the bottom sheet exists, the layout must also contain its header, which
            // shares the caption's click toggle.
            layoutBottomSheetHeader.setOnClickListener( onClickListener);
        }

        final FloatingActionButton floatingActionButtonAdd = (FloatingActionButton) view.findViewById(R.id.floating_action_button);

        // The click passes the current context, database helper and filters to actionButtonClick,
        // which forwards them to the adapter.
        floatingActionButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButtonClick( getContext(), getDatabaseHelper(), getFilters());
            }
        });

        View lv = view.findViewById(android.R.id.list);
        ViewsHelper.setActionButtonHideBehaviour(getContext(), lv, floatingActionButtonAdd);
        ViewsHelper.setActionButtonColor(floatingActionButtonAdd);
        ViewsHelper.setActionButtonAppearanceBehaviour(floatingActionButtonAdd);



        final MultiSpinner listViewSettingsSpinner = (MultiSpinner)
                view.findViewById(R.id.listViewSettings);
        listViewSettingsSpinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        listViewSettingsSpinner.setCanClear( true);
        // Without a loaded setting the spinner shows the gear label and selected id 0; otherwise
        // it shows the setting and its id.
        if( mListViewSetting == null ) {
            listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
            listViewSettingsSpinner.setSelectedID(0);
        }else {
            listViewSettingsSpinner.setText(mListViewSetting);
            listViewSettingsSpinner.setSelectedID(mListViewSetting.getID());
        }
        listViewSettingsSpinner.setListClassName(ListViewSettings.class.getName());
        listViewSettingsSpinner.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
            @Override
            public void onPrepareSpinner(MultiSpinner spInvoice) {

            }

            @Override
            public BZFilters onSetParentFilters() {
                BZFilters filters = new BZFilters();
                long listViewId = 0L;
                // The list view id comes from the saved setting when there is one, else it is
                // looked up from the class of the adapter's expandable items with 0.
                if( mListViewSetting == null) {
                    listViewId = ListViews.getListViewId(
                            getIExpandableAdapter().getExpandableItems().getClass(), 0);
                }else
                    listViewId = mListViewSetting.getListView().getID();
                // Limits the spinner's list to settings whose ListViews_ID equals that list view
                // id.
                filters.addFilter("mListView", "", "ListViews_ID", "LVS", true,
                        BZConditions.EQUAL, listViewId);
                return filters;
            }

            @Override
            public BZFilters onGetOriginalParentFilters() {
                return null;
            }
        });
        listViewSettingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A positive id is a saved setting; any other id, such as after clearing, resets
                // the label, writes the id into the current setting, restores the initial filters
                // and reloads.
                if (id > 0) {
                    applySetting(id, false);
                } else {
                    listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
                    if (mListViewSetting != null)
                        mListViewSetting.setID(id);
                    applyInitialFilters(false);
                    refreshData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listViewSettingsSpinner.setOnItemLongSelectedListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike a normal selection, openDetailView true keeps the setting's own date
                // filters instead of the current ones.
                applySetting(id, true);
                return true;
            }
        });
        listViewSettingsSpinner.setMultiSpinnerListener(new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onNewObject(Intent intent, BZFilters listViewSettingFilters) {
                BZFilters listViewSettingParentFilter = createListViewSettingParentFilter(listViewSettingFilters, true);
                if( listViewSettingParentFilter != null)
                    intent.putExtra("parentFilters", listViewSettingParentFilter);
            }

            @Override
            public void onListObjects(Intent intent, BZFilters listViewSettingFilters) {
                BZFilters listViewSettingParentFilter = createListViewSettingParentFilter(listViewSettingFilters, false);
                if( listViewSettingParentFilter != null)
                    intent.putExtra("parentFilters", listViewSettingParentFilter);
            }

            @Override
            public void onEditObject(Intent intent, BZFilters listViewSettingFilters) {
                BZFilters listViewSettingParentFilter = createListViewSettingParentFilter(listViewSettingFilters, false);
                if( listViewSettingParentFilter != null) {
                    // Editing also records the spinner's selected id so the editor receives the
                    // chosen setting.
                    listViewSettingParentFilter.addDefaultValue("selectedID", listViewSettingsSpinner.getSelectedID());
                    intent.putExtra("parentFilters", listViewSettingParentFilter);
                }
            }
        });
    }

    public ListViewSetting getListViewSetting(){
        return mListViewSetting;
    }

    /**
     * Each call opens a new DatabaseHelper, loads the row by id and passes it to loadSettings
     * before the filters are changed; when the setting has no filters it is recorded but data stay
     * as they were.
     */
    private void applySetting(long id, boolean openDetailView) {
        DatabaseHelper databaseHelper = new DatabaseHelper( getContext());
        ListViewSetting listViewSetting = new ListViewSetting();
        listViewSetting.selectID(databaseHelper, id);
        BZFilters filters = listViewSetting.getFilters();
        loadSettings(databaseHelper, listViewSetting, filters, listViewSetting.getExtras());

        if( filters != null) {
            // For a normal selection mDateTime and mDateTime_01 are copied from the current
            // filters, so the chosen date range survives switching settings.
            if( ! openDetailView) {
                BZFilters currentFilters = getFilters();
                filters.copyFrom(currentFilters, "mDateTime");
                filters.copyFrom(currentFilters, "mDateTime_01");
            }
            // In RangedReportPagerView this setFilters also pushes the new range into the date
            // pager.
            setFilters( filters);
            refreshData();
        }
    }
}
