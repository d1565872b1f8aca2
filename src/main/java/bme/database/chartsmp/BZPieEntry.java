/*
 * Pie chart entry that keeps the slice value as a double beside the float copy passed to PieEntry.
 */
package bme.database.chartsmp;

import com.github.mikephil.charting.data.PieEntry;

public class BZPieEntry extends PieEntry {
  double mDoubleValue;


  public BZPieEntry(double value, String label, Object data) {
    super((float) value, label, data);
    mDoubleValue = value;
  }

  @Override
  public double getDoubleValue() {
    return mDoubleValue;
  }
}
