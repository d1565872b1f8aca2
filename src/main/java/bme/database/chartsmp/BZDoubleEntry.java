package bme.database.chartsmp;

import com.github.mikephil.charting.data.Entry;

/**
 * Line entry keeping the double value that the float-based entry would round.
 */
public class BZDoubleEntry extends Entry {
  double mDoubleValue;

  public BZDoubleEntry(float x, double value, Object data) {
    super(x, (float) value, data);
    mDoubleValue = value;
  }

  @Override
  public double getDoubleValue() {
    return mDoubleValue;
  }
}
