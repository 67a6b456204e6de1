package wheel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the text adapters of a wheel picker: subclasses give the item count and the text of
 * each index, and this class turns an index into a centred TextView.
 */
public abstract class BaseWheelTextAdapter {

    /** Default text size of a wheel item, in sp. */
    public static final int DEFAULT_TEXT_SIZE = 24;

    protected Context context;

    protected BaseWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Text of the item at index, or null when the index is out of range.
     */
    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    /**
     * View of the item at index: convertView is reused when it is a TextView. An index out of
     * range gives null.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView textView;
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(DEFAULT_TEXT_SIZE);
            textView.setTextColor(Color.BLACK);
            textView.setLines(1);
        }
        CharSequence text = getItemText(index);
        textView.setText(text == null ? "" : text);
        return textView;
    }
}
