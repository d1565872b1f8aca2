/*
 * Adds a chooser of saved list-view settings to the bottom-sheet expandable pager view.
 * setupContentView sets up a single-select MultiSpinner, shown only when the adapter supports
 * settings. Picking a set with a positive id loads it through applySetting, a long press does the
 * same but also takes the set's dates, and clearing returns to the initial filters. loadSettings
 * keeps the current set, which labels the spinner and picks the list view id for the dropdown
 * filter. When the spinner opens a create, list or edit screen, createListViewSettingParentFilter
 * packs the current filters and subclass extras into the parent filters put in the intent.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.ListViews;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Выпадающий таб с поддержкой настроечных параметров.
 */

public class SettingsExpandablePagerView extends BottomSheetExpandablePagerView {

    private ListViewSetting       mListViewSetting;             // текущий набор параметров.
    /**
     * Stays 0 until setListViewSettingKey is called; this class only stores and returns it and
     * never reads it to reload the set.
     */
    private long mListViewSettingKey            = 0;            // ключ, по которому можно восстановить mListViewSetting несмотря на переворот экрана и прочая

    public SettingsExpandablePagerView(Context context) {

        super(context);
    }

    @Override
    protected int getContentResource(Context mContext) {

        // The interface preference selects the layout: "1" gives the first settings layout, and
        // any other value gives the _v2 one.
        String mInterface = BZAppPreferences.getInterface(mContext);
        if (mInterface.equals("1")) {

            return R.layout.expandable_list_view_date_range_bottomsheet_settings;
        }
        else {

            return R.layout.expandable_list_view_date_range_bottomsheet_settings_v2;
        }
    }

    /**
     * грузит настройки из набора параметров. Переопределяется.
     *
     * @param mDatabaseHelper помощник базы данных
     * @param mListViewSetting набор параметров
     */

    @Override
    public void loadSettings(DatabaseHelper mDatabaseHelper, ListViewSetting mListViewSetting, BZFilters parentFilters, JSONObject mJSONObjectSettings) {

        // Only keeps the reference; applySetting passes a freshly loaded set here. An override
        // that skips super leaves mListViewSetting on the previous set, so the spinner label and
        // the dropdown's list view filter would not follow the new choice.
        this.mListViewSetting = mListViewSetting;
    }

    /**
     * Добавляет "свои" параметры в JSON. Может переопределяться: параметры сохранятся в ListViewSetting
     *
     * @param mJSONObject само JSON
     * @throws JSONException че-то не смогло
     */

    protected void putSettingsExtras(JSONObject mJSONObject, IExpandableAdapter mListAdapter) throws JSONException {

        // пока ничего
    }

    /**
     * Возвращает строку со "своими" параметрами
     *
     * @throws JSONException че-то не смогло
     */

    private String getSettingsExtras() throws JSONException {

        // A new JSON object is filled by putSettingsExtras; with the base implementation it stays
        // empty and serialises as "{}".
        JSONObject mJSONObject = new JSONObject();
        putSettingsExtras (mJSONObject, getAdapter());
        return mJSONObject.toString();
    }

    /**
     * Возвращает фильтр, который используется в мульти спинере
     * @param bzFilters - и если он задан, то изменяется, а не создается новый
     * @param showSettingFilters - если true, то тогда добавляем текущие фильтры
     */

    private BZFilters createListViewSettingParentFilter (BZFilters bzFilters, boolean showSettingFilters) {

        // Reusing the passed filters keeps values the spinner already put there; only a null
        // argument gets a new object.
        if (bzFilters == null) {

            bzFilters = new BZFilters();
        }

        // Only onNewObject passes true, so only a newly created set captures the current filters
        // under "mFilters"; the list and edit paths remove that entry.
        if (showSettingFilters) {

            // показывать настроечные фильтры
                bzFilters.addDefaultValue("mFilters", getFilters().toString());
        }
        else {

            // не показывать настроечные фильтры
            bzFilters.deleteDefaultValue("mFilters");
        }

        // If building the extras fails, the error is printed and "mExtras" keeps whatever value it
        // had, while the rest of the filters is still returned.
        try {
            bzFilters.addDefaultValue("mExtras", getSettingsExtras());
        } catch (JSONException mException) {
            mException.printStackTrace();
        }

        return bzFilters;
    }

    /**
     * SetupContentView
     *
     * @param mainView - основное окошко
     */

