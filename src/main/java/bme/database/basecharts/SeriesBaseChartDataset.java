/*
 * Loads chart rows into series keyed by id, then pads each series with entries for periods that
 * have no data. getEntries runs the select query. For each cursor row, setDatasetFromCursor builds
 * an entry and appends it to the series with the same id, creating that series the first time the
 * id is seen. Afterwards addMissedValues fills gaps between consecutive x values, and after the
 * last one, up to the number of period ranges. Entry creation is left to subclasses through the
 * createEntry overloads, which return null here, so rows are skipped unless createEntry(Cursor) is
 * overridden.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeriesBaseChartDataset<EntryType extends Entry> extends BaseChartDataset
{
    public class BZSeries
    {
        long mId;
        String mName;
        List<EntryType> mEntries;

        public BZSeries(long id,String name)
        {
            mId = id;
            mName = name;
            mEntries = new ArrayList<EntryType>();
        }

        /**
         * Expects entries in ascending x order with whole-number period positions above 0; j
         * becomes the value of every filler entry. Example with 6 ranges and entries at x 1 and 4:
         * fillers 2 and 3 are mapped to index 1, and 5 and 6 are appended, giving 1 to 6.
         */
        public void addMissedValues(int j)
        {
            Map<EntryType,Integer> map = new LinkedHashMap<EntryType,Integer>();
            int period = 0;
            float previous = 0;
            SparseArray<BZPeriodFormatter.BZRange> ranges = getPeriodFormatter().getRanges();
            for (EntryType entry: mEntries)
            {
                // The gap is truncated to int, so a difference of 1 (adjacent periods) adds
                // nothing and a difference of 3 adds two fillers.
                period = (int)(entry.getX() - previous);
                if (period > 1)
                {
                    for(int k = 1; k < period; k++)
                    {
                        EntryType newEntry = createEntry(mId,k + previous,j);
                        map.put(newEntry,mEntries.indexOf(entry));
                    }
                }
                previous = entry.getX();
            }
            // missing periods after the last entry are appended
            for(int k = (int)previous + 1; k <= ranges.size(); k++)
            {
                EntryType newEntry = createEntry(mId,k,j);
                map.put(newEntry,-1);
            }
            // insert gap entries at the position of the following entry, or append
            int added = 0;
            for (Map.Entry<EntryType,Integer> m : map.entrySet())
            {
                // Each earlier insertion shifts the original entries one place right, so added
                // offsets the stored index. This relies on LinkedHashMap keeping insertion order,
                // so fillers go in ascending x.
                if (m.getValue() >= 0)
                    mEntries.add((int)m.getValue() + added++,m.getKey());
                else
                    mEntries.add(m.getKey());
            }
        }

        public void add(EntryType entry)
        {
            mEntries.add(entry);
        }

        public List<EntryType> getEntries()
        {
            return mEntries;
        }

        public String getName()
        {
            return mName;
        }

        /**
         * Averages each entry's average value over all entries, padded fillers included; an empty
         * series returns 0.
         */
        public double getAverage()
        {
            double result = 0;
            for (EntryType entry : mEntries)
            {
                result += entry.getAverageValue();
            }
            if (mEntries.size() > 0)
                result /= (double)mEntries.size();
            return result;
        }
    }

    /**
     * Builds a fresh list on each call and pads every series with 0 as the filler value.
     */
    public List<BZSeries> getEntries(final Context context, final BZFilters filters, final String orderBy)
    {
        List<BZSeries> series = new ArrayList<BZSeries>();
        selectTo(context, series,filters,orderBy);

        addDefaultValues(series,0);
        return series;
    }

    private void addDefaultValues(final List<BZSeries> series, int j)
    {
        for (BZSeries serie : series)
        {
            serie.addMissedValues(j);
        }
    }


    /**
     * Opens a new helper and a readable database on each call. Any exception while querying is
     * printed and leaves the series filled only as far as the rows already read. A null query
     * prints a message and leaves the list empty.
     */
    private void selectTo(Context context,final List<BZSeries> series,final BZFilters filters, final String orderBy)
    {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        String mSelectQuery = getSelectQuery(context,filters,orderBy);
        if (mSelectQuery != null)
        {
            try
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db != null)
                {
                    Cursor cursor = db.rawQuery(mSelectQuery,new String[] { });
                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            setDatasetFromCursor(context, series, cursor);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                    db.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
            System.out.println("SelectQuery is null");
    }

    protected void setDatasetFromCursor(Context context, final List<BZSeries> series, final Cursor cursor)
    {
        EntryType entry = createEntry(cursor);
        if (entry != null)
        {
            long id = cursor.getLong(getLongIdIndex());
            String name = cursor.getString(getStringNameIndex());
            BZSeries s = getSeries(series,id);
            if (s == null)
            {
                // A series takes its name from the first row with its id; names on later rows of
                // that id are ignored.
                s = new BZSeries(id,name);
                series.add(s);
            }
            s.add(entry);
        }
    }

    /**
     * Linear search returning the first series with the given id, or null when none matches; rows
     * of one series need not be adjacent in the cursor.
     */
    protected BZSeries getSeries(final List<BZSeries> series, long id)
    {
        BZSeries result = null;
        for(BZSeries serie: series)
        {
            if (serie.mId == id)
            {
                result = serie;
                break;
            }
        }
        return result;
    }

    protected EntryType createEntry(long seriesId, float period, double value)
    {
        return null;
    }
    protected EntryType createEntry(final Cursor cursor)
    {
        return null;
    }
    protected long getSeriesId(EntryType entry)
    {
        return 0;
    }
}
