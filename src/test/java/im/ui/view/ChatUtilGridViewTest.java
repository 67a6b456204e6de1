/*
 * Exercises ChatUtilGridView, the chat tools grid, hosted in real chat screens against a local
 * ImServer with a signed-in account and the security mode switched on. open builds the host, sets
 * group mode from the screen class, calls prepare with target and source, then adds the op codes;
 * ops lays the grid out and reads its visible labels; tap clicks the cell whose text matches a
 * string resource and idles so background work, toasts and dialogs settle. Tests then judge each
 * op by the labels shown, toasts, dialogs and started activities.
 */
package im.ui.view;

import static im.ui.view.ChatUtilGridView.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.YouthModeManager;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SignDetailActivity;
import ak.im.ui.activity.WebViewActivity;
import events.ScreenUtil;
import io.reactivex.schedulers.Schedulers;
import server.ImServer;
import service.ConnectionService;
import support.AppTestSupport;

/** The chat tools panel as a chat screen uses it: built in the screen, prepared, its cells tapped. */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilGridViewTest {

    private ImServer server;
    private BaseActivity host;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        // "running_switch_on" lets ops run; aTapRunsItsChecksInOrder switches to "stop" to see a
        // refusal.
        AKeyManager.getInstance().setSecMode("running_switch_on");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ChatUtilGridView open(Class<? extends BaseActivity> screen, String target, String source, Integer... ops) {
        host = Robolectric.buildActivity(screen, new Intent()).setup().get();
        ChatUtilGridView grid = new ChatUtilGridView(host);
        host.setContentView(grid);
        grid.setGroup(screen == GroupChatActivity.class);
        grid.prepare(host, target, source, true);
        grid.addSomeOP(new ArrayList<>(asList(ops)));
        return grid;
    }

    private static String s(int res, Object... args) {
        // Resolves a string resource with format arguments, so labels and toasts are compared with
        // the exact UI text.
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    private static List<String> ops(ChatUtilGridView grid) {
        // Measuring and laying out at 1080 wide makes the RecyclerView create its cells; without
        // it no labels would be visible.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return AppTestSupport.visibleTexts(grid);
    }

    private static void tap(ChatUtilGridView grid, int title) {
        ops(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Cells are matched by label, not position, because the order of ops changes between
            // steps.
            if (AppTestSupport.visibleTexts(grid.getChildAt(i)).contains(s(title))) {
                grid.getChildAt(i).performClick();
                AppTestSupport.idle();
                return;
            }
        }
        // The failure message lists the labels currently shown.
        throw new AssertionError("no op " + s(title) + " in " + ops(grid));
    }

    private Intent next(int requestCode, Class<?> screen) {
        // A negative requestCode means the screen was started with startActivity; otherwise it is
        // taken from the for-result queue, though the code value itself is not compared.
        Intent i = requestCode < 0 ? shadowOf(host).getNextStartedActivity()
                : shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's visible texts are joined into one string for contains checks.
        return AppTestSupport.visibleTexts(d.getWindow().getDecorView()).toString();
    }

    @Test
    public void gridShowsTheChosenOpsInKeyOrder() {
        ChatUtilGridView grid = open(ChatActivity.class, "bob", "");
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // With no ops passed, send file still appears, so it is shown by default.
        assertEquals(asList(s(R.string.send_file)), ops(grid));
        // The unknown code 0x99 yields no cell, and labels come out in a fixed order rather than
        // the order added: voice call, send file, card, vote.
        grid.addSomeOP(new ArrayList<>(asList(opGroupVote, opVoiceCall, 0x99)));
        SparseIntArray more = new SparseIntArray();
        more.put(0, opSendCard);
        // In the SparseIntArray form the values are the op codes.
        grid.addSomeOP(more);
        assertEquals(asList(s(R.string.voice_call), s(R.string.send_file), s(R.string.send_card), s(R.string.group_vote)), ops(grid));
        grid.setGroup(true);
        // refreshOP replaces the set: card and vote go, and in group mode the voice call op is
        // labelled audio_conf.
        grid.refreshOP(new ArrayList<>(asList(opSign, opVoiceCall)));
        assertEquals(asList(s(R.string.audio_conf), s(R.string.send_file), s(R.string.group_sign)), ops(grid));
        // Preparing with false as the last argument drops send file.
        grid.prepare(host, "bob", "", false);
        assertEquals(asList(s(R.string.audio_conf), s(R.string.group_sign)), ops(grid));
        // showMimoTalkOp hides every cell; showNormalOp brings back the set shown before.
        grid.showMimoTalkOp();
        assertEquals(asList(), ops(grid));
        grid.showNormalOp();
        assertEquals(asList(s(R.string.audio_conf), s(R.string.group_sign)), ops(grid));
    }

    @Test
    public void screenAndYouthModeEventsChangeTheOps() {
        ChatUtilGridView grid = open(ChatActivity.class, "bob", "", opVoiceCall);
        // A ScreenUtil(false) event removes send file and ScreenUtil(true) restores it; voice call
        // stays either way.
        EventBus.getDefault().post(new ScreenUtil(false));
        assertEquals(asList(s(R.string.voice_call)), ops(grid));
        EventBus.getDefault().post(new ScreenUtil(true));
        assertEquals(asList(s(R.string.voice_call), s(R.string.send_file)), ops(grid));
        // Youth mode on empties the grid; turning it off brings back only send file, not voice
        // call.
        YouthModeManager.setYouthMode(true).subscribeOn(Schedulers.io()).subscribe();
        AppTestSupport.idle();
        assertEquals(asList(), ops(grid));
        YouthModeManager.setYouthMode(false).subscribeOn(Schedulers.io()).subscribe();
        AppTestSupport.idle();
        assertEquals(asList(s(R.string.send_file)), ops(grid));
    }

    @Test
    public void aTapRunsItsChecksInOrder() {
        ChatUtilGridView grid = open(ChatActivity.class, "bob", "", opGroupVote);
        // A failed sign-in makes the tap end in the network-failure toast rather than opening the
        // vote page.
        AppTestSupport.signIn("alice", "wrong");
        tap(grid, R.string.group_vote);
        assertEquals(s(R.string.net_err_op_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        ShadowToast.reset();
        // A grid that was never prepared does nothing visible on a tap, not even a toast.
        ChatUtilGridView unprepared = new ChatUtilGridView(host);
        unprepared.addSomeOP(new ArrayList<>(asList(opGroupVote)));
        tap(unprepared, R.string.group_vote);
        assertNull(ShadowToast.getTextOfLatestToast());
        // In "stop" mode the tap is refused with a toast and starts no activity.
        AKeyManager.getInstance().setSecMode("stop");
        tap(grid, R.string.group_vote);
        assertEquals(s(R.string.no_sec_mode_forbidden_send_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        // With the mode still "stop", a source of "unstable" lets the vote page open, and
        // aim_group carries the target.
        grid.prepare(host, "team", "unstable", true);
        tap(grid, R.string.group_vote);
        assertEquals("team", next(-1, GroupVoteActivity.class).getStringExtra("aim_group"));
        // The "feedback" target also opens the page while the mode is "stop".
        grid.prepare(host, "feedback", "", true);
        tap(grid, R.string.group_vote);
        next(-1, GroupVoteActivity.class);
    }

    @Test
    public void callsAskTheServerToPlaceThem() {
        // Both permissions are granted first so the calls do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ChatUtilGridView grid = open(ChatActivity.class, "bob", "", opVoiceCall, opVideoCall);
        tap(grid, R.string.video_call);
        // The toast names the contact by display name, "Bob", not by account name.
        assertEquals(s(R.string.uc_calling, "Bob"), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(grid, R.string.voice_call);
        assertEquals(s(R.string.uc_calling, "Bob"), ShadowToast.getTextOfLatestToast());
        assertTrue(dialogText().contains(s(R.string.waiting))); // the server granted it: the waiting dialog, dismissed
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // For a target with "#op1", the dialog text is filled with the part after "#".
        grid.prepare(host, "bob#op1", "", true);
        tap(grid, R.string.voice_call);
        assertTrue(dialogText().contains(s(R.string.box_content_21, "op1")));
        grid = open(GroupChatActivity.class, "team", "", opVoiceCall);
        // In a group screen the call op is audio_conf and the toast names the group's simple name.
        tap(grid, R.string.audio_conf);
        assertEquals(s(R.string.uc_calling, "team"), ShadowToast.getTextOfLatestToast());
        // bob's account may not call: no waiting dialog, the refused branch goes on to the call
        assertTrue(AppTestSupport.signIn("bob", "bob123"));
        // Recorded dialogs are forgotten and the main looper runs a second ahead, so the null
        // check below only sees what the last tap opens.
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid = open(ChatActivity.class, "alice", "", opVoiceCall);
        tap(grid, R.string.voice_call);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(s(R.string.uc_calling, "Alice"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardInAChatWithTheAssistantNamesTheAssistant() {
        // In a chat with "feedback" the card op is refused with a toast naming "Assistant" and
        // opens no picker.
        ChatUtilGridView grid = open(ChatActivity.class, "feedback", "", opSendCard);
        tap(grid, R.string.send_card);
        assertEquals(s(R.string.card_customerservice_hint, "Assistant"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void groupOpsOpenTheirPages() {
        ChatUtilGridView grid = open(GroupChatActivity.class, "team@group.ak.im", "g",
                opSendCard, opGroupVote, opGroupReview, opZmReport, opZmLog, opSign);
        tap(grid, R.string.send_card);
        // The card picker is started for a result, with its purpose and the full group JID in
        // "ucg-n".
        Intent card = next(26, RecentChatListActivity.class);
        assertEquals("select_a_target_send_card", card.getStringExtra("purpose"));
        assertEquals("team@group.ak.im", card.getStringExtra("ucg-n"));
        // Send file is shown in the group although it is not among the ops passed to open.
        tap(grid, R.string.send_file);
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        // The file pick goes through a chooser with request code 27.
        assertEquals(27, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        tap(grid, R.string.group_vote);
        assertEquals("team@group.ak.im", next(-1, GroupVoteActivity.class).getStringExtra("aim_group"));
        tap(grid, R.string.group_review);
        // The group JID is URL-encoded in the query, "@" becoming %40.
        assertTrue(next(-1, WebViewActivity.class).getStringExtra("ak-url-k").contains("/group/review/index?group=team%40group.ak.im"));
        tap(grid, R.string.zm_new_report);
        // The report page gets both target and source as query parameters.
        assertEquals(AKApplication.webBaseUrl + "/message/report/index?target=team%40group.ak.im&source=g",
                next(-1, WebViewActivity.class).getStringExtra("ak-url-k"));
        tap(grid, R.string.zm_log);
        assertTrue(next(-1, WebViewActivity.class).getStringExtra("ak-url-k").startsWith(AKApplication.webBaseUrl + "/message/duty-log/index?"));
        tap(grid, R.string.group_sign);
        Intent sign = next(-1, SignDetailActivity.class);
        // The sign page gets the signed-in account's name and the group's simple name without its
        // domain.
        assertEquals("alice", sign.getStringExtra("name"));
        assertEquals("team", sign.getStringExtra("groupName"));
    }

    @Test
    public void unstableChatAsksTheServerOrNamesTheOfflineBox() {
        ChatUtilGridView grid = open(ChatActivity.class, "bob", "", opUnstableChat);
        // The unstable chat op is given a ConnectionService before it is tapped.
        grid.setConnectionService(Robolectric.setupService(ConnectionService.class));
        tap(grid, R.string.unstable_chat);
        assertEquals(s(R.string.unstable_chat) + ": Bob", ShadowToast.getTextOfLatestToast());
        // Fetching the stranger first makes "frank#box2" known to UserManager before the grid is
        // prepared for it.
        UserManager.getInstance().getAStrangerFromServer("frank#box2");
        grid.prepare(host, "frank#box2", "", true);
        ShadowToast.reset();
        tap(grid, R.string.unstable_chat);
        // For a box target a dialog naming "box2.im" appears instead of the toast.
        assertTrue(dialogText().contains(s(R.string.box_content_63, "box2.im")));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
