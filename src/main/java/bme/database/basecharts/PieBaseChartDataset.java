/*
 * Builds pie chart entries from cursor rows and folds small slices into one combined slice. Each
 * row gives an id, a value, and either a stored name or, for period and transaction modes, a long
 * period name computed from the id. Grouping walks the given entries in order. It returns the
 * visible slices and also records them, along with the members of any combined slice, into the
 * caller's lists.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.chartsmp.BZPieEntry;

import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieBaseChartDataset extends EntryBaseChartDataset<PieEntry>
{
    @Override
    protected double getEntryValue(PieEntry entry)
    {
        return entry.getDoubleValue();
    }

    @Override
    @SuppressWarnings("WrongConstant")
    protected PieEntry createEntry(Context context,final Cursor cursor)
    {
        long id = cursor.getLong(getLongIdIndex());
        double value = cursor.getDouble(getFloatValueIndex());
        String name = "";
        int mode = getMode();
        // For the six period tab modes and for transactions, the id is cast to int and turned into
        // a long period name by the global period formatter instead of being read from the name
        // column.
        if (mode == R.string.tab_planfact_days || mode == R.string.tab_planfact_weeks || mode == R.string.tab_planfact_months || mode == R.string.tab_planfact_quarters || mode == R.string.tab_planfact_six_months || mode == R.string.tab_planfact_years || mode == R.string.bz_transactions)
            name = getGlobalPeriodFormatter().getLongName(context,(int)id,mode);
        else
            name = cursor.getString(getStringNameIndex());
        // The id is stored as a String in the entry's data, which groupEntries later casts back to
        // String when it joins ids.
        return new BZPieEntry(value,name,String.valueOf(id));
    }

    @Override
    protected List<PieEntry> groupEntries(final List<PieEntry> sortedEntries,final String groupName,final List<List<PieEntry>> initialData,final List<List<PieEntry>> groupedData)
    {
        String groupData = "";
        List<PieEntry> result = new ArrayList<PieEntry>();
        List<PieEntry> list = new ArrayList<PieEntry>();
        double total = getEntriesTotal(sortedEntries);
        double group = 0;
        for (PieEntry entry : sortedEntries)
        {
            double value = getEntryValue(entry);
            double percent = value / total;
            // An entry goes into the combined group when it is under 10% of the total, or once 11
            // slices are already kept. For example, with a total of 200, a value of 15 (7.5%) is
            // grouped while 30 (15%) stays.
            if (percent < 0.1 || result.size() > 10)
            {
                list.add(new BZPieEntry(value, entry.getLabel(), entry.getData()));
                group += value;
                if (!groupData.isEmpty())
                    groupData += ",";
                // Member ids are collected as a comma-separated string, for example "4,7,9", which
                // becomes the data of the combined slice.
                groupData += (String)entry.getData();
            }
            else
                result.add(new BZPieEntry(value, entry.getLabel(), entry.getData()));
        }
        // A combined slice is added only when it would merge at least two entries and at least one
        // entry stays on its own. Otherwise the small entries are appended as separate slices and
        // groupedData is left unchanged.
        if (list.size() > 1 && !result.isEmpty())
        {
            result.add(new BZPieEntry(group, groupName, groupData));
            groupedData.add(list);
        }
        else
            result.addAll(list);
        initialData.add(result);

        return result;
    }
}
