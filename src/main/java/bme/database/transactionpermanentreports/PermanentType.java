/*
 * Shows one currency's summary row in the permanent transactions report, with
 * PermanentTransactionHeaders as its children. Totals from every cursor row go into mTotals while
 * the tree loads. bindViewHolder then fills the row from either those totals or the checked
 * totals. The row shows a balance, a turnover pair labelled plan or actual, and excluded and
 * foreign pairs. A currency caption with its rate appears only when the row's currency differs
 * from the profile currency.
 */
package bme.database.transactionpermanentreports;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.List;

/*********
 * Тип транзакций
 */
@SuppressWarnings("unused")
public class PermanentType extends BasePermanentTransaction<PermanentTransactionHeaders> {

    /**
     * Running totals that accumulateParentTotals adds to for every cursor row; these are shown
     * when no checked totals exist.
     */
    public CurrencyPermanentTotals mTotals;
    /**
     * Totals for the checked subset; a non-empty set is re-read from the database on each bind and
     * shown instead of mTotals.
     */
    public CurrencyPermanentTotals mCheckedTotals;

    public PermanentType() {
        super();
        setTableName("PermanentTypes");
        mTotals = new CurrencyPermanentTotals();
        mCheckedTotals = new CurrencyPermanentTotals();
    }

    @Override
    protected PermanentTransactionHeaders instaniateChildren() {
        // Children of a type row are permanent transaction headers.
        return new PermanentTransactionHeaders();
    }

    @Override
    protected void accumulateParentTotals(DatabaseHelper databaseHelper, Cursor cursor,  BZObject childRestrictionsObject) {
        // The child restrictions object is ignored; each row is simply added to mTotals.
        mTotals.accumulateFromCursor(cursor);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        BZFlexibleExpandableAdapter bzFlexibleExpandableAdapter = (BZFlexibleExpandableAdapter) adapter;
        BZExpandableViewHolder expandableViewHolder = (BZExpandableViewHolder)holder;
        View view = expandableViewHolder.getContentView();
        DatabaseHelper databaseHelper = bzFlexibleExpandableAdapter.getDatabaseHelper();

        DecimalFormat format = bzFlexibleExpandableAdapter.getMoneyFormat();
        CurrencyPermanentTotals currencyTotals;
        // Checked totals win as soon as they hold any entry, so a partial selection changes every
        // figure on the row.
        if (mCheckedTotals.size() > 0) {
            mCheckedTotals.bindFromQuery(bzFlexibleExpandableAdapter.getDatabaseHelper());
            currencyTotals = mCheckedTotals;
        } else {
            currencyTotals = mTotals;
        }

        TextView textViewDesc = (TextView) view.findViewById(R.id.item_desc);
        // The currency id is the integer quotient of the row ID by 10000, for example 30012 /
        // 10000 = 3.
        long permanentCurrencyId = getID() / 10000;
        BZExpandableItems expandableItems = (BZExpandableItems)getChildren();
        long profileCurrencyId = expandableItems.getProfileCurrencyId(databaseHelper);
        // The caption reads as the currency name with its rate in brackets, and is hidden when the
        // currency is the profile's own.
        if (profileCurrencyId != permanentCurrencyId) {
            DecimalFormat rateFormat = databaseHelper.getCurrencyFormat();
            Currency permanentCurrency = new Currency();
            permanentCurrency.setID(permanentCurrencyId);
            permanentCurrency.selectAsNamedObject(databaseHelper, permanentCurrencyId);
            String currencyText = permanentCurrency.getName().concat(" (").concat(rateFormat.format(permanentCurrency.getRate(databaseHelper))).concat(")");
            textViewDesc.setText(currencyText);
            textViewDesc.setVisibility(View.VISIBLE);
        } else {
            textViewDesc.setVisibility(View.GONE);
        }

        // Outcome values are added, not subtracted, so the balance relies on outcomes carrying
        // their own sign.
        double balance = currencyTotals.mIncomeValue + currencyTotals.mIncomeExcludedValue + currencyTotals.mIncomeForeignValue +
                         currencyTotals.mOutcomeValue + currencyTotals.mOutcomeExcludedValue + currencyTotals.mOutcomeForeignValue;
        ViewsHelper.setText(view, R.id.textViewBalance, balance, format, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        double outcomeValue = currencyTotals.mOutcomeValue;
        double incomeValue = currencyTotals.mIncomeValue;
        // With no excluded or foreign amounts, a turnover that is only one-sided is zeroed,
        // because the balance already shows that sum. For example, outcome 0 and income 500 become
        // 0 and 0, and outcome -200 and income 0 also become 0 and 0.
        if (currencyTotals.mIncomeExcludedValue == 0 &&
            currencyTotals.mIncomeForeignValue == 0 &&
            currencyTotals.mOutcomeExcludedValue == 0 &&
            currencyTotals.mOutcomeForeignValue == 0) {
            if (outcomeValue == 0) {
                incomeValue = 0;
            } else if (incomeValue == 0) {
                outcomeValue = 0;
            }
        }
        // The label is set only when the call returns true, which it does for the turnover layout
        // kept visible.
        if (ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_turnovers, R.id.textViewOutcomeValue, outcomeValue, BZAppColors.OUTCOME_TEXT_COLOR, R.id.textViewIncomeValue, incomeValue, BZAppColors.INCOME_TEXT_COLOR, format)) {
            TextView textView = (TextView) view.findViewById(R.id.turnovers_name);
            // The plan or actual label follows the totals that are displayed.
            if (currencyTotals.mPlanned > 0) {
                textView.setText(R.string.summary_plan);
            } else {
                textView.setText(R.string.summary_actual);
            }
        }

        // Excluded amounts are passed as zero unless the preference asks for them.
        double excludedOutcomeValue = 0;
        double excludedIncomeValue = 0;
        if (BZAppPreferences.getReportSummaryExcludedVisible(bzFlexibleExpandableAdapter.getContext())) {
            excludedOutcomeValue = currencyTotals.mOutcomeExcludedValue;
            excludedIncomeValue = currencyTotals.mIncomeExcludedValue;
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_excluded_transactions, R.id.textViewExcludedOutcomeValue, excludedOutcomeValue, BZAppColors.OUTCOME_TEXT_COLOR, R.id.textViewExcludedIncomeValue, excludedIncomeValue, BZAppColors.INCOME_TEXT_COLOR, format);
        // Foreign amounts are always passed through, with no preference check.
        ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_foreign_transactions, R.id.textViewForeignOutcomeValue, currencyTotals.mOutcomeForeignValue, BZAppColors.OUTCOME_TEXT_COLOR, R.id.textViewForeignIncomeValue, currencyTotals.mIncomeForeignValue, BZAppColors.INCOME_TEXT_COLOR, format);
    }

    @Override
    public int getFlexLayoutResource() {
        // This layout also serves as the view type through getItemViewType in BaseTransaction.
        return R.layout.flex_report_permanent_summaries;
    }

}
