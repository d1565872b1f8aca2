package bme.database.basecharts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;

/**
 * Combined bar and line chart that, like a bar chart, can widen its x range by half a bar on
 * each side so the first and last bars are shown whole.
 */
public class BZCombinedChart extends CombinedChart
{
    public BZCombinedChart(Context context)
    {
        super(context);
    }

    public BZCombinedChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BZCombinedChart(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setFitBars(boolean enabled)
    {
        mFitBars = enabled;
        postInvalidate();
    }
}
