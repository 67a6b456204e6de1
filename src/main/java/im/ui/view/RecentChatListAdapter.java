/*
 * Binds recent conversations to list rows and, in multi-choose mode, tracks which contacts or
 * groups are picked. getView first resets every optional view of a recycled row, then branches on
 * the chat type string. Single chats resolve a contact or the user's own private cloud, feedback
 * chats a feedback user, and group chats a group looked up by simple name. It then sets the
 * burn-after-reading label and the selection icon. Selection state lives in UserManager:
 * updateSelection changes it and getView only reads it, so callers refresh the list after a
 * change.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.im.utils.Log;
import app.im.utils.ResUtils;
import app.im.utils.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecentChatListAdapter extends BaseAdapter {
    /**
     * Raw List of ChatHisBean items; null is allowed and counts as an empty list.
     */
    private List chatList;

    public class ChatViewHolder {
        public TextView contactNameTxt;
        // 群成员数，不显示
        public TextView groupMemberTxt;
        //是否安全群
        public ImageView securityImg;
        //仅语音群
        public ImageView pureVoiceImg;
        //仅群主发言
        public ImageView disableSendImg;
        public ImageView selectImg;
        public TextView cantSelectTxt;
        public ImageView contactAvatar;
        public TextView onlyReadStatusTxt;
        public TextView serverIdTxt;
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * True by default; when false, getView shows a selection icon on each row.
     */
    private boolean singleChoose = true;
    private boolean hideOnlyReadIcon = false;

    public RecentChatListAdapter(Context context, List<ChatHisBean> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        chatList = data;
    }

    private boolean isItemSelected(Object obj) {
        return UserManager.getInstance().isUserSelected(obj);
    }

    @Override
    public int getCount() {
        return chatList != null ? chatList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return chatList != null ? chatList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder viewHolder = null;
        View view = convertView;
        String displayName = null;
        ChatHisBean bean = (ChatHisBean) chatList.get(position);
        String userName;
        User user = null;
        Group group = null;
        if (view == null) {
            view = inflater.inflate(R.layout.recent_chat_list_item, null);
            viewHolder = new ChatViewHolder();

            viewHolder.contactNameTxt = (TextView) view
                    .findViewById(R.id.contact_name_txt);
            viewHolder.contactAvatar = (ImageView) view
                    .findViewById(R.id.contact_avatar_img);

            viewHolder.securityImg = (ImageView) view
                    .findViewById(R.id.security_img);

            viewHolder.pureVoiceImg = (ImageView) view
                    .findViewById(R.id.iv_pure_voice);

            viewHolder.disableSendImg = (ImageView) view
                    .findViewById(R.id.iv_disable_send_msg);

            viewHolder.groupMemberTxt = (TextView) view
                    .findViewById(R.id.group_member);

            viewHolder.onlyReadStatusTxt = (TextView) view.findViewById(R.id.only_read_status);
            viewHolder.serverIdTxt=(TextView)view.findViewById(R.id.server_id);
            viewHolder.selectImg = (ImageView) view.findViewById(R.id.is_select_img);
            viewHolder.cantSelectTxt = (TextView) view.findViewById(R.id.cant_select);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChatViewHolder) view.getTag();
        }
        // A recycled row still holds the previous conversation's state, so every optional view is
        // reset before the branches below set only what applies. A row that returns early keeps
        // these reset values.
        viewHolder.cantSelectTxt.setVisibility(View.GONE);
        viewHolder.serverIdTxt.setVisibility(View.GONE);
        viewHolder.contactNameTxt.setText("");
        GlideImageManager.getInstance().displayUserAvatar((User) null, viewHolder.contactAvatar);
        viewHolder.pureVoiceImg.setVisibility(View.GONE);
        viewHolder.disableSendImg.setVisibility(View.GONE);
        viewHolder.selectImg.setVisibility(View.GONE);
        viewHolder.onlyReadStatusTxt.setVisibility(View.GONE);
        //判断会话类型
        userName = bean.getWith();
        // When both the sender and the peer are the current user, the single chat is with the
        // user's private cloud, which gets its own name and avatar.
        if ("single".equals(bean.getChatType())) {
            viewHolder.groupMemberTxt.setVisibility(View.GONE);
            boolean isPrivateCloud = false;
            //自己的私有云消息
            if (UserManager.getInstance().isUserMebyJID(bean.getFrom())
                    && UserManager.getInstance().isUserMebyJID(userName)) {
                user = UserManager.getInstance().getPrivateCloud();
                //私有云标志需要添加
                isPrivateCloud = true;
            } else {
                user = UserManager.getInstance().getUserIncontacters(userName);
            }
            // A missing user ends binding here, so the row stays as reset above and its
            // transform_view tag is not updated.
            if (user == null) {
                Log.e("RecentChatListAdapter", "the user in chat his been does not exists:" + userName);
                return view;
            }
            displayName = user.getDisplayName();
            if (isPrivateCloud) {
                displayName = ResUtils.getStrByResId(R.string.ak_cloud);
            }

            viewHolder.contactNameTxt.setText(displayName);

            if (!TextUtils.isEmpty(user.getBindingID())) {
                viewHolder.securityImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.securityImg.setVisibility(View.INVISIBLE);
            }
            if (isPrivateCloud) {
                GlideImageManager.getInstance().loadImageFromResource(viewHolder.contactAvatar, R.drawable.private_cloud);
            } else {
                GlideImageManager.getInstance().displayUserAvatar(user, viewHolder.contactAvatar);
            }
            //显示服务器ID
            if(user.getName().contains("#")&&user.getName().split("#").length>1){
                viewHolder.serverIdTxt.setVisibility(View.VISIBLE);
                viewHolder.serverIdTxt.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
            }
            viewHolder.pureVoiceImg.setVisibility(View.GONE);
            viewHolder.disableSendImg.setVisibility(View.GONE);

        }
        //反馈会话
        if ("feedback".equals(bean.getChatType())) {
            viewHolder.groupMemberTxt.setVisibility(View.GONE);
            user = UserManager.getInstance().loadFeedBackUser();
            // The feedback master sees a fixed title rather than the feedback user's own display
            // name.
            if (AppConfigManager.getInstance().isFeedBackMaster())
                displayName = StringUtils.getString(context, R.string.feedback_title);
            else
                displayName = user.getDisplayName();
            viewHolder.contactNameTxt.setText(displayName);
            GlideImageManager.getInstance().displayUserAvatar(user, viewHolder.contactAvatar);
            viewHolder.securityImg.setVisibility(View.INVISIBLE);
            viewHolder.pureVoiceImg.setVisibility(View.GONE);
            viewHolder.disableSendImg.setVisibility(View.GONE);
        } else if ("group".equals(bean.getChatType())) {
            // The group is found through a simple name derived from the stored group name. A
            // missing group ends binding early, just as a missing contact does.
            String gName = GroupManager.getInstance().getSimpleNameByGroupname(userName);
            group = GroupManager.getInstance().getGroupBySimpleName(gName);
            if (group == null) {
                Log.e("RecentChatListAdapter", "the group in chat his been does not exists.");
                return view;
            }
            //是否安全群
            if (group.isSecurity()) {
                viewHolder.securityImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.securityImg.setVisibility(View.INVISIBLE);
            }
            if (group.isOnlyAudio()) {
                viewHolder.pureVoiceImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.pureVoiceImg.setVisibility(View.GONE);
            }

            if (group.isOnlyOwnerVoice()) {
                viewHolder.disableSendImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.disableSendImg.setVisibility(View.GONE);
            }

            viewHolder.groupMemberTxt.setText(group.getMemberMap().size() + StringUtils.getString(context, R.string.x_p));
            viewHolder.groupMemberTxt.setVisibility(View.GONE);

            displayName = group.getNickName();
            viewHolder.contactNameTxt.setText(displayName);
            GlideImageManager.getInstance().displayGroupAvatar(group, viewHolder.contactAvatar);
        } else {
            viewHolder.pureVoiceImg.setVisibility(View.GONE);
            viewHolder.disableSendImg.setVisibility(View.GONE);
            Log.w("RecentChatListAdapter", "other chat typ1e:" + bean.getChatType());
        }

        //阅后即焚状态
        boolean isReadStatus = false;
        // Read-only status applies only to named peers other than the user or the assistant. A
        // global setting that is both open and forced turns it on for all of them; otherwise the
        // session's own flag decides, and a missing session means off.
        if (!TextUtils.isEmpty(userName)) {
            AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(userName);
            if (!UserManager.getInstance().isMeOrAssistant(userName)) {
                //读阅后即焚属性
                ReadOnlyInfo readInfo = AppConfigManager.getInstance().getReadOnlyInfo();
                if (readInfo != null && readInfo.isFunc_open() && readInfo.isForceUse()) {
                    isReadStatus = true;
                } else {
                    if (akSessionBean != null) {
                        isReadStatus = akSessionBean.isReadStatus();
                    } else {
                        isReadStatus = false;
                    }
                }
            }
        }

        // In multi-choose mode a user row is selectable unless it is the feedback master, and a
        // group row only when the current user owns or manages it. Otherwise the icon is hidden
        // and, for groups, a cannot-select note is shown. Rows with neither a user nor a group
        // keep the icon, showing it as unselected.
        if (!singleChoose) {
            viewHolder.selectImg.setVisibility(View.VISIBLE);
            boolean isSelected = false;
            if (user != null) {
                if (!user.isFeedBackMaster()) {
                    isSelected = isItemSelected(user);
                } else {
                    viewHolder.selectImg.setVisibility(View.GONE);
                    isSelected = false;
                }
            } else if (group != null) {
                if (group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                    isSelected = isItemSelected(group);
                } else {
                    viewHolder.cantSelectTxt.setVisibility(View.VISIBLE);
                    viewHolder.selectImg.setVisibility(View.GONE);
                    isSelected = false;
                }
            }
            if (isSelected) {
                viewHolder.selectImg.setImageResource(R.drawable.ic_user_selected);
            } else {
                viewHolder.selectImg.setImageResource(R.drawable.ic_user_unselect);
            }

        } else {
            viewHolder.selectImg.setVisibility(View.GONE);
        }
        // The setter can suppress the label: with isReadStatus true and hideOnlyReadIcon true, the
        // label ends GONE.
        isReadStatus = isReadStatus && !hideOnlyReadIcon;
        viewHolder.onlyReadStatusTxt.setVisibility(isReadStatus ? View.VISIBLE : View.GONE);

        viewHolder.securityImg.setVisibility(View.GONE);
        // The display name is tagged under transform_view for other code to read. It is null when
        // the chat type matched none of the named branches.
        view.setTag(R.id.transform_view, displayName);
        return view;
    }

    public boolean isSingleChoose() {
        return singleChoose;
    }

    /**
     * A null list is ignored, which keeps the old data and skips the redraw.
     */
    public void refreshList(List<ChatHisBean> list) {
        if (list != null) {
            chatList = list;
            notifyDataSetChanged();
        }
    }

    /**
     * The flag is read only when rows are bound, so a change shows after the list next redraws.
     */
    public void setNeedHideOnlyReadIcon(boolean hideOnlyReadIcon) {
        this.hideOnlyReadIcon = hideOnlyReadIcon;
    }

    public void setSingleChoose(boolean singleChoose) {
        this.singleChoose = singleChoose;
    }

    /**
     * Toggles the conversation's peer in UserManager's shared selection and returns whether the
     * toggle happened. Feedback chats and missing groups are refused, as are groups the user
     * neither owns nor manages. Adding is also refused once 50 items are selected: with 50
     * selected, a new pick returns false, while deselecting one still returns true.
     */
    public boolean updateSelection(ChatHisBean bean) {
        UserManager userManager = UserManager.getInstance();
        Object objChoosed = null;
        String userName = bean.getWith();
        if ("single".equals(bean.getChatType())) {
            //自己的私有云消息
            if (userManager.isUserMebyJID(bean.getFrom()) && userManager.isUserMebyJID(userName)) {
                objChoosed = userManager.getPrivateCloud();
            } else {
                objChoosed = userManager.getUserIncontacters(userName);
            }
        } else if ("feedback".equals(bean.getChatType())) {
            return false;
        } else if ("group".equals(bean.getChatType())) {
            String gName = GroupManager.getInstance().getSimpleNameByGroupname(userName);
            Group g = GroupManager.getInstance().getGroupBySimpleName(gName);
            objChoosed = g;
            if (g == null || !g.isOwnerOrManager(userManager.getUserMe().getJID())) {
                return false;
            }
        }
        if (!userManager.isUserSelected(objChoosed)) {
            if (userManager.getSelectedUserList().size() >= 50) {
                return false;
            } else {
                userManager.addSelectedUserIntoList(objChoosed);
            }
        } else {
            userManager.removeSelectedUser(objChoosed);
        }
        return true;

    }

}
