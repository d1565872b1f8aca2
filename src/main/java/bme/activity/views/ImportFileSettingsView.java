/*
 * Builds the first step of a file import: the user picks a CSV or OFX file, chooses which kinds of
 * records may be created and a default budget, then moves on. setFileFormat must be called before
 * the content view is set up, because the title, help link, file spinner and hidden checkboxes all
 * read the format, and a null format throws. The Next button appears only once the spinner reports
 * an existing file. Pressing it notifies the view listener, which can then read getFile and
 * getImportOptions from the inflated layout. A storage permission request is routed back to the
 * spinner through a one-shot listener.
 */
package bme.activity.views;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsbase.PagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Budget;
import bme.ui.spinner.FileSpinner;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.spinner.PermissionListener;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import java.io.File;

public class ImportFileSettingsView extends PagerView {

    private String mFileFormat;
    private ImportFilesSettingsViewListenner mViewListenner;
    /**
     * Holds the callback for the pending permission request. It is cleared after the first result,
     * so each request is answered at most once.
     */
    PermissionListener mPermissionListener;

    public ImportFileSettingsView(Context context) {
        super(context);
    }

    /**
     * Loads every row of the given object type with the always-true condition 1 = 1, then sets
     * single selection and preselects the ID the object holds after that search. It passes -1 for
     * both the item length limit and the item count limit.
     */
    private void prepareMultiSpinner(MultiSpinner spinner, DatabaseHelper helper, BZNamedObject objects) {
        objects.findByCondition(helper," 1 = 1");
        spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        spinner.setListClassName(objects.getListClassName());
        spinner.setText(objects);
        spinner.setSelectedID(objects.getID());
        spinner.setMaxItemsLength(-1);
        spinner.setMaxItemsAmount(-1);
    }

    /**
     * The id must name an IconTextView in the layout; if the view is missing, setTextColor throws.
     */
    private void prepareSection(View contentView, int resId) {
        IconTextView sectionView = (IconTextView) contentView.findViewById(resId);
        sectionView.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
    }

    private void setVisibility(View contentView, int resId, int visibility) {
        View view = contentView.findViewById(resId);
        view.setVisibility(visibility);
    }

    /**
     * The listener is dropped after one call, so a later result with no new onRequirePermission
     * request reaches no spinner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }
    }

    /**
     * Maps the format to its help link string. Any other format yields 0, which getHelpLink treats
     * as meaning no link.
     */
    private int getHelpResourceId() {
        int resourceId = 0;
        if (mFileFormat.equals("CSV")) {
            resourceId = R.string.helplink_format_csv;
        } else if (mFileFormat.equals("OFX")) {
            resourceId = R.string.helplink_format_ofx;
        }
        return resourceId;
    }

    /**
     * Wraps the help URL in an anchor whose text is the help group caption, padded with a space on
     * each side inside the tag. It returns null when the format has no help resource.
     */
    public String getHelpLink() {
        String helpLink = null;
        int helpResId = getHelpResourceId();
        if (helpResId > 0) {
            Resources resources = getContext().getResources();
            String helpString = resources.getString(helpResId);
            String anchor = resources.getString(R.string.context_menu_group_help);
            helpLink = "<a href='"
                    .concat(helpString)
                    .concat("'> ")
                    .concat(anchor)
                    .concat(" </a>");
        }
        return helpLink;
    }

