package biz.velrilix.budgetlib;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.activity.views.ImportSMSMessagesView;
import bme.activity.views.ImportSMSSettingsView;
import bme.activity.viewsbase.PagerView;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.service.sms.SmsMessagesImport;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.utils.datetime.BZCalendar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Import of bank messages into transactions. The "className" extra names the message source,
 * ShortMessages (the SMS inbox, the default) or TextFiles (receipt text files); "activityTitleId"
 * is the title's string id. Pages in order are settings (account and options) and messages; the
 * listeners rely on the messages view being at position 1.
 */
public class ImportSMSActivity extends LockedActivity {
    private ViewsPageAdapter<PagerView> mPagerAdapter;
    private int mResult = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleId = getIntent().getIntExtra("activityTitleId", 0);
        if (titleId > 0) {
            setTitle(titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuDirectories.onCreateOptionsMenu(this, menu, 1, true);
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MenuDirectories.onOptionsItemSelected(this, item)) {
        } else if (MenuHelp.onOptionsItemSelected(this, -1, item)) {
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private String getObjectsClassName() {
        String className = getIntent().getStringExtra("className");
        if (className == null || className.isEmpty()) {
            className = ShortMessages.class.getName();
        }
        return className;
    }

    /**
     * The first argument is the lower bound (>=) and the second the upper bound (<=). The filters
     * carry no field name: they only give the messages view its initial date range.
     */
    private BZFilters createRangeFilter(Calendar dateFrom, Calendar dateTo) {
        BZFilters filters = new BZFilters();
        filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, dateFrom);
        filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, dateTo);
        return filters;
    }

    private ImportSMSSettingsView createSettingsView(BZNamedObjects objects) {
        ImportSMSSettingsView view = new ImportSMSSettingsView(this);
        view.setId(R.string.view_import_settings);
        view.setCaption(getString(R.string.view_import_settings));
        view.setDescriptionResource(objects.getClass());

        // The listeners reach the activity through the view, whose context follows the activity
        // when the views are retained.
        view.setViewListenner(new ImportSMSSettingsView.ImportSMSSettingsViewListenner() {
            @Override
            public int onAccountSelected(ImportSMSSettingsView settingsView, Account account) {
                return ((ImportSMSActivity) settingsView.getContext()).selectAccount(account);
            }

            @Override
            public void onNextStepSelected(ImportSMSSettingsView settingsView) {
                ((ImportSMSActivity) settingsView.getContext()).showMessages();
            }
        });

        return view;
    }

    private ImportSMSMessagesView createMessagesView(BZNamedObjects objects) {
        ImportSMSMessagesView view = new ImportSMSMessagesView(this);
        view.setId(objects.getTitleId());
        view.setCaption(objects.getTitle(this));
        view.setSupportActionMode(true);
        view.instantiateAdapter(objects,
                createRangeFilter(BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentDay()), "", "");

        view.setImportSMSMessagesViewListener(new ImportSMSMessagesView.ImportSMSMessagesViewListener() {
            @Override
            public void onImport(ImportSMSMessagesView messagesView) {
                ((ImportSMSActivity) messagesView.getContext()).importMessages(messagesView);
            }
        });

        return view;
    }

    private ImportSMSMessagesView getMessagesView() {
        return (ImportSMSMessagesView) mPagerAdapter.getViewByClass(ImportSMSMessagesView.class);
    }

    /**
     * Lists the messages of the account. The number of messages found decides whether the
     * settings page offers the next step.
     */
    private int selectAccount(Account account) {
        ImportSMSMessagesView messagesView = getMessagesView();
        messagesView.setAccount(account);
        return messagesView.getAdapter().getObjectsCount();
    }

    private void showMessages() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setCurrentItem(1, true);
    }

    /**
     * Imports the checked messages into the account chosen on the settings page, on a worker
     * thread behind a progress dialog. The end is reported to refreshOnDialogComplete.
     */
    private void importMessages(ImportSMSMessagesView messagesView) {
        final ImportSMSSettingsView settingsView = (ImportSMSSettingsView) mPagerAdapter.getViewByClass(ImportSMSSettingsView.class);
        final BZObjects messages = messagesView.getAdapter().getObjects();

        ProgressDialogHandler dialogHandler = getProgressDialogHandler();
        dialogHandler.setActivity(this);
        dialogHandler.setDialogMessage(getString(R.string.message_import_progress));
        dialogHandler.setDialogIndeterminate(false);
        // The import reports one step per message, checked or not.
        dialogHandler.setDialogProgress(0);
        dialogHandler.setDialogMax(messages.getCount());
        dialogHandler.startProgressDialog();

        new ProgressThread(this, dialogHandler) {
            @Override
            public void run() {
                SmsMessagesImport smsImport = new SmsMessagesImport(getContext(), getHandler(),
                        settingsView.getAccount(), messages,
                        settingsView.getCreateCorrespondentTransactions(),
                        settingsView.getClearTransaction());
                smsImport.importTransactions();
            }
        }.start();
    }

    private ArrayList<PagerView> createViews(String className) {
        BZNamedObjects objects = (BZNamedObjects) BZObjects.getInstance(className);

        ArrayList<PagerView> views = new ArrayList<PagerView>();
        views.add(createSettingsView(objects));
        views.add(createMessagesView(objects));
        return views;
    }

    private void setupViewPager(ViewsPageAdapter<PagerView> adapter) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // On a page change, the previous page's action mode is hidden and the newly shown page's
        // action mode is started.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPagerAdapter.hideActionMode();
                PagerView view = mPagerAdapter.getView(position);
                if (view != null) {
                    view.startActionMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        viewPager.setCurrentItem(adapter.getViewPagerPosition());
    }

    /**
     * The import is finished: the messages are unchecked and reloaded, and the caller is told
     * that transactions changed.
     */
    @Override
    public void refreshOnDialogComplete(Object result) {
        ImportSMSMessagesView messagesView = getMessagesView();
        messagesView.setObjectsChecked(false);
        messagesView.refreshData();

        mResult++;
        setResult(mResult, null);
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return ViewsPageAdapter.class;
    }

    /**
     * Runs only when there is no retained adapter. It builds the layout, the pages and the pager
     * once, and the adapter then survives recreation.
     */
    @Override
    protected Object createRetainObject() {
        setContentView(R.layout.viewpager_layout_activity);

        mPagerAdapter = new ViewsPageAdapter<PagerView>(createViews(getObjectsClassName()));
        setupViewPager(mPagerAdapter);
        return mPagerAdapter;
    }

    @Override
    protected void beforeSaveInstance() {
        // The page views live in the retained adapter and must leave the old pager before they can
        // be added to the new one.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.removeAllViews();
        mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void restoreRetainObject(Object obj) {
        setContentView(R.layout.viewpager_layout_activity);
        mPagerAdapter = (ViewsPageAdapter<PagerView>) obj;
        // Retained views still point to the previous activity, so they are handed the new one.
        mPagerAdapter.setViewsContext(this);
        setupViewPager(mPagerAdapter);
    }

    private PagerView getCurrentView() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        return mPagerAdapter.getView(viewPager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded to the page currently shown.
        PagerView currentView = getCurrentView();
        if (currentView != null) {
            currentView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isRetainingSupported() {
        return true;
    }
}
