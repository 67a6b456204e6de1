/*
 * Runs the privacy settings screen against a local ImServer, with alice signed in before each
 * test, and the screen destroyed and the server stopped after. Each test opens the screen through
 * open() and acts through click(), both of which idle the looper so requests and replies finish.
 * It then checks up to three layers: the switch or text on screen, the value kept in
 * AppConfigManager or on the user object, and what alice() gets back from the server. Some tests
 * change shared settings, such as the cached server config, the signed-in user or the security
 * code switch, before open(), so the screen reads them while it sets up.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import ak.im.ContactTypes;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.im.sdk.manager.SecurityCodeManager;
import ak.im.sdk.manager.UserManager;
import ak.view.AKSwitchBtn;
import app.im.utils.EventBus2;
import events.SettingOptionEvent;
import server.ImServer;
import support.AppTestSupport;

/** The privacy screen's jobs, run from its Intent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingActivityTest {

    private ImServer server;
    private ActivityController<PrivacySettingActivity> controller;
    private PrivacySettingActivity activity;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
    }

    @After
    public void tearDown() {
        // The controller is null when a test fails before open(). Otherwise the full pause, stop
        // and destroy runs, so no screen outlives its test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Idling after setup lets the screen's start-up work finish before tests read it.
     */
    private void open() {
        controller = Robolectric.buildActivity(PrivacySettingActivity.class, new Intent()).setup();
        activity = controller.get();
        AppTestSupport.idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idling after each click lets the request the click sends and its reply reach both the screen
     * and the server before the asserts.
     */
    private void click(int id) {
        view(id).performClick();
        AppTestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((AKSwitchBtn) view(id)).isChecked();
    }

    /** What the server now keeps for alice (its sign-in reply). */
    private static JsonObject alice() throws Exception {
        // Builds the login parameters by hand and calls request directly, not through the screen.
        // Tests read properties, user, privacy, lastSeen and nightLock from the reply.
        Map<String, Object> p = new HashMap<>();
        p.put("username", "alice");
        p.put("password", "alice123");
        return ConnectionManager.getInstance().request("login", p);
    }

    @Test
    public void receiptSwitchesAreStoredAndSent() throws Exception {
        open();
        // Each of the three receipt switches starts on, so one click apiece turns them all off.
        click(R.id.common_msg_recepits_toggle_btn);
        click(R.id.read_burn_msg_recepits_toggle_btn);
        click(R.id.show_recepits_toggle_btn);
        AppConfigManager config = AppConfigManager.getInstance();
        assertFalse(checked(R.id.common_msg_recepits_toggle_btn) || checked(R.id.read_burn_msg_recepits_toggle_btn)
                || checked(R.id.show_recepits_toggle_btn));
        assertFalse(config.getPrivacyRecvAndReadSwitch() || config.getPrivacyDestroySwitch() || config.getPrivacyShowSwitch());
        // The server's properties object must hold exactly these three flags, in this order, all
        // false.
        assertEquals("{\"sendRecvReadReceipts\":false,\"sendDestroyReceipts\":false,\"showReceiptsLabel\":false}",
                alice().get("properties").toString());
    }

    @Test
    public void refusedReceiptSyncTurnsTheSwitchBackWithTheReason() throws Exception {
        open();
        // Changing the stored username makes the server answer the sync with "not signed in", so
        // the refusal path runs.
        AppConfigManager.getInstance().setUsername("mallory");
        click(R.id.read_burn_msg_recepits_toggle_btn);
        // After the refusal, the switch, the local flag and the server value are all back on, and
        // the reason is toasted.
        assertTrue(checked(R.id.read_burn_msg_recepits_toggle_btn));
        assertTrue(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        assertEquals("not signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(alice().getAsJsonObject("properties").get("sendDestroyReceipts").getAsBoolean());
    }

    @Test
    public void roleThatMayNotCloseReceiptsForcesThemOn() {
        // Signing in as carol before open() makes the screen force the common receipts switch on,
        // disable it and grey its label.
        assertTrue(AppTestSupport.signIn("carol", "carol123"));
        open();
        AKSwitchBtn receipts = view(R.id.common_msg_recepits_toggle_btn);
        assertTrue(receipts.isChecked());
        assertFalse(receipts.isEnabled());
        assertEquals(activity.getColor(R.color.grey), ((TextView) view(R.id.txtMsg)).getCurrentTextColor());
    }

    @Test
    public void showPhoneSwitchSendsThePublicInfo() throws Exception {
        open();
        assertTrue(checked(R.id.show_phone_switch_btn));
        click(R.id.show_phone_switch_btn);
        assertFalse(checked(R.id.show_phone_switch_btn));
        assertFalse(UserManager.getInstance().getUserMe().isShowPhoneNumber());
        assertEquals("false", alice().getAsJsonObject("user").get("showPhoneNumber").getAsString());
    }

    @Test
    public void searchSwitchesAreSentAndFollowedLocally() throws Exception {
        open();
        // The box under the id search switch reads the open string while the switch is on and the
        // close string once it is off.
        assertEquals(activity.getString(R.string.server_open), text(R.id.search_asim_btn_me_box));
        click(R.id.search_asim_btn_me);
        click(R.id.search_phone_btn_me);
        assertFalse(checked(R.id.search_asim_btn_me) || checked(R.id.search_phone_btn_me));
        assertFalse(AppConfigManager.getInstance().getSearchAsimId() || AppConfigManager.getInstance().getSearchPhoneNum());
        assertEquals(activity.getString(R.string.server_close), text(R.id.search_asim_btn_me_box));
        // Both search options end up stored as off on the server.
        assertEquals("{\"id\":\"off\",\"phone\":\"off\"}", alice().get("privacy").toString());
    }

    @Test
    public void screenshotPenaltyOnAnOldServerIsSent() throws Exception {
        AppConfigManager config = AppConfigManager.getInstance();
        // The cached server config is read, or an empty object if absent, then given the
        // old-server generation and written back before open(), so the screen shows the screenshot
        // penalty row.
        JsonObject c = JsonParser.parseString(config.getMMKV().getString("server_config", "{}")).getAsJsonObject();
        c.addProperty("serverGeneration", ContactTypes.OLD_SERVER);
        config.getMMKV().putString("server_config", c.toString());
        open();
        assertEquals(View.VISIBLE, view(R.id.llScreenPunish).getVisibility());
        click(R.id.signalchat_screenshot_toggle_btn);
        // Turning the penalty on sets both the user flag and the server's user field.
        assertTrue(UserManager.getInstance().getUserMe().isScreenShotPunish());
        assertTrue(alice().getAsJsonObject("user").get("screenShotPunish").getAsBoolean());
    }

    @Test
    public void lastSeenChoiceIsStoredAndShown() throws Exception {
        open();
        assertEquals(activity.getString(R.string.lng_userlastseen_setting_opt1), text(R.id.txt_show_status_user));
        // The status button opens the chooser. Picking the third option stores 2 on the server and
        // shows that option's label in the row.
        click(R.id.btn_show_status_user);
        assertEquals(activity.getString(R.string.lng_userlastseen_setting_opt3), text(R.id.last_seen_opt3));
        click(R.id.last_seen_opt3);
        assertEquals(2, alice().get("lastSeen").getAsInt());
        assertEquals(activity.getString(R.string.lng_userlastseen_setting_opt3), text(R.id.txt_show_status_user));
        assertTrue(((RadioButton) view(R.id.last_seen_opt3)).isChecked());
    }

    @Test
    public void nightLockIsSavedAndShownInTheRow() throws Exception {
        open();
        assertEquals(activity.getString(R.string.lng_setting_nicklock_unl_off), text(R.id.txt_user_work_lock));
        assertEquals(View.VISIBLE, view(R.id.txt_user_night_block_hint).getVisibility());
        // Opens the night lock editor. Choosing periodic with a start and end time and saving
        // sends type 1 and the two times joined by a hyphen.
        click(R.id.btn_user_work_lock);
        ((RadioButton) view(R.id.night_lock_periodic)).setChecked(true);
        ((EditText) view(R.id.night_lock_start)).setText("21:00");
        ((EditText) view(R.id.night_lock_end)).setText("06:30");
        click(R.id.night_lock_save);
        JsonObject lock = alice().getAsJsonObject("nightLock");
        assertEquals(1, lock.get("type").getAsInt());
        assertEquals("21:00-06:30", lock.get("time").getAsString());
        assertEquals(activity.getString(R.string.lng_setting_nicklock_unl_periodic, "21:00-06:30"), text(R.id.txt_user_work_lock));
        // After saving, the hint goes away, the editor's container is hidden and its fragment is
        // removed.
        assertEquals(View.GONE, view(R.id.txt_user_night_block_hint).getVisibility());
        assertEquals(View.GONE, view(R.id.fragment_container).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /**
     * Opens the app lock menu, clicks the item at position with no view and the position also as
     * its id, and checks that the menu closed.
     */
    private void chooseLockItem(int position) {
        click(R.id.app_lock_line);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu's list is the first child of the dialog's content view.
        ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        AppTestSupport.idle();
        assertFalse(menu.isShowing());
    }

    @Test
    public void appLockMenuAppliesPatternThenClose() {
        open();
        // Item 0 sets lock mode 1, and item 1 then sets lock mode 3.
        chooseLockItem(0);
        assertEquals(1, AppConfigManager.getInstance().getLockMode());
        chooseLockItem(1);
        assertEquals(3, AppConfigManager.getInstance().getLockMode());
    }

    @Test
    public void blockListShowsTheBlockedUsers() {
        open();
        click(R.id.btn_block);
        ListView list = view(R.id.block_list);
        // The list's adapter holds exactly one item, the string dave.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("dave", list.getAdapter().getItem(0));
    }

    @Test
    public void securityCodeRowOpensItsFragmentAndTurningItOffClosesIt() {
        // The security code switch must be on before open() for its row to be shown.
        SecurityCodeManager.getInstance().setUserSecurityCodeSwitch(true);
        open();
        assertEquals(View.VISIBLE, view(R.id.layout_security_code).getVisibility());
        click(R.id.layout_security_code);
        assertTrue(checked(R.id.security_code_switch));
        // Turning the switch off in the fragment hides the row and the container and removes the
        // fragment.
        click(R.id.security_code_switch);
        assertEquals(View.GONE, view(R.id.layout_security_code).getVisibility());
        assertEquals(View.GONE, view(R.id.fragment_container).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void serverOptionsSetSwitchesSilentlyAndTitleFollowsSecurity() throws Exception {
        open();
        // Option numbers 1 to 7 map to these switches in order. Only option 7, the screenshot
        // switch, is sent as on.
        int[] ids = {R.id.common_msg_recepits_toggle_btn, R.id.read_burn_msg_recepits_toggle_btn, R.id.show_phone_switch_btn,
                R.id.show_recepits_toggle_btn, R.id.search_asim_btn_me, R.id.search_phone_btn_me, R.id.signalchat_screenshot_toggle_btn};
        for (int i = 0; i < ids.length; i++) {
            EventBus2.sendEvent(new SettingOptionEvent(i + 1, i == 6));
        }
        AppTestSupport.idle();
        for (int i = 0; i < ids.length; i++) {
            // Each switch takes its option's value, and the message names the failing option.
            assertEquals("option " + (i + 1), i == 6, checked(ids[i]));
        }
        // The server still holds its earlier values (search on, receipts on, penalty off), so
        // these events changed only the switches and sent nothing.
        JsonObject me = alice();
        assertEquals("{\"id\":\"on\",\"phone\":\"on\"}", me.get("privacy").toString());
        assertTrue(me.getAsJsonObject("properties").get("sendRecvReadReceipts").getAsBoolean());
        assertFalse(me.getAsJsonObject("user").get("screenShotPunish").getAsBoolean());

        View head = view(R.id.main_head);
        // The title bar starts with the unsecured colour.
        assertEquals(activity.getColor(R.color.unsec_title_unpress), ((ColorDrawable) head.getBackground()).getColor());
        // Saves the current mode so the finally block can put it back, and later tests on the
        // shared manager see the original mode.
        String mode = AKeyManager.getInstance().getSecMode();
        try {
            AKeyManager.getInstance().setSecMode("running_switch_on");
            // The theme-changed broadcast, limited to the app's package, makes the screen repaint
            // the title with the secured colour.
            activity.sendBroadcast(new Intent(ContactTypes.ACTION_THEME_CHANGED).setPackage(activity.getPackageName()));
            AppTestSupport.idle();
            assertEquals(activity.getColor(R.color.sec_title_unpress), ((ColorDrawable) head.getBackground()).getColor());
        } finally {
            AKeyManager.getInstance().setSecMode(mode);
        }
    }
}
