/*
 * Groups transaction headers under one node per day, stored in the DayTransactions table, and
 * shows that node by its date. The node's name holds the date text and the display label is
 * derived from it. The node writes nothing of its own to a file export.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjectMappingListener;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// группировка транакций по датам
public class DayTransaction extends BaseTransaction<TransactionHeaders> {

    public DayTransaction() {
        setTableName("DayTransactions");
    }

    @Override
    protected TransactionHeaders instaniateChildren() {
        return new TransactionHeaders();
    }

    /**
     * Parses the node's name with the database date format and renders it with an abbreviated
     * weekday, the date and the year. A name that does not parse falls back to the current date
     * instead of failing.
     */
    @Override
    protected String getLongName(Context context, DatabaseHelper mDatabaseHelper, BZExpandableItems parent, int objectIdOwner) {
        SimpleDateFormat dateFormat = mDatabaseHelper.getDatabaseDateFormat();
        Date mDate ;
        try {
            mDate = dateFormat.parse(getName());
        } catch (ParseException e) {
            e.printStackTrace();
            mDate = new Date();
        }
        return DateUtils.formatDateTime(context,
                mDate.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * Checking or unchecking a child does not require this day node to refresh.
     */
    @Override
    public boolean updateRequiredAfterChildCheckChanged() {
        return false;
    }

    @Override
    public void saveHeaderToFile(Context context, DatabaseHelper mDatabaseHelper,
            PrintWriter file) {
    }

    @Override
    public void saveToFile(Context context, DatabaseHelper mDatabaseHelper,
                           BZObjectMappingListener mapping, PrintWriter file,
                           SimpleDateFormat dateFormat, boolean onlyChecked,
                           DecimalFormat moneyFormat) {
    }

}
