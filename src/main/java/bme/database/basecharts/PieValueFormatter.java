/*
 * Formats pie values as two-decimal numbers with digit grouping and half-up rounding. Once a
 * nonzero total has been set, it also appends each value's share of that total in percent. The
 * same format object serves chart value labels, axis labels and the formatted total.
 */
package bme.database.basecharts;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class PieValueFormatter implements IValueFormatter,IAxisValueFormatter
{
    private DecimalFormat mFormat;
    private double mTotal;

    public PieValueFormatter()
    {
        mFormat = new DecimalFormat("###,###,##0.00");
        mFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public String getTotalFormattedValue()
    {
        return mFormat.format(mTotal);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        String result =  mFormat.format(value);
        // The percent part is appended only when setTotal gave a nonzero total. For example, value
        // 25 with total 200 gives "25.00 = 12.50 %"; separators follow the default locale.
        if (mTotal != 0)
            result += " = " + mFormat.format((double)value / mTotal * 100) +  " %";
        return result;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
    {
        // Reads the entry's double value rather than the float argument, so the label is not
        // affected by float rounding.
        double dValue = entry.getDoubleValue();
        String result =  mFormat.format(dValue);
        if (mTotal != 0)
            result += " = " + mFormat.format(dValue / mTotal * 100) +  " %";
        return result;
    }

    @Override
    public int getDecimalDigits()
    {
        return 2;
    }

    /**
     * Must be called before formatting for percentages to appear; until then mTotal is 0 and only
     * the plain number is produced.
     */
    public void setTotal(double total)
    {
        mTotal = total;
    }

    public DecimalFormat getFormat()
    {
        return mFormat;
    }
}
