/*
 * Adapts a flat list of organization entries for an expandable list and draws rows in two modes.
 * In mode 3 each entry is either a User row (avatar, friend marker, group remark and last-seen
 * status) or an OrganizationBean department row (member count, expand arrow and indentation by
 * level). In modes 0 and 1 every entry is a Group row. Children are looked up in a shared map
 * keyed by department id, but getChildrenCount returns zero in modes 0, 1 and 3. Every row sends
 * clicks to one listener and carries its model object as a tag for that listener to read.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import app.im.utils.DensityUtils;
import common.EmptyStringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;

/**
 * 展开列表数据
 */
public class SecondLevelOrgAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag for the warnings about missing children and unexpected modes.
     */
    private String tag = SecondLevelOrgAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    /**
     * The user's own jid, fetched lazily on the first Group bind and reused afterwards to decide
     * whether the manager icon is shown.
     */
    String    myJid ="";
    /**
     * Entries are User, Group or OrganizationBean objects; which kinds are expected depends on
     * displayMode.
     */
    List      items;
    /**
     * 0 and 1 draw Group rows, 3 draws User and department rows, and other values reach only the
     * child-count path.
     */
    int       displayMode;
    /**
     * Maps a department's mId to an ArrayList of its children. The map is held by reference, so
     * changes made by the caller show up on the next query.
     */
    private ConcurrentHashMap                          children;
    /**
     * Read once at construction and used to force Group rows to full width.
     */
    private int screenWidth;
    private View.OnClickListener clickListener;
    /**
     * Chooses between the full display name and the one without organization and group parts for
     * User rows.
     */
    boolean useDisplayName;

    public SecondLevelOrgAdapter(Context context, List<Object> items, int displayMode, ConcurrentHashMap<String, Object> children, boolean useDisplayName) {
        this.items = items;
        this.displayMode = displayMode;
        this.children = children;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.useDisplayName = useDisplayName;
        // The width comes from the default display at construction time.
        screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        OrganizationBean item= (OrganizationBean) items.get(groupPosition);
        Object   findChild  = children.get(item.mId);
        if (findChild != null) {
            return ((ArrayList) findChild).get(childPosition);
        }else {
            Log.w(tag,"error state,pls check it");
            return 0;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is the id, so ids are only unique within one group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        return null;
    }


    @Override
    public int getChildType(int position, int childPosition) {
        Object objectData = items.get(position);

        if (objectData instanceof User) {
            return 0;
        } else if (objectData instanceof Group) {
            return 0;
        } else if (objectData instanceof OrganizationBean) {
            OrganizationBean organizationBean = (OrganizationBean) objectData;
            if(children.get(organizationBean.mId) instanceof ArrayList){
                return 1;
            }else {
                return 0;
            }
        }
        return super.getChildType(position,childPosition);
    }

    @Override
    public int getChildTypeCount() {
        // Matches the two values getChildType can return, 0 and 1.
        return 2;
    }

    @Override
    public int getChildrenCount(int position) {
        if (displayMode == 1 ||displayMode == 0||displayMode==3) {
            return 0;
        } else{
            Object data = items.get(position);
            if (data instanceof User) {
                return 0;
            }
            OrganizationBean organizationBean = (OrganizationBean) data;
            Object children_raw = children.get(organizationBean.mId);
            if (children_raw!=null) {
                return ((ArrayList) children_raw).size();
            }else{
                Log.w(tag,"error data,in child count,pls check it");
            }
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public OrganizationItem getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group position is the id.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // The kind of the current entry decides both the layout for a new view and the holder type
        // a recycled view's tag is cast to.
        if (displayMode == 3 ) {
            Object item = items.get(groupPosition);
            DepartmentViewHolder holder_department;
            OrgArchRootAdapter.RootViewHolder holder_root;
            View rootView;
            if (view == null) {
                if (!(item instanceof User)) {
                    // Non-User entries use the department layout, whose holder only caches the
                    // name and count views.
                    rootView = inflater.inflate(R.layout.select_org_item, null);
                    holder_department = new DepartmentViewHolder();
                    holder_department.nameView = rootView.findViewById(R.id.name);
                    holder_department.countView = rootView.findViewById(R.id.count);
                    rootView.setTag(holder_department);
                    holder_root = null;
                }else{
                    // User entries reuse the organization root adapter's contact holder and its
                    // layout.
                    rootView = inflater.inflate(R.layout.contact_expand_item, null);
                    holder_root = new OrgArchRootAdapter.RootViewHolder();
                    holder_root.nameView = rootView.findViewById(R.id.contact_name_txt);
                    holder_root.divideView = rootView.findViewById(R.id.alphabetic_divide_img);
                    holder_root.remarkView = (TextView) rootView.findViewById(R.id.contact_remark_txt);
                    holder_root.avatarView = rootView.findViewById(R.id.contact_head_img);
                    holder_root.securityView = rootView.findViewById(R.id.security_img);
                    holder_root.memberCountView = (TextView) rootView.findViewById(R.id.group_user_number);
                    holder_root.onlineStatusView = (TextView) rootView.findViewById(R.id.txt_user_online_status);
                    rootView.setTag(holder_root);
                    holder_department = null;
                }
            } else {
                if(!(item instanceof User)) {
                    holder_department = (DepartmentViewHolder) view.getTag();
                    rootView=view;
                    holder_root=null;
                }else{
                    holder_root= (OrgArchRootAdapter.RootViewHolder) view.getTag();
                    rootView=view;
                    holder_department=null;
                }
            }
            if (item instanceof User) {
                User user= (User) item;
                // A friend marker is appended to the name when the user is in the contact list;
                // otherwise an empty suffix is used.
                boolean isFriend = UserManager.getInstance().contactersContainsKey(user.getName());
                String friendFlag = EmptyStringUtils.getEmptyString();
                if (isFriend) {
                    friendFlag = StringUtils.getString(context,R.string.friend_flag);
                }
                if (useDisplayName)
                    holder_root.nameView.setText(user.getDisplayName() + friendFlag);
                else holder_root.nameView.setText(user.getDisplayNameWithoutOrgAndGroup() + friendFlag);
                // The User goes in the name view's tag, and the whole row gets the shared click
                // listener, which can read it from there.
                holder_root.nameView.setTag(user);

                GlideImageManager.getInstance().displayUserAvatar(user, holder_root.avatarView);
                holder_root.securityView.setVisibility(View.GONE);
                // The group remark is shown only when it is non-null and not blank after trimming.
                if (user.getmGroup() != null && user.getmGroup().trim().length() != 0) {
                    holder_root.remarkView.setText(user.getmGroup());
                    holder_root.remarkView.setVisibility(View.VISIBLE);
                } else {
                    holder_root.remarkView.setVisibility(View.GONE);
                }
                rootView.setOnClickListener(clickListener);
                holder_root.memberCountView.setVisibility(View.GONE);


                // The pair's first value gates visibility: zero, negative or null hides the
                // status. A value of 1 shows it in green, other positive values in gray, and the
                // text comes from the second value.
                Pair<Integer, String> lastSeenStatus = UserManager.getInstance().getUserLastSeenStatus(user);
                if (lastSeenStatus.getFirst() != null && lastSeenStatus.getFirst() > 0) {
                    holder_root.onlineStatusView.setVisibility(View.VISIBLE);
                    holder_root.onlineStatusView.setTextColor(ContextCompat.getColor(context, lastSeenStatus.getFirst() == 1 ? R.color.main_green : R.color.bonchat_txt_gray));
                    holder_root.onlineStatusView.setText(lastSeenStatus.getSecond());
                } else {
                    holder_root.onlineStatusView.setVisibility(View.GONE);
                }
            }
            else{
                OrganizationBean bean= (OrganizationBean) item;
                // An empty department name falls back to the "not set" label.
                if(!TextUtils.isEmpty(bean.mDepartment)){
                    holder_department.nameView.setText(bean.mDepartment);
                }else{
                    holder_department.nameView.setText(StringUtils.getString(context,R.string.org_un_set));
                }
                holder_department.countView.setText(String.valueOf(bean.mCount));
                Drawable drawable;
                // The arrow points down for an expanded department and right otherwise.
                if (bean.isExpanded()) {
                    drawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
                }
                // setCompoundDrawables draws using the drawable's existing bounds, so they are set
                // to its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder_department.countView.setCompoundDrawables(null, null, drawable, null);
                // Each level indents the row by 27 dp. For example, level 2 gives 54 dp, converted
                // to pixels, of left padding.
                rootView.setPadding(bean.getLevel()*DensityUtils.dip2px(27.0F),0,0,0);
                holder_department.nameView.setTag(bean);
                rootView.setOnClickListener(clickListener);
            }

            return rootView;
        }
        // Modes other than 0, 1 and 3 log a warning and return the recycled view as it is, which
        // may be null.
        if(displayMode!=0&&displayMode!=1){
            Log.w(tag, "should not be here");
            return view;
        }
        // In modes 0 and 1 every entry must be a Group, since it is cast without a check.
        Group group = (Group) items.get(groupPosition);
        ContactViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_expand_item, null);
            holder = new ContactViewHolder();
            view.setTag(holder);
            holder.nameView = (TextView) view.findViewById(R.id.contact_name_txt);
            holder.remarkView = (TextView) view.findViewById(R.id.contact_remark_txt);
            holder.avatarView = (ImageView) view.findViewById(R.id.contact_head_img);
            holder.securityView = view.findViewById(R.id.security_img);
            holder.memberCountView = (TextView) view.findViewById(R.id.group_user_number);
            holder.managerIcon = view.findViewById(R.id.icon_manager);
            holder.rootLayout = (LinearLayout) view.findViewById(R.id.root);
            // The row's root layout is stretched to the screen width captured in the constructor.
            ViewGroup.LayoutParams layoutParams = holder.rootLayout.getLayoutParams();
            layoutParams.width = screenWidth;
            holder.rootLayout.setLayoutParams(layoutParams);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }
        holder.nameView.setText(group.getNickName());
        group.isSecurity();
        holder.securityView.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(myJid)) {
            myJid = UserManager.getMyStrJid();
        }
        // The manager icon is shown when this user owns or manages the group.
        if (group.isOwnerOrManager(myJid)) {
            holder.managerIcon.setVisibility(View.VISIBLE);
        } else {
            holder.managerIcon.setVisibility(View.GONE);
        }
        holder.nameView.setTag(group);
        holder.remarkView.setVisibility(View.GONE);
        // The member count with its suffix appears only when the app configuration allows group
        // member counts to be shown.
        if(!AppConfigManager.getInstance().isPublicDisplayMucroomCount()) {
            holder.memberCountView.setVisibility(View.GONE);
        }
        else {
            holder.memberCountView.setText(group.getRealGroupMemberCount()+StringUtils.getString(context, R.string.x_p));
            holder.memberCountView.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(clickListener);
        // The holder remembers its Group so that notifyGroupAvatarChanged can match rows by group
        // name.
        holder.group = group;
        GlideImageManager.getInstance().displayGroupAvatar(group, holder.avatarView);
        return view;
    }

    /**
     * Only rows currently attached to the list are scanned, matched by group name, and the first
     * match has its avatar reloaded. Rows off screen pick up the new avatar when they are next
     * bound. A null group or name is ignored.
     */
    public void notifyGroupAvatarChanged(Group g, OrgExpandableListView groupView){
        if(g==null||g.getName()==null) {
            Log.w(tag,"g is null or name is null:"+g);
            return;
        }
        int childCount = groupView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = groupView.getChildAt(i);
            Object tag = v.getTag();
            if (tag instanceof ContactViewHolder) {
                ContactViewHolder holder = (ContactViewHolder) tag;
                if (holder.group.getName().equals(g.getName())) {
                    GlideImageManager.getInstance().displayGroupAvatar(g, holder.avatarView);
                    break;
                }
            }
        }
    }
    @Override
    public int getGroupType(int groupPosition) {
        // Mode 3 users and departments use different layouts, so they must not share recycled rows.
        return displayMode == 3 && items.get(groupPosition) instanceof User ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Used as the view tag of Group rows, and is what notifyGroupAvatarChanged looks for among the
     * visible children.
     */
    public static class ContactViewHolder {
        TextView nameView;
        TextView remarkView;
        ImageView avatarView;
        ImageView securityView;
        TextView memberCountView;
        Group group;
        LinearLayout rootLayout;
        View managerIcon;
    }

    /**
     * Used as the view tag of department rows in mode 3.
     */
    public static class DepartmentViewHolder {
        TextView nameView;
        TextView countView;
    }

    /**
     * The listener is attached at bind time, so rows bound earlier keep their previous listener
     * until they are rebound.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
    }
}
