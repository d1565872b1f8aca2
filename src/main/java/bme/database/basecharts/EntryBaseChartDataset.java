/*
 * Loads chart entries by running the base class query, converting each row with createEntry and
 * keeping a running total, minimum and maximum. groupEntries may fold entries into an "other"
 * group and record grouped and detail lists. mPosition then walks those lists: getDetailedEntries
 * steps one level deeper and getGroupEntries steps back. getEntries must run first, since it
 * resets all of this state.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class EntryBaseChartDataset<EntryType extends Entry> extends BaseChartDataset {
    /**
     * The default returns null, so no rows are kept unless a subclass overrides it.
     */
    protected EntryType createEntry(Context _source, Cursor cursor) {
        return null;
    }

    /**
     * getEntries starts minimum and maximum at 0, so the minimum never exceeds 0 and the maximum
     * never goes below 0. Example: values 5 and 8 give minimum 0 and maximum 8.
     */
    private double mMaximum;
    private double mMinimum;
    private double mTotal;

    private List<EntryType> mOriginalEntries = new ArrayList<>();
    private List<List<EntryType>> mGrouppedDatasets = new ArrayList<>();
    private List<List<EntryType>> mDetailDatasets = new ArrayList<>();

    private int mPosition;
    private String mInterfaceStringOther;

    /**
     * Query errors are printed and swallowed, leaving whatever rows were read before the failure.
     */
    private void selectTo(Context _source
            , List<EntryType> datasets
            , BZFilters filters
            , String conditionRaw) {

        DatabaseHelper dbHelper = new DatabaseHelper(_source);

        String selectQueryString = getSelectQuery(_source, filters, conditionRaw);

        if(selectQueryString != null) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db != null) {

                        Cursor cursor = db.rawQuery(selectQueryString, new String[]{});

                        if (cursor.moveToFirst()) {
                            do {
                                setDatasetFromCursor(_source, datasets, cursor);

                            } while (cursor.moveToNext());
                        }

                        cursor.close();

                    db.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            System.out.println("SelectQuery is null");
        }

    }


    protected double getEntryValue(EntryType _entry)
    {
        return _entry.getY();
    }

    private void setDatasetFromCursor(Context _source, List<EntryType> datasets, final Cursor cursor) {
        EntryType bmEntry = createEntry(_source, cursor);

        if(bmEntry != null) {

            datasets.add(bmEntry);

            double value = getEntryValue(bmEntry);
            mTotal += value;
            mMinimum = Math.min(mMinimum, value);
            mMaximum = Math.max(mMaximum, value);
        }
    }

    protected List<EntryType> groupEntries(List<EntryType> _originalEntries, String _otherString
            , List<List<EntryType>> _groupped,List<List<EntryType>> _detail)
    {
        return _originalEntries;
    }

    /**
     * Clears totals, position and all lists first, so repeated calls do not accumulate entries.
     */
    public List<EntryType> getEntries(Context _source, BZFilters _filters, String _conditions)
    {
        mTotal = 0;
        mMinimum = 0;
        mMaximum = 0;
        mPosition = 0;

        mOriginalEntries.clear();
        mGrouppedDatasets.clear();
        mDetailDatasets.clear();


        mInterfaceStringOther = _source.getString(R.string.interface_other);

        selectTo(_source, mOriginalEntries, _filters, _conditions);

        return groupEntries(mOriginalEntries, mInterfaceStringOther, mGrouppedDatasets, mDetailDatasets);
    }

    protected float getEntriesTotal(List<EntryType> _entries) {
        float total = 0;

        for (EntryType entry : _entries) {
            total += getEntryValue(entry);
        }

        return total;
    }

    /**
     * Grouped datasets are checked first, then detail datasets.
     */
    public boolean hasDetailedEntries() {
        return mPosition + 1 < mGrouppedDatasets.size() || mPosition < mDetailDatasets.size();
    }

    /**
     * Prefers an already built group at mPosition + 1. Otherwise it groups the detail list at
     * mPosition, which may append new lists. The position advances only when a list was found.
     */
    public List<EntryType> getDetailedEntries() {
        List<EntryType> result = null;

        if(mPosition + 1 < mGrouppedDatasets.size()) {
            result = mGrouppedDatasets.get(mPosition + 1);
        } else if(mPosition < mDetailDatasets.size()){
            result = groupEntries(mDetailDatasets.get(mPosition), mInterfaceStringOther, mGrouppedDatasets, mDetailDatasets);
        }

        if(result != null) {
            mPosition++;
        }

        return  result;
    }

    public boolean hasGroupEntries() {
        return mPosition > 0;
    }

    public List<EntryType> getCurrentGroupEntries(){
        return mPosition >= 0 && mPosition < mGrouppedDatasets.size()
                ? mGrouppedDatasets.get(mPosition)
                : null;
    }

    /**
     * Steps back one level and returns that group. At the top level it returns null.
     */
    public List<EntryType> getGroupEntries(){
        List<EntryType> result = null;

        if(mPosition > 0) {
            mPosition--;

            result = mGrouppedDatasets.get(mPosition);
        }
        return  result;
    }

    public double getTotal() {
        return mTotal;
    }

}
