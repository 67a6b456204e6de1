/*
 * Renders the list and recycler adapters inside a bare activity, with a local ImServer and a
 * signed-in account supplying users, groups and organisations, and checks the texts, drawables and
 * colours of their rows. show makes a list the activity's content; row idles the main looper
 * before collecting visible texts, so a rebind after a notify call is seen. Several tests change
 * the data under the same view to check that recycled rows keep nothing of their previous item.
 * The tall h2000dp qualifier leaves room to lay out every row at once.
 */
package im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Arrays.asList;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.ContactTypes;
import ak.im.R;
import ak.im.module.*;
import ak.im.module.ApprovalDetailsBean.WorkflowBean.OpRecordBean;
import ak.im.module.ApprovalListBean.WorkflowlistBean;
import ak.im.module.IMMessage.ArticleMsgInfo;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import app.im.utils.ServerTimeUtil;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ListAdaptersTest {
    private ImServer server;
    private Activity a;
    private ViewGroup list;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void show(ViewGroup v) {
        list = v;
        a.setContentView(v);
    }

    private ListView listView(ListAdapter adapter) {
        ListView lv = new ListView(a);
        lv.setAdapter(adapter);
        show(lv);
        return lv;
    }

    private void recycler(RecyclerView.Adapter<?> adapter) {
        RecyclerView r = new RecyclerView(a);
        r.setLayoutManager(new LinearLayoutManager(a));
        r.setAdapter(adapter);
        show(r);
    }

    private List<String> row(int i) {
        AppTestSupport.idle();
        // A negative index reads the whole list instead of one row.
        return AppTestSupport.visibleTexts(i < 0 ? list : list.getChildAt(i));
    }

    private List<String> all() {
        return row(-1);
    }

    private <T extends View> T view(int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    private String s(int id, Object... args) {
        return args.length == 0 ? a.getString(id) : a.getString(id, args);
    }

    private static <T> T bean(Class<T> type, String json) {
        // Gson's default parser accepts unquoted names and single quotes; both time fields are
        // added with one fixed value so every bean has times to show.
        return new Gson().fromJson("{" + json + ",updateTime:'1735689600000',operatetime:'1735689600000'}", type);
    }

    static int res(Drawable d) {
        // Robolectric records which resource a drawable was loaded from, so icons are compared by
        // resource id rather than by pixels.
        return shadowOf(d).getCreatedFromResId();
    }

    private int img(int row, int id) {
        return res(((ImageView) view(row, id)).getDrawable());
    }

    @Test
    public void recentChatsShowContactsGroupsAndCloud() {
        List<ChatHisBean> chats = asList(new ChatHisBean("bob", "alice", "single"),
                new ChatHisBean("team", "bob", "group"), new ChatHisBean("alice", "alice", "single"));
        RecentChatListAdapter adapter = new RecentChatListAdapter(a, chats);
        listView(adapter);
        // The chat whose name is the signed-in account is shown as the cloud entry, with the
        // private_cloud icon.
        assertEquals(asList("Bob", "Team", s(R.string.ak_cloud)), all());
        assertEquals(R.drawable.private_cloud, img(2, R.id.contact_avatar_img));
        adapter.setSingleChoose(false);
        // In multi-choice mode updateSelection returns true for a chat that becomes selected.
        assertTrue(adapter.updateSelection(chats.get(0)));
        adapter.notifyDataSetChanged();
        all();
        assertEquals(R.drawable.ic_user_selected, img(0, R.id.is_select_img));
        assertEquals(R.drawable.ic_user_unselect, img(1, R.id.is_select_img));
        // A null list gives a count of zero rather than an exception.
        assertEquals(0, new RecentChatListAdapter(a, null).getCount());
        // recycled rows for a chat whose user or group is gone keep nothing of bob's or team's
        adapter.refreshList(asList(new ChatHisBean("nobody", "alice", "single"), new ChatHisBean("gone", "bob", "group")));
        assertEquals(asList(), all());
        assertEquals(View.GONE, view(0, R.id.is_select_img).getVisibility());
    }

    private static User entry(String name, String type) {
        // sortLetters is set from the name, so title rows built with a null name have none.
        return bean(User.class, "name:" + name + ",contacFriend:" + type + ",sortLetters:" + name + ",phoneName:P,phoneNumber:5");
    }

    @Test
    public void friendListShowsTitlesRowsAndSections() {
        List<User> users = new ArrayList<>(asList(entry(null, ContactTypes.WAIT_ADD_TITLE),
                entry("xena", ContactTypes.WAIT_ADD_ITEM), entry("bob", ContactTypes.WAIT_ADD_ITEM),
                entry(null, ContactTypes.ADDED_TITLE), entry("carol", ContactTypes.ADDED_ITEM)));
        FriendListAdapter adapter = new FriendListAdapter(a, users, null);
        adapter.setUnAddCount(2);
        listView(adapter);
        String phone = s(R.string.new_user_name_string, "P", "5");
        // bob is a contact: "add again"
        assertEquals(asList(s(R.string.x_contact_wait_for_add, 2), s(R.string.add), "xena", phone, s(R.string.add_again),
                "bob", phone, s(R.string.has_been_added), "carol", phone), all());
        // Sections are upper-case first letters: bob at position 2 is section 'B', and a letter
        // with no entry gives -1.
        assertEquals(2, adapter.getPositionForSection('B'));
        assertEquals(-1, adapter.getPositionForSection('Z'));
        assertEquals('B', adapter.getSectionForPosition(2));
        assertEquals(-1, adapter.getSectionForPosition(0)); // a title row
    }

    @Test
    public void groupAndBoxMemberRows() {
        ListView lv = listView(new GroupListAdapter(a, asList(GroupManager.getInstance().getGroupBySimpleName("team"))));
        // The group row lists name, membership label, group number, a member name and the member
        // count of 3 in brackets.
        assertEquals(asList("Team", s(R.string.public_group_ismember), "team01", "Alice",
                s(R.string.left_bracket_x_people_right_bracket, 3)), all());
        lv.setAdapter(new BoxMemberAdapter(asList(new BoxTalkMember("bob", "Bob", null),
                new BoxTalkMember("alice", "Alice", "key-without-url")), a));
        assertEquals(asList("Bob", "Alice", s(R.string.boxtalk_manage_9)), all());
        assertEquals(R.drawable.ic_default_male, img(1, R.id.head));
    }

    @Test
    public void akeyListShowsIconsLabelsAndSerials() {
        AKeyListAdapter adapter = new AKeyListAdapter(a, asList(new AKey("akey.bt", "B1", true),
                new AKey("akey.tf", "", false), new AKey("akey.sw", "  ", true), new AKey("akey.usb", "U1", true)));
        listView(adapter);
        // Before any device is bound, the first row's second text is the unbind label.
        assertEquals(s(R.string.asck_unbind), row(0).get(1)); // nothing bound yet
        UserManager.getInstance().getUserMe().setBindingID("B1");
        adapter.notifyDataSetChanged();
        // After binding B1, serials read through akey_sn; an empty serial shows the unbind label
        // inside it, while a blank "  " one shows the unknown-type label instead.
        assertEquals(asList(s(R.string.abkey), s(R.string.akey_sn, "B1"), s(R.string.atkey),
                s(R.string.akey_sn, s(R.string.asck_unbind)), s(R.string.askey), s(R.string.asim_little_type_unknown),
                s(R.string.aukey), s(R.string.akey_sn, "U1")), all());
        // Icons follow the type prefix in the order bt, tf, sw, usb.
        int[] icons = {R.drawable.bkey_normal, R.drawable.tkey_normal1, R.drawable.skey_normal, R.drawable.ukey_normal};
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], img(i, R.id.device_avatar_img));
        }
    }

    @Test
    public void secondLevelOrgModesKeepTheirRows() {
        // A department with an empty name is shown as org_un_set with its count of 4.
        OrganizationBean dept = new OrganizationBean("d1", "", null, 1, 4);
        List<Object> items = new ArrayList<>(asList(UserManager.getInstance().getUserInfoByName("bob"), dept));
        SecondLevelOrgAdapter adapter = new SecondLevelOrgAdapter(a, items, 3, new ConcurrentHashMap<>(), true);
        ExpandableListView lv = new ExpandableListView(a);
        lv.setAdapter(adapter);
        show(lv);
        List<String> bob = asList("Bob" + s(R.string.friend_flag), "online");
        List<String> unset = asList(s(R.string.org_un_set), "4");
        assertEquals(bob, row(0));
        // With mode 3 an online user reads name plus friend flag and "online" in main green.
        assertEquals(a.getColor(R.color.main_green), ((TextView) view(0, R.id.txt_user_online_status)).getCurrentTextColor());
        // rows come back from the recycler: a user's row never gets a department
        Collections.reverse(items);
        adapter.notifyDataSetChanged();
        assertEquals(unset, row(0));
        assertEquals(bob, row(1));
        lv.setAdapter(new SecondLevelOrgAdapter(a, new ArrayList<>(asList(
                GroupManager.getInstance().getGroupBySimpleName("team"))), 0, new ConcurrentHashMap<>(), true));
        // A group row reads its name and member count with the x_p suffix, and shows the manager
        // icon.
        assertEquals(asList("Team", "3" + s(R.string.x_p)), row(0));
        assertEquals(View.VISIBLE, view(0, R.id.icon_manager).getVisibility());
        // carol was last seen at the seeded time, until she shows it to nobody
        lv.setAdapter(new SecondLevelOrgAdapter(a, new ArrayList<>(asList(
                UserManager.getInstance().getUserInfoByName("carol"))), 3, new ConcurrentHashMap<>(), true));
        // An offline user reads "last seen" with ServerTimeUtil's display of the fixed time, in
        // grey.
        assertEquals(asList("Carol" + s(R.string.friend_flag), "last seen " + ServerTimeUtil.getDisplayTime(null, "1735689600000")), row(0));
        assertEquals(a.getColor(R.color.bonchat_txt_gray), ((TextView) view(0, R.id.txt_user_online_status)).getCurrentTextColor());
        assertTrue(AppTestSupport.signIn("carol", "carol123"));
        HashMap<Integer, Object> nobody = new HashMap<>();
        // The option is posted while signed in as carol, so it changes carol's own public info.
        nobody.put(37, Akeychat.UserLastSeenOption.LastSeenNobody);
        UserManager.getInstance().updateUserPublicInfoWithRX(nobody).blockingFirst();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        lv.setAdapter(new SecondLevelOrgAdapter(a, new ArrayList<>(asList(
                UserManager.getInstance().getUserInfoByName("carol"))), 3, new ConcurrentHashMap<>(), true));
        // Once carol shows her last seen to nobody, her row has no status text at all.
        assertEquals(asList("Carol" + s(R.string.friend_flag)), row(0));
    }

    @Test
    public void organizationSelectTracksOneSelection() {
        ArrayList<OrganizationBean> orgs = new ArrayList<>(asList(
                new OrganizationBean("o1", "Sales", null, 1, 5), new OrganizationBean("o2", "Ops", null, 1, 2)));
        OrganizationSelectAdapter adapter = new OrganizationSelectAdapter(orgs, a, 0);
        recycler(adapter);
        assertNull(adapter.getSelectedOrg());
        // Selecting position 1 alone makes it the selected organisation.
        adapter.setSelected(1, true);
        assertEquals(asList("Sales", "Ops"), all());
        assertEquals(R.drawable.content_checkbox_default, img(0, R.id.checkbox_img));
        assertEquals(R.drawable.content_checkbox_focused, img(1, R.id.checkbox_img));
        // o1 has a child department, o2 none (the server's organizations)
        assertEquals(View.VISIBLE, view(0, R.id.count).getVisibility());
        // INVISIBLE rather than GONE keeps the row layout the same whether or not there is a
        // count.
        assertEquals(View.INVISIBLE, view(1, R.id.count).getVisibility());
        assertSame(orgs.get(1), adapter.getSelectedOrg());
        // An index past the end reports false rather than throwing.
        assertFalse(adapter.isSelected(0) || adapter.isSelected(5));
        adapter.setSelected(1, false);
        assertNull(adapter.getSelectedOrg());
        adapter.setSelected(0, true);
        adapter.setData(orgs);
        // setData drops the selection made before it.
        assertNull(adapter.getSelectedOrg());
    }

    private static ArticleMsgInfo article(String id, String nick) {
        return bean(ArticleMsgInfo.class, "articleId:" + id + ",articleTitle:T" + id + ",channelNick:" + nick);
    }

    /** What the adapter tells its view: "-start,count" for removals, "+start,count" for insertions. */
    private static List<String> changes(RecyclerView.Adapter<?> adapter) {
        List<String> log = new ArrayList<>();
        // Only insertions and removals are logged; change events are ignored.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                log.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                log.add("-" + start + "," + count);
            }
        });
        return log;
    }

    private String footer() {
        // The footer is always the last child.
        return ((TextView) view(list.getChildCount() - 1, R.id.tv_footer)).getText().toString();
    }

    @Test
    public void articlesPageWithFooter() {
        ArticleListAdapter adapter = new ArticleListAdapter(a, new ArrayList<>(asList(article("1", "News"), article("2", null))));
        recycler(adapter);
        assertEquals(asList("T1", "News"), row(0));
        ImageView image = view(0, R.id.iv_article_img);
        // While an image loads, the view shows a plain colour drawable in image_loading.
        assertEquals(a.getColor(R.color.image_loading), ((ColorDrawable) image.getDrawable()).getColor());
        // The footer is empty until a load status is given; 1 shows loading and 2 load_complete.
        assertEquals("", footer());
        adapter.notifyLoadStatusChanged(1);
        row(0);
        assertEquals(s(R.string.loading), footer());
        List<String> changes = changes(adapter);
        adapter.addData(new ArrayList<>(asList(article("3", "Blog"))));
        // With two articles the footer is at 2: it is removed (count 1), then the new article and
        // a footer are inserted at 2 (count 2).
        assertEquals(asList("-2,1", "+2,2"), changes); // the footer goes, T3 and the footer come after T2
        adapter.notifyLoadStatusChanged(2);
        assertEquals(asList("T3", "Blog"), row(2));
        // Three articles plus the footer.
        assertEquals(4, list.getChildCount());
        assertEquals(s(R.string.load_complete), footer());
        // an empty first page has no footer to take off
        ArticleListAdapter empty = new ArticleListAdapter(a, new ArrayList<>());
        recycler(empty);
        empty.addData(new ArrayList<>(asList(article("4", "Blog"))));
        assertEquals(asList("T4", "Blog"), row(0));
        // One article plus the footer makes two children.
        assertEquals(2, list.getChildCount());
    }

    private static WorkflowlistBean flow(String id, String status) {
        return bean(WorkflowlistBean.class, "workflowid:" + id + ",author:bob,workflowdefineid:leave,status:" + status);
    }

    @Test
    public void approvalsShowStatusPagesAndDelete() {
        ApprovalListAdapter adapter = new ApprovalListAdapter(a, "processing",
                new ArrayList<>(asList(flow("w1", "processing"), flow("w2", "accepted"), flow("w3", "rejected"))));
        recycler(adapter);
        // The title is filled with the author's display name and the capitalised workflow type.
        assertEquals(s(R.string.workflow_list_title, "Bob", "Leave"), row(0).get(0));
        List<String> changes = changes(adapter);
        adapter.addData(new ArrayList<>(asList(flow("w4", "canceled"))));
        // Three flows put the footer at index 3, so the new flow and footer are inserted there.
        assertEquals(asList("-3,1", "+3,2"), changes);
        adapter.notifyLoadStatusChanged(1);
        row(0);
        // Each status maps to a label and a colour; "processing" in a "processing" list reads as
        // waiting for my approval.
        int[][] labelAndColour = {{R.string.workflow_list_wait_my_approval, R.color.yellow_64},
                {R.string.workflow_list_accepted, R.color.green_68}, {R.string.workflow_list_reject, R.color.red_f4},
                {R.string.workflow_list_withdraw, R.color.gray_99}};
        for (int i = 0; i < 4; i++) {
            TextView status = view(i, R.id.tv_approval_status);
            assertEquals(s(labelAndColour[i][0]), status.getText().toString());
            assertEquals(a.getColor(labelAndColour[i][1]), status.getCurrentTextColor());
        }
        assertEquals(s(R.string.loading), footer());
        // Deleting w2 shifts w3 up, so row 1 now shows the rejected status.
        adapter.deleteItemById("w2");
        assertEquals(s(R.string.workflow_list_reject), row(1).get(2));
        // an empty first page has no footer to take off
        ApprovalListAdapter empty = new ApprovalListAdapter(a, "processing", new ArrayList<>());
        recycler(empty);
        empty.addData(new ArrayList<>(asList(flow("w5", "accepted"))));
        assertEquals(s(R.string.workflow_list_accepted), row(0).get(2));
        assertEquals(2, list.getChildCount());
    }

    private static OpRecordBean step(String who, String op, String next) {
        // nextoperator is quoted so an empty value stays an empty string.
        return bean(OpRecordBean.class, "operator:" + who + ",operate:" + op + ",nextoperator:'" + next + "',reason:ok");
    }

    @Test
    public void approvalStepsEndWithThePendingApprover() {
        List<OpRecordBean> steps = new ArrayList<>(asList(step("alice", "create", ""), step("carol", "forward", "bob")));
        ApprovalStepAdapter adapter = new ApprovalStepAdapter(a, steps, false);
        recycler(adapter);
        // The first step's operator is the signed-in account, so it reads operate_me.
        assertEquals(s(R.string.operate_title, s(R.string.operate_me)), row(0).get(1));
        assertEquals(asList("Carol", s(R.string.operate_agree), "ok"), row(1).subList(1, 4));
        // One row more than the steps names the next operator as under approval.
        assertEquals(asList("Bob", s(R.string.under_approval)), row(2));
        // The first row has no top connector and the last row no bottom connector.
        assertEquals(View.GONE, view(0, R.id.line_top).getVisibility());
        assertEquals(View.GONE, view(2, R.id.line_bottom).getVisibility());
        // An empty list gives no rows at all, not even a pending one.
        assertEquals(0, new ApprovalStepAdapter(a, new ArrayList<>(), false).getItemCount());
        // the caller's own list grows: the old last row's holder is now a middle row
        steps.add(step("dave", "forward", "bob"));
        adapter.refreshData(steps);
        adapter.notifyDataSetChanged();
        assertEquals(asList("Bob", s(R.string.under_approval)), row(3));
        // The holder that was the last row becomes a middle row and shows its bottom connector
        // again.
        assertEquals(View.VISIBLE, view(2, R.id.line_bottom).getVisibility());
        // and shrinks: the pending row reuses dave's holder, which showed a time
        steps.remove(2);
        adapter.refreshData(steps);
        adapter.notifyDataSetChanged();
        // The pending row has only name and status, so no time is left over from dave's holder.
        assertEquals(asList("Bob", s(R.string.under_approval)), row(2));
    }
}
