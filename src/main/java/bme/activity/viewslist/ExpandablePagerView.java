/*
 * Hosts an expandable list bound to an IExpandableAdapter and wires data loading, the empty-state
 * view, pull-to-refresh and a contextual action mode for checked rows. instantiateAdapter must run
 * before setupContentView and the other methods that read mAdapter, because all of them except
 * actionButtonClick use it without a null check. Filters and the database helper live in the
 * adapter, so getFilters, setFilters and getDatabaseHelper delegate to it. Checking a row starts
 * the action mode and unchecking the last one ends it; hideActionMode closes it but keeps the
 * checks.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ExpandedListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.ui.view.IconTextView;

public class ExpandablePagerView extends BaseListPagerView
{
    // Адаптер для представляения данных и контроллирования взаимодействия с ними
    private IExpandableAdapter mAdapter;

    // объект контролирующий поведение контекстного меню при выделении строк списка
    private ExpandedListActionMode mCheckedActionMode;

    public ExpandablePagerView(Context context)
    {
        super(context);
    }

    /**
     * The adapter class depends on the layout id from getContentResource, so subclasses choose it
     * by overriding that method. The two v2 layouts get the flexible adapter; any other layout,
     * including this class's default expandable_list_view, gets BZExpandableListAdapter.
     */
    public IExpandableAdapter instantiateAdapter(BZExpandableItems masterItemsClass, String childrenClassName, String filterField) {

    	int resourceId = getContentResource(getContext());
    	if ((resourceId == R.layout.expandable_list_view_date_range_bottomsheet_settings_v2) || (resourceId == R.layout.expandable_list_view_bottomsheet_fab_radio_plan_v2)) {
			mAdapter = new BZFlexibleExpandableAdapter(getContext(), masterItemsClass, childrenClassName, filterField);
		}
		else {
			mAdapter = new BZExpandableListAdapter(getContext(), masterItemsClass, childrenClassName, filterField);
		}

    return mAdapter;
    }

	protected void setupEmptyView(View emptyView)
	{
		// The adapter gets the first chance to fill the empty view; a true result means it did,
		// and the defaults below are skipped.
		if (!mAdapter.setupEmptyView(emptyView))
		{
			// A positive resource id is shown as the description text with an icon.
			int nResourceId = mAdapter.getEmptyDescriptionResourceId();

			if (nResourceId > 0)
			{
				((IconTextView)emptyView.findViewById(R.id.textEmptyDescription)).setIconText("\uF05A", 0, 0, nResourceId);
			}
			else
			{
				// A zero or negative id hides the description together with its top and bottom
				// divider lines; the divider lines are optional in the layout.
				View textEmptyDescriptionTopLine = emptyView.findViewById(R.id.textEmptyDescriptionTopLine);
				if (textEmptyDescriptionTopLine != null) {textEmptyDescriptionTopLine.setVisibility(View.GONE);}
				View textEmptyDescriptionBottomLine = emptyView.findViewById(R.id.textEmptyDescriptionBottomLine);
				if (textEmptyDescriptionBottomLine != null) {textEmptyDescriptionBottomLine.setVisibility(View.GONE);}
				((IconTextView)emptyView.findViewById(R.id.textEmptyDescription)).setVisibility(View.GONE);
			}
		}
	}

    //////////////////////////////////////////////////////////////////////
    protected int getEmptyResource() {

        // -1 means the adapter has no empty layout of its own, so the generic report empty layout
        // is used.
        int emptyResourceID = mAdapter.getEmptyResourceId();
        if (emptyResourceID == -1) {
            emptyResourceID = R.layout.report_list_view_empty;
        }

        return emptyResourceID;
    }
    //////////////////////////////////////////////////////////////////////
    private void setEmptyView(View contentView, View listView)
    {
        // определим объект "пусто"
        View emptyView = contentView.findViewById(android.R.id.empty);

        // An existing android.R.id.empty view is reused. Otherwise one is inflated and added to
        // layout_empty if present, or else to the content view, which must then be a ViewGroup.
        if (emptyView == null) {
            // такого объекта еще нет! Создадим его (вставим из ресурса)
            emptyView = View.inflate(getContext(), getEmptyResource(), null);
            if (emptyView != null)
            {
                ViewGroup parentLayout = (ViewGroup)contentView.findViewById(R.id.layout_empty);
                if (parentLayout != null) {
                    parentLayout.addView(emptyView);
                }
                else {
                    ((ViewGroup)contentView).addView(emptyView);
                }
            }
        }

        // Only an ExpandableListView has the empty view attached; any other list type still gets
        // setupEmptyView.
        if (emptyView != null)
        {
	        // если listView имеет тип ExpandableListView, тогда
            if (ExpandableListView.class.isAssignableFrom(listView.getClass())) {
                ((ExpandableListView)listView).setEmptyView(emptyView);
            }

            setupEmptyView(emptyView);
        }
    }
    //////////////////////////////////////////////////////////////////////
    @Override
    public boolean isRunningActionMode()
    {
        // False both when the action mode was never created (no action-mode support) and when it
        // exists but is not running.
        return (mCheckedActionMode != null) ? mCheckedActionMode.isRunning() : false;
    }

    //////////////////////////////////////////////////////////////////////
    // Реализация механизма ActionMode
    protected void setupActionsMode(View listView)
    {
        // The adapter configures the list's selection behaviour before the action mode object,
        // which needs the context to be a PermissionableActivity, is created and given the
        // adapter.
        mAdapter.setupActionsMode(this, listView);

        // объект, который будет отвечать за отработку (action mode) для действий, применяемых к выделенным пользователем пунктам
        // (ответственность по старту режима и его завершению, изменение заголовка и действий для текущего режима)
        mCheckedActionMode = new ExpandedListActionMode((PermissionableActivity)getContext());
        mCheckedActionMode.setAdapter(mAdapter);

        // подписываемся на событие установки/снятия чекбокса. Управляем через него "контекстным меню"
        mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener() {
                @Override
            public void onItemCheckChanged(BZObject item, boolean checked) {

                 // The first check starts the mode if it is not already running. Unchecking ends
                 // it only when no checked children remain. Example: with two rows checked,
                 // unchecking one leaves a count of 1 and the mode stays; unchecking the second
                 // drops it to 0 and the mode finishes.
                 if (checked)
                 {
                     // Первый же и запускаем actionMode, завершить его можно (по ActionBAR) если снимем отметки со всех чекбоксов
                     if (!isRunningActionMode()) {
                         ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                     }
                 }
                 else
                 if ((mAdapter.getCheckedChildrenCount() == 0) && isRunningActionMode()) {
                     mCheckedActionMode.finish();
                 }

                // если поддерживаются итоги по выделенным строкам и для их обновления требуется уведомить адаптер,
                // обновляем список
                if (mAdapter.isCheckedTotallingSupported() && mAdapter.isNotifyDataSetRequiredForTotals()) {
                    // The list is redrawn only when checked-row totals are supported and the
                    // adapter says they need a data-set notification to update.
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mAdapter.setAfterSelectListener(new BZObjectsAdapter.BZObjectsAdapterAfterSelect() {
            @Override
        public void afterSelect() {
            // After a selection operation, the mode is closed if that operation left no checked
            // children.
            if ((mAdapter.getCheckedChildrenCount() == 0) && isRunningActionMode()) {
                mCheckedActionMode.finish();
            }
        }
        });
    }

    /**
     * The data-loaded listener is registered before the first asynchronous load, so that first
     * load also triggers it.
     */
    @Override
    protected void setupContentView(View contentView)
    {
    	// Находим listView по его идентификатору
	    final View listView = contentView.findViewById(android.R.id.list);

	    // Если удаление строки приводит к обнулению количества строк, тогда показываем заглушку!
	    setEmptyView(contentView, listView);

	    // нужно "среагировать" на событие загрузки данных
	    mAdapter.setDataLoaderListenner(new BZExpandableListAdapter.DataLoaderListenner() {
		    @Override
		    public void afterNewDataLoaded()
		    {
			    // A list with exactly one group has it opened automatically; with two or more
			    // groups, all stay collapsed.
			    if ((mAdapter.getGroupCount() == 1) && ExpandableListView.class.isAssignableFrom(listView.getClass())) {
				    ((ExpandableListView)listView).expandGroup(0);
			    }
		    }
	    });

	    // Загрузим данные асинхронно!
	    // Находим progressBar по его идентификатору
	    final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);

	    // собственно в отдельном потоке, отличном от UI, заполним данные для адаптера:
	    mAdapter.refreshDataAsync(progressBar);

    	// настраиваем элемента listView согласно типу (модальный,немодальный ListView, либо ListView + ActionMode)
    	mAdapter.setupListView(this, listView, null);

        // настраиваем "простыню" ActionsMode (реализует объединение CAB и Modal Listview).
        if (isSupportActionMode()) {
        // The contextual action mode is built only when isSupportActionMode allows it; otherwise
        // mCheckedActionMode stays null, and the action-mode methods below become no-ops.
        setupActionsMode(listView);
    }

	    // The main_layout view must be a SwipeRefreshLayout for this cast to succeed.
	    final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout) contentView.findViewById(R.id.main_layout);
	    swipeRefreshlayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
	    swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { // реализуем событие завершения свайпа Onrefresh
		    @Override
		    public void onRefresh()
		    {
			    // The reload is posted with zero delay, so it runs on a later pass of the UI
			    // message loop. The swipe spinner is cleared as soon as the reload is started, not
			    // when it finishes.
			    swipeRefreshlayout.setRefreshing(true);
			    swipeRefreshlayout.postDelayed(new Runnable() {
				    @Override
				    public void run()
				    {
					    mAdapter.refreshDataAsync(progressBar);
					    swipeRefreshlayout.setRefreshing(false);
				    }
			    }, 0);
		    }
	    });
    }

    public IExpandableAdapter getAdapter()
    {
        return mAdapter;
    }

    @Override
    public void startActionMode()
    {
        // Starts the mode only if it exists, is not yet running, and at least one child is
        // checked.
        if ((mCheckedActionMode != null) && !mCheckedActionMode.isRunning() && (mAdapter.getCheckedChildrenCount() > 0))
        {
            ((AppCompatActivity)getContext()).startSupportActionMode(mCheckedActionMode);
        }
    }

    @Override
    public void finishActionMode()
    {
        if ((mCheckedActionMode != null) && mCheckedActionMode.isRunning())
        {
            mCheckedActionMode.finish();
        }
    }

    @Override
    public void hideActionMode()
    {
        if ((mCheckedActionMode != null) && mCheckedActionMode.isRunning())
        {
            // Uncheck-on-close is switched off only for this finish, so the checked rows survive,
            // and then restored so later closes clear checks again.
            mCheckedActionMode.setUncheckOnClose(false);
            mCheckedActionMode.finish();
            mCheckedActionMode.setUncheckOnClose(true);
        }
    }

	/**
	 * Needs the content view to exist, because the progress bar is looked up from it on every
	 * call.
	 */
	@Override
	public void refreshData()
	{
		// Загрузим данные асинхронно!
		final View contentView = getContentView();
		// Находим progressBar по его идентификатору
		final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.bottom_sheet_progress_bar);

		// собственно в отдельном потоке, отличном от UI, заполним данные для адаптера:
		mAdapter.refreshDataAsync(progressBar);
	}
	/**
	 * The filters are stored only in the adapter; getFilters reads them back from there.
	 */
	@Override
	public void setFilters(BZFilters filters)
	{
		mAdapter.setFilters(filters);
	}

	public ExpandableListView getExpandableListView()
	{
		// The list view must be an ExpandableListView for this cast to succeed.
		final View contentView = getContentView();
		// Находим listView по его идентификатору
		return (ExpandableListView)contentView.findViewById(android.R.id.list);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Permission results are forwarded only while the action mode is running; otherwise they
		// are ignored.
		if (isRunningActionMode()) {
			mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters filters)
	{
		// With no adapter yet, the click does nothing.
		if (mAdapter != null) {
			mAdapter.actionButtonClick(context, databaseHelper, filters);
		}
	}

	@Override
	public BZFilters getFilters()
	{
		return mAdapter.getFilters();
	}

	public DatabaseHelper getDatabaseHelper()
	{
		return mAdapter.getDatabaseHelper();
	}

	public ExpandedListActionMode getCheckedActionMode()
	{
		return mCheckedActionMode;
	}

	@Override
	protected int getContentResource(Context context)
	{
		// With this default layout, instantiateAdapter creates a BZExpandableListAdapter.
		return R.layout.expandable_list_view;
	}

}