    /**
     * Appends a space and the link after the view's current text, so it must run after the title
     * is set; the link movement method makes the anchor clickable.
     */
    private void setHelpLink(TextView textView) {
        String helpLink = getHelpLink();
        if (helpLink != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml with a flags argument exists only from API 24 (N); older versions use
            // the one-argument form.
            Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(helpLink, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(helpLink);
            textView.setText(
                TextUtils.concat(
                    TextUtils.concat(textView.getText(), " "),
                    spanned
                )
            );
        }
    }

    @Override
    protected void setupContentView(final View contentView) {
        super.setupContentView(contentView);
        prepareSection(contentView, R.id.textViewSectionNew);
        prepareSection(contentView, R.id.textViewSectionDefaultValues);

        Resources resources = getContext().getResources();
        // The resource format string takes the format name, e.g. CSV. The same title goes to the
        // label and to the file picker.
        String title = String.format(
            resources.getString(R.string.dialog_file_open_format),
            mFileFormat
        );

        IconTextView textViewFile = (IconTextView) contentView.findViewById(R.id.textViewFile);
        textViewFile.setText(title);
        setHelpLink(textViewFile);

        final FileSpinner fileSpinner = (FileSpinner) contentView.findViewById(R.id.spinnerFile);
        fileSpinner.setFileFormat(mFileFormat);
        fileSpinner.setTitle(title);
        fileSpinner.setFileSpinnerOnReadyListener(new FileSpinner.FileSpinnerOnReadyListener() {
            @Override
            public void onReady(FileSpinner sp, File file) {
                // Next is shown only for an existing regular file, and it is hidden again if a
                // later choice is missing or is a folder.
                if (file != null && file.isFile() && file.exists()) {
                    setVisibility(contentView, R.id.bn_next_step, View.VISIBLE);
                } else {
                    setVisibility(contentView, R.id.bn_next_step, View.GONE);
                }
            }

            @Override
            public boolean onRequirePermission(final FileSpinner spinner) {
                // Stores a callback so that onRequestPermissionsResult can forward the grant
                // results to this spinner. The request itself goes through the host activity,
                // which must be a PermissionableActivity or the cast fails, and its return value
                // is passed back to the spinner.
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(
                        int requestCode,
                        String[] permissions,
                        int[] grantResults
                    ) {
                        spinner.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                };
                return ((PermissionableActivity) getContext())
                    .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        });

        // OFX imports hide the budget item, project and unit checkboxes; getImportOptions still
        // reads their checked state, whatever their visibility.
        if (mFileFormat.equals("OFX")) {
            setVisibility(contentView, R.id.checkBoxImportBudgetItems, View.GONE);
            setVisibility(contentView, R.id.checkBoxImportProjects, View.GONE);
            setVisibility(contentView, R.id.checkBoxImportUnits, View.GONE);
        }

        // A new helper is created on each setup, and the spinner is filled with all budgets.
        DatabaseHelper helper = new DatabaseHelper(getContext());
        MultiSpinner portfolioSpinner = (MultiSpinner) contentView.findViewById(R.id.spinnerPortfolio);
        prepareMultiSpinner(portfolioSpinner, helper, new Budget());

        ImageButton buttonNextStep = (ImageButton) contentView.findViewById(R.id.bn_next_step);
        BZTheme.setImage(buttonNextStep,
            getContext(),
            R.attr.ic_action_navigation_chevron_right,
            R.drawable.ic_action_navigation_chevron_right
        );
        buttonNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewListenner != null) {
                    mViewListenner.onNextStepSelected(ImportFileSettingsView.this);
                }
            }
        });
    }

    public void setFileFormat(String fileFormat) {
        mFileFormat = fileFormat;
    }

    public void setViewListenner(ImportFilesSettingsViewListenner viewListenner) {
        mViewListenner = viewListenner;
    }

    /**
     * Reads from the inflated layout, so it works only after setupContentView has run.
     */
    public File getFile() {
        FileSpinner spinner = (FileSpinner) getContentView().findViewById(R.id.spinnerFile);
        return spinner.getFile();
    }

    /**
     * A checkbox that is absent counts as unchecked.
     */
    private boolean getChecked(int resourceId) {
        CheckBox checkBox = (CheckBox) getContentView().findViewById(resourceId);
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * A spinner that is absent gives -1 as the budget ID.
     */
    private long getID(int resourceId) {
        MultiSpinner spinner = (MultiSpinner) getContentView().findViewById(resourceId);
        return spinner != null ? spinner.getSelectedID() : -1;
    }

    /**
     * Captures the current checkboxes and budget choice; later changes on screen do not alter the
     * returned object.
     */
    public ImportOptions getImportOptions() {
        return new ImportOptions(
            getChecked(R.id.checkBoxEventLog),
            getChecked(R.id.checkBoxImportAccounts),
            getChecked(R.id.checkBoxImportBudgetItems),
            getChecked(R.id.checkBoxImportProjects),
            getChecked(R.id.checkBoxImportContractors),
            getChecked(R.id.checkBoxImportUnits),
            getID(R.id.spinnerPortfolio)
        );
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.view_import_file;
    }

    public interface ImportFilesSettingsViewListenner {
        void onNextStepSelected(ImportFileSettingsView importFileSettingsView);
    }

    /**
     * Holds a fixed set of choices for the writer threads. As an inner class, each instance keeps
     * a reference to the view that created it.
     */
    public class ImportOptions {
        private final boolean mUseEventsLog;
        private final boolean mCreateAccounts;
        private final boolean mCreateBudgetItems;
        private final boolean mCreateProjects;
        private final boolean mCreateContractors;
        private final boolean mCreateUnits;
        private final long mDefaultBudget;

        ImportOptions(
            boolean useEventsLog,
            boolean createAccounts,
            boolean createBudgetItems,
            boolean createProjects,
            boolean createContractors,
            boolean createUnits,
            long defaultBudget
        ) {
            mUseEventsLog = useEventsLog;
            mCreateAccounts = createAccounts;
            mCreateBudgetItems = createBudgetItems;
            mCreateProjects = createProjects;
            mCreateContractors = createContractors;
            mCreateUnits = createUnits;
            mDefaultBudget = defaultBudget;
        }

        public boolean getCreateBudgetItems() {
            return mCreateBudgetItems;
        }

        public boolean getCreateProjects() {
            return mCreateProjects;
        }

        public boolean getCreateContractors() {
            return mCreateContractors;
        }

        public boolean getCreateUnits() {
            return mCreateUnits;
        }

        public long getDefaultBudget() {
            return mDefaultBudget;
        }

        public boolean getCreateAccounts() {
            return mCreateAccounts;
        }

        public boolean getUseEventsLog() {
            return mUseEventsLog;
        }
    }

}
