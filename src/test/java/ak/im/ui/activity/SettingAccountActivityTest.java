/*
 * Checks the account settings screen against a local ImServer, with alice signed in and a 30-day
 * password save period set before the screen is built, so the first draw reads those values. Tests
 * cover the displayed rows and their redraws on resume, on UserInfoEvent and on a new sign-in.
 * They also cover which screen each row starts, which guards stop a row, and the round trip
 * through the id and email edit screens. The controller and activity fields are shared so that
 * helpers can pause, resume and read the same screen. The test object itself can register on
 * EventBus to capture the events the screen posts.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.CancellationSettingActivity;
import events.UserInfoChangedEvent;
import events.UpdateAkeyIdEvent;
import events.UserInfoEvent;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingAccountActivityTest {

    private ImServer server;
    /**
     * Kept so tests and returnFrom can drive the screen's lifecycle, not just read it.
     */
    private ActivityController<SettingAccountActivity> c;
    private SettingAccountActivity a;
    /**
     * These hold the last events caught by the subscriber methods. They stay null unless a test
     * registers this object.
     */
    private UpdateAkeyIdEvent idEvent;
    private UserInfoChangedEvent userEvent;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        AppConfigManager.getInstance().setPwdSaveValidDate(30);
        c = Robolectric.buildActivity(SettingAccountActivity.class, new Intent()).setup();
        a = c.get();
    }

    @After
    public void tearDown() {
        // Pairs with the registration in newIdAndEmailComeBackFromTheirScreens, so the default bus
        // does not keep this test object after the test.
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /**
     * Records the last id-change event for the id round-trip asserts.
     */
    @Subscribe
    public void on(UpdateAkeyIdEvent e) {
        idEvent = e;
    }

    @Subscribe
    public void on(UserInfoChangedEvent e) {
        userEvent = e;
    }

    @Test
    public void showsTheAccountAndRedrawsOnResumeAndOnUserInfoEvent() {
        // The first draw shows the values loaded at sign-in and the 30-day label set in setUp.
        assertEquals("alice01", text(R.id.tv_asim_id));
        assertEquals("+86 138****0001", text(R.id.tv_phone));
        assertEquals("alice@example.com", text(R.id.tv_email));
        assertEquals(a.getString(R.string.save_30), text(R.id.tv_pwd_valid_date_value));

        UserManager.getInstance().getUserMe().setEmailAddress("new@example.com");
        AppConfigManager.getInstance().setPwdSaveValidDate(-1);
        // A pause/resume cycle alone picks up the changed email and the -1 period, which shows as
        // the forever label.
        c.pause().resume();
        assertEquals("new@example.com", text(R.id.tv_email));
        assertEquals(a.getString(R.string.forever), text(R.id.tv_pwd_valid_date_value));

        // Each UserInfoEvent redraws the password row. 7 gives the 7-day label, 0 the never-save
        // label, and 14, which has no label, leaves the row empty.
        int[] days = {7, 0, 14};
        String[] labels = {a.getString(R.string.save_7), a.getString(R.string.never_save), ""};
        for (int i = 0; i < days.length; i++) {
            AppConfigManager.getInstance().setPwdSaveValidDate(days[i]);
            EventBus.getDefault().post(new UserInfoEvent());
            assertEquals(labels[i], text(R.id.tv_pwd_valid_date_value));
        }

        // a new sign-in redraws the open screen with the new user
        assertTrue(AppTestSupport.signIn("bob", "bob123"));
        assertEquals("bob01", text(R.id.tv_asim_id));
        assertEquals("bob@example.com", text(R.id.tv_email));
    }

    @Test
    public void rowsOpenTheirScreensBehindTheGuards() {
        // The shadow queues started activities in order, so each read below matches the click just
        // made.
        ShadowActivity s = shadowOf(a);
        int[] rows = {R.id.phone_layout, R.id.pwd_valid_date_layout, R.id.deactivate_layout, R.id.modify_pwd_layout};
        Class<?>[] screens = {ModifyPhoneActivity.class, PwdValidDateActivity.class,
                AutoDeactivateAccountSettingActivity.class, ModifyPasswordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // Each of these four rows starts its screen with a plain start, not a start for
            // result.
            assertEquals(screens[i].getName(), s.getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.modify_asim_id_layout).performClick();
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        // Joining the class name and the request code into one string checks both in a single
        // assert: the id screen uses 52 and the email screen 26.
        assertEquals(ModifyAsimIdActivity.class.getName() + 52, r.intent.getComponent().getClassName() + r.requestCode);
        // Both edit screens receive the current user's JID as the user_jid extra.
        assertEquals(UserManager.getInstance().getUserMe().getJID(), r.intent.getStringExtra("user_jid"));
        a.findViewById(R.id.email_layout).performClick();
        r = s.getNextStartedActivityForResult();
        assertEquals(ModifyUserInfoActivity.class.getName() + 26, r.intent.getComponent().getClassName() + r.requestCode);
        assertEquals(UserManager.getInstance().getUserMe().getJID(), r.intent.getStringExtra("user_jid"));
        // With self-destruction support turned off in the cached server config, the deactivate row
        // starts CancellationSettingActivity instead of the auto-deactivate screen.
        AppConfigManager.getInstance().getMMKV().putString("server_config", "{\"supportAccountSelfDestruction\":false}");
        a.findViewById(R.id.deactivate_layout).performClick();
        assertEquals(CancellationSettingActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        // Clearing the queue lets the later null check prove that no guarded click started
        // anything.
        s.clearNextStartedActivities();

        // forbidden comes first (no dialog even in server-off mode); SMS off stops only the phone
        // row before the server-off dialog
        AppConfigManager.getInstance().setOffServerModel(true);
        int[] guarded = {R.id.phone_layout, R.id.modify_asim_id_layout, R.id.email_layout};
        String[] configs = {"{\"forbiddenModifyBasicInfo\":true}", "{\"supportSmsService\":false}", "{}"};
        // Running totals of shown dialogs. Forbidden adds 0 for the three rows. With SMS off, the
        // phone row stops silently and the other two add 2. The empty config lets all three open
        // the server-off dialog, so the total is 2 + 3 = 5.
        int[] dialogs = {0, 2, 5};
        for (int i = 0; i < configs.length; i++) {
            AppConfigManager.getInstance().getMMKV().putString("server_config", configs[i]);
            for (int id : guarded) {
                a.findViewById(id).performClick();
            }
            assertEquals(dialogs[i], ShadowDialog.getShownDialogs().size());
        }
        assertNull(s.getNextStartedActivity());
        assertTrue(AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.uc_server_off_not_allowed)));

        // The title back button finishes the screen.
        a.findViewById(R.id.tv_title_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newIdAndEmailComeBackFromTheirScreens() {
        // Registering here makes the subscriber methods capture what the screen posts after each
        // change.
        EventBus.getDefault().register(this);
        a.findViewById(R.id.modify_asim_id_layout).performClick();
        // alice02 is accepted: the user object, the row, the tagged event and the success toast
        // all follow.
        returnFrom(ModifyAsimIdActivity.class, "alice02");
        assertEquals("alice02", UserManager.getInstance().getUserMe().getAkeyId());
        assertEquals("alice02", text(R.id.tv_asim_id));
        assertEquals("update.akeyid", idEvent.getTag());
        assertEquals(a.getString(R.string.set_asimid_ok), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.email_layout).performClick();
        returnFrom(ModifyUserInfoActivity.class, "alice@new.example.com");
        assertEquals("alice@new.example.com", text(R.id.tv_email));
        // The email change posts a UserInfoChangedEvent of type 24 that carries the updated user.
        assertEquals(24, userEvent.getType());
        assertEquals("alice@new.example.com", userEvent.getUser().getEmailAddress());

        // A fresh sign-in shows both values were stored on the server.
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        assertEquals("alice02", UserManager.getInstance().getUserMe().getAkeyId());
        assertEquals("alice@new.example.com", UserManager.getInstance().getUserMe().getEmailAddress());
    }

    @Test
    public void takenIdBadEmailAndBackingOutKeepTheOldValues() {
        a.findViewById(R.id.modify_asim_id_layout).performClick();
        // bob01 belongs to another user, so the server's refusal is toasted and the row keeps
        // alice01.
        returnFrom(ModifyAsimIdActivity.class, "bob01");
        assertEquals("the id is taken", ShadowToast.getTextOfLatestToast());
        assertEquals("alice01", text(R.id.tv_asim_id));

        a.findViewById(R.id.email_layout).performClick();
        // The server's bad-email reply is toasted, and the row keeps the old address.
        returnFrom(ModifyUserInfoActivity.class, "alice.example.com");
        assertEquals("bad email alice.example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.com", text(R.id.tv_email));

        // backing out without data changes nothing
        a.findViewById(R.id.email_layout).performClick();
        // Delivers RESULT_CANCELED with a null data intent for the pending email request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("alice@example.com", UserManager.getInstance().getUserMe().getEmailAddress());
    }

    /**
     * Plays out a child edit screen by hand. It takes the pending start-for-result intent, builds
     * the child screen from it, types the input and presses OK, then hands the child's result back
     * to the account screen.
     */
    private void returnFrom(Class<? extends Activity> screen, String input) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Pausing first gives the account screen the same pause then resume it gets when a child
        // screen covers it.
        c.pause();
        Activity m = Robolectric.buildActivity(screen, started.intent).setup().get();
        ((EditText) m.findViewById(R.id.et_single_input)).setText(input);
        m.findViewById(R.id.btn_input_ok).performClick();
        // Idling lets the child's OK handling finish so its result code and data are set before
        // they are read.
        AppTestSupport.idle();
        // The result goes back under the same request intent, so the account screen sees the
        // request code it used.
        shadowOf(a).receiveResult(started.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        c.resume();
        // Idling after resume lets the work started by the result, such as the update request and
        // the redraw, finish before the asserts.
        AppTestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
