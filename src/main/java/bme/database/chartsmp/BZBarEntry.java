/*
 * Bar chart entry that keeps full double precision beside the float value the base BarEntry
 * stores, both for single bars and for stacked bars built from a double array. It also carries an
 * ID set by the caller and a range ID, which is the x value truncated to int. Before a stacked
 * segment is formatted, beforeFormatFalue swaps the stored single value for that segment's double.
 */
package bme.database.chartsmp;

import com.github.mikephil.charting.data.BarEntry;

public class BZBarEntry extends BarEntry {
  private long mID;
  private int mRangeID;
  double[] mDoubleValues;
  double mDoubleValue;

  public BZBarEntry(float x, float y) {
    super(x, y);
    mDoubleValue = y;
  }

  public BZBarEntry(float x, double y, Object data) {
    super(x, (float) y, data);
    mRangeID = (int) x;
    mDoubleValue = y;
  }

  private static float[] toFloatArray(double[] doubles) {
    float [] floatArray = new float[doubles.length];
    for (int i=0; i< doubles.length; i++) {
      floatArray[i] = (float)doubles[i];
    }
    return floatArray;
  }

  public BZBarEntry(double x, double[] y, String title) {
    super((float) x, toFloatArray(y), title);
    mRangeID = (int) x;
    mDoubleValues = y;
  }

  public void setID(long id) {
    mID = id;
  }

  public long getID() {
    return mID;
  }

  public long getPeriodStart() {
    return (long) getX();
  }

  public int getRangeID() {
    return mRangeID;
  }

  @Override
  public double getDoubleValue() {
    return mDoubleValue;
  }

  @Override
  public double getAverageValue() {
    if (mDoubleValues != null && mDoubleValues.length > 0) {
      double result = 0;
      for (double value : mDoubleValues) {
        result += value;
      }
      return result;
    } else {
      return mDoubleValue;
    }
  }

  public double[] getDoubleValues() {
    return mDoubleValues;
  }

  @Override
  public void beforeFormatFalue(float value, int dataSetIndex) {
    mDoubleValue = mDoubleValues[dataSetIndex];
  }
}
