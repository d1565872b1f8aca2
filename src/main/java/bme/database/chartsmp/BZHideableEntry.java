package bme.database.chartsmp;

import com.github.mikephil.charting.data.Entry;

/**
 * Line entry for the total of a stacked bar. It keeps the range ID of its bar and the double
 * total, and can be marked not visible, so its value label is left blank.
 */
public class BZHideableEntry extends Entry {
  private int mRangeID;
  private boolean mVisible = true;
  double mDoubleValue;

  public BZHideableEntry() {
    super();
  }

  public int getRangeID() {
    return mRangeID;
  }

  public void setRangeID(int rangeID) {
    mRangeID = rangeID;
  }

  public boolean getVisible() {
    return mVisible;
  }

  public void setVisible(boolean visible) {
    mVisible = visible;
  }

  /**
   * The point is drawn at the total, so y follows the double value.
   */
  public void setDoubleValue(double value) {
    mDoubleValue = value;
    setY((float) value);
  }

  @Override
  public double getDoubleValue() {
    return mDoubleValue;
  }
}
