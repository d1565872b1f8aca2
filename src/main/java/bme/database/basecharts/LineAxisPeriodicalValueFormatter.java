/*
 * Turns each numeric x-axis value of a line chart into a period label: the value is truncated to
 * an int, and the dataset's period formatter returns the end-of-range name for that period in the
 * dataset's additional periodical mode.
 */
package bme.database.basecharts;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class LineAxisPeriodicalValueFormatter implements IAxisValueFormatter
{
    private BaseChartDataset mChartDataset;
    private Context mContext;

    public LineAxisPeriodicalValueFormatter(Context context,final BaseChartDataset chartDataset)
    {
        mContext = context;
        mChartDataset = chartDataset;
    }

    @Override
    public String getFormattedValue(float value,final AxisBase axis)
    {
        return mChartDataset.getPeriodFormatter().getEndRangeName(mContext,(int)value,mChartDataset.getAdditionalPeriodicalMode());
    }

    @Override
    public int getDecimalDigits()
    {
        // No decimal digits, because labels are built from whole period numbers.
        return 0;
    }
}
