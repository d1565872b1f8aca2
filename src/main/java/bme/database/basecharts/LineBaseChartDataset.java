package bme.database.basecharts;

import bme.database.chartsmp.BZDoubleEntry;

import com.github.mikephil.charting.data.Entry;

/**
 * Series of line points. Periods without a row get a point with the fill value, so every line
 * runs over all ranges.
 */
public class LineBaseChartDataset extends SeriesBaseChartDataset<Entry>
{
    /**
     * The series id goes into the entry data as a string, as for the points read from rows.
     */
    @Override
    protected Entry createEntry(long seriesId, float period, double value)
    {
        return new BZDoubleEntry(period, value, String.valueOf(seriesId));
    }
}
