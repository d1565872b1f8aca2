/*
 * Runs a CSV or OFX file import as a set of pager pages: a settings page, a preview page for the
 * parsed rows, and transaction and event lists that show data already in the database. Choosing
 * the next step on the settings page moves to the preview and reads the file behind a progress
 * dialog. Importing from the preview writes the checked rows to the database using the settings
 * page's options. refreshOnDialogComplete then fills the preview when it receives a parsed result,
 * or clears the checks and reloads both lists when the result is null. The pager adapter is built
 * once in createRetainObject and handed back in restoreRetainObject, so the pages survive activity
 * recreation.
 */
package biz.velrilix.budgetlib;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileRowsView;
import bme.activity.views.ImportFileSettingsView;
import bme.activity.views.SMSEventsView;
import bme.activity.viewsbase.PagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.RangedListPagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefTransactions;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjectsgroups.EventDays;
import bme.database.transactionreports.CurrencyTransactions;
import bme.formats.csv.CSVTransactions;
import bme.formats.ofx.OFXDocument;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.datetime.BZCalendar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ImportFilesActivity extends LockedActivity {
	public static final String FORMAT_CSV = "CSV";
	public static final String FORMAT_OFX = "OFX";
	private ViewsPageAdapter<PagerView> mPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing or empty extra defaults to CSV, and createRetainObject applies the same
		// default.
		String fileFormat = this.getIntent().getStringExtra("fileFormat");
		if (fileFormat == null || fileFormat.isEmpty())
			fileFormat = FORMAT_CSV;
		
		if (fileFormat != null){
			// Any format other than OFX, including the CSV default, is tracked as a CSV import.
			if (fileFormat.equals(FORMAT_OFX))
				this.trackEvent("UI", "OFX import","",null);
			else
				this.trackEvent("UI", "CSV import","",null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuDirectories.onCreateOptionsMenu(this, menu, 1,true);
		MenuHelp.onCreateOptionsMenu(this, menu, 80,false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MenuDirectories.onOptionsItemSelected(this, item)){
		} else if (MenuHelp.onOptionsItemSelected(this, -1, item)){
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private ImportFileSettingsView createSettingsView(String fileFormat){
		ImportFileSettingsView view = new ImportFileSettingsView(this);
		view.setId(2131756295L);
		view.setCaption(getString(R.string.view_import_settings));

		view.setFileFormat(fileFormat);
		
		view.setViewListenner(new ImportFileSettingsView.ImportFilesSettingsViewListenner(){
			public void onNextStepSelected(ImportFileSettingsView view){
				File file = view.getFile();
				// The pager only moves on when the chosen path is an existing regular file;
				// otherwise the tap does nothing.
				if (file != null && file.isFile() && file.exists()){
					ViewPager pager = (ViewPager)findViewById(R.id.pager);
					// Page index 1 is the rows view, because createViews adds it second.
					pager.setCurrentItem(1, true);
					
					ImportFileRowsView rowsView = (ImportFileRowsView) mPagerAdapter.getViewByClass(ImportFileRowsView.class);
					ProgressDialogHandler dialogHandler = getProgressDialogHandler();
					dialogHandler.setActivity(ImportFilesActivity.this);
					dialogHandler.setDialogMessage(getString(R.string.message_read_progress));
					dialogHandler.startProgressDialog();
					rowsView.readFile(ImportFilesActivity.this, dialogHandler, file);
				}
			}
		});
		
		return view;
	}
	
	private ImportFileRowsView createRowsView(){
		ImportFileRowsView view = new ImportFileRowsView(this);
		view.setId(2131756296L);
		view.setCaption(R.string.view_preview);
		view.setSupportActionMode(true);
		
		view.setImportFileRowsViewListener(new ImportFileRowsView.ImportFileRowsViewListener(){
			public void onImport(ImportFileRowsView view){
				ImportFileSettingsView settingsView = (ImportFileSettingsView) mPagerAdapter.getViewByClass(ImportFileSettingsView.class);
				ProgressDialogHandler dialogHandler = getProgressDialogHandler();
				dialogHandler.setActivity(ImportFilesActivity.this);
				dialogHandler.setDialogMessage(getString(R.string.message_import_progress));
				// The import dialog is set as determinate, while the read dialog keeps the
				// handler's default setting.
				dialogHandler.setDialogIndeterminate(false);
				dialogHandler.startProgressDialog();
				// The import options are taken from the settings page when the import starts, so
				// edits made after reading the file still apply.
				view.writeTransactionsToDatabase(ImportFilesActivity.this, dialogHandler, settingsView.getImportOptions());
			}
		});

		return view;
	}
	
	/**
	 * Whatever the parameter names say, the first argument becomes the >= bound on
	 * Transactions_Time and the second the <= bound. The caller passes the start of the current
	 * month first and its end second.
	 */
	private BZFilters createTransactionsFilter(Calendar dateTo, Calendar dateFrom){
		BZFilters transactionsfilters = new BZFilters();
		if (dateTo != null)
			transactionsfilters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, dateTo);
		if (dateFrom != null)
			transactionsfilters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, dateFrom);
		return transactionsfilters;
	}

	private BZFilters createEventsFilter(Calendar dateFrom, Calendar dateTo){
		BZFilters eventsFilters = new BZFilters();
		if (dateFrom != null)
			eventsFilters.addFilter("mDateTime", "", "Events_Time", "E", true, BZConditions.GREATER_OR_EQUAL, dateFrom);
		if (dateTo != null)
			eventsFilters.addFilter("mDateTime_01", "", "Events_Time", "E", true, BZConditions.LESS_OR_EQUAL, dateTo);
		return eventsFilters;
	}

	private RangedExpandablePagerView createTransactionsView(){
		BZExpandableItems queryTransactions;
		// An interface preference of "1" picks BriefTransactions, and any other value picks
		// CurrencyTransactions. createViews makes the same choice for the events page.
		if (BZAppPreferences.getInterface(this).equals("1")){
			queryTransactions = new BriefTransactions();
		} else {
			queryTransactions = new CurrencyTransactions();
		}
		SettingsExpandablePagerView transactionsView= new SettingsExpandablePagerView(this);
		// refreshOnDialogComplete finds this page by this same id, so the two must stay equal.
		transactionsView.setId(2131755209L);
		transactionsView.setCaption(this.getString(R.string.bz_transactions));
		transactionsView.setSupportActionMode(true);
		transactionsView
			.instantiateAdapter(queryTransactions,"","")
			.setParentFilters(createTransactionsFilter(BZCalendar.getStartOfCurrentMonth(),BZCalendar.getEndOfCurrentMonth()));
		
		return transactionsView;
	}

	private RangedExpandablePagerView createEventsMaterialView(){
		BZExpandableItems queryEvents = new EventDays();
		SettingsExpandablePagerView eventsView= new SettingsExpandablePagerView(this);
		// The same id is used as in createEventsView, so refreshOnDialogComplete finds the events
		// page whichever variant was built.
		eventsView.setId(2131755122L);
		eventsView.setCaption(this.getString(R.string.bz_events));
		eventsView.setSupportActionMode(true);
		eventsView
			.instantiateAdapter(queryEvents,"","")
			.setParentFilters(createEventsFilter(BZCalendar.getStartOfCurrentDay(),BZCalendar.getEndOfCurrentDay()));

		return eventsView;
	}

	private RangedListPagerView createEventsView(){
		SMSEventsView eventsView = new SMSEventsView(this);
		eventsView.setId(2131755122L);
		eventsView.setCaption(this.getString(R.string.bz_events));
		eventsView.setSupportActionMode(true);
		eventsView
			.instantiateAdapter(new Events(),createEventsFilter(BZCalendar.getStartOfCurrentDay(),BZCalendar.getEndOfCurrentDay()),"","");

		return eventsView;
	}

	private ArrayList<PagerView> createViews(String fileFormat){
		ArrayList<PagerView> views = new ArrayList<PagerView>();
		//Import settings view
		views.add(this.createSettingsView(fileFormat));
		//Import rows view
		views.add(this.createRowsView());
		//Transactions View
		views.add(this.createTransactionsView());
		//Events View
		if (BZAppPreferences.getInterface(this).equals("1")){
			views.add(this.createEventsView());
		} else {
			views.add(this.createEventsMaterialView());
		}
		
		return views;
	}
	
	private void setupViewPager(ViewsPageAdapter<PagerView> adapter) {
		ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Action mode is hidden across the adapter before it is started on the newly
				// selected page, so the previous page's mode does not stay open.
				mPagerAdapter.hideActionMode();
				PagerView view = mPagerAdapter.getView(position);
				if (view != null)
					view.startActionMode();
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});
		// This restores the position saved by beforeSaveInstance when the adapter was retained.
		viewPager.setCurrentItem(adapter.getViewPagerPosition());
	}

	@Override
	public void refreshOnDialogComplete(Object result){
		if (result != null){
			//parsing complete, write to the rows view
			ImportFileRowsView importRawView = (ImportFileRowsView) this.mPagerAdapter.getViewByClass(ImportFileRowsView.class);
			// A result that is neither CSVTransactions nor OFXDocument leaves the rows untouched,
			// but the rows are still marked checked.
			if(CSVTransactions.class.isAssignableFrom(result.getClass()))
				importRawView.setTransactions((CSVTransactions) result);
			else if (OFXDocument.class.isAssignableFrom(result.getClass()))
				importRawView.setOFXDocument((OFXDocument) result);
			importRawView.setObjectsChecked(true);
		} else {
			//importing complete
			((ImportFileRowsView)this.mPagerAdapter.getViewByClass(ImportFileRowsView.class)).setObjectsChecked(false);
			//refresh lists to show imported transactions
			((ExpandablePagerView)this.mPagerAdapter.getViewById(2131755209L)).refreshData();
			// The events page is refreshed through the base PagerView, because either events
			// variant may hold this id.
			this.mPagerAdapter.getViewById(2131755122L).refreshData();
		}
	}
	
	
	
	@Override
	protected Class<?> getRetainObjectClass() {
		return ViewsPageAdapter.class;
	}
	
	@Override
	protected Object createRetainObject(){
		// The layout must be set before setupViewPager looks up R.id.pager. mPagerAdapter must be
		// assigned before the page listener runs, because the listener reads it.
		this.setContentView(R.layout.viewpager_layout_activity);
		
		String fileFormat = this.getIntent().getStringExtra("fileFormat");
		if (fileFormat == null || fileFormat.isEmpty())
			fileFormat = FORMAT_CSV;
		
		ArrayList<PagerView> views = this.createViews(fileFormat);
		mPagerAdapter = new ViewsPageAdapter<PagerView>(views);
		this.setupViewPager(mPagerAdapter);
		return mPagerAdapter;
	}
	
	@Override
	protected void beforeSaveInstance(){
		ViewPager viewPager = (ViewPager)this.findViewById(R.id.pager);
		// The current item is read after removeAllViews and stored in the adapter, so the retained
		// adapter remembers the page shown.
		viewPager.removeAllViews();
		mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
	}
	
	@Override
	protected void restoreRetainObject(Object obj){
		this.setContentView(R.layout.viewpager_layout_activity);
		//restore created and prepared views to the view pager
		mPagerAdapter = (ViewsPageAdapter<PagerView>)obj;
		// The retained pages are rebound to this new activity instance before the pager is
		// attached again.
		mPagerAdapter.setViewsContext(this);
		this.setupViewPager(mPagerAdapter);
	}
	
	public PagerView getCurrentView(){
		ViewPager viewPager = (ViewPager)this.findViewById(R.id.pager);
		int currentPosition  = viewPager.getCurrentItem();
		return mPagerAdapter.getView(currentPosition);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//forwarded to the current View
		PagerView currentView = this.getCurrentView();
		// The result goes only to the page that is currently shown; other pages do not receive it.
		currentView.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected boolean isRetainingSupported() {
		return true;
	}
}
