/*
 * Feeds a list with one row per Item, each row inflated from the menu_item_row layout and showing
 * the item's text. Item also carries an int type that callers can use to tell which entry was
 * chosen. The adapter keeps the list it was given, not a copy, so later changes to that list show
 * only after the list view is refreshed.
 */
package im.ui.view;

import ak.im.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a MenuDialog: one text per item.
 */
public class MenuItemAdapter extends BaseAdapter {
    private final List<Item> items;
    private final LayoutInflater inflater;

    public static class Item {
        public static final int TYPE_ABKEY_LOCK = 0;
        public static final int TYPE_PATTERN_LOCK = 1;
        /**
         * The type codes skip 2; these four are the only ones declared here.
         */
        public static final int TYPE_CLOSE_LOCK = 3;
        public static final int TYPE_CANCEL = 4;

        public int type;
        public String text;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    public MenuItemAdapter(List<Item> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view asks getItem and getView for nothing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) view = inflater.inflate(R.layout.menu_item_row, parent, false);
        ((TextView) view.findViewById(R.id.menu_item_text)).setText(items.get(position).text);
        return view;
    }
}
