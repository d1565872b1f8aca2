/*
 * Builds SQL subqueries that split time into numbered ranges (days, weeks, months, quarters,
 * half-years, years, or one row per transaction) and keeps a matching BZRange for each RangeID, so
 * charts can later label and color those IDs. getPeriodicalJoin and getTransactionsJoin read
 * filter bounds and query the content provider. They then fill mRanges and emit a JOIN ( ... )
 * clause of SELECT rows joined by UNION ALL, which nestUnionTerms regroups so SQLite's
 * compound-select limit is not hit. The name, color and range getters only read mRanges, so a join
 * must be built first, and building a join replaces the previous ranges. Timestamps in the SQL and
 * in mRanges use the 14-digit yyyyMMddHHmmss form.
 */
package bme.database.basecharts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.SparseArray;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.colors.MaterialColors;
import bme.database.filter.BZFilters;
import bme.ui.view.BZAppColors;
import bme.utils.datetime.BZCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BZPeriodFormatter {

    /**
     * One chart range: a start instant and an optional end moved to the end of its day, stored in
     * mRanges under its RangeID.
     */
    public class  BZRange
    {
        private Calendar mStart;
        /**
         * Stays null for ranges made by getTransactionsJoin; getEnd then returns the start, so a
         * single transaction reads as a zero-length range.
         */
        private Calendar mEnd;

        BZRange(Date aDate)
        {
            mStart = Calendar.getInstance();
            mStart.setTime(aDate);
        }

        /**
         * Clones the calendar because generateJoin keeps advancing the one it passes in; without
         * the copy every range would share that moving cursor.
         */
        BZRange(Calendar aDate)
        {
            mStart = (Calendar)aDate.clone();
        }

        /**
         * Stores a copy moved to 23:59:59.999 of the given day, so the range covers that whole
         * last day; a month's last day at midnight becomes its final millisecond.
         */
        public void setEnd(Calendar aEnd) {
            mEnd = (Calendar)aEnd.clone();
            mEnd.set(Calendar.HOUR_OF_DAY, 23);
            mEnd.set(Calendar.MINUTE, 59);
            mEnd.set(Calendar.SECOND, 59);
            mEnd.set(Calendar.MILLISECOND, 999);
        }

        public Calendar getStart()
        {
            return mStart;
        }
        public Calendar getEnd()
        {
            if (mEnd == null)
                return mStart;
            return mEnd;
        }
    }

    /**
     * Every field is zero-padded and ordered largest first, so string and numeric order match time
     * order. The values can therefore sit unquoted in SQL and compare directly with
     * Transactions_Time, which this class parses with the same pattern.
     */
    private SimpleDateFormat mDayTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);

    /**
     * Ranges keyed by RangeID, counting from 1 for generated periods; for getTransactionsJoin with
     * aFullJoin the keys are transaction IDs instead.
     */
    SparseArray<BZRange> mRanges;

    public BZPeriodFormatter()
    {
        mRanges = new SparseArray<>();
    }
    public BZRange getRange(int mPeriod) {
        return mRanges.get(mPeriod);
    }

    /**
     * When no range has this ID, for example before any join was built, the result falls back to
     * BZCalendar.getStartOfCurrentMonth().
     */
    public Calendar getStartDateOfRange(int aPeriod, int aTabId)
    {
        BZRange tmpRange = mRanges.get(aPeriod);
        if (tmpRange != null)
            return tmpRange.getStart();
        else
            return  BZCalendar.getStartOfCurrentMonth();
    }

    /**
     * Same lookup as getStartDateOfRange: a range without an end yields its start, and a missing
     * range yields the BZCalendar month-end fallback.
     */
    public Calendar getEndDateOfRange(int aPeriod, int aTabId)
    {
        BZRange tmpRange = mRanges.get(aPeriod);
        if (tmpRange != null)
            return tmpRange.getEnd();
        else
            return BZCalendar.getEndOfCurrentMonth();
    }

    /**
     * Formats the range as 'start AND end' in the 14-digit form, the shape a SQL BETWEEN takes; an
     * unknown ID gives '0 AND 0', and no 14-digit timestamp lies in that span.
     */
    public String getPeriodRangeString(int mPeriod) {
        BZRange tmpRange = mRanges.get(mPeriod);
        if (tmpRange != null) {
            String tmpResult = mDayTimeFormat.format(tmpRange.getStart().getTime());
            tmpResult+=" AND " + mDayTimeFormat.format(tmpRange.getEnd().getTime());
            return tmpResult;
        }
        else
            return "0 AND 0";
    }

    /**
     * Maps the zero-based Calendar.MONTH to a half-year numeral: months 0-5 give 0/6+1 = 1 (Ⅰ),
     * and months 6-11 give 2 (Ⅱ).
     */
    private String getHalfYearName( Calendar aDate)
    {
        String tmpResult;
        int tmpMonth = aDate.get(Calendar.MONTH);
        int tmpCount = (tmpMonth / 6) + 1;

        if (tmpCount == 1)
            tmpResult = "Ⅰ";
        else if (tmpCount == 2)
            tmpResult = "Ⅱ";
        else tmpResult = String.valueOf(tmpCount);

        return tmpResult;
    }

    /**
     * Quarter numeral from the zero-based month: month 7 gives 7/3+1 = 3, shown as Ⅲ, and months
     * 0-11 land on Ⅰ to Ⅳ.
     */
    private String getQuarterName(Calendar aDate)
    {
        String tmpResult;
        int tmpMonth = aDate.get(Calendar.MONTH);
        int tmpCount = (tmpMonth / 3) + 1;

        if (tmpCount == 1)
            tmpResult = "Ⅰ";
        else if (tmpCount == 2)
            tmpResult = "Ⅱ";
        else if  (tmpCount == 3)
            tmpResult = "Ⅲ";
        else if  (tmpCount == 4)
            tmpResult = "Ⅳ";
        else tmpResult = String.valueOf(tmpCount);

        return tmpResult;
    }

    /**
     * Picks a color key from the range start that matches the tab's unit: weekday, week of month,
     * zero-based month, quarter 1-4, half 1-2 or year. The MaterialColors entry for that key is
     * then darkened by factor 0.8. An unknown ID or tab leaves the key at -1 and yields
     * FLIPVIEW_BACKGROUND.
     */
    public int getColorForLongName(int mPeriod, int aTabId) {
        BZRange tmpRange = mRanges.get(mPeriod);
        int tmpResultKey = -1;
        if (tmpRange != null) {
            if (aTabId == R.string.tab_planfact_days)
                tmpResultKey = tmpRange.mStart.get(Calendar.DAY_OF_WEEK);
            else if (aTabId == R.string.tab_planfact_weeks)
                tmpResultKey = tmpRange.mStart.get(Calendar.WEEK_OF_MONTH);
            else if (aTabId == R.string.tab_planfact_months)
                tmpResultKey = tmpRange.mStart.get(Calendar.MONTH);
            else if (aTabId == R.string.tab_planfact_quarters)
                tmpResultKey = tmpRange.mStart.get(Calendar.MONTH) / 3 + 1;
            else if (aTabId == R.string.tab_planfact_six_months)
                tmpResultKey = tmpRange.mStart.get(Calendar.MONTH) / 6 + 1;
            else if (aTabId == R.string.tab_planfact_years)
                tmpResultKey = tmpRange.mStart.get(Calendar.YEAR);
        }

        int  tmpResultColor;
        if (tmpResultKey >= 0) {
            tmpResultColor = MaterialColors.getColor(tmpResultKey);
            tmpResultColor = BZAppColors.getDarkerColor(tmpResultColor, 0.8f);
        }
        else
            tmpResultColor = BZAppColors.FLIPVIEW_BACKGROUND;
        return tmpResultColor;
    }

    /**
     * Short badge text for a range. It is the weekday or month abbreviation in the default locale,
     * the week-of-month number, the quarter or half-year numeral, or the last two digits of a
     * four-digit year via substring(2,4).
     */
    public String getFirstLetterForLongName(int mPeriod, int aTabId) {
        BZRange tmpRange = mRanges.get(mPeriod);
        String tmpResultStr = "";
        if (tmpRange != null) {
            if (aTabId == R.string.tab_planfact_days)
                tmpResultStr = tmpRange.mStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, java.util.Locale.getDefault());
            else if (aTabId == R.string.tab_planfact_weeks)
                tmpResultStr = String.valueOf(tmpRange.mStart.get(Calendar.WEEK_OF_MONTH));
            else if (aTabId == R.string.tab_planfact_months)
                tmpResultStr = tmpRange.mStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.getDefault());
            else if (aTabId == R.string.tab_planfact_quarters)
                tmpResultStr = getQuarterName(tmpRange.mStart);
            else if (aTabId == R.string.tab_planfact_six_months)
                tmpResultStr = getHalfYearName(tmpRange.mStart);
            else if (aTabId == R.string.tab_planfact_years)
                tmpResultStr = String.valueOf(tmpRange.mStart.get(Calendar.YEAR)).substring(2,4);
        }
        // Caps the result at two characters, so a three-letter month abbreviation keeps only its
        // first two letters; an unknown ID or tab returns an empty string.
        if (tmpResultStr != null && tmpResultStr.length() > 2)
            tmpResultStr = tmpResultStr.substring(0, 2);
        return  tmpResultStr;
    }
    /**
     * The days tab shows the start date with abbreviated weekday and year, and the transactions
     * list adds the time. Every other tab formats the span from start to end with abbreviated
     * weekday and month. An unknown ID gives an empty string.
     */
    public String getLongName(Context aContext, int mPeriod, int aTabId) {
        String tmpResultStr = "";
        BZRange tmpRange = mRanges.get(mPeriod);
        if (tmpRange != null) {
            if (aTabId == R.string.tab_planfact_days)
                tmpResultStr = DateUtils.formatDateTime(aContext, tmpRange.mStart.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
            else if (aTabId == R.string.bz_transactions)
                tmpResultStr = DateUtils.formatDateTime(aContext, tmpRange.mStart.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY);
            else
                tmpResultStr = DateUtils.formatDateRange(aContext, tmpRange.mStart.getTimeInMillis(), tmpRange.mEnd.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);

        }
        return  tmpResultStr;
    }
    /**
     * Formats only the range end, falling back to the start when no end was set, with weekday,
     * date and year.
     */
    public String getEndRangeName(Context aContext, int mPeriod, int aTabId) {
        String tmpResultStr = "";
        BZRange tmpRange = mRanges.get(mPeriod);
        if (tmpRange != null) {
            long tmpRangeEnd = 0;
            if (tmpRange.mEnd != null) tmpRangeEnd = tmpRange.mEnd.getTimeInMillis();
            else if (tmpRange.mStart != null) tmpRangeEnd = tmpRange.mStart.getTimeInMillis();
            tmpResultStr = DateUtils.formatDateTime(aContext, tmpRangeEnd, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        }
        return  tmpResultStr;
    }

    /**
     * Same cases as getLongName, but period spans drop FORMAT_SHOW_WEEKDAY, giving the shorter
     * text that BarAxisPeriodicalValueFormatter puts on axis labels.
     */
    public String getName(Context aContext, int mPeriod, int aTabId) {
        String tmpResultStr = "";
        BZRange tmpRange = mRanges.get(mPeriod);
        if (tmpRange != null) {
            if (aTabId == R.string.tab_planfact_days)
                tmpResultStr = DateUtils.formatDateTime(aContext, tmpRange.mStart.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
            else if (aTabId == R.string.bz_transactions)
                tmpResultStr = DateUtils.formatDateTime(aContext, tmpRange.mStart.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY);
            else
                tmpResultStr = DateUtils.formatDateRange(aContext, tmpRange.mStart.getTimeInMillis(), tmpRange.mEnd.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);

        }
        return  tmpResultStr;
    }

    /**
     * Appends one SELECT term per period from aFromDate to aMaxBoundary, each with RangeStart,
     * RangeID, RangeEnd and a shared Now column, and records a matching BZRange. aFromDate is
     * advanced in place, which is why getPeriodicalJoin passes a clone. aStepInDays and
     * aStepInMonths set the period length, and both zero makes one range over the whole span.
     */
    private void generateJoin(StringBuilder aJoinString, Calendar aFromDate, Calendar aMinBoundary, Calendar aMaxBoundary, int aStepInDays, int aStepInMonths) {
        Calendar tmpCurDate = aFromDate;
        mRanges.clear();
        int tmpJoinStart = aJoinString.length();

        // Captured once, so every term carries the same Now value.
        Date aNow = new Date();
        String joinNowDateTime = mDayTimeFormat.format(aNow);
        // Periods start at midnight so the day arithmetic below lands on whole days.
        tmpCurDate.set(Calendar.HOUR_OF_DAY, 0);
        tmpCurDate.set(Calendar.MINUTE, 0);
        tmpCurDate.set(Calendar.SECOND, 0);
        tmpCurDate.set(Calendar.MILLISECOND, 0);

        Calendar tmpMaxDate = (Calendar)aMaxBoundary.clone(); // get max boundary date without changes
        // Pushed to the last millisecond of the max day so the loop still runs for a period that
        // starts on that day.
        tmpMaxDate.set(Calendar.HOUR_OF_DAY, 23);
        tmpMaxDate.set(Calendar.MINUTE, 59);
        tmpMaxDate.set(Calendar.SECOND, 59);
        tmpMaxDate.set(Calendar.MILLISECOND, 999);

        int tmpCount = 1;
        String dateTimeStrCur;
        String dateTimeStrCurNext;
        BZRange tmpRange;
        while (tmpCurDate.before(tmpMaxDate)) {
            // The aligned start can fall before the requested minimum, for example when weeks snap
            // back to the first weekday; the first range then begins at the minimum itself.
            if (aMinBoundary.after(tmpCurDate)) {
                tmpRange = new BZRange(aMinBoundary);
                dateTimeStrCur = mDayTimeFormat.format(aMinBoundary.getTime());
            } else {
                tmpRange = new BZRange(tmpCurDate);
                dateTimeStrCur = mDayTimeFormat.format(tmpCurDate.getTime());
            }

            // IDs count from 1 in step with tmpCount, matching the RangeID written into the SQL
            // below.
            mRanges.put(tmpCount, tmpRange);

            if (tmpCount > 1) {
                // This separator is also what nestUnionTerms later splits on.
                aJoinString.append(" UNION ALL ");
            }
            aJoinString.append("SELECT ");
            aJoinString.append(dateTimeStrCur);
            aJoinString.append(" AS RangeStart, ");
            aJoinString.append(tmpCount);
            aJoinString.append(" AS RangeID, ");


            // Moves to the period's last day. For months it adds 1 month, then 0-1 = -1 day, so
            // the first of a month becomes that month's last day. For weeks it adds 0 months and 6
            // days. For days it adds nothing, so the range is that single day.
            if (aStepInMonths > 0 || aStepInDays > 0) {
                tmpCurDate.add(Calendar.MONTH, aStepInMonths);
                tmpCurDate.add(Calendar.DATE, aStepInDays-1);
            } else
                tmpCurDate = tmpMaxDate; // no step: a single range up to the max date
            // The last period is cut at the max boundary when its natural end would pass it.
            if (aMaxBoundary.before(tmpCurDate)) {
                dateTimeStrCurNext = mDayTimeFormat.format(aMaxBoundary.getTime());
                tmpRange.setEnd(aMaxBoundary);
            } else {
                Date next = tmpCurDate.getTime();
                // 86399999 ms is 24*60*60*1000 - 1, so RangeEnd becomes 23:59:59 of the period's
                // last day once the format drops the milliseconds.
                next.setTime(next.getTime() + 86399999);
                dateTimeStrCurNext = mDayTimeFormat.format(next);
                tmpRange.setEnd(tmpCurDate);
            }

            aJoinString.append(dateTimeStrCurNext);
            aJoinString.append(" AS RangeEnd, ");
            aJoinString.append(joinNowDateTime);
            aJoinString.append(" AS Now ");

            // Steps one day past the period's last day, onto the next period's first day, where
            // the loop test resumes.
            tmpCurDate.add(Calendar.DATE, 1);
            tmpCount++;
            // Without a step the date would never advance, so the loop stops after the single
            // range.
            if (aStepInMonths <= 0 && aStepInDays <= 0)
                break;
        }
        // Regroups only the terms appended here, leaving any text the caller put before them.
        nestUnionTerms(aJoinString, tmpJoinStart);
    }

    // SQLite rejects a compound SELECT with more than 500 terms by default, so terms are grouped
    // into nested subqueries of at most this many terms each.
    private static final int MAX_UNION_TERMS = 100;

    /**
     * Cuts the text after aStart at each ' UNION ALL ' and rebuilds it through appendUnionTerms.
     * This relies on no term containing that separator, which holds for the SELECT terms this
     * class builds.
     */
    private void nestUnionTerms(StringBuilder aJoinString, int aStart) {
        String[] tmpTerms = aJoinString.substring(aStart).split(" UNION ALL ");
        aJoinString.setLength(aStart);
        appendUnionTerms(aJoinString, tmpTerms, 0, tmpTerms.length);
    }

    /**
     * Writes terms aFrom..aTo-1 joined by UNION ALL. Above MAX_UNION_TERMS it splits them into
     * groups, each wrapped as SELECT * FROM (...), so no compound at any level holds more than
     * MAX_UNION_TERMS terms.
     */
    private void appendUnionTerms(StringBuilder aJoinString, String[] aTerms, int aFrom, int aTo) {
        int tmpSize = aTo - aFrom;
        if (tmpSize <= MAX_UNION_TERMS) {
            for (int i = aFrom; i < aTo; i++) {
                if (i > aFrom)
                    aJoinString.append(" UNION ALL ");
                aJoinString.append(aTerms[i]);
            }
            return;
        }
        // Group size is the rounded-up quotient. 250 terms give (250+99)/100 = 3, so 84 groups of
        // at most 3. 20000 terms give 200, so 100 groups that each recurse once more into 100
        // groups of 2.
        int tmpChunk = (tmpSize + MAX_UNION_TERMS - 1) / MAX_UNION_TERMS;
        for (int i = aFrom; i < aTo; i += tmpChunk) {
            if (i > aFrom)
                aJoinString.append(" UNION ALL ");
            aJoinString.append("SELECT * FROM (");
            appendUnionTerms(aJoinString, aTerms, i, Math.min(i + tmpChunk, aTo));
            aJoinString.append(")");
        }
    }

    /**
     * Sends the raw SQL to the DatabaseProvider content URI in the selection slot, with the same
     * empty array as projection and selection arguments; ContentResolver.query may return null.
     */
    private Cursor getCursor(Context aContext, String aSQL, String[] aSQLArgs) {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
        ContentResolver mContent = aContext.getContentResolver();
        return mContent.query(uri, aSQLArgs, aSQL, aSQLArgs, "");
    }

    /**
     * Builds a JOIN with one range per matching transaction instead of per period. RangeStart and
     * RangeEnd are both the transaction time. RangeID is the transaction ID when aFullJoin is set,
     * or a running count from 1 otherwise. aBudgetId enters the SQL as a literal Masters.ID column
     * that aWhereString can refer to.
     */
    public String getTransactionsJoin(Context aContext,
                                      BZFilters aFilter,
                                      String aWhereString,
                                      String aJoinParameters,
                                      boolean aFullJoin,
                                      long aBudgetId)
    {
        StringBuilder tmpStrJoin = new StringBuilder();
        String tmpSelect =
                "SELECT DISTINCT \t\t" +
                        "T.Transactions_ID   AS RangeID, " +
                        "  \t\tT.Transactions_Time AS RangeStart" +
                        "  FROM Transactions T" +
                        "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                        "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                        "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                        "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                        "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" +
                        "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)" +
                        "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                        "     JOIN        ( SELECT "+aBudgetId+" AS ID        ) AS Masters ON (1 = 1) ";

        // Only the lower bound of the date filter applies here; it is added to the caller's WHERE
        // text with AND, or starts a WHERE clause of its own.
        Calendar mDateFrom = aFilter.getActiveCalendarValue("mDateTime", null);

        if (!aWhereString.equals("")) {
            tmpSelect += " WHERE "+aWhereString;
            if (mDateFrom != null)
                tmpSelect+=" AND T.Transactions_Time >= "+mDayTimeFormat.format(mDateFrom.getTime());
        }
        else if (mDateFrom != null)
            tmpSelect+=" WHERE T.Transactions_Time >= "+mDayTimeFormat.format(mDateFrom.getTime());

        String[] mSQLArgs = new String[0];

        // Ordering by time, then ID, fixes the order of the running count used when aFullJoin is
        // off.
        tmpSelect+=" ORDER BY T.Transactions_Time, T.Transactions_ID";
        Cursor tmpCursor = getCursor(aContext, tmpSelect, mSQLArgs);
        // A null cursor leaves mRanges as it was and returns an empty string, so the caller gets
        // no JOIN.
        if (tmpCursor != null) {
            mRanges.clear();
            tmpStrJoin.append("JOIN (");
            // Marks where the terms begin so nestUnionTerms leaves the 'JOIN (' prefix alone.
            int tmpJoinStart = tmpStrJoin.length();

            if (tmpCursor.moveToFirst()) {
                int count = 1;
                int tmpID;
                Date tmpCurDate;
                String tmpCurDateStr;
                String tmpNextDateStr;
                do {
                    tmpID = tmpCursor.getInt(0);
                    tmpCurDateStr = tmpCursor.getString(1);
                    tmpNextDateStr = tmpCursor.getString(1);
                    try {
                        tmpCurDate = mDayTimeFormat.parse(tmpCurDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tmpCurDate = new Date();
                    }

                    // Without aFullJoin the key is the row position, so mRanges and RangeID stay
                    // dense from 1 in time order.
                    if (!aFullJoin)
                        tmpID = count;

                    BZRange newRange = new BZRange(tmpCurDate);
                    mRanges.put(tmpID, newRange);

                    if (count > 1) {
                        tmpStrJoin.append(" UNION ALL ");
                    }
                    tmpStrJoin.append("SELECT ");
                    tmpStrJoin.append(tmpCurDateStr);
                    tmpStrJoin.append(" AS RangeStart, ");
                    tmpStrJoin.append(tmpID);
                    tmpStrJoin.append(" AS RangeID, ");
                    tmpStrJoin.append(tmpNextDateStr);
                    tmpStrJoin.append(" AS RangeEnd ");

                    count++;
                } while (tmpCursor.moveToNext());
            } else {
                // With no matching transactions, a single range with ID 1 at the current moment
                // keeps the JOIN non-empty.
                Calendar aNow = Calendar.getInstance();
                String joinNowDateTime = mDayTimeFormat.format(aNow.getTime());
                BZRange newRange = new BZRange(aNow);
                mRanges.put(1, newRange);
                tmpStrJoin.append("SELECT ");
                tmpStrJoin.append(joinNowDateTime);
                tmpStrJoin.append(" AS RangeStart, ");
                tmpStrJoin.append(1);
                tmpStrJoin.append(" AS RangeID, ");
                tmpStrJoin.append(joinNowDateTime);
                tmpStrJoin.append(" AS RangeEnd ");
            }

            nestUnionTerms(tmpStrJoin, tmpJoinStart);
            tmpCursor.close();
            tmpStrJoin.append(")");
            tmpStrJoin.append(aJoinParameters);
            }
        return tmpStrJoin.toString();
    }

    /**
     * Null or empty input gives null, which callers treat as a missing bound; an unparsable string
     * gives the current date instead.
     */
    private Date getDateFromString(String aDateTime)
    {
        Date tmpCurDate = null;
        if (aDateTime != null && !aDateTime.isEmpty()) {
            try {
                tmpCurDate = mDayTimeFormat.parse(aDateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                tmpCurDate = new Date();
            }
        }
        return tmpCurDate;
    }
    /**
     * Resolves a from/to span, then emits a JOIN of periods sized by the tab. Bounds come from the
     * filter's mDateTime and mDateTime_01 values. Any missing bound is taken from the MIN or MAX
     * transaction time under aWhereString, and failing that from BZCalendar's minimal or maximal
     * year. The transactions tab gets an empty string here.
     */
    public String getPeriodicalJoin(Context aContext, int aTabId, BZFilters aFilter, String aWhereString, String aJoinParameters) {
        StringBuilder tmpStrJoin = new StringBuilder();
        Calendar mDateFrom = null;
        Calendar mDateTo = null;

        if (aFilter != null) {
            mDateFrom = aFilter.getActiveCalendarValue("mDateTime", null);
            mDateTo = aFilter.getActiveCalendarValue("mDateTime_01", null);
        }
        if (mDateFrom == null || mDateTo == null) {
            String tmpSelect;

            if (aWhereString.isEmpty())
                tmpSelect =
                        "SELECT " +
                                "\t\tMIN(T.Transactions_Time) AS RangeStart, " +
                                "\t\tMAX(T.Transactions_Time) AS RangeEnd " +
                                "    FROM Transactions T" +
                                "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                                "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                                "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                                "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                                "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" +
                                "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)";
            else
                tmpSelect =
                        "SELECT " +
                                "\t\tMIN(T.Transactions_Time) AS RangeStart, " +
                                "\t\tMAX(T.Transactions_Time) AS RangeEnd " +
                                "    FROM Transactions T" +
                                "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                                "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                                "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                                "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                                "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" +
                                "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)" +
                                " WHERE " + aWhereString;


            String[] mSQLArgs = new String[0];

            Cursor tmpCursor = getCursor(aContext, tmpSelect, mSQLArgs);
            if (tmpCursor != null) {
                // On an empty result MIN and MAX are NULL, so getString returns null and
                // getDateFromString leaves that bound unset for the fallback below.
                if (tmpCursor.moveToFirst()) {
                    if (mDateFrom == null) {
                        Date tmpCurDate = getDateFromString(tmpCursor.getString(0));
                        if (tmpCurDate != null) {
                            mDateFrom = Calendar.getInstance();
                            mDateFrom.setTime(tmpCurDate);
                        }
                    }
                    if (mDateTo == null) {
                        Date tmpCurDate = getDateFromString(tmpCursor.getString(1));
                        if (tmpCurDate != null) {
                            mDateTo = Calendar.getInstance();
                            mDateTo.setTime(tmpCurDate);
                        }
                    }
                }
                tmpCursor.close();
            }

            if (mDateFrom == null)
                mDateFrom = BZCalendar.getStartOfMinimalYear();
            if (mDateTo == null)
                mDateTo = BZCalendar.getEndOfMaximalYear();
        }

        if (mDateFrom != null && mDateTo != null && aTabId != R.string.bz_transactions) {

            // Works on a clone because generateJoin moves the date it receives; mDateFrom stays
            // the unaligned minimum, which generateJoin uses for clamping.
            Calendar tmpCurDate = (Calendar) mDateFrom.clone();
            int tmpCurTabId = aTabId;
            int mStepInDays = 0;
            int mStepInMonths = 0;

            if (tmpCurTabId == R.string.tab_planfact_days) {
                mStepInDays = 1;
            } else if (tmpCurTabId == R.string.tab_planfact_weeks) {
                // Weeks snap back to the calendar's first day of the week; a Wednesday start moves
                // to that week's Monday where weeks begin on Monday.
                tmpCurDate.set(Calendar.DAY_OF_WEEK, tmpCurDate.getFirstDayOfWeek());
                mStepInDays = 7;
            } else if (tmpCurTabId == R.string.tab_planfact_months) {
                // Month-based tabs start on day 1 of the start month, and periods then run 1, 3, 6
                // or 12 months from there.
                tmpCurDate.set(Calendar.DAY_OF_MONTH, 1);
                mStepInMonths = 1;
            } else if (tmpCurTabId == R.string.tab_planfact_quarters) {
                tmpCurDate.set(Calendar.DAY_OF_MONTH, 1);
                mStepInMonths = 3;
            } else if (tmpCurTabId == R.string.tab_planfact_six_months) {
                tmpCurDate.set(Calendar.DAY_OF_MONTH, 1);
                mStepInMonths = 6;
            } else if (tmpCurTabId == R.string.tab_planfact_years) {
                tmpCurDate.set(Calendar.DAY_OF_MONTH, 1);
                mStepInMonths = 12;
            }

            // Any positive tab ID passes, so a tab without a step still gets one range spanning
            // the whole resolved period.
            if (tmpCurTabId > 0 || mStepInDays > 0 || mStepInMonths > 0) {
                tmpStrJoin.append("JOIN (");

                generateJoin(tmpStrJoin, tmpCurDate, mDateFrom, mDateTo, mStepInDays, mStepInMonths);

                tmpStrJoin.append(")");
                tmpStrJoin.append(aJoinParameters);
            }
        }
        return tmpStrJoin.toString();
    }

    public String getPeriodicalFieldId(String aTable)
    {
       return aTable + ".RangeID";
    }

    /**
     * Returns ', <table>.RangeID' for appending to a select list, or an empty string when there is
     * no tab ID or no filter.
     */
    public String getPeriodicalFields(int aTabId, BZFilters aFilter, String aTable) {
        StringBuilder tmpParameters = new StringBuilder();
        if (aTabId > 0 && aFilter != null) {
            tmpParameters.append(", ");
            tmpParameters.append(aTable);
            tmpParameters.append(".RangeID");
        }
        return tmpParameters.toString();
    }

    /**
     * Returns the live map, not a copy, so a later join rebuild changes what callers hold.
     */
    public SparseArray<BZRange> getRanges() {
        return mRanges;
    }
}
