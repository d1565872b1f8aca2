/*
 * Builds the start page that appears when there is nothing to report. It inflates the
 * report_summaries_empty layout and wires each shortcut button to a menu helper that opens a
 * directory list, an import, help or settings. The page does no filtering of its own, so it
 * returns an empty filter set.
 */
package bme.activity.views;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.Transactions;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuImport;

public class GettingStartedView extends FilterablePagerView {

    public GettingStartedView(Context context) {
        super(context);
    }

    @Override
    protected void setupContentView(View contentView) {
        super.setupContentView(contentView);
        setupButton(contentView, R.id.buttonBudgets, Budgets.class);
        setupButton(contentView, R.id.buttonAccounts, Accounts.class);
        setupButton(contentView, R.id.buttonTransactions, Transactions.class);

        MenuImport.setupButton(getContext(), contentView, R.id.buttonCSVImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonOFXImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonSMSTunesImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonSMSImport);

        MenuHelp.setupButton(getContext(), contentView, R.id.buttonHelp);
        MenuDirectories.setupButton(getContext(), contentView, R.id.buttonSettings);
    }

    /**
     * Binds the button to MenuDirectories through the overload that takes an object class; the
     * settings button uses the overload without a class.
     */
    private void setupButton(View contentView, int buttonId, Class<?> cls) {
        MenuDirectories.setupButton(getContext(), contentView, buttonId, cls);
    }

    @Override
    public BZFilters getFilters() {
        // Returns a new, empty BZFilters on each call, so nothing on this page is narrowed.
        return new BZFilters();
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.report_summaries_empty;
    }
}