    @Override
    protected void setupContentView(View mainView) {

        // The parent's setup runs first; everything below works on the same mainView.
        super.setupContentView(mainView);

        final MultiSpinner listViewSettingsSpinner = mainView.findViewById(R.id.listViewSettings);

        // Without an adapter, or when the adapter reports no settings support, the spinner is
        // hidden and none of the listeners are attached.
        if (getAdapter() != null && getAdapter().isListViewSettingsSupported()) {

            listViewSettingsSpinner.setVisibility(View.VISIBLE);
            listViewSettingsSpinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
            listViewSettingsSpinner.setCanClear(true);
            // No current set shows the placeholder icon and text with id 0; otherwise the spinner
            // shows the held set and selects its id.
            if (mListViewSetting == null) {

                listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
                listViewSettingsSpinner.setSelectedID(0);
            }
            else {

                listViewSettingsSpinner.setText(mListViewSetting);
                listViewSettingsSpinner.setSelectedID(mListViewSetting.getID());
            }
            listViewSettingsSpinner.setListClassName(ListViewSettings.class.getName());

            listViewSettingsSpinner.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {

                @Override
                public void onPrepareSpinner(MultiSpinner mMultiSpinner) {

                }

                @Override
                public BZFilters onSetParentFilters() {

                    BZFilters bzFilters = new BZFilters();
                    // The dropdown lists only sets whose ListViews_ID equals this id: the held
                    // set's list view, or, with no set, the id looked up from the class of the
                    // adapter's expandable items.
                    long defaultID = (mListViewSetting==null)?ListViews.getListViewId(getAdapter().getExpandableItems().getClass(), 0)
                            : mListViewSetting.getListView().getID();
                    bzFilters.addFilter("mListView", "",
                            "ListViews_ID", "LVS", true, BZConditions.EQUAL, defaultID);
                    return bzFilters;
                }

                // Returning null means a set created from the spinner gets no original parent
                // filters.
                @Override
                public BZFilters onGetOriginalParentFilters() {
                    // когда создаем при помощи спинера запись, то параметры не показываем
                    return null;
                }
            });

            // обработчик выбранного элемента - обнуляет текущий набор и загружает новый
            listViewSettingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A positive id applies the set and keeps the current dates. Zero or below
                    // means the selection was cleared: the label resets, the held set only has its
                    // id changed (the reference itself stays), then the initial filters are
                    // applied and the data refreshed.
                    if (id >0) {
                        applySetting(id, false);
                    }
                    else {
                        listViewSettingsSpinner.setIconText("\uf013", 0, 0, R.string.bz_listviewsetting);
                        if (mListViewSetting != null) {
                            mListViewSetting.setID(id);
                        }

                        // применяем начальный набор фильтров
                        applyInitialFilters(false);

                        // и, собственно, обновляем данные
                        refreshData();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // при длительном выборе задаются даты и фильтр в соответствии с выбранным набором
            listViewSettingsSpinner.setOnItemLongSelectedListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> mAdapterView, View itemView, int position, long selectedID) {

                    // A long press applies the set including its stored dates; returning true
                    // consumes the event.
                    applySetting(selectedID, true);
                    return true;
                }
            });

            listViewSettingsSpinner.setMultiSpinnerListener(new MultiSpinner.MultiSpinnerListener() {

                @Override
                public void onNewObject(Intent intent, BZFilters parentFilters) {

                    // The current filters are included so that a set created here saves them.
                    parentFilters = createListViewSettingParentFilter(parentFilters, true);
                    if (parentFilters != null) {
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }

                @Override
                public void onListObjects(Intent intent, BZFilters parentFilters) {

                    parentFilters = createListViewSettingParentFilter(parentFilters, false);
                    if (parentFilters != null) {
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }

                @Override
                public void onEditObject(Intent intent, BZFilters parentFilters) {

                    // Editing passes the spinner's selected id so the editor knows which set to
                    // open.
                    parentFilters = createListViewSettingParentFilter(parentFilters, false);
                    if (parentFilters != null) {
                        parentFilters.addDefaultValue("selectedID", listViewSettingsSpinner.getSelectedID());
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }
            });
        }
        else {
            listViewSettingsSpinner.setVisibility(View.GONE);
        }
    }

    public ListViewSetting getListViewSetting () {

        return mListViewSetting;
    }

    /**
     * ключ набора параметров, сохраняемый при переворот экрана
     *
     * @return ключ
     */

    public long getListViewSettingKey () {

        return mListViewSettingKey;
    }

    public void setListViewSettingKey (final long mListViewSettingKey) {

        this.mListViewSettingKey = mListViewSettingKey;
    }

    /**
     * Применяет набор параметров
     *
     * @param settingID - идентификатор набора параметров
     * @param applyDates - если true, даты берутся из набора, иначе сохраняются текущие
     */


    private void applySetting (long settingID, boolean applyDates) {

        // Each call creates a new helper and a new setting object and loads the row with this id.
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(getContext());
        ListViewSetting mListViewSetting = new ListViewSetting ();
        mListViewSetting.selectID(mDatabaseHelper, settingID);

        // применяем набор фильтров
        BZFilters bzFilters = mListViewSetting.getFilters();
        // loadSettings runs before the null check, so the held set is replaced even when it has no
        // filters and nothing else is applied.
        loadSettings(mDatabaseHelper, mListViewSetting, bzFilters, mListViewSetting.getExtras());

        if (bzFilters != null) {
            // Example: switching sets with a plain click keeps the on-screen period, because the
            // "mDateTime" and "mDateTime_01" entries are copied from the current filters into the
            // set's filters before they are applied.
            if (!applyDates) {
                BZFilters mFilters = getFilters();
                bzFilters.copyFrom(mFilters, "mDateTime");
                bzFilters.copyFrom(mFilters, "mDateTime_01");
            }
            // setFilters is followed by a refresh only when the set had filters; with null filters
            // the list keeps its current data.
            setFilters (bzFilters);

            // и, наконец, refresh
            refreshData();
        }
    }
}
