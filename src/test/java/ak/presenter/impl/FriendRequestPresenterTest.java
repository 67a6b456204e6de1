/*
 * Tests how the friend request presenter accepts and rejects requests against the server
 * AppTestSupport starts, watched through three outputs: the view callback appended to results, the
 * contact list in UserManager, and checkpoint lines logged under the AKCCheckPoint tag. Requests
 * are notification messages whose requester and JID vary per test to cover a user on a connected
 * box, a user found by a server query, a missing JID and a user on a box that is offline.
 */
package ak.presenter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;
import ak.im.sdk.manager.UserManager;
import contract.FriendRequestView;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestPresenterTest {

    /**
     * The notification type the request messages carry.
     */
    private static final String FRIEND = "friendsandmucrooms_notification.friend_request";

    /**
     * Each entry is the requester and the result joined by a colon, for example name:allow.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final FriendRequestView view = new FriendRequestView() {
        @Override
        public void handleFriendRequestResult(ChatMessage msg, String result) {
            results.add(msg.getNotificationBean().getRequester() + ":" + result);
        }

        @Override
        public void showLoading() {
        }
    };
    private ImServer server;
    private FriendRequestPresenter presenter;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        // A plain started Activity gives the presenter a context it can show dialogs on.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        presenter = new FriendRequestPresenter(screen, view);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ChatMessage request(String requester, String jid) {
        // The message id is the requester prefixed with n-, so repeated requests from one
        // requester share an id.
        return new ChatMessage("n-" + requester, new NotificationBean(FRIEND, requester, jid));
    }

    /** The friendship records written so far. */
    private static List<String> records() {
        List<String> out = new ArrayList<>();
        // Returns every friendship record logged so far in the test, in order, so counts grow
        // across accept and reject.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AKCCheckPoint")) {
            out.add(item.msg);
        }
        return out;
    }

    private void acceptThenReject(String name, String jid) {
        // Accepting must report allow, add the contact and log one record with e=2, the requester
        // and res=0; rejecting must report reject, remove the contact and add a record with e=3
        // and res=0. The lookaheads let the fields appear in any order.
        presenter.accept(request(name, jid));
        AppTestSupport.idle();
        assertEquals(Collections.singletonList(name + ":allow"), results);
        assertNotNull(UserManager.getInstance().getUserIncontacters(name));
        assertEquals(1, records().size());
        assertTrue(records().get(0), records().get(0).matches("topic=friendship fields=\\{(?=.*e=2)(?=.*pn=" + name + ")(?=.*res=0).*"));

        presenter.reject(request(name, jid));
        AppTestSupport.idle();
        assertEquals(name + ":reject", results.get(1));
        assertNull(UserManager.getInstance().getUserIncontacters(name));
        assertEquals(2, records().size());
        assertTrue(records().get(1), records().get(1).matches("topic=friendship fields=\\{(?=.*e=3)(?=.*res=0).*"));
    }

    @Test
    public void acceptAndRejectUserOfConnectedBox() {
        acceptThenReject("grace#box3", "grace#box3@box3.im");
    }

    @Test
    public void acceptAndRejectStrangerAfterServerQuery() {
        acceptThenReject("dave", "dave@ak.im");
    }

    @Test
    public void quickAcceptsKeepTheirOwnRequesterAndAMissingJidIsNoCrash() {
        // Two accepts issued before idling must each add their own requester; a third with no JID
        // must not crash and still adds a record, making three.
        presenter.accept(request("dave", "dave@ak.im"));
        presenter.accept(request("grace#box3", "grace#box3@box3.im"));
        AppTestSupport.idle();
        assertNotNull(UserManager.getInstance().getUserIncontacters("dave"));
        assertNotNull(UserManager.getInstance().getUserIncontacters("grace#box3"));

        presenter.accept(request("grace#box3", null));
        AppTestSupport.idle();
        assertEquals(3, records().size());
    }

    @Test
    public void userOfUnconnectedBoxShowsDialogAndSendsNothing() {
        // A requester on an offline box gets a dialog and leaves no result, record or contact.
        presenter.accept(request("frank#box2", "frank#box2@box2.im"));
        AppTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Server box2.im is offline; the user cannot be added now", "Got it"),
                AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()));
        assertTrue(results.isEmpty());
        assertTrue(records().isEmpty());
        assertNull(UserManager.getInstance().getUserIncontacters("frank#box2"));
    }
}
