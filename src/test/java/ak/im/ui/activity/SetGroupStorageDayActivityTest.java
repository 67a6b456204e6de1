/*
 * Drives the group message-storage-days screen through Robolectric against a local ImServer, with
 * alice signed in before each test and the server stopped after. Each test opens the screen with
 * an Intent naming a group, edits the days field and presses save. It then checks the toast, any
 * dialog and whether the screen finished. To see what the server kept, it signs in again and reads
 * the group back through GroupManager.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SetGroupStorageDayActivityTest {

    private ImServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheStoredDaysAndTheHintAndClosesForAnUnknownGroup() {
        // With no local change, the field shows the 30 days loaded at sign-in and the hint is
        // visible.
        SetGroupStorageDayActivity a = open("team");
        assertEquals("30", days(a).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_storage_day_hint).getVisibility());
        assertFalse(a.isFinishing());

        Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        // Changing the local group before reopening shows the screen reads these values when it is
        // created: -1 days with set type 1 gives an empty field and a hidden hint.
        team.setGroupMessageStoreDay(-1);
        team.setStorageDaySetType(1);
        a = open("team");
        assertEquals("", days(a).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_storage_day_hint).getVisibility());

        // A name with no matching group, or no extra at all, makes the screen finish during setup.
        assertTrue(open("nobody").isFinishing());
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void saveSendsTheDaysAndTheStandInKeepsThem() {
        SetGroupStorageDayActivity a = open("team");
        days(a).setText("");
        a.findViewById(R.id.btn_save).performClick();
        // Idling lets the save request and its reply run before the toast and finish checks.
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // empty goes as "-1"; the refusal test shows other text goes as typed
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        assertEquals(-1, team.getGroupMessageStoreDay());
        assertEquals(1, team.getStorageDaySetType());
    }

    @Test
    public void aRefusalOrAnOverLimitValueOrServerOffKeepsTheScreenAndTheDays() {
        SetGroupStorageDayActivity a = open("team");
        days(a).setText("-5");
        a.findViewById(R.id.btn_save).performClick();
        AppTestSupport.idle();
        // A negative number reaches the server, and the server's refusal text is shown as the
        // toast.
        assertEquals("bad value for group_message_store_day: -5", ShadowToast.getTextOfLatestToast());

        days(a).setText("40000");
        a.findViewById(R.id.btn_save).performClick();
        AppTestSupport.idle();
        // A value of 40000 is turned down with the app's invalid-days string rather than a server
        // message.
        assertEquals(a.getString(R.string.lng_group_message_storage_days_edit_invalid), ShadowToast.getTextOfLatestToast());

        // In server-off mode a save opens a dialog with the not-allowed text, and the screen stays
        // open.
        AppConfigManager.getInstance().setOffServerModel(true);
        days(a).setText("45");
        a.findViewById(R.id.btn_save).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.uc_server_off_not_allowed)));
        assertFalse(a.isFinishing());

        // None of the three attempts changed the stored 30 days.
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        assertEquals(30, GroupManager.getInstance().getGroupBySimpleName("team").getGroupMessageStoreDay());
    }

    /**
     * Builds and fully sets up the screen. A null name leaves the extra out entirely instead of
     * putting a null value.
     */
    private static SetGroupStorageDayActivity open(String name) {
        Intent intent = new Intent();
        if (name != null) {
            intent.putExtra("group_info_storage_day_type", name);
        }
        return Robolectric.buildActivity(SetGroupStorageDayActivity.class, intent).setup().get();
    }

    private static EditText days(SetGroupStorageDayActivity a) {
        return a.findViewById(R.id.et_storage_days);
    }
}
