/*
 * Binds public group entries to list rows that show avatar, nickname, owner, member count, a
 * membership marker, a security icon and an ID line. getView keeps the current group, row view and
 * holder in instance fields that each call overwrites, so they describe only the row bound most
 * recently. After binding, the row's Group is stored as a keyed tag so code outside the adapter
 * can find which group a row shows.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import app.im.utils.StringUtils;
import common.EmptyStringUtils;
import organization.UserNameUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    private Context context;
    private List groups;
    private LayoutInflater inflater;

    /**
     * Last row returned by getView; it is set on every call and read again only within that call.
     */
    View groupView = null;
    private Group currentGroup;

    /**
     * Its hashCode is the tag key under which each row stores its Group, so anyone reading the tag
     * must use viewTagKey.hashCode() too.
     */
    public static String viewTagKey = "view_tag_key";


    class GroupViewHolder {
        ImageView avatar;
        TextView nicknameTxt;
        TextView ownerNameTxt;
        TextView totalNumTxt;
        TextView isMemberTxt;
        ImageView securityImg;
        TextView asimIdTxt;//群AsimID
        View asimIdLayout;
    }

    GroupViewHolder holder = null;

    public GroupListAdapter(Context context, List<Group> groups) {
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Group getItem(int position) {
        return (Group) groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentGroup = getItem(position);
        // A null convertView means the list view has no row to recycle, so a new one is inflated
        // and its children are cached in a holder kept as the plain tag.
        if (convertView == null) {
            groupView = inflater.inflate(R.layout.item_public_group_, null);
            holder = new GroupViewHolder();

            holder.avatar = (ImageView) groupView.findViewById(R.id.public_group_avatar);
            holder.nicknameTxt = (TextView) groupView.findViewById(R.id.public_group_nickname_txt);
            holder.isMemberTxt = (TextView) groupView.findViewById(R.id.public_group_ismember_txt);
            holder.ownerNameTxt = (TextView) groupView.findViewById(R.id.public_group_owner_name);
            holder.totalNumTxt = (TextView) groupView.findViewById(R.id.public_group_total_num);
            holder.securityImg = (ImageView) groupView.findViewById(R.id.public_group_security_img);
            holder.asimIdTxt = (TextView) groupView.findViewById(R.id.public_group_asimid);
            holder.asimIdLayout = groupView.findViewById(R.id.asim_id_layout);
            groupView.setTag(holder);
        } else {
            groupView = convertView;
            holder = (GroupViewHolder) convertView.getTag();
        }
        GlideImageManager.getInstance().displayGroupAvatar(currentGroup, holder.avatar);


        // Membership is decided by looking up the logged-in username in the group by the group's
        // name. When the user is not a member, the text is cleared as well as hidden.
        if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), currentGroup.getName())) {
            holder.isMemberTxt.setVisibility(View.VISIBLE);
            holder.isMemberTxt.setText(StringUtils.getString(context, R.string.public_group_ismember));
        } else {
            holder.isMemberTxt.setVisibility(View.GONE);
            holder.isMemberTxt.setText(EmptyStringUtils.getEmptyString());
        }

        if (currentGroup.getNickName() != null) {
            String nickName = currentGroup.getNickName();
            holder.nicknameTxt.setText(nickName);
        } else {
            holder.nicknameTxt.setText(EmptyStringUtils.getEmptyString());
        }
        User owner = currentGroup.getmOwner();
        if (owner != null)
            holder.ownerNameTxt.setText(UserNameUtils.getUserDisplayNameWithOrg(owner));
        else
            holder.ownerNameTxt.setText(EmptyStringUtils.getEmptyString());
        // The member count fills the placeholder of a bracketed people-count string resource.
        holder.totalNumTxt.setText(StringUtils.getString(context,
                R.string.left_bracket_x_people_right_bracket, currentGroup.getMemberCount()));
        if (currentGroup.isSecurity()) {
            holder.securityImg.setVisibility(View.VISIBLE);
            holder.securityImg.setImageResource(R.drawable.skey_gray);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout doesn't shift between secure and
            // non-secure groups. The ID layout below uses GONE and collapses instead.
            holder.securityImg.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(currentGroup.getAkeyId())) {
            holder.asimIdLayout.setVisibility(View.VISIBLE);
            holder.asimIdTxt.setText(currentGroup.getAkeyId());
        } else {
            holder.asimIdTxt.setText(EmptyStringUtils.getEmptyString());
            holder.asimIdLayout.setVisibility(View.GONE);
        }

        // Stored under a second key so it does not replace the holder kept in the plain tag.
        groupView.setTag(viewTagKey.hashCode(), getItem(position));
        return groupView;
    }
}
