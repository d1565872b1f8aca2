/*
 * Configuration screen for one home-screen widget. onCreate loads that widget's stored settings
 * through WidgetSettingsProvider, using the widget id and settings name from the launching intent,
 * and then loads the database objects each filter refers to. setupContentView shows those values
 * in the controls and attaches listeners that write every change straight back into the provider.
 * The provider is the one shared state between loading, the listeners and saving. Its save is
 * called only from saveSettings, which runs from the apply menu item, broadcasts a widget update,
 * returns RESULT_OK with the widget id and finishes.
 */
package biz.velrilix.budgetlib;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import bme.activity.activities.LockedActivity;
import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.database.virtualobjects.TransactionType;
import bme.service.widget.WidgetSettingsProvider;
import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;
import bme.utils.io.BZProfiles;

public class WidgetSettingsActivity extends LockedActivity {
    /**
     * Icon-font character that prepareCaption puts in front of pro-only captions when the package
     * id is 1.
     */
    private static String ICON_LOCKED = "\uF023";
    /**
     * Created in onCreate before any prepareObject or selectAsNamedObject call, because both query
     * through it.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Filter objects built by prepareObject from the provider's stored id strings;
     * prepareMultiSpinner later reads their names and IDs.
     */
    private Budget mBudget;
    private BudgetType mBudgetType;
    /**
     * Multi-selection account filter loaded from getAccountIds. It is separate from mAccount, the
     * single account loaded from getAccountId and shown in a single-selection spinner.
     */
    private Account mAccounts;
    private Account mAccount;
    private Currency mCurrency;
    /**
     * Single selection loaded by id, like mAccount and mCurrency, rather than through
     * prepareObject.
     */
    private Period mPeriod;
    private BudgetItem mBudgetItems;
    private Contractor mContractors;
    private Project mProjects;
    private Unit mUnits;
    private TransactionType mTransactionTypes;
    /**
     * Holds the settings being edited. Every listener in setupContentView writes into it, and
     * saveSettings persists it.
     */
    private WidgetSettingsProvider mWidgetSettingsProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so closing the screen any way other than apply gives the
        // caller RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_settings);
        Intent intent = getIntent();
        // If the extra is missing, INVALID_APPWIDGET_ID is passed on to read unchanged.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String settingsName = intent.getStringExtra("settingsName");
        // The settings name from the intent picks which stored settings the provider works with.
        // read must run before any getter is used below.
        mWidgetSettingsProvider = new WidgetSettingsProvider(settingsName);
        mWidgetSettingsProvider.read(this, appWidgetId);
        mDatabaseHelper = new DatabaseHelper(this);
        mBudget = new Budget();
        // All objects must be loaded before setupContentView, because the spinners take their text
        // and checked IDs from these objects.
        prepareObject(mBudget, mWidgetSettingsProvider.getBudgetIds());
        mBudgetType = new BudgetType();
        prepareObject(mBudgetType, mWidgetSettingsProvider.getBudgetTypeIds());
        mAccounts = new Account();
        prepareObject(mAccounts, mWidgetSettingsProvider.getAccountIds());
        mAccount = new Account();
        mAccount.selectAsNamedObject(mDatabaseHelper, mWidgetSettingsProvider.getAccountId());
        mCurrency = new Currency();
        // A stored currency id of 0 means none was chosen, so the currency of the active profile
        // is used instead. If no profile matches, mCurrency stays as newly constructed.
        if (mWidgetSettingsProvider.getCurrencyId() != 0) {
            mCurrency.selectAsNamedObject(mDatabaseHelper, mWidgetSettingsProvider.getCurrencyId());
        } else {
            Profile profile = new Profile();
            // findByCondition returns whether a row matched the raw SQL condition; only then is
            // the profile's currency read.
            if (profile.findByCondition(mDatabaseHelper, "Profiles_Active = 1")) {
                mCurrency.selectAsNamedObject(mDatabaseHelper, profile.getCurrency().getID());
            }
        }
        mPeriod = new Period();
        mPeriod.selectAsNamedObject(mDatabaseHelper, mWidgetSettingsProvider.getPeriodId());
        mBudgetItems = new BudgetItem();
        prepareObject(mBudgetItems, mWidgetSettingsProvider.getBudgetItemsIds());
        mContractors = new Contractor();
        prepareObject(mContractors, mWidgetSettingsProvider.getContractorsIds());
        mProjects = new Project();
        prepareObject(mProjects, mWidgetSettingsProvider.getProjectsIds());
        mUnits = new Unit();
        prepareObject(mUnits, mWidgetSettingsProvider.getUnitIds());
        mTransactionTypes = new TransactionType();
        prepareObject(mTransactionTypes, mWidgetSettingsProvider.getTransactionTypeIds());
        // Runs last, since it binds controls to the objects and provider values loaded above.
        setupContentView();
    }

    /**
     * Reports no retained-object support; the other retain hooks below therefore return null or do
     * nothing.
     */
    @Override
    protected boolean isRetainingSupported() {
        return false;
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return null;
    }

    @Override
    protected Object createRetainObject() {
        return null;
    }

    @Override
    protected void restoreRetainObject(Object object) {

    }

    @Override
    protected void beforeSaveInstance() {

    }

    /**
     * Stores the id string on the object, passes -1 for both accumulation limits and then loads
     * the rows with selectIDs. prepareMultiSpinner passes the same -1 to the spinner's item
     * limits.
     */
    private void prepareObject(BZObject object, String ids) {
        object.setIDs(ids);
        object.setMaxAccumulatedLength(-1);
        object.setMaxAccumulatedAmount(-1);
        object.selectIDs(mDatabaseHelper);
    }

    /**
     * Gives a section header the shared section caption colour.
     */
    private void prepareSection(int id) {
        IconTextView textViewSection = (IconTextView) findViewById(id);
        textViewSection.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
    }

    /**
     * packageId comes from BZProfiles.getPackageId. Every caption gets the secondary text colour,
     * and only pro-only captions in package 1 also get a click handler and a lock icon.
     */
    private void prepareCaption(int packageId, int id, boolean proOnly) {
        IconTextView textViewCaption = (IconTextView) findViewById(id);
        textViewCaption.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        // In package 1, pro-only captions show a lock icon and open the upgrade dialog
        if (packageId == 1 && proOnly) {
            textViewCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToProDialog.show(WidgetSettingsActivity.this);
                }
            });
            textViewCaption.setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
            // Reads the caption's current text before replacing it, so the lock icon is shown in
            // front of the original caption.
            textViewCaption.setIconText(ICON_LOCKED, 0, 0, textViewCaption.getText().toString());
        }
    }

    /**
     * Every control follows the same order: caption styling, then the initial value from the
     * provider or a loaded object, then a listener that writes changes back.
     */
    private void setupContentView() {
        int packageId = BZProfiles.getPackageId(this);
        prepareSection(R.id.textViewSectionView);
        prepareSection(R.id.textViewSectionNewTransaction);
        prepareSection(R.id.textViewSectionFilters);

        prepareCaption(packageId, R.id.textViewBudgetTypes, true);
        final MultiSpinner spinnerBudgetTypes = (MultiSpinner) findViewById(R.id.spinnerBudgetTypes);
        prepareMultiSpinner(spinnerBudgetTypes, mBudgetType);
        // The checked id string is handed to the provider exactly as the spinner delivers it.
        spinnerBudgetTypes.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setBudgetTypeIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewBudgets, true);
        final MultiSpinner spinnerBudgets = (MultiSpinner) findViewById(R.id.spinnerBudgets);
        prepareMultiSpinner(spinnerBudgets, mBudget);
        spinnerBudgets.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setBudgetIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewAccounts, false);
        final MultiSpinner spinnerAccounts = (MultiSpinner) findViewById(R.id.spinnerAccounts);
        prepareMultiSpinner(spinnerAccounts, mAccounts);
        spinnerAccounts.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setAccountIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewAccount, false);
        final MultiSpinner spinnerAccount = (MultiSpinner) findViewById(R.id.spinnerAccount);
        // Single-selection spinner listing Accounts. It shows mAccount's text and marks its id as
        // selected.
        spinnerAccount.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        spinnerAccount.setListClassName(Accounts.class.getName());
        spinnerAccount.setText(mAccount);
        spinnerAccount.setSelectedID(mAccount.getID());
        // The row id from the adapter is stored as the account id. onNothingSelected leaves the
        // stored value unchanged.
        spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mWidgetSettingsProvider.setAccountId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox checkBoxBalanceVisible = (CheckBox) findViewById(R.id.checkBoxBalanceVisible);
        // The checked state is set before the listener is attached, so loading the initial value
        // does not write it back into the provider.
        checkBoxBalanceVisible.setChecked(mWidgetSettingsProvider.getShowBalance());
        checkBoxBalanceVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWidgetSettingsProvider.setShowBalance(isChecked);
            }
        });

        CheckBox checkBoxBalanceContainsCreditLimit = (CheckBox) findViewById(R.id.checkBoxBalanceContainsCreditLimit);
        checkBoxBalanceContainsCreditLimit.setChecked(mWidgetSettingsProvider.getBalanceContainsCreditLimit());
        checkBoxBalanceContainsCreditLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWidgetSettingsProvider.setBalanceContainsCreditLimit(isChecked);
            }
        });

        prepareCaption(packageId, R.id.textViewAmount, true);
        final DecimalSpinner spinnerAmount = (DecimalSpinner) findViewById(R.id.spinnerAmount);
        spinnerAmount.setVibration(AppPreferences.getCalculatorVibration(WidgetSettingsActivity.this));
        // The stored default amount is shown first. onReady writes the spinner's value back, and
        // the two before hooks pass symbols through unchanged.
        spinnerAmount.setDouble(mWidgetSettingsProvider.getDefaultAmount());
        spinnerAmount.setOnReadyListener(new DecimalSpinner.DecimalSpinnerOnReadyListener() {
            @Override
            public String beforeApplySymbol(String symbol) {
                return symbol;
            }

            @Override
            public CharSequence beforeInitializeSymbol(CharSequence symbol) {
                return symbol;
            }

            @Override
            public void onReady(DecimalSpinner spinner) {
                mWidgetSettingsProvider.setDefaultAmount(spinner.getDouble());
            }
        });

        prepareCaption(packageId, R.id.textViewCurrency, false);
        final MultiSpinner spinnerCurrency = (MultiSpinner) findViewById(R.id.spinnerCurrency);
        spinnerCurrency.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        // The show-currency flag is bound independently of the currency spinner and goes to
        // setShowCurrency.
        CheckBox checkBoxCurrencyVisible = (CheckBox) findViewById(R.id.checkBoxCurrencyVisible);
        checkBoxCurrencyVisible.setChecked(mWidgetSettingsProvider.getShowCurrency());
        checkBoxCurrencyVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWidgetSettingsProvider.setShowCurrency(isChecked);
            }
        });
        // Lists Currencies, showing the stored currency or the active profile's currency chosen in
        // onCreate.
        spinnerCurrency.setListClassName(Currencies.class.getName());
        spinnerCurrency.setText(mCurrency);
        spinnerCurrency.setSelectedID(mCurrency.getID());
        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mWidgetSettingsProvider.setCurrencyId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        prepareCaption(packageId, R.id.textViewBackgroundTransparency, false);
        final SeekBar seekBarBackgroundTransparency = (SeekBar) findViewById(R.id.seekBarBackgroundOpacity);
        // The bar shows transparency, the inverse of the stored opacity: progress = max −
        // (int)(opacity × max). With max 100 and opacity 0.8, progress is 100 − 80 = 20. The cast
        // truncates, so opacity 0.555 gives 55 and a progress of 45.
        seekBarBackgroundTransparency.setProgress(seekBarBackgroundTransparency.getMax() - (int) (mWidgetSettingsProvider.getBackgroundOpacity() * seekBarBackgroundTransparency.getMax()));
        seekBarBackgroundTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: (100 − 20) / 100 = 0.8. Progress 0 stores full
                // opacity 1.0, and progress at max stores 0.0. The float casts keep the division
                // from being integer division.
                float backgroundAlpha = (float) (seekBarBackgroundTransparency.getMax() - progress) / (float) seekBarBackgroundTransparency.getMax();
                mWidgetSettingsProvider.setBackgroundOpacity(backgroundAlpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        prepareCaption(packageId, R.id.textViewBaseFontSize, false);
        final DecimalSpinner spinnerBaseFontSize = (DecimalSpinner) findViewById(R.id.spinnerBaseFontSize);
        spinnerBaseFontSize.setVibration(AppPreferences.getCalculatorVibration(WidgetSettingsActivity.this));
        // Font size is handled as an integer, both in setInteger and in getInteger in onReady.
        spinnerBaseFontSize.setInteger(mWidgetSettingsProvider.getFontSize());
        spinnerBaseFontSize.setOnReadyListener(new DecimalSpinner.DecimalSpinnerOnReadyListener() {
            @Override
            public String beforeApplySymbol(String symbol) {
                return symbol;
            }

            @Override
            public CharSequence beforeInitializeSymbol(CharSequence symbol) {
                return symbol;
            }

            @Override
            public void onReady(DecimalSpinner spinner) {
                mWidgetSettingsProvider.setFontSize(spinner.getInteger());
            }
        });

        prepareCaption(packageId, R.id.textViewName, true);
        final EditText widgetName = (EditText) findViewById(R.id.editTextName);
        // The text is set before the watcher is added, so the initial name is not written back.
        // Afterwards, every edit stores the whole current text.
        widgetName.setText(mWidgetSettingsProvider.getName());
        widgetName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mWidgetSettingsProvider.setName(editable.toString());
            }
        });

        prepareCaption(packageId, R.id.textViewPeriod, true);
        final MultiSpinner spinnerPeriod = (MultiSpinner) findViewById(R.id.spinnerPeriod);
        // Single-selection spinner listing Periods. The chosen row id is stored as the period id.
        spinnerPeriod.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        spinnerPeriod.setListClassName(Periods.class.getName());
        spinnerPeriod.setText(mPeriod);
        spinnerPeriod.setSelectedID(mPeriod.getID());
        spinnerPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mWidgetSettingsProvider.setPeriodId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        prepareCaption(packageId, R.id.textViewBudgetItem, true);
        final MultiSpinner spinnerBudgetItem = (MultiSpinner) findViewById(R.id.spinnerBudgetItem);
        // The remaining filters use the multi-selection setup from prepareMultiSpinner, and each
        // listener stores its checked id string in the matching provider setter.
        prepareMultiSpinner(spinnerBudgetItem, mBudgetItems);
        spinnerBudgetItem.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setBudgetItemIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewContractor, true);
        final MultiSpinner spinnerContractor = (MultiSpinner) findViewById(R.id.spinnerContractor);
        prepareMultiSpinner(spinnerContractor, mContractors);
        spinnerContractor.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setContractorIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewProject, true);
        final MultiSpinner spinnerProject = (MultiSpinner) findViewById(R.id.spinnerProject);
        prepareMultiSpinner(spinnerProject, mProjects);
        spinnerProject.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setProjectIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewUnit, true);
        final MultiSpinner spinnerUnit = (MultiSpinner) findViewById(R.id.spinnerUnit);
        prepareMultiSpinner(spinnerUnit, mUnits);
        spinnerUnit.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setUnitIds(checkedIds);
            }
        });

        prepareCaption(packageId, R.id.textViewTransactionTypes, true);
        final MultiSpinner spinnerTransactionTypes = (MultiSpinner) findViewById(R.id.spinnerTransactionTypes);
        prepareMultiSpinner(spinnerTransactionTypes, mTransactionTypes);
        spinnerTransactionTypes.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(MultiSpinner spiner, View view, String checkedIds) {
                mWidgetSettingsProvider.setTransactionTypeIds(checkedIds);
            }
        });
    }

    /**
     * Switches the spinner to multiple selection and lists the object's own list class. It shows
     * the object's text, passes -1 for both item limits, and pre-checks the IDs that prepareObject
     * stored on the object.
     */
    private void prepareMultiSpinner(MultiSpinner spinner, BZNamedObject object) {
        spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_MULTIPLY);
        spinner.setListClassName(object.getListClassName());
        spinner.setText(object);
        spinner.setMaxItemsLength(-1);
        spinner.setMaxItemsAmount(-1);
        spinner.setCheckedIDs(object.getIDs());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id; onOptionsItemSelected compares
        // against the same constant. Sort order 90 and always-shown placement keep apply visible
        // in the action bar.
        MenuItem menuItemAdd = menu.add(Menu.NONE, R.string.menu_apply, 90, R.string.menu_apply);
        BZTheme.setIcon(menuItemAdd, this, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        MenuItemCompat.setShowAsAction(menuItemAdd, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the apply item saves. The method returns true for every item, so no selection is
        // passed on to the superclass.
        if (item.getItemId() == R.string.menu_apply) {
            saveSettings();
        }
        return true;
    }

    /**
     * Saves first and then broadcasts the update, so redrawn widgets see the new settings. The
     * result carries the provider's widget id, and finish closes the screen with RESULT_OK
     * replacing the earlier RESULT_CANCELED.
     */
    private void saveSettings() {
        mWidgetSettingsProvider.save(this);
        Messages.sendWidgetsUpdate(this);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetSettingsProvider.getWidgetId());
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
