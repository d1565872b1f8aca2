/*
 * Builds pivot-table report rows over the Transactions table, each with a currency and an ID that
 * is either a period code or the key of a grouped record. When a row is expanded,
 * getChildrenCondition adds either a time-range test built by the owning ExpandableReportItems or
 * an equality on its master-child join field. getStartDateOfRange and getEndDateOfRange turn a
 * period ID into a calendar span. The currency ID comes from the cursor and the full currency is
 * loaded lazily. Child totals are passed on with a conversion rate to accumulateParentTotals.
 */
package bme.database.basereports;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.utils.datetime.BZCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

/*
Класс для отчетов в виде сводной таблицы.
Так же для агрегации итоговых сумм.
 */

public abstract class ExpandableReportItem<ChildrensClass extends ExpandableReportItems>
        extends BZExpandableItem<ChildrensClass> {

    // Валюта отображаемых данных
    private Currency mCurrency;

    /**
     * The table name set here is the prefix used below to build the currency column name.
     * mCurrency starts empty and gets its ID later from the cursor.
     */
    public ExpandableReportItem() {
        super();
        setTableName("Transactions");
        mCurrency = new Currency();
    }

    @Override
    protected void initFields(final Context context, final String prefix,
                              final LinkedHashMap<String, String> fieldToResMap) {
        // Clears whatever the caller supplied, so report rows expose no editable fields.
        fieldToResMap.clear();
    }


    @Override
    protected void initDBReadOnlyFieldsMap(final LinkedHashMap<String, String> fieldToResMap) {
        super.initDBReadOnlyFieldsMap(fieldToResMap);

        // With the constructor's table name the key is "Transactions_Currencies_ID", the same
        // column that setAsNamedObjectFromResultSet reads.
        fieldToResMap.put("mCurrency", mTableName + "_Currencies_ID");
    }


    @Override
    protected String getChildrenCondition(
            final BZExpandableItems reportItems, String condition) {

        ExpandableReportItems items = (ExpandableReportItems) reportItems;

        // A non-empty condition gets AND appended; an empty one is used as is, so the result never
        // starts with AND.
        if (!condition.equals("")) {
            condition += " AND ";
        }
        // Если отчет за период, то условие проверяет вхождение дат.
        int mode = items.getMode();
        // Period modes and the transactions mode filter by time, since the row ID encodes a
        // period; every other mode treats the ID as a key value.
        if (mode == R.string.tab_planfact_days
                || mode == R.string.tab_planfact_weeks
                || mode == R.string.tab_planfact_months
                || mode == R.string.tab_planfact_quarters
                || mode == R.string.tab_planfact_six_months
                || mode == R.string.tab_planfact_years
                || mode == R.string.bz_transactions) {
            // The ID is narrowed to int before the collection builds the range text after BETWEEN.
            condition += "T.Transactions_Time BETWEEN " + items.getPeriodRangeString((int) getID());
        } else {
            // For example, join prefix "P." with ID field "F" and ID 5 yields "P.F = 5".
            condition += items.getMasterChildJoinPrefix() + items.getIdField() + " = " + getID();
        }

        return condition;
    }


    // Handle Currency and Rates
    public Currency getCurrency(DatabaseHelper databaseHelper) {
        // The database is queried only while the currency is not yet marked as selected; after
        // that the cached object is returned.
        if (!mCurrency.getSelectedFromDB()) {
            mCurrency.selectID(databaseHelper, mCurrency.getID());
        }

        return mCurrency;
    }


    /**
     * Never touches the database, so the rate may be unloaded; evaluateRate then treats a zero
     * rate as 1.
     */
    public Currency getCurrency(){
        return mCurrency;
    }

    @Override
    protected void beforeSaveToFile(final Context context, final DatabaseHelper databaseHelper) {
        // Ensure the currency is loaded from the database before saving
        getCurrency(databaseHelper);
    }


    // Начало диапазона получается разбором идентификатора по формату.
    public Calendar getStartDateOfRange(SimpleDateFormat iDateFormat) {
        // Текущее время, если формат не задан или разбор не удался
        Date bzItemTime = new Date();

        // The ID's decimal digits are parsed by the given pattern. For example, an eight-digit ID
        // with yyyyMMdd is read as year, month and day.
        String timeStr = String.valueOf(getID());

        try {
            if (iDateFormat != null) {
                bzItemTime = iDateFormat.parse(timeStr);
            }
        } catch (ParseException e) {
            // On a parse failure the current time remains the range start.
            e.printStackTrace();
        }

        Calendar rangeStart = Calendar.getInstance();
        rangeStart.setTime(bzItemTime);
        // Clears the time of day so the range begins at midnight.
        BZCalendar.setStartOfDay(rangeStart);

        return rangeStart;
    }


    /**
     * Assumes rangeStart is the first day of its period. A quarter that starts on the first of a
     * month ends on the last day of the month two later.
     */
    public Calendar getEndDateOfRange(final Calendar rangeStart, final int mode) {
        Calendar rangeEnd = Calendar.getInstance();
        rangeEnd.setTime(rangeStart.getTime());

        // Days mode and any unlisted mode keep the start day, giving a one-day range.
        if (mode != R.string.tab_planfact_days) {
            if (mode == R.string.tab_planfact_weeks) {
                rangeEnd.add(Calendar.DAY_OF_YEAR, 6);
            } else if (mode == R.string.tab_planfact_months) {
                // The end falls on the last day of the start's own month, from 28 to 31 depending
                // on month and year.
                rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else if (mode == R.string.tab_planfact_quarters) {
                rangeEnd.add(Calendar.MONTH, 2);
                rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else if (mode == R.string.tab_planfact_six_months) {
                rangeEnd.add(Calendar.MONTH, 5);
                rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else if (mode == R.string.tab_planfact_years) {
                rangeEnd.add(Calendar.MONTH, 11);
                rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }
        // Moves the end to the end of the day, so a BETWEEN test covers the whole last day.
        BZCalendar.setEndOfDay(rangeEnd);

        return rangeEnd;
    }


    /**
     * Passes the helper, so each currency can fetch its rate from the database.
     */
    protected double getCurrencyTransformRate(ExpandableReportItem item, DatabaseHelper databaseHelper) {
        return evaluateRate(getCurrency().getRate(databaseHelper), item.getCurrency().getRate(databaseHelper));
    }


    /**
     * Uses the rates the currency objects already hold.
     */
    protected double getCurrencyTransformRate(ExpandableReportItem item){
        return evaluateRate(getCurrency().getRate(), item.getCurrency().getRate());
    }


    @Override
    protected int getIconColorForLetter(
            final BZExpandableItems items, int childGroup) {
        // Unlike getLongName, the transactions mode is not in this list and falls through to the
        // default colour.
        if (childGroup == R.string.tab_planfact_days
                || childGroup == R.string.tab_planfact_weeks
                || childGroup == R.string.tab_planfact_months
                || childGroup == R.string.tab_planfact_quarters
                || childGroup == R.string.tab_planfact_six_months
                || childGroup == R.string.tab_planfact_years) {
            return ((ExpandableReportItems) items).getPeriodFormatter().getColorForLongName((int) getID(), childGroup);
        } else {
            return super.getIconColorForLetter(items, childGroup);
        }
    }


    @Override
    protected String getFirstLetterOfName(final String name,
                                          final BZExpandableItems items,
                                          int childGroup) {
        if (childGroup == R.string.tab_planfact_days
                || childGroup == R.string.tab_planfact_weeks
                || childGroup == R.string.tab_planfact_months
                || childGroup == R.string.tab_planfact_quarters
                || childGroup == R.string.tab_planfact_six_months
                || childGroup == R.string.tab_planfact_years) {
            return ((ExpandableReportItems) items).getPeriodFormatter().getFirstLetterForLongName((int) getID(), childGroup);
        } else {
            return super.getFirstLetterOfName(name);
        }
    }

    @Override
    protected String getLongName(final Context context,
                                 final DatabaseHelper databaseHelper,
                                 final BZExpandableItems items,
                                 final int mode) {
        // Period modes and the transactions mode get their name from the period formatter for the
        // int-narrowed ID; other modes use the row's own name.
        if (mode == R.string.tab_planfact_days
                || mode == R.string.tab_planfact_weeks
                || mode == R.string.tab_planfact_months
                || mode == R.string.tab_planfact_quarters
                || mode == R.string.tab_planfact_six_months
                || mode == R.string.tab_planfact_years
                || mode == R.string.bz_transactions) {
            ExpandableReportItems reportItems = (ExpandableReportItems)items;
            return reportItems.getPeriodFormatter().getLongName(context, (int)getID(), mode);
        } else {
            return getLongName(context);
        }
    }



    @Override
    public void setAsNamedObjectFromResultSet(final Cursor cursor) {
        super.setAsNamedObjectFromResultSet(cursor);

        // Only the ID is stored here; getCurrency(DatabaseHelper) loads the rest on demand.
        mCurrency.setID(cursor.getLong(cursor.getColumnIndex(mTableName + "_Currencies_ID")));
    }


    @Override
    protected void accumulateParentTotals(final DatabaseHelper databaseHelper, final Cursor cursor, final BZObject from) {
        // Casts the source row to read its currency. The rate converts the child's currency into
        // this row's currency.
        accumulateParentTotals(from, getCurrencyTransformRate((ExpandableReportItem)from, databaseHelper));
   }

    /**
     * For example, myRate 2.0 and otherRate 4.0 give 2.0. A zero rate counts as 1, so myRate 0 and
     * otherRate 3.0 give 3.0.
     */
    private double evaluateRate(double myRate, double otherRate){
        if(otherRate == 0.0){
            otherRate = 1.0;
        }

        if(myRate == 0.0){
            myRate = 1.0;
        }

        return otherRate/myRate;
    }


    /**
     * Empty here, so totals are gathered only where a subclass overrides it.
     */
    protected void accumulateParentTotals(final BZObject from, double exchangeRate){

    }

    @Override
    public boolean setupAdditionalFilter(final Context context, final BZFilter filter, final BZFilters filters){
        // Accepts any filter without changing it.
        return true;
    }
}
