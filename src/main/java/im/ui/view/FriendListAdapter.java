/*
 * Backs a sectioned contact list in which title rows and contact rows share one list of User
 * objects, told apart by each user's contact-friend marker. getView picks a title or contact
 * layout from that marker and fills it. Contact rows still waiting to be added get a button wired
 * to the supplied click listener. addOneFriend and deleteOneFriend move a contact, matched by
 * name, under the already-added or waiting-to-add title and create that title when it is absent.
 * The section methods map rows to the first letter of their sort letters.
 */
package im.ui.view;

import ak.im.R;
import ak.im.ContactTypes;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import app.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List users;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * Count shown in the waiting-to-add title; it stays zero until setUnAddCount is called and is
     * read only when that title row is drawn.
     */
    private int unAddCount;

    public FriendListAdapter(Context context, List<User> list
            , View.OnClickListener addClick){
        this.context = context;
        inflater = LayoutInflater.from(context);
        users = list;
        clickListener = addClick;
    }

    // Maps the user's contact-friend marker to a view type: 1-3 are section titles, 5 and 7 are contact rows.
    private int getFriendType(User u){
        String contactFriend = u.getContacFriend();
        if(ContactTypes.WAIT_ADD_TITLE.equals(contactFriend)){
            return 1;
        }else if(ContactTypes.UNREGISTERED_TITLE.equals(contactFriend)){
            return 2;
        }else if(ContactTypes.ADDED_TITLE.equals(contactFriend)){
            return 3;
        }else if(ContactTypes.WAIT_ADD_ITEM.equals(contactFriend)){
            return 5;
        }else{
            // Every other marker, including ADDED_ITEM and an unset one, gives 7, so already-added
            // contacts draw with the already-added button visible.
            return 7;
        }
    }

    /**
     * Moves the row whose name equals the user's name into the already-added group. The scan
     * removes every row with that name through the iterator, which avoids a concurrent
     * modification error, and keeps the last removed row and the last ADDED_TITLE row. With a
     * title, the row goes right below it. Without one, a new title and the row are appended at the
     * end, and the phone number is taken from the name minus its first character, so "x123" gives
     * "123". If no row matches, nothing is inserted.
     */
    public void addOneFriend(User user) {
        User titleRow = null;
        User insert = null;
        for(Iterator it = users.iterator();it.hasNext();){
            User u = (User)it.next();
            if(ContactTypes.ADDED_TITLE.equals(u.getContacFriend())){
                titleRow = u;
            }
            if(user.getName().equals(u.getName())) {
                it.remove();
                insert = u;
            }
        }
        if(titleRow != null){
            // indexOf runs after the removals, so the insert position matches the already
            // shortened list.
            int index = users.indexOf(titleRow);
            if(insert!=null) {
                insert.setContacFriend(ContactTypes.ADDED_ITEM);
                users.add(index + 1, insert);
            }
        }else{
            if(insert!=null) {
                User head = new User();
                head.setContacFriend(ContactTypes.ADDED_TITLE);
                users.add(head);
                insert.setPhoneNumber(insert.getName().substring(1));
                insert.setContacFriend(ContactTypes.ADDED_ITEM);
                users.add(insert);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Works like addOneFriend but for the waiting-to-add group. When no WAIT_ADD_TITLE row exists,
     * the new title goes to position 0 and the row to position 1, so this group heads the list.
     */
    public void deleteOneFriend(User user) {
        User titleRow = null;
        User insert = null;
        for(Iterator it = users.iterator();it.hasNext();){
            User u = (User)it.next();
            if(ContactTypes.WAIT_ADD_TITLE.equals(u.getContacFriend())){
                titleRow = u;
            }
            if(user.getName().equals(u.getName())) {
                it.remove();
                insert = u;
            }
        }
        if(titleRow != null){
            int index = users.indexOf(titleRow);
            if(insert!=null) {
                insert.setContacFriend(ContactTypes.WAIT_ADD_ITEM);
                users.add(index + 1, insert);
            }
        }else{
            if(insert!=null) {
                User head = new User();
                head.setContacFriend(ContactTypes.WAIT_ADD_TITLE);
                users.add(0, head);
                insert.setPhoneNumber(insert.getName().substring(1));
                insert.setContacFriend(ContactTypes.WAIT_ADD_ITEM);
                users.add(1, insert);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, as the constructor or setUserList may leave, counts as zero rows, so the
        // view asks for no position.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type = getFriendType((User)users.get(position));
        return type;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Returns the first row whose upper-cased first sort letter has the char code sectionIndex, or
     * -1 if none matches. For example, 66 matches a row whose sort letters start with 'b' or 'B'.
     * Rows with null sort letters are skipped, and any sort string that is present must be
     * non-empty because charAt(0) is read.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = ((User)users.get(i)).getSortLetters();
            if(null == sortStr)
                continue;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the upper-cased first sort letter, as in
        // getPositionForSection. Rows with no sort letter, such as title rows, give -1.
        String sortStr = ((User)users.get(position)).getSortLetters();
        return null == sortStr ? -1 : sortStr.toUpperCase().charAt(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = (User)users.get(position);
        int friendType = getItemViewType(position);
        TitleHolder titleHolder = null;
        ContactHolder contactHolder = null;
        // Every type getFriendType can return has a case here, so convertView is always replaced
        // by a freshly inflated layout and a passed-in row is not reused.
        switch (friendType){
            case 1:
                titleHolder = new TitleHolder();
                convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                titleHolder.titleText = (TextView) convertView.findViewById(R.id.content_title);
                // The count is a format argument, so setUnAddCount has to run before this title is
                // drawn for the right number to appear.
                titleHolder.titleText.setText(StringUtils.getString(context, R.string.x_contact_wait_for_add, new Object[]{unAddCount}));
                convertView.setTag(titleHolder);
                break;
            case 2:
                titleHolder = new TitleHolder();
                convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                titleHolder.titleText = (TextView) convertView.findViewById(R.id.content_title);
                titleHolder.titleText.setText(StringUtils.getString(context, R.string.no_registered_users));
                convertView.setTag(titleHolder);
                break;
            case 3:
                titleHolder = new TitleHolder();
                convertView = inflater.inflate(R.layout.phone_content_title_item, null);
                titleHolder.titleText = (TextView) convertView.findViewById(R.id.content_title);
                titleHolder.titleText.setText(StringUtils.getString(context, R.string.has_been_added));
                convertView.setTag(titleHolder);
                break;
            case 5:
                contactHolder = new ContactHolder();
                convertView = inflater.inflate(R.layout.add_contact_item, null);
                contactHolder.nameText = (TextView) convertView.findViewById(R.id.tv_1);
                contactHolder.phoneText = (TextView) convertView.findViewById(R.id.tv_2);
                contactHolder.addedText= (TextView) convertView.findViewById(R.id.have_added_btn);
                contactHolder.addText= (TextView) convertView.findViewById(R.id.request_btn);
                convertView.setTag(contactHolder);
                break;
            case 7:
                contactHolder = new ContactHolder();
                convertView = inflater.inflate(R.layout.add_contact_item, null);
                contactHolder.nameText = (TextView) convertView.findViewById(R.id.tv_1);
                contactHolder.phoneText = (TextView) convertView.findViewById(R.id.tv_2);
                contactHolder.addedText= (TextView) convertView.findViewById(R.id.have_added_btn);
                contactHolder.addText= (TextView) convertView.findViewById(R.id.request_btn);
                convertView.setTag(contactHolder);
                break;
        }
        // Title rows are finished above; types 5 and 7 share one layout and differ in which of the
        // two buttons is visible.
        switch (friendType){
            case 5:
                contactHolder.nameText.setText(user.getDisplayName());
                contactHolder.phoneText.setText(StringUtils.getString(context, R.string.new_user_name_string, new Object[]{user.getPhoneName(), user.getPhoneNumber()}));
                contactHolder.addedText.setVisibility(View.GONE);
                contactHolder.addText.setVisibility(View.VISIBLE);
                // The user rides in the button's tag, so the shared click listener can read it
                // back from the clicked view.
                contactHolder.addText.setTag(user);
                contactHolder.addText.setOnClickListener(clickListener);
                if(!UserManager.getInstance().isAddedUser(user.getName())) {
                    contactHolder.addText.setText(StringUtils.getString(context, R.string.add));
                }else{
                    contactHolder.addText.setText(StringUtils.getString(context, R.string.add_again));
                }
                break;
            case 7:
                contactHolder.nameText.setText(user.getDisplayName());
                contactHolder.phoneText.setText(StringUtils.getString(context, R.string.new_user_name_string, new Object[]{user.getPhoneName(), user.getPhoneNumber()}));
                contactHolder.addedText.setVisibility(View.VISIBLE);
                contactHolder.addText.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Only stores the count; nothing is notified, so the title changes only when that row is next
     * drawn.
     */
    public void setUnAddCount(int count){
        this.unAddCount = count;
    }

    /**
     * Keeps the given list itself rather than a copy, so later add and delete calls change the
     * caller's list.
     */
    public void setUserList(List<User> roster){
        users = roster;
        notifyDataSetChanged();
    }

    class TitleHolder {
        TextView titleText;
    }
    class ContactHolder{
        TextView nameText;
        TextView phoneText;
        TextView addedText;
        TextView addText;
    }
}
