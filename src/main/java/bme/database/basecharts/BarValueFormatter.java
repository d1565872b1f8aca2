/*
 * Formats bar values and axis labels with digit grouping and two decimals rounded half-up. Zero is
 * left blank, so empty bars show no label, and hideable entries that are hidden print nothing.
 */
package bme.database.basecharts;

import bme.database.chartsmp.BZHideableEntry;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BarValueFormatter implements IValueFormatter, IAxisValueFormatter {

    private DecimalFormat mFormat;

    public BarValueFormatter() {
        mFormat = new DecimalFormat("###,###,##0.00");
        // HALF_UP turns 0.125 into 0.13, where the default HALF_EVEN would give 0.12.
        mFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return value == 0 ? "" : mFormat.format(value);
    }

    public String getFormattedValue(double value, AxisBase axis) {
        return value == 0 ? "" : mFormat.format(value);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        String tmpResult = "";
        // Hideable entries print only while visible, and every label formats the entry's double
        // value rather than the float argument.
        if (value == 0)
            tmpResult = "";
        else if (BZHideableEntry.class.isAssignableFrom(entry.getClass()))
            if  (((BZHideableEntry)entry).getVisible())
                tmpResult = mFormat.format(entry.getDoubleValue());
            else tmpResult = "";
        else tmpResult = mFormat.format(entry.getDoubleValue());

        return tmpResult;
    }

    @Override
    public int getDecimalDigits() {
        return 2;
    }
}
