/*
 * Backs a list view of box talk members, with one row for each entry in the given list. Each row
 * shows the member's nickname and thumbnail avatar. A text label is set only for the member whose
 * username equals the box master name from the app configuration. Rows are inflated once and then
 * reused through a holder kept in the view's tag.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.BoxTalkMember;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import app.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BoxMemberAdapter extends BaseAdapter{
    private List members;
    private Context context;

    public BoxMemberAdapter(List<BoxTalkMember> m, Context context) {
        this.members = m;
        this.context = context;
    }
    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberHolder memberHolder;
        BoxTalkMember member = (BoxTalkMember) members.get(position);
        // A recycled view already carries its MemberHolder in its tag, so inflation and the three
        // view lookups happen only for new rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.boxtalk_member_list_layout, null);
            memberHolder = new MemberHolder(convertView);
            convertView.setTag(memberHolder);
        } else {
            memberHolder = (MemberHolder) convertView.getTag();
        }
        // The else branch clears the label because a reused row may still show it from the member
        // it held before.
        if(AppConfigManager.getInstance().getBoxMasterName().equals(member.getUsername())){
            memberHolder.masterText.setText(StringUtils.getString(context, R.string.boxtalk_manage_9));
        }else {
            memberHolder.masterText.setText("");
        }
        memberHolder.nameText.setText(member.getNickname());
        GlideImageManager.getInstance().displayImage(member.getPhoto_thumb_url()
                ,R.drawable.ic_default_male
                ,memberHolder.avatar);
        return convertView;
    }

    final class MemberHolder {
        public MemberHolder(View memberView) {
            this.avatar = (ImageView) memberView.findViewById(R.id.head);
            this.nameText = (TextView) memberView.findViewById(R.id.name);
            this.masterText = (TextView) memberView.findViewById(R.id.master);
        }

        ImageView avatar;
        TextView nameText;
        TextView masterText;
    }
}
