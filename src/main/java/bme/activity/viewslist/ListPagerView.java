package bme.activity.viewslist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

/**
 *
 * Базовый класс для главного экрана приложения с общими настройками для обычных и виртуальных таблиц
 */

public class ListPagerView extends BaseListPagerView {

    private BZNamedObjectsAdapter mAdapter;                         // Адаптер, обслуживающий вьюшку

    public ListPagerView(Context context) {

        super(context);
    }

    public BZNamedObjectsAdapter instantiateAdapter (BZNamedObjects bzObject, BZFilters filters, String clearFilterPrefix, String orderBy) {

        // создаем адаптер: фильтры мы получим извне как параметры
        mAdapter = new BZNamedObjectsAdapter(getContext(), filters, bzObject, clearFilterPrefix, orderBy);
        return mAdapter;
    }

    /**
     * Задаем вьюшку, которая показывается при пустом списке
     *
     * @param mainView основное окошко
     * @param mListView список
     */

    private void setEmptyView(View mainView, ListView mListView) {
        // The content layout must contain a view with android.R.id.empty, or no empty view is
        // shown.
        mListView.setEmptyView(mainView.findViewById(android.R.id.empty));
    }

    private ListActionMode mCheckedActionMode;                      // Контекстное меню для "мультивыбора"
    @Override
    public boolean isRunningActionMode () {

        // mCheckedActionMode stays null until setupActionsMode runs, so report false before that.
        return mCheckedActionMode != null?mCheckedActionMode.isRunning():false;
    }

    /**
     * Вызывается, когда пользователь нажимает на список и нам нужно переключить выбор записи
     * При необходимости запускаем или закрываем экшн мод.
     * @param position позиция выбранной записи
     */
    private void toggleObject(int position) {

        // A true result from the adapter is treated as "row is now checked": start the action mode
        // if it is not running. On uncheck, close it only once no row is left checked.
        if (mAdapter.toggleObject(position)) {

            if (!isRunningActionMode()) {
                ((AppCompatActivity)getContext()).startSupportActionMode(mCheckedActionMode);
            }
        }
        else {

            if (isRunningActionMode() && mAdapter.getCheckedObjectsCount() == 0) {
                mCheckedActionMode.finish();
            }
        }
    }

    /**
     * Настраивает обработку нажатий на список и контекстное меню для "мультивыбора"
     *
     * @param mListView          список
     */

    protected void setupActionsMode (ListView mListView) {

        // ткнули обычным нажатием в элемент списка.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long itemID) {

                // может быть три варианта
                // 1.    Экшн мод запущен, значит надо переключить выбор-невыбор записи и при необходимости запустить или закрыть контекстное меню
                // 2.    Адаптер только для чтения - тоже переключаем выбор записи
                // 3.    Иначе нормальное нажатие на записи - редактирование объекта
                if (isRunningActionMode()) {
                    toggleObject(position);
                }
                else if (mAdapter.isReadOnly()) {
                    toggleObject(position);
                }
                else {
                    // запускаем редактирование объекта
                    editObject(itemID, mAdapter.getObjectClassName(), mAdapter.getFilters());
                }
            }
        });

        // создаем экшн мод
        mCheckedActionMode = new ListActionMode((PermissionableActivity)getContext());
        mCheckedActionMode.setAdapter(mAdapter);

        // задаем поведение адаптера при выборе записи: при необходимости запускаем или закрываем контекстное меню
        mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener() {

            @Override
            public void onItemCheckChanged(BZObject checkedObject, boolean isChecked) {

                if (isChecked) {
                    if (!isRunningActionMode()) {

                        ((AppCompatActivity)getContext()).startSupportActionMode(mCheckedActionMode);
                    }
                }
                else {
                    if (mAdapter.getCheckedObjectsCount()==0 && isRunningActionMode()) {
                        // убрали, проверяем - может быть объектов больше не осталось?
                        mCheckedActionMode.finish();
                    }
                }
            }
        });

        // и задаем поведение адаптера после выбора записи
        mAdapter.setAfterSelectListener(new BZObjectsAdapter.BZObjectsAdapterAfterSelect() {

            @Override
            public void afterSelect () {

                // After a selection the checked count may drop to zero without a per-row event, so
                // close the mode here as well.
                if (mAdapter.getCheckedObjectsCount() == 0 && isRunningActionMode()) {

                    // убрали, проверяем - может быть объектов больше не осталось?
                    mCheckedActionMode.finish();
                }
            }
        });
    }

    /**
     * SetupContentView
     *
     * @param mainView - основное окошко
     */

    @Override
    protected void setupContentView(View mainView) {

        ListView mListView = mainView.findViewById(android.R.id.list);

        // назначаем что показывать, если список пустой
        setEmptyView(mainView, mListView);

        // и назначаем адаптер списку
        mListView.setAdapter(mAdapter);
        setupActionsMode(mListView);

        final SwipeRefreshLayout swipeRefreshLayout = mainView.findViewById(R.id.main_layout);
        // The layout may lack R.id.main_layout; then pull-to-refresh is simply not wired.
        if (swipeRefreshLayout != null) {

            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                    R.color.refresh_progress_3);

            // создаем обработчик обновления
            SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {

                    // Show the indicator first. The refresh is posted with a zero delay, so it
                    // runs on the UI thread on a later pass and the indicator can appear before
                    // refreshData blocks. It is cleared only after refreshData returns.
                    swipeRefreshLayout.setRefreshing(true);
                    // обновляем данные через post
                    swipeRefreshLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            mAdapter.refreshData();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 0);
                }
            };

            // и назначаем вышеописанный обработчик событию
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    public BZNamedObjectsAdapter getAdapter() {

        return mAdapter;
    }

    protected ListActionMode getCheckedActionMode() {

        return mCheckedActionMode;
    }

    @Override
    public void startActionMode () {

        // Only start the mode when something is checked and the mode is not already running.
        if (mCheckedActionMode != null && !mCheckedActionMode.isRunning() && mAdapter.getCheckedObjectsCount()>0) {

            ((AppCompatActivity)getContext()).startSupportActionMode(mCheckedActionMode);
        }
    }

    @Override
    public void finishActionMode () {

        if (mCheckedActionMode != null && mCheckedActionMode.isRunning()) {

            mCheckedActionMode.finish();
        }
    }

    @Override
    public void hideActionMode () {

        if (mCheckedActionMode != null && mCheckedActionMode.isRunning()) {

            // Checked rows stay checked when the action mode is only hidden. The flag is then set
            // back to true, so after this call it is true whatever it was before.
            mCheckedActionMode.setUncheckOnClose(false);
            mCheckedActionMode.finish();
            mCheckedActionMode.setUncheckOnClose(true);
        }
    }

    /**
     * обновляет данные адаптера
     */

    @Override
    public void refreshData () {

        mAdapter.refreshData();
    }

    /**
     * Устанавливает чекбоксы для всех записей
     * @param isChecked состояние для установки
     */

    public void setObjectsChecked (boolean isChecked) {

        mAdapter.setObjectsChecked(isChecked);
        if (isSupportActionMode() && mCheckedActionMode != null) {
            if (isChecked) {
                if (!mCheckedActionMode.isRunning()) {
                    ((AppCompatActivity)getContext()).startSupportActionMode(mCheckedActionMode);
                }
            }
            else {
                mCheckedActionMode.finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Permission results reach the action mode only while it runs; otherwise they are dropped.
        if (isRunningActionMode()) {

            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected int getContentResource(Context context) {

        // This layout must provide android.R.id.list.
        return R.layout.namedobjects_refresh;
    }
}
