/*
 * Adapter for a ListView of AKey devices. Each row shows an icon and a name colour that depend on
 * whether the key is working, the fixed ABKey name, and the serial number. The binding icon is
 * always hidden.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.AKey;
import app.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth keys (ABKeys) a scan found. Each row's device_name_txt carries its AKey as tag.
 */
public class ABKeyListAdapter extends BaseAdapter {
    /**
     * A raw list whose items getView casts to AKey.
     */
    private final List keys;
    private final Context context;
    private final LayoutInflater inflater;

    public ABKeyListAdapter(Context context, List keys) {
        this.context = context;
        // A null list becomes an empty one, so clear and getCount still work. A given list is kept
        // as the adapter's data, so the caller's later changes show after notifyDataSetChanged.
        this.keys = keys == null ? new ArrayList() : keys;
        inflater = LayoutInflater.from(context);
    }

    public void clear(boolean notify) {
        keys.clear();
        // With notify false, the caller can refill the list and refresh once.
        if (notify) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused. Every field is set again below, so nothing from its earlier
        // key stays.
        if (view == null) view = inflater.inflate(R.layout.akey_device_item, parent, false);
        AKey key = (AKey) keys.get(position);
        ImageView avatar = view.findViewById(R.id.device_avatar_img);
        TextView name = view.findViewById(R.id.device_name_txt);
        TextView sn = view.findViewById(R.id.device_sn_txt);
        avatar.setImageResource(key.isWorking() ? R.drawable.bkey_normal : R.drawable.bkey_normal1);
        name.setText(StringUtils.getString(context, R.string.abkey));
        name.setTextColor(context.getResources().getColor(key.isWorking() ? R.color.gray : R.color.lightgray));
        sn.setText(StringUtils.getString(context, R.string.akey_sn, key.getSerialNumber()));
        sn.setSelected(true);
        view.findViewById(R.id.binding_img).setVisibility(View.GONE);
        // The tag lets a click handler read the row's key from the name view.
        name.setTag(key);
        return view;
    }
}
