/*
 * Shows the settings page for an SMS import step: a single-choice account spinner, two option
 * checkboxes, an optional description line and a next-step button. Picking an account loads it
 * into the shared mAccount and asks the registered listener for a limit. A positive limit reveals
 * the next-step button, and that button's click is passed back to the same listener. The host
 * reads the chosen account and checkbox states through the getters, which work only after
 * setupContentView has found the views. The description id must be set before setupContentView
 * runs, because it is read only there.
 */
package bme.activity.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.virtualobjects.TextFiles;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

public class ImportSMSSettingsView extends PagerView {
    /**
     * One Account instance is kept for the whole life of the view, and each selection refills it
     * through selectID, so callers holding it see the latest choice.
     */
    private Account mAccount = new Account();
    private CheckBox mCreateCorrespondentTransactions;
    private ImportSMSSettingsViewListenner mViewListenner;
    private ImageButton mNextStepButton;
    private int mDescriptionResourceID;
    private CheckBox mClearTransaction;
    private DatabaseHelper mDatabaseHelper;

    public ImportSMSSettingsView(Context context) {
        super(context);
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void setDescriptionResourceID(int descriptionResourceID) {
        mDescriptionResourceID = descriptionResourceID;
    }

    @Override
    protected void setupContentView(final View view) {
        super.setupContentView(view);

        // Zero is the default and means no description was set, so the description view is left
        // untouched.
        if (mDescriptionResourceID > 0) {
            IconTextView description = (IconTextView)view.findViewById(R.id.sms_import_desc);
            description.setIconText("\uf05a", 0, 0, mDescriptionResourceID);
        }

        // счета для загрузки смс
        MultiSpinner accSpin = (MultiSpinner)view.findViewById(R.id.spinnerAccount);
        // Starts in single selection with id 0 as the initial selection; the real account arrives
        // later through onItemSelected.
        accSpin.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        accSpin.setText("");
        accSpin.setQueryName("importSMS");
        accSpin.setListClassName(Accounts.class.getName());
        accSpin.setSelectedID(0L);

        accSpin.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
            @Override
            public void onPrepareSpinner(MultiSpinner multiSpinner) {

            }

            @Override
            public BZFilters onSetParentFilters() {
                BZFilters filters = new BZFilters();
                // Restricts the account list with a NOT_EQUAL condition on the account number
                // field, so the spinner's query offers only accounts that meet it.
                filters.addFilter("mAccountNumber", "", "Accounts_Number", "A", true, BZConditions.NOT_EQUAL, "");
                return filters;
            }

            @Override
            public BZFilters onGetOriginalParentFilters() {
                return null;
            }
        });

        accSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mAccount.selectID(mDatabaseHelper, id);

                // With no listener the limit stays 0 and the next-step button is hidden. For
                // example, a listener returning 5 shows the button, while one returning 0 or a
                // negative value hides it.
                int limit = 0;
                if (mViewListenner != null) {
                    limit = mViewListenner.onAccountSelected(ImportSMSSettingsView.this, mAccount);
                }

                if (limit > 0) {
                    mNextStepButton.setVisibility(View.VISIBLE);
                } else {
                    mNextStepButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCreateCorrespondentTransactions = (CheckBox)view.findViewById(R.id.checkBoxCreateCorrTransactions);
        mClearTransaction = (CheckBox)view.findViewById(R.id.checkBoxClearTransactions);

        mNextStepButton = (ImageButton)view.findViewById(R.id.bn_next_step);
        BZTheme.setImage(mNextStepButton, getContext(), R.attr.ic_action_navigation_chevron_right,
                R.drawable.ic_action_navigation_chevron_right);

        mNextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewListenner != null) {
                    mViewListenner.onNextStepSelected(ImportSMSSettingsView.this);
                }
            }
        });

    }

    public ImportSMSSettingsViewListenner getViewListenner() {
        return mViewListenner;
    }

    public void setViewListenner(ImportSMSSettingsViewListenner viewListenner) {
        mViewListenner = viewListenner;
    }

    /**
     * Throws if called before setupContentView, since the checkbox is bound only there; the same
     * holds for getClearTransaction.
     */
    public boolean getCreateCorrespondentTransactions() {
        return mCreateCorrespondentTransactions.isChecked();
    }

    public boolean getClearTransaction() {
        return mClearTransaction.isChecked();
    }

    /**
     * Picks the text-files description for TextFiles or any subclass and the SMS description for
     * every other type; call it before setupContentView so the choice is shown.
     */
    public void setDescriptionResource(Class<? extends BZNamedObjects> objectType) {

        if (TextFiles.class.isAssignableFrom(objectType)) {
            mDescriptionResourceID = R.string.activity_sms_import_text_files_description;
        } else {
            mDescriptionResourceID = R.string.activity_sms_import_description;
        }

    }

    public Account getAccount() {
        return mAccount;
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.view_import_sms;
    }

    public interface ImportSMSSettingsViewListenner {
        int onAccountSelected(ImportSMSSettingsView importSMSSettingsView, Account account);

        void onNextStepSelected(ImportSMSSettingsView importSMSSettingsView);
    }

}
