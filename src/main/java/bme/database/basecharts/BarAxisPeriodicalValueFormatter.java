/*
 * Labels chart axis positions by reading each value as a range ID in the dataset's
 * BZPeriodFormatter and returning that range's name for the dataset's additional periodical mode.
 */
package bme.database.basecharts;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class BarAxisPeriodicalValueFormatter implements IAxisValueFormatter {
    private Context mContext;
    private BaseChartDataset mChartDataset;

    public BarAxisPeriodicalValueFormatter(Context aContext, BaseChartDataset aChart) {
        mContext = aContext;
        mChartDataset = aChart;
            }

    @Override
    public String getFormattedValue(float aValue, AxisBase aAxis) {
        // The float is cast to int, so 3.7 reads as range 3; an ID with no range gives an empty
        // label.
        return  mChartDataset.getPeriodFormatter().getName(mContext, (int)aValue, mChartDataset.getAdditionalPeriodicalMode());
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }

}
