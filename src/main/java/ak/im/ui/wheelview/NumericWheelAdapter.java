/*
 * Supplies a wheel with the consecutive integers from minValue through maxValue, one per item,
 * each shown as plain decimal text or through an optional format string.
 */
package ak.im.ui.wheelview;

import android.content.Context;

import wheel.BaseWheelTextAdapter;

public class NumericWheelAdapter extends BaseWheelTextAdapter {
  private int minValue;
  private int maxValue;
  private String format;

  public NumericWheelAdapter(Context context) {
    this(context, 0, 9);
  }

  public NumericWheelAdapter(Context context, int minValue, int maxValue) {
    this(context, minValue, maxValue, null);
  }

  public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
    super(context);
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.format = format;
  }

  @Override
  public CharSequence getItemText(int index) {
    if (index >= 0 && index < getItemsCount()) {
      int value = minValue + index;
      return format != null ? String.format(format, new Object[]{value}) : Integer.toString(value);
    }
    return null;
  }

  @Override
  public int getItemsCount() {
    // Both ends are counted, so 0 to 9 gives 10 items; when maxValue is below minValue the count
    // drops to zero or below.
    return maxValue - minValue + 1;
  }
}
