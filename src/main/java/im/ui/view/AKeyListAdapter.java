/*
 * Supplies the rows of a list of AKey devices for an Android list view. getView reuses a row
 * through a view holder and fills it from four private helpers. They choose the icon, type label,
 * name colour and serial-number text from the key's type string and working state. The list in
 * keys is read on every call and is replaced only through refreshList, which also tells the list
 * view to redraw.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.AKey;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import app.im.utils.StringUtils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AKeyListAdapter extends BaseAdapter {
    /**
     * Raw List of AKey items that getView casts back one by one; it may be null, which getCount
     * reports as zero rows.
     */
    private List keys;
    private Context context;
    private LayoutInflater inflater;

    private class AKeyViewHolder {
        public ImageView avatarImg;
        public TextView nameTxt;
        public TextView snTxt;
        public ImageView bindingImg;
    }

    public AKeyListAdapter(Context context, List<AKey> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        keys = list;
    }

    /**
     * Picks the drawable by type string. bt and tf have separate images for working and
     * non-working keys, sw has one image for both, and any other type, such as akey.usb, falls
     * back to the default ukey image.
     */
    private int getIconRes(AKey key) {
        int iconRes = R.drawable.ukey_normal;
        if (key.getType().equals("akey.bt")) {
            if (key.isWorking()) iconRes = R.drawable.bkey_normal;
            else {
                iconRes = R.drawable.bkey_normal1;
            }
        } else if (key.getType().equals("akey.tf")) {
            if (key.isWorking()) iconRes = R.drawable.tkey_normal;
            else {
                iconRes = R.drawable.tkey_normal1;
            }
        } else if (key.getType().equals("akey.sw")) {
            iconRes = R.drawable.skey_normal;
        }
        return iconRes;
    }

    /**
     * Unrecognised types, akey.usb included, get the aukey label.
     */
    private String getTypeLabel(AKey key) {
        if (key.getType().equals("akey.bt"))
            return StringUtils.getString(context, R.string.abkey);
        else if (key.getType().equals("akey.tf")) {
            return StringUtils.getString(context, R.string.atkey);
        } else if (key.getType().equals("akey.sw")) {
            return StringUtils.getString(context, R.string.askey);
        } else {
            return StringUtils.getString(context, R.string.aukey);
        }
    }

    private int getStatusColor(AKey key) {
        Resources res = context.getResources();
        int color;
        if (key.isWorking()) {
            color = res.getColor(R.color.gray);
        } else {
            color = res.getColor(R.color.lightgray);
        }
        return color;
    }

    /**
     * Two account-level checks come first and return the unbind text for every type: an ASC key
     * binding in progress, or a current user with no binding ID.
     */
    private String getSerialText(AKey key) {
        Resources res = context.getResources();
        String sn = key.getSerialNumber();
        if (ASCKey.Companion.isBindingASCKey()) {
            return StringUtils.getString(context, R.string.asck_unbind);
        }
        if(TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())){
            return StringUtils.getString(context, R.string.asck_unbind);
        }

        // A null or empty serial is replaced by the unbind text here, so the sw check below only
        // sees an empty value when the serial is whitespace. For example, "  " gives the
        // unknown-type text, while "" gives akey_sn formatted with the unbind text.
        if (sn == null || sn.length() == 0) {
            sn = StringUtils.getString(context, R.string.asck_unbind);
        }
        String str = "";
        if (key.getType().equals("akey.bt"))
            str = String.format(StringUtils.getString(res, R.string.akey_sn), key.getSerialNumber());
        else if (key.getType().equals("akey.tf")) {
            str = String.format(StringUtils.getString(res, R.string.akey_sn), sn);
        } else if (key.getType().equals("akey.sw")) {
            if (sn == null || sn.trim().isEmpty())
                str = StringUtils.getString(res, R.string.asim_little_type_unknown);
            else {
                str = String.format(StringUtils.getString(res, R.string.akey_sn), sn);
            }
        } else if (key.getType().equals("akey.usb")) {
            str = String.format(StringUtils.getString(res, R.string.akey_sn), sn);
        } else {
            str = StringUtils.getString(res, R.string.asim_little_type_unknown);
        }

        return str;
    }


    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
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
    public View getView(int position, View convertView, ViewGroup p) {
        // convertView is a recycled row from the list view. On first use the row is inflated and
        // its child views are cached in a holder stored as the tag, so later calls skip
        // findViewById.
        View view = convertView;
        AKeyViewHolder holder = null;
        AKey key = (AKey) keys.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.akey_device_item, null);
            holder = new AKeyViewHolder();
            holder.avatarImg = (ImageView) view.findViewById(R.id.device_avatar_img);
            holder.nameTxt = (TextView) view.findViewById(R.id.device_name_txt);
            holder.snTxt = (TextView) view.findViewById(R.id.device_sn_txt);
            holder.bindingImg = (ImageView) view.findViewById(R.id.binding_img);

            view.setTag(holder);
        } else {
            holder = (AKeyViewHolder) view.getTag();
        }
        holder.avatarImg.setImageResource(getIconRes(key));
        holder.nameTxt.setText(getTypeLabel(key));
        holder.nameTxt.setTextColor(getStatusColor(key));
        holder.snTxt.setText(getSerialText(key));
        // A TextView has to be selected before a marquee ellipsize setting can scroll long text.
        holder.snTxt.setSelected(true);
        // The indicator is hidden for a software key that is not the manager's current working
        // key, compared by reference, and for any key whose binding judgement is not 1.
        if ("akey.sw".equals(key.getType()) && key != AKeyManager.getInstance().getWorkingAKey()
                || (AKeyManager.getInstance().judgeAKeyBinding(key) != 1)) {
            //不绑定的硬件秘钥或者其他人的软件秘钥
            holder.bindingImg.setVisibility(View.GONE);
        } else {
            if (key.isWorking()) {
                //当前使用的秘钥
                holder.bindingImg.setImageResource(R.drawable.ic_user_selected);
            } else {
                holder.bindingImg.setImageResource(R.drawable.ic_user_forbidden);
            }
            //界面隐藏处理
            holder.bindingImg.setVisibility(View.GONE);
        }
        // The key is attached to the name view so code handling events on that view can tell which
        // AKey the row shows.
        holder.nameTxt.setTag(key);
        return view;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then asks the list view to rebind every
     * visible row.
     */
    public void refreshList(List<AKey> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

}
