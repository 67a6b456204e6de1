/*
 * Drives the security settings screen under Robolectric against the server that AppTestSupport
 * starts, checking that each switch, row and menu both changes what is shown and reaches the
 * server. Each test signs in during setUp, opens the activity through open(), and acts through
 * helpers that click or toggle and then idle() so posted and background work finishes. Results are
 * read back by logging in again through account() or from the shared AppConfigManager and
 * UserManager singletons. The system properties in PROPS steer flavor, devices, safety card and
 * scan timing; tearDown clears them, stops the server and fails the test if any RxJava error
 * reached the plugin handler.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import ak.im.R;
import ak.im.module.AKey;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.YouthModeManager;
import ak.view.AKeyPGDialog;
import events.SecModeSwitchHideResetEvent;
import io.reactivex.plugins.RxJavaPlugins;
import server.ImServer;
import support.AppTestSupport;
import static support.AppTestSupport.idle;

/** The security settings screen's jobs, run from its Intent against the stand-in server and devices. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingActivityTest {
    /**
     * Every system property a test may set; tearDown clears each one so a flavor, device list or
     * scan time set by one test does not carry into the next.
     */
    private static final String[] PROPS = {"ak.flavor", "ak.devices", "ak.safetycard", "ak.bt.scanMillis"};
    private ImServer server;
    private ActivityController<SecuritySettingActivity> controller;
    private SecuritySettingActivity a;
    /**
     * Counts SecModeSwitchHideResetEvent posts received while this object is registered on the
     * default EventBus; only the hide-switch failure test registers it.
     */
    private int hideResets;
    /**
     * Collects errors RxJava could not hand to a subscriber; setUp installs the collector and
     * tearDown asserts it is empty, so an unhandled stream error fails the test that raised it.
     */
    private final List<Throwable> rxErrors = new ArrayList<>();

    @Before
    public void setUp() {
        // Installed before the server starts and before sign-in, so errors from those steps are
        // collected too.
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle before the server stops; controller
        // stays null if open() never ran.
        if (controller != null) controller.pause().stop().destroy();
        for (String p : PROPS) System.clearProperty(p);
        // Runs for every test, including those that never registered this object.
        EventBus.getDefault().unregister(this);
        if (server != null) server.stop();
        // The handler is reset before the check, so a failing assertion does not leave the
        // collector installed for later tests; the assertion message lists the collected errors.
        RxJavaPlugins.reset();
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /**
     * Receives the event the screen posts when it puts the hide switch back after a failed upload.
     */
    @Subscribe
    public void onHideReset(SecModeSwitchHideResetEvent e) {
        hideResets++;
    }

    private void open() {
        // Builds the screen from an empty Intent and runs create, start and resume; idle() then
        // lets work queued during startup finish before any assertion.
        controller = Robolectric.buildActivity(SecuritySettingActivity.class, new Intent()).setup();
        a = controller.get();
        idle();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private int vis(int id) {
        return v(id).getVisibility();
    }

    private void click(View view) {
        // Clicking runs the listener, and the idle() after it runs whatever the listener
        // scheduled.
        view.performClick();
        idle();
    }

    private boolean on(int id) {
        return ((CompoundButton) v(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private static JsonObject user() throws Exception {
        // Reads the account's stored state by logging in again over the connection and taking the
        // user object from the response, rather than from the local user.
        return account().getAsJsonObject("user");
    }

    private static AppConfigManager cfg() {
        return AppConfigManager.getInstance();
    }

    private static ak.im.module.User me() {
        return UserManager.getInstance().getUserMe();
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private static boolean sec(String key) throws Exception {
        // Takes one boolean from the security section of a fresh login response; a key absent from
        // the response makes get return null and getAsBoolean throw.
        return account().getAsJsonObject("security").get(key).getAsBoolean();
    }

    private void toggle(int id) {
        ((CompoundButton) v(id)).toggle();
        // The flip goes through toggle(), which fires the switch's change listener as a user tap
        // would; idling afterwards lets any upload and rollback finish.
        idle();
    }

    private String s(int res, Object... args) {
        return a.getString(res, args);
    }

    private void assertToast(int res) {
        // ShadowToast reports only the latest toast, so an earlier toast in the same test is not
        // checked here.
        assertEquals(s(res), ShadowToast.getTextOfLatestToast());
    }

    private void dialogOk() {
        // Presses the positive button of whichever dialog was shown last, then idles through
        // click().
        click(ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive));
    }

    private static JsonObject call(String op, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        // Pairs alternating arguments into the parameter map, so call("login", "username", u,
        // "password", p) sends {username=u, password=p}; an odd count throws
        // ArrayIndexOutOfBoundsException on the unpaired key.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        return ConnectionManager.getInstance().request(op, p);
    }

    private static JsonObject account() throws Exception {
        // Logs in again with the test account's credentials and returns the whole response, which
        // the tests use as a read of the server's current state.
        return call("login", "username", "alice", "password", "alice123");
    }

    private static void bindSoftwareKey(boolean passcode) throws Exception {
        // Sets the server-side binding to the software key and, when asked, turns on a passcode of
        // 123456; the sign-in afterwards lets the local user pick up the new binding before a
        // screen opens.
        call("security_config", "key", "bindingID", "value", "akey.sw_SW0001");
        if (passcode) call("passcode_set", "open", true, "passcode", "123456");
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
    }

    /** Runs the screen started for a result: types input, OK, hands the result back. */
    private ShadowActivity.IntentForResult answer(Class<? extends Activity> screen, String input) {
        // Takes the most recent activity started for a result and checks it is the expected screen
        // before running it.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        // The child screen runs from the same Intent the settings screen sent, so it reads the
        // extras that screen put on it.
        Activity child = Robolectric.buildActivity(screen, r.intent).setup().get();
        ((EditText) child.findViewById(R.id.et_single_input)).setText(input);
        child.findViewById(R.id.btn_input_ok).performClick();
        idle();
        // Hands the child's result code and data back to the settings screen as its activity
        // result, then idles for the work that result starts.
        shadowOf(a).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        return r;
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private String nextScreen() {
        // Keeps only the last segment of the started screen's class name, so
        // a.b.ModifyPasswordActivity becomes ModifyPasswordActivity; when nothing was started
        // next() returns null and this throws.
        return next().getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private int keyRow(ListView list, String type) {
        // Returns the first adapter position whose key has the given type; throwing instead of
        // returning -1 makes a missing row fail with a readable message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AKey) list.getAdapter().getItem(i)).getType().equals(type)) return i;
        }
        throw new AssertionError("no " + type + " row");
    }

    private void clickKey(String type) {
        ListView list = v(R.id.device_list);
        int i = keyRow(list, type);
        // The row view is built from the adapter so the click carries a real row; the position is
        // also passed as the item id.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        idle();
    }

    private void assertGuard(String bindingID, int toast) {
        // Each call closes the previous screen and opens a fresh one after setting the binding on
        // the local user, so the new binding is in place before the screen starts.
        if (controller != null) controller.pause().stop().destroy();
        me().setBindingID(bindingID);
        open();
        // Turning the passcode switch on must only toast, flip the switch back off and start no
        // screen.
        toggle(R.id.sec_mode_passcode_btn);
        assertToast(toast);
        assertFalse(on(R.id.sec_mode_passcode_btn));
        assertNull(next());
    }

    @Test
    public void passcodeGuardsToastAndPutTheSwitchBack() {
        // Three guard cases in order: no binding, a USB key binding, and a software key binding
        // with the device property cleared, each expecting its own toast.
        assertGuard("", R.string.no_binding_for_passcode);
        assertGuard("akey.usb_U9", R.string.none_of_your_akey_for_passcode);
        // Cleared before the third case and left so until tearDown; with it cleared the bound
        // software key is expected to count as detached.
        System.setProperty("ak.devices", "");
        assertGuard("akey.sw_SW0001", R.string.akey_detached);
    }

    @Test
    public void passcodeTurnsOnThroughThePasscodeScreen() throws Exception {
        // Bound without a passcode, so turning the switch on must go through the passcode screen
        // in its open mode.
        bindSoftwareKey(false);
        open();
        toggle(R.id.sec_mode_passcode_btn);
        ShadowActivity.IntentForResult r = answer(PasscodeActivity.class, "654321");
        // Request code 41 and the open extra mark the turning-on path; the turning-off test below
        // expects 40.
        assertEquals(41, r.requestCode);
        assertEquals("open", r.intent.getStringExtra("open_passcode"));
        assertToast(R.string.modify_success);
        assertTrue(on(R.id.sec_mode_passcode_btn));
        assertTrue(user().get("passcodeSwitch").getAsBoolean());
    }

    @Test
    public void passcodeTurnsOffByVerifyingThenUnbinding() throws Exception {
        // Bound with passcode 123456 already set, so toggling the switch asks for that passcode
        // before anything changes.
        bindSoftwareKey(true);
        open();
        toggle(R.id.sec_mode_passcode_btn);
        assertEquals(40, answer(PasscodeActivity.class, "123456").requestCode);
        // Confirming the dialog shown after the passcode check unbinds the key, clearing the
        // binding locally and on the server and turning the passcode switch off.
        dialogOk();
        assertFalse(on(R.id.sec_mode_passcode_btn));
        assertEquals("", me().getBindingID());
        assertEquals("", user().get("bindingID").getAsString());
        assertFalse(user().get("passcodeSwitch").getAsBoolean());
    }

    @Test
    public void autoCloseAndHideSwitchesUploadAndSave() throws Exception {
        open();
        toggle(R.id.sec_mode_auto_close_bt);
        toggle(R.id.sec_mode_switch_hide_tbn);
        // Both switches are read back from a fresh login to show they were uploaded, then from the
        // local store to show they were saved there as well.
        JsonObject sec = account().getAsJsonObject("security");
        assertTrue(sec.get("securityModeAutoClose").getAsBoolean());
        assertTrue(sec.get("secModeSwitchHidden").getAsBoolean());
        com.tencent.mmkv.MMKV saved = cfg().getMMKV();
        assertTrue(saved.getBoolean("securityModeAutoClose", false) && saved.getBoolean("secModeSwitchHidden", false));
    }

    @Test
    public void hideSwitchUploadFailurePutsItBack() {
        open();
        // Registered only after open(), so events fired during startup are not counted.
        EventBus.getDefault().register(this);
        // Stopping the server makes the upload fail; nulling the field keeps tearDown from
        // stopping it a second time.
        server.stop();
        server = null;
        toggle(R.id.sec_mode_switch_hide_tbn);
        assertToast(R.string.net_err_op_failed);
        assertFalse(on(R.id.sec_mode_switch_hide_tbn));
        // The failed upload must both roll the switch back and post the reset event once.
        assertEquals(1, hideResets);
    }

    @Test
    public void abkeyScanSwitchScansThenClosesTheABKey() throws Exception {
        // A 200 ms scan is short enough for idle() to let it run to its end.
        System.setProperty("ak.bt.scanMillis", "200");
        open();
        View progress = v(R.id.abkey_scan_progress);
        cfg().setScanABKey(true); // the setting is on, but no scan runs
        // A pause and resume with the setting already on must start no scan; only the switch does.
        controller.pause().resume();
        assertEquals(View.GONE, progress.getVisibility());
        ((CompoundButton) v(R.id.abkey_scan_switch)).toggle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(((AnimationDrawable) progress.getBackground()).isRunning());
        // Idling lets the scan finish; the progress is then hidden and the setting is on the
        // server.
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(sec("autoScanABKey"));
        // While scanning is on, the Bluetooth key row opens its settings screen with that key's id
        // in the abkey_key extra.
        clickKey("akey.bt");
        Intent settings = next();
        assertEquals(ABKeySettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("akey.bt_AB0001", settings.getStringExtra("abkey_key"));

        // Turning the switch off must save false, stop any scan and hide the found-device list;
        // the Bluetooth row then only toasts the hint to turn scanning on.
        toggle(R.id.abkey_scan_switch);
        assertFalse(sec("autoScanABKey"));
        assertFalse(cfg().isScanning());
        assertEquals(View.GONE, vis(R.id.abkey_device_list));
        clickKey("akey.bt");
        assertToast(R.string.abkey_hint_open_scan_switch);
    }

    @Test
    public void youthModeSwitchOpensAndClosesOnTheServer() throws Exception {
        open();
        // Turning youth mode on shows the opened toast, restricts features locally and sets the
        // flag on the server.
        toggle(R.id.youth_mode_switch);
        assertToast(R.string.security_youth_mode_opened);
        assertTrue(YouthModeManager.isFeatureRestricted());
        assertTrue(account().get("youthMode").getAsBoolean());
        // each sign-in brings its account's youth mode back
        assertTrue(AppTestSupport.signIn("bob", "bob123"));
        // A pause and resume makes the screen read the switch again after the account change.
        controller.pause().resume();
        assertFalse(on(R.id.youth_mode_switch) || YouthModeManager.isFeatureRestricted());
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        controller.pause().resume();
        assertTrue(on(R.id.youth_mode_switch) && YouthModeManager.isFeatureRestricted());
        toggle(R.id.youth_mode_switch);
        assertToast(R.string.security_youth_mode_closed);
        assertFalse(on(R.id.youth_mode_switch));
        assertFalse(account().get("youthMode").getAsBoolean());
    }

    private ListView lockMenu() {
        // Opens the lock-mode dialog from its row and returns the list that is the first child of
        // the dialog's content frame.
        click(v(R.id.app_lock_line));
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void pick(ListView menu, int i) {
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        idle();
    }

    @Test
    public void appLockMenuAppliesPatternAndClose() {
        cfg().getMMKV().putString("server", "");
        // Mode 3 is expected to show as closed and mode 1 as pattern, going by the label checks in
        // these tests.
        cfg().setLockMode(3);
        open();
        assertEquals(s(R.string.app_lock_close), text(R.id.app_lock_mode_now_text));
        ListView menu = lockMenu();
        assertEquals(3, menu.getAdapter().getCount());
        // Entry 0 sets mode 1.
        pick(menu, 0);
        assertEquals(1, cfg().getLockMode());
        // The local mode is overwritten with 3, so the sign-in that brings back 1 shows the choice
        // reached the server.
        cfg().setLockMode(3);
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        assertEquals(1, cfg().getLockMode());
        cfg().getMMKV().putString("server", "");
        controller.pause().resume();
        assertEquals(s(R.string.app_lock_pattern), text(R.id.app_lock_mode_now_text));
        // Entry 2 leaves the mode at 1, and entry 1 then sets 3.
        pick(lockMenu(), 2);
        assertEquals(1, cfg().getLockMode());
        pick(lockMenu(), 1);
        assertEquals(3, cfg().getLockMode());
    }

    @Test
    public void appLockUploadFailureShowsTheErrorAndKeepsTheMode() {
        cfg().getMMKV().putString("server", "");
        cfg().setLockMode(3);
        open();
        // With the server stopped the upload fails, and both the stored mode and its label must
        // stay as they were.
        server.stop();
        server = null;
        pick(lockMenu(), 0);
        assertToast(R.string.net_err_op_failed);
        assertEquals(3, cfg().getLockMode());
        assertEquals(s(R.string.app_lock_close), text(R.id.app_lock_mode_now_text));
    }

    @Test
    public void akeyListBindsAndUnbindsTheKey() throws Exception {
        open();
        v(R.id.device_list).setVisibility(View.GONE); // as an earlier refresh with no keys left it
        // Resuming with keys present must show the list again.
        controller.pause().resume();
        assertEquals(View.VISIBLE, vis(R.id.device_list));
        // With scanning off, the Bluetooth row only toasts, while the software key row asks for
        // confirmation before binding.
        clickKey("akey.bt");
        assertToast(R.string.abkey_hint_open_scan_switch);
        clickKey("akey.sw");
        dialogOk();
        assertEquals("akey.sw_SW0001", user().get("bindingID").getAsString());
        ListView list = v(R.id.device_list);
        // The bound row shows the key's serial through the akey_sn format string.
        View row = list.getAdapter().getView(keyRow(list, "akey.sw"), null, list);
        assertEquals(s(R.string.akey_sn, "SW0001"), ((TextView) row.findViewById(R.id.device_sn_txt)).getText().toString());
        // Clicking the bound row again asks to unbind; confirming clears the binding on the server
        // and locally.
        clickKey("akey.sw");
        dialogOk();
        assertEquals("", user().get("bindingID").getAsString());
        assertEquals("", me().getBindingID());
    }

    @Test
    public void safetyCardBindsAndUnbindsInFlavorWxt() {
        // Set before open() so the screen is built with this flavor.
        System.setProperty("ak.flavor", "wxt");
        open();
        TextView sn = v(R.id.tv_asc_sn);
        assertEquals(s(R.string.asck_unbind), sn.getText().toString());
        click(v(R.id.layout_ascKey));
        dialogOk();
        assertEquals("akey.sc_SC0001", me().getBindingID());
        assertEquals(s(R.string.asck_open), sn.getText().toString());
        // The binding survives a fresh sign-in, showing it was stored on the server.
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        assertEquals("akey.sc_SC0001", me().getBindingID());
        // With a different card inserted the row asks for the bound card; putting the bound card
        // back lets the row unbind it.
        device.SafetyCardReader.insert("SC0002");
        idle();
        assertEquals(s(R.string.asck_insert_safetycard), sn.getText().toString());
        device.SafetyCardReader.insert("SC0001");
        idle();
        click(v(R.id.layout_ascKey));
        dialogOk();
        assertEquals("", me().getBindingID());
        assertEquals(s(R.string.asck_unbind), sn.getText().toString());
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        assertEquals("", me().getBindingID());
        // Removing the card hides the whole row.
        device.SafetyCardReader.remove();
        idle();
        assertEquals(View.GONE, vis(R.id.layout_ascKey));
    }

    @Test
    public void securityPhoneBindsThenAsksForTheUnbindSmsCode() {
        assertTrue(AppTestSupport.signIn("bob", "bob123")); // no security phone on the server
        open();
        click(v(R.id.binding_phone_layout));
        // A malformed number is refused, its error text is toasted as it came, and the phone stays
        // unbound.
        answer(BindIngPhoneActivity.class, "12ab");
        assertEquals("bad value for securityPhone: 12ab", ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.not_bind), text(R.id.phonenumber_text));
        click(v(R.id.binding_phone_layout));
        // A valid number goes through request code 44 and shows at once; the sign-in after it
        // shows the number was saved on the server.
        assertEquals(44, answer(BindIngPhoneActivity.class, "+8613900000009").requestCode);
        assertEquals("+8613900000009", text(R.id.phonenumber_text));
        assertTrue(AppTestSupport.signIn("bob", "bob123"));
        assertEquals("+8613900000009", me().getSecurityPhone());
        // With a phone bound, the row asks to confirm sending an SMS code and then opens the
        // unbind screen carrying the request id that came back.
        click(v(R.id.binding_phone_layout));
        dialogOk();
        assertToast(R.string.sms_verification_code_send_success);
        Intent unbind = next();
        assertEquals(UnBindIngPhoneActivity.class.getName(), unbind.getComponent().getClassName());
        assertEquals("req-1", unbind.getStringExtra("unbind_getsms_reqId"));
    }

    @Test
    public void smsCodeFailureToasts() {
        open();
        // With the server down, sending the SMS code fails with the retry toast and no unbind
        // screen starts.
        server.stop();
        server = null;
        click(v(R.id.binding_phone_layout));
        dialogOk();
        assertToast(R.string.server_excp_sms_send_fail_retry_later);
        assertNull(next());
    }

    @Test
    public void nightLockAndSecurityCodeFragments() throws Exception {
        open();
        // In off-server mode, saving the night lock must leave no progress dialog showing.
        cfg().setOffServerModel(true);
        click(v(R.id.btn_user_work_lock));
        click(v(R.id.night_lock_save));
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AKeyPGDialog && d.isShowing());
        // Back online, the night lock fragment opens in the shared container, and saving a
        // periodic 23:00 to 06:00 lock closes it and stores type 1 on the server.
        cfg().setOffServerModel(false);
        click(v(R.id.btn_user_work_lock));
        View container = v(R.id.fragment_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        click(v(R.id.night_lock_periodic));
        ((EditText) v(R.id.night_lock_start)).setText("23:00");
        ((EditText) v(R.id.night_lock_end)).setText("06:00");
        click(v(R.id.night_lock_save));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, account().getAsJsonObject("nightLock").get("type").getAsInt());
        assertEquals(View.GONE, vis(R.id.txt_user_night_block_hint));

        // Turning the security code switch on through its manager shows the row, whose fragment
        // opens and closes in the same container.
        ak.im.sdk.manager.SecurityCodeManager.getInstance().setUserSecurityCodeSwitch(true);
        idle();
        assertEquals(View.VISIBLE, vis(R.id.layout_security_code));
        click(v(R.id.layout_security_code));
        assertEquals(View.VISIBLE, container.getVisibility());
        click(v(R.id.security_code_close));
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void rowsOpenTheirScreensAndResetFollowsTheBinding() throws Exception {
        open();
        // Each row must start its own screen, matched by the short class name.
        click(v(R.id.cancellation));
        assertEquals("AutoDeactivateAccountSettingActivity", nextScreen());
        click(v(R.id.ui_axt_calculator));
        assertEquals("ModifyPwdCalculator", nextScreen());
        click(v(R.id.tv_pwd_valid_date));
        assertEquals("PwdValidDateActivity", nextScreen());
        click(v(R.id.tv_modify_pwd));
        assertEquals("ModifyPasswordActivity", nextScreen());
        TextView reset = v(R.id.reset_akey_and_password);
        // Without a key binding the reset row is grey and clicking it only shows a tip dialog.
        assertEquals(a.getResources().getColor(R.color.lightgray), reset.getCurrentTextColor());
        click(reset);
        assertEquals(s(R.string.setting_lock_phone_dialog),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_tip)).getText().toString());
        // The first screen is destroyed here; open() then replaces controller, so tearDown closes
        // only the second one.
        controller.pause().stop().destroy();

        // With a software key and passcode bound, the reset row turns dark and opens the reset
        // screen.
        bindSoftwareKey(true);
        open();
        reset = v(R.id.reset_akey_and_password);
        assertEquals(a.getResources().getColor(R.color.black_33), reset.getCurrentTextColor());
        click(reset);
        assertEquals("ResetAKeyAndPasswordActivity", nextScreen());
    }

    @Test
    public void eventsRefreshTheScreen() throws Exception {
        open();
        // The option event changes the hide switch on screen only; the server value stays false.
        post(new events.SecurityOptionEvent(1, true));
        idle();
        assertTrue(on(R.id.sec_mode_switch_hide_tbn));
        assertFalse(sec("secModeSwitchHidden"));
        cfg().setLockMode(1);
        // After the failed-upload event the screen toasts and shows the stored mode, here 1, as
        // pattern.
        post(new events.LockModeUploadFailedEvent());
        assertToast(R.string.net_err_op_failed);
        assertEquals(s(R.string.app_lock_pattern), text(R.id.app_lock_mode_now_text));
        // Hidden by hand so the plain mode event has to make it visible again.
        v(R.id.reset_akey_and_password).setVisibility(View.GONE);
        post(new events.PlainModeChangedEvent());
        assertEquals(View.VISIBLE, vis(R.id.reset_akey_and_password));
        me().setSecurityPhone("");
        post(new events.SecurityPhoneChangedEvent());
        assertEquals(s(R.string.not_bind), text(R.id.phonenumber_text));
        // blockingFirst waits for the first result of setting the night clock; the hint must stay
        // hidden afterwards.
        UserManager.getInstance().setUserNightClock(true, "21:00-05:00", "").blockingFirst();
        idle();
        assertEquals(View.GONE, vis(R.id.txt_user_night_block_hint));
    }
}
