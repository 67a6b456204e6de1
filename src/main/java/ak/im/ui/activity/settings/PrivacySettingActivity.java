/*
 * Shows and edits the signed-in user's privacy settings: read and burn receipts, phone visibility
 * and search, ID search, screenshot penalty, last-seen, night lock, app lock, block list and
 * security code. Each switch is first filled from AppConfigManager, UserManager or the user's role
 * with listeners suppressed, then a listener pushes changes to the server through a background
 * thread, AsyncTask, PrivacySwitchTask or an Rx call. Failures restore the switch, and EventBus
 * events from elsewhere refresh the rows, so the screen follows server-side changes. Sub-screens
 * are fragments placed in one shared container; a fragment field is non-null only while it is
 * shown, and closeFragment clears it.
 */
package ak.im.ui.activity.settings;

import ak.event.DefineXmppErrorEvent;
import ak.im.ContactTypes;
import ak.im.R;
import ak.im.module.AKStrException;
import ak.im.module.AppAction;
import ak.im.module.BlockData;
import ak.im.module.NightLockData;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.PrivacyManagers;
import ak.im.sdk.manager.SecurityCodeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.MenuItemAdapter;
import im.ui.view.MenuDialog;
import app.im.utils.AkeyChatUtils;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import task.PrivacySwitchTask;

import events.AkeyIdEvent;
import events.BlockUsersChangedEvent;
import events.FaceIdChangedEvent;
import events.LastSeenEvent;
import events.NightLockChangedEvent;
import events.PhoneVisibilityEvent;
import events.RoleChangedEvent;
import events.SearchPhoneEvent;
import events.SecurityCodeSwitchEvent;
import events.SettingOptionEvent;
import events.SettingsEvent;
import events.ToastEvents;
import events.UpdateAkeyIdEvent;
import events.UserInfoEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fragment.BlockListFragment;
import fragment.LastSeenFragment;
import fragment.NightLockFragment;
import fragment.SecurityCodeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import contract.SecuritySettingHost;

import common.TimeRangeUtils;
import config.OneKeyLoginConfig;

/**
 * Also serves as the SecuritySettingHost host for the sub-screen fragments, which call back into
 * closeFragment, changeNightData and getIBase.
 */
public class PrivacySettingActivity extends SwipeBackActivity implements SecuritySettingHost {

    private AKSwitchBtn sendReceiptsSwitch;
    private AKSwitchBtn destroyReceiptsSwitch;
    private AKSwitchBtn showReceiptsSwitch;
    private SharedPreferences prefs;
    private TextView titleBackView;
    private LinearLayout showPhoneLayout;
    private AKSwitchBtn showPhoneSwitch;
    private User meUser;
    private AKSwitchBtn searchAsimSwitch;
    /**
     * Only dismissed in onDestroy; nothing on this screen assigns it, so it stays null unless set
     * elsewhere.
     */
    private AKeyDialog keyDialog = null;
    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn screenShotSwitch;
    private TextView showPhoneText;
    private TextView searchUserPhoneText;
    private TextView receiptsText;
    private TextView searchAsimText;
    private TextView akeyIdText;
    private View fragmentContainer;
    private View workLockBtn;
    private TextView workLockText;
    private TextView nightBlockHintText;
    TextView lastSeenText;
    /**
     * Null unless the last-seen fragment is on screen; UserInfoEvent and LastSeenEvent handlers
     * check it before refreshing.
     */
    LastSeenFragment lastSeenFragment;
    private NightLockFragment nightLockFragment;
    /**
     * Stays null when account blocking is not supported, because setupLockViews then returns
     * before looking it up; refreshSecurityCodeVisibility relies on that.
     */
    private View securityCodeLayout = null;
    TextView appLockModeText;

    /**
     * Both fragment fields are set when their row is tapped and cleared by closeFragment, so a
     * non-null value means the fragment is currently showing.
     */
    BlockListFragment blockListFragment = null;
    SecurityCodeFragment securityCodeFragment = null;
    /**
     * Registered in onResume and unregistered in onPause, so it only repaints the title while the
     * screen is in the foreground.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ContactTypes.ACTION_THEME_CHANGED.equals(action)) {
                refreshTitleBackground();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is set, which is why it
        // comes ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings_activity);
        // Registered before init so that events posted while the rows are being filled reach this
        // screen; onDestroy unregisters it.
        EventBus2.register(this);
        init();
        setupLockViews();
    }

    private void setupLockViews() {
        // Without account-block support, the app lock, block list and security code rows keep
        // their layout defaults and get no click handlers.
        if (!OneKeyLoginConfig.INSTANCE.supportAccountBlock()) return;

        findViewById(R.id.app_lock_line).setOnClickListener(this::onAppLockClicked);
        appLockModeText = findViewById(R.id.app_lock_mode_now_text);

        View btnBlock =findViewById(R.id.btn_block);
        btnBlock.setVisibility(View.VISIBLE);
        btnBlock.setOnClickListener(this::onBlockClicked);

        securityCodeLayout = findViewById(R.id.layout_security_code);
        securityCodeLayout.setOnClickListener(this::onSecurityCodeClicked);

        // Run once here so the security code row matches the current switch before any
        // SecurityCodeChangedEvent arrives.
        refreshSecurityCodeVisibility();

    }

    private void onAppLockClicked(View v) {
        showLockMenu();
    }

    private void onBlockClicked(View v) {
        // The block list, security code, last-seen and night lock fragments all replace one
        // another in the same container, so only one sub-screen is visible at a time.
        fragmentContainer.setVisibility(View.VISIBLE);
        blockListFragment = new BlockListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, blockListFragment).commit();
    }

    private void onSecurityCodeClicked(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);
        securityCodeFragment = new SecurityCodeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, securityCodeFragment).commit();
    }

    /**
     * Builds a three-item menu of pattern, close and cancel, and maps the chosen item to a lock
     * mode for applyLockOption.
     */
    private void showLockMenu() {
        MenuDialog dialog = new MenuDialog(this);
        List<MenuItemAdapter.Item> items = new ArrayList<>();
        String pattern = StringUtils.getString(context, R.string.app_lock_pattern);
        String close = StringUtils.getString(context, R.string.app_lock_close);

        String cancel = StringUtils.getString(context, R.string.cancel);

        items.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_PATTERN_LOCK, pattern));
        items.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_CLOSE_LOCK, close));
        items.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_CANCEL, cancel));
        dialog.setAdapter(new MenuItemAdapter(items, this));
        dialog.setOnItemClickListener((parent, view1, position, id) -> {
            int type = items.get(position).type;
            // Mode starts at 3, so the close item, which matches no branch, is applied as mode 3.
            // For example, tapping "pattern" gives mode 1, while "cancel" dismisses without
            // applying anything.
            int mode = 3;
            if (type == MenuItemAdapter.Item.TYPE_ABKEY_LOCK) {
                mode = 0;
            } else if (type == MenuItemAdapter.Item.TYPE_PATTERN_LOCK) {
                mode = 1;
            } else if (type == MenuItemAdapter.Item.TYPE_CANCEL) {
                dialog.dismiss();
                return;
            }
            applyLockOption(mode);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void applyLockOption(int mode) {
        // Returns whether the mode change was started directly; the result decides below whether a
        // pattern must first be set.
        boolean isStart = AKeyManager.getInstance().startModifiedLock(mode, this);
        Log.i("PrivacySettingActivity", "isStart " + isStart);
        // pattern mode that could not be started directly: set up a new pattern first
        if (mode == 1 && !isStart) {
            AKeyManager.startSetPatternActivity(this);
        }
    }

    /**
     * The row shows only when both the user's security code switch and the app config allow it. It
     * is hidden if either is off, and nothing happens when the row was never looked up.
     */
    private void refreshSecurityCodeVisibility() {
        if (securityCodeLayout == null) return;
        securityCodeLayout.setVisibility(SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch()&&AppConfigManager.getInstance().supportSecurityCode() ? View.VISIBLE : View.GONE);
    }

    /**
     * When the security code switch is turned off elsewhere, the row is hidden and an open
     * security code fragment is closed, so the user is not left editing a disabled feature.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityCodeSwitchEvent e) {
        refreshSecurityCodeVisibility();
        if (!SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch()) {
            if (securityCodeFragment != null) {
                closeFragment(securityCodeFragment);
            }
        }

    }

    /**
     * Finds every row, fills each switch from stored state with setCheckedImmediatelyNoEvent
     * before attaching its listener, so filling the screen never triggers a server update.
     */
    private void init() {
        fragmentContainer = findViewById(R.id.fragment_container);
        TextView title = findViewById(R.id.title_by_oem);
        //这是判断是否集成不同版本的栏目的名称ADD COUNT/ADD ASIM
        title.setText(AppConfigManager.isAsim() ? R.string.add_asim_me : R.string.add_count_me);
        // Opened in private mode under a fixed name; the other rows read their state from the
        // managers instead.
        prefs = getSharedPreferences("asim_im_settings_pref", Activity.MODE_PRIVATE);
        titleBackView = findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(this::onBackClicked);
        searchAsimText = findViewById(R.id.search_asim_btn_me_box);
        akeyIdText = findViewById(R.id.content);
        refreshAkeyIdText();
        sendReceiptsSwitch = findViewById(R.id.common_msg_recepits_toggle_btn);
        receiptsText = findViewById(R.id.txtMsg);
        // The receipts switch depends on the user's role, so it is filled by a helper that
        // RoleChangedEvent also calls.
        refreshReceiptsSwitchState();
        sendReceiptsSwitch.setOnCheckedChangeListener(this::onReceiptsChanged);

        destroyReceiptsSwitch = findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        destroyReceiptsSwitch.setOnCheckedChangeListener(this::onDestroyReceiptsChanged);

        showReceiptsSwitch = findViewById(R.id.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener(this::onShowReceiptsChanged);

        showPhoneLayout = findViewById(R.id.show_phone_switch_layout);
        showPhoneSwitch = findViewById(R.id.show_phone_switch_btn);
        showPhoneText = findViewById(R.id.show_phone_switch_txt);
        searchUserPhoneText = findViewById(R.id.search_user_phone_txt);
        refreshShowPhoneState();
        showPhoneSwitch.setOnCheckedChangeListener(this::onShowPhoneChanged);

        searchAsimSwitch = findViewById(R.id.search_asim_btn_me);
        searchAsimSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchAsimId());
        searchAsimSwitch.setOnCheckedChangeListener(this::onSearchAsimChanged);

        searchPhoneSwitch = findViewById(R.id.search_phone_btn_me);
        refreshSearchPhoneSwitch();
        searchPhoneSwitch.setOnCheckedChangeListener(this::onSearchPhoneChanged);
        screenShotSwitch = findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenShotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenShotSwitch.setOnCheckedChangeListener(this::onScreenShotChanged);
        findViewById(R.id.msgReceipts).setVisibility(View.VISIBLE);
        View screenShotView = findViewById(R.id.llScreenPunish);
        // The screenshot penalty row is shown only when the config reports an old server of type
        // ContactTypes.OLD_SERVER; otherwise it is hidden.
        if (AppConfigManager.getInstance().isOldServer(ContactTypes.OLD_SERVER)) {
            screenShotView.setVisibility(View.VISIBLE);
        } else {
            screenShotView.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_show_status_user).setOnClickListener(this::onLastSeenClicked);
        lastSeenText = findViewById(R.id.txt_show_status_user);

        workLockBtn = findViewById(R.id.btn_user_work_lock);
        workLockBtn.setOnClickListener(this::onNightLockClicked);
        nightBlockHintText = findViewById(R.id.txt_user_night_block_hint);
        workLockText = findViewById(R.id.txt_user_work_lock);
        refreshOnlineStatusText();
        refreshNightLockText();
    }

    /**
     * Opens the last-seen fragment only if the last-seen feature is on in the config; otherwise a
     * toast explains the error and nothing opens.
     */
    private void onLastSeenClicked(View v) {
        if (!AppConfigManager.getInstance().getLastSeenBean().getLastSeen()) {
            EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(context, R.string.lng_deactivate_account_auto_set_error_alert)));
            return;
        }
        fragmentContainer.setVisibility(View.VISIBLE);
        lastSeenFragment = new LastSeenFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, lastSeenFragment).commit();
    }

    private void onNightLockClicked(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);
        nightLockFragment = new NightLockFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nightLockFragment).commit();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Enables the send-receipts switch only if the user's role allows closing receipts. When
     * allowed, it shows the stored value; when not, it is forced on and disabled. With no matching
     * role the switch is left as it was, and the label colour follows whatever enabled state
     * results.
     */
    private void refreshReceiptsSwitchState() {
        // Refreshes the cached meUser, since the role id can change between calls.
        meUser = UserManager.getInstance().getUserMe();
        Role meRole = RoleManager.getInstance().getRoleById(meUser.getUser_role_id());
        if (meRole != null) {
            Log.d("PrivacySettingActivity", "switch is " + meRole.isAllow_close_receipt());
            if (meRole.isAllow_close_receipt()) {
                sendReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
            } else {
                sendReceiptsSwitch.setCheckedImmediatelyNoEvent(true);
            }
            sendReceiptsSwitch.setEnabled(meRole.isAllow_close_receipt());
        } else {
            Log.d("PrivacySettingActivity", "role is null ,id is " + meUser.getUser_role_id());
        }
        if (sendReceiptsSwitch.isEnabled()) {
            receiptsText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            receiptsText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Both the ID text and the search text come from isAkeyIdSwitch when it is set; "true" gives
     * the open string and anything else gives close. When it is null, both fall back to
     * getSearchAsimId. For example, a null switch with search enabled shows "open" in both labels.
     */
    private void refreshAkeyIdText() {
        AppConfigManager appConfigMgr = AppConfigManager.getInstance();
        String searchIdText;
        if (appConfigMgr.isAkeyIdSwitch() == null) {
            akeyIdText.setText(appConfigMgr.getSearchAsimId() ? StringUtils.getString(context, R.string.server_open) : StringUtils.getString(context, R.string.server_close));
            searchIdText = appConfigMgr.getSearchAsimId() ? StringUtils.getString(context, R.string.server_open) : StringUtils.getString(context, R.string.server_close);
        } else {
            searchIdText = appConfigMgr.isAkeyIdSwitch().equals("true") ?
                    StringUtils.getString(context, R.string.server_open) : StringUtils.getString(context, R.string.server_close);
        }
        if (appConfigMgr.isAkeyIdSwitch() != null) {
            akeyIdText.setText(appConfigMgr.isAkeyIdSwitch().equals("true") ? StringUtils.getString(context, R.string.server_open) : StringUtils.getString(context, R.string.server_close));
        }
        searchAsimText.setText(searchIdText);
    }

    /**
     * Stores the new value locally first, then syncs on a background thread; the callback runs
     * only when the sync does not return success.
     */
    private void onReceiptsChanged(CompoundButton compoundButton, boolean isChecked) {
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(isChecked, "sendRecvReadReceipts");
        SettingCallback callback = () -> refreshReceiptsSwitch();
        new SettingSyncThread(callback, "sendRecvReadReceipts").start();
    }

    /**
     * Runs on the UI thread after a failed sync. It sets the switch to the opposite of the stored
     * value, then writes the switch's resulting state back through setPrivacySwitch.
     */
    private void refreshReceiptsSwitch() {
        sendReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(sendReceiptsSwitch.isChecked(), "sendRecvReadReceipts");
    }

    /**
     * Same store-then-sync pattern as the receipts switch, keyed by "sendDestroyReceipts".
     */
    private void onDestroyReceiptsChanged(CompoundButton compoundButton, boolean isChecked) {
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(isChecked, "sendDestroyReceipts");
        SettingCallback callback = () -> refreshDestroyReceiptsSwitch();
        new SettingSyncThread(callback, "sendDestroyReceipts").start();
    }

    /**
     * Failure path for the burn-receipts switch: sets it to the negated stored value and writes
     * that back.
     */
    private void refreshDestroyReceiptsSwitch() {
        destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyDestroySwitch());
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(destroyReceiptsSwitch.isChecked(), "sendDestroyReceipts");
    }

    /**
     * Reads the switch itself instead of isChecked; the listener fires after the check change, so both
     * carry the same state here.
     */
    private void onShowReceiptsChanged(CompoundButton compoundButton, boolean isChecked) {
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
        SettingCallback callback = () -> refreshShowReceiptsSwitch();
        new SettingSyncThread(callback, "showReceiptsLabel").start();
    }

    /**
     * Failure path for the show-receipts label switch, mirroring the other two receipt refreshers.
     */
    private void refreshShowReceiptsSwitch() {
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyShowSwitch());
        PrivacyManagers.Manager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
    }

    private void onShowPhoneChanged(CompoundButton view, boolean state) {
        if (AppConfigManager.getInstance().isOffServerModel()) {//断开服务器操作，不允许上报数据
            AkeyChatUtils.showServerOffDialog(PrivacySettingActivity.this);
            return;
        }
        // The flag is changed on the cached user before upload, so UpdateUserTask can flip it back
        // if the upload fails.
        meUser = UserManager.getInstance().getUserMe();
        if (showPhoneSwitch.isChecked()) {
            meUser.setShowPhoneNumber("true");
        } else {
            meUser.setShowPhoneNumber("false");
        }
        // The server is only updated when the user is allowed to control number visibility;
        // otherwise only the in-memory user changes.
        if (AppConfigManager.getInstance().isAllowShowNumberToFriendByUser()) {
            new UpdateUserTask(meUser, 1).execute("update.info");
            AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_40, showPhoneSwitch.isChecked() + "", 0L);

        }
    }

    /**
     * Enabled only when the system shows numbers and the user may choose. In that case the user's
     * own choice is shown; otherwise the switch mirrors the system flag and is disabled. For
     * example, system on with user choice not allowed gives a checked, disabled switch with a grey
     * label.
     */
    private void refreshShowPhoneState() {
        boolean isShowNumber = AppConfigManager.getInstance().isShowNumberToFriendBySystem();
        boolean isAllowShow = AppConfigManager.getInstance().isAllowShowNumberToFriendByUser();
        Log.d("PrivacySettingActivity", "showNumber:" + isShowNumber + "   allowShow:" + isAllowShow);
        if (isShowNumber && isAllowShow) {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
            showPhoneSwitch.setEnabled(true);
        } else {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(isShowNumber);
            showPhoneSwitch.setEnabled(false);
        }
        if (showPhoneSwitch.isEnabled()) {
            showPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            showPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Passes "on" or "off" with false for the ID search, and hands the task the switch so it can
     * act on that button.
     */
    private void onSearchAsimChanged(CompoundButton compoundButton, boolean isChecked) {
        String onOff = searchAsimSwitch.isChecked() ? "on" : "off";
        PrivacySwitchTask task = new PrivacySwitchTask(UserManager.getInstance().getUserMe().getJID(), onOff, false, context);
        task.setCurrBtn(searchAsimSwitch);
        task.execute();

    }

    private void onSearchPhoneChanged(CompoundButton compoundButton, boolean isChecked) {
        String onOff = searchPhoneSwitch.isChecked() ? "on" : "off";
        // Same task as the ID search switch, but with true to target search by phone number.
        PrivacySwitchTask task = new PrivacySwitchTask(UserManager.getInstance().getUserMe().getJID(), onOff, true, context);
        task.setCurrBtn(searchPhoneSwitch);
        task.execute();
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_41, isChecked + "", 0L);
    }

    /**
     * Flips the screenshot penalty on the cached user and uploads it with type 2, which
     * UpdateUserTask uses to revert this switch on failure.
     */
    private void onScreenShotChanged(CompoundButton compoundButton, boolean isChecked) {
        User user = UserManager.getInstance().getUserMe();
        if (screenShotSwitch.isChecked()) {
            user.setScreenShotPunish(true);
        } else {
            user.setScreenShotPunish(false);
        }
        new UpdateUserTask(user, 2).execute("update.info");
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_42, user.isScreenShotPunish() + "", 0L);
    }

    /**
     * Same gating as refreshShowPhoneState: the user's saved choice is shown and editable only
     * when the system allows phone search and the user may define it; otherwise the switch mirrors
     * the system flag and is disabled.
     */
    private void refreshSearchPhoneSwitch() {
        boolean isSearch = AppConfigManager.getInstance().isSearchUserByPhoneSystem();
        boolean isAllowSearch = AppConfigManager.getInstance().isAllowSearchUserByPhoneDefined();
        Log.d("PrivacySettingActivity", "searchUser:" + isSearch + "   allowSearch:" + isAllowSearch);
        if (isSearch && isAllowSearch) {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchPhoneNum());
            searchPhoneSwitch.setEnabled(true);
        } else {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(isSearch);
            searchPhoneSwitch.setEnabled(false);
        }
        if (searchPhoneSwitch.isEnabled()) {
            searchUserPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            searchUserPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }



    @Override
    public void onDestroy() {
        // Closes any dialog still showing before the window goes away, then stops event delivery
        // to this screen.
        if (keyDialog != null) keyDialog.dismiss();
        EventBus2.unregister(this);
        super.onDestroy();
    }

    /**
     * Passes Face ID changes to the security code fragment only while it is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FaceIdChangedEvent e) {
        if (securityCodeFragment != null) {
            securityCodeFragment.refreshFaceIdUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingsEvent oEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneVisibilityEvent e) {
        refreshShowPhoneState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdEvent e) {
        refreshAkeyIdText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        Log.d("PrivacySettingActivity", "role is changed,update the UI");
        refreshReceiptsSwitchState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchPhoneEvent event) {
        refreshSearchPhoneSwitch();
    }

    /**
     * Reloads the open block list only when the manager's data has a newer small version than the
     * fragment's copy. For example, fragment version 5 and manager version 6 refreshes, while
     * equal versions do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BlockUsersChangedEvent event) {
        Log.i("PrivacySettingActivity", "BlockUsersChangedEvent");
        if(blockListFragment!=null){
            BlockData blockData = blockListFragment.getBlockData();
            if(blockData!=null){
                BlockData blockData1 = UserManager.getInstance().getBlockData();
                Log.i("PrivacySettingActivity", "blockListFragment blockData version :" + blockData.getSmallVersion()+",data is "+blockData1.getSmallVersion());
                if(blockData1.getSmallVersion()>blockData.getSmallVersion()){
                    blockListFragment.refreshData();
                }
            }else{
                Log.i("PrivacySettingActivity", "blockListFragment blockData is null");
            }
        }else{
            Log.i("PrivacySettingActivity", "blockListFragment is null");
        }
    }
    /**
     * Applies a server-pushed option to one switch without firing its listener, so the change is
     * not sent back to the server. Options 1 to 7 map to receipts, burn receipts, phone
     * visibility, show-receipts label, ID search, phone search and screenshot penalty; any other
     * value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingOptionEvent event) {
        switch (event.getmOption()) {
            case 1:
                if (!event.ismOptionState()) {
                    sendReceiptsSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    sendReceiptsSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 2:
                if (!event.ismOptionState()) {
                    destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 3:
                if (!event.ismOptionState()) {
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 4:
                if (!event.ismOptionState()) {
                    showReceiptsSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    showReceiptsSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 5:
                if (!event.ismOptionState()) {
                    searchAsimSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    searchAsimSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 6:
                if (!event.ismOptionState()) {
                    searchPhoneSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    searchPhoneSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
            case 7:
                if (!event.ismOptionState()) {
                    screenShotSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    screenShotSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
        }
    }

    /**
     * Both user info and last-seen changes update the summary text and, if open, the last-seen
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoEvent event) {
        refreshOnlineStatusText();
        if (lastSeenFragment != null) {
            lastSeenFragment.refreshData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastSeenEvent e) {
        refreshOnlineStatusText();
        if (lastSeenFragment != null) {
            lastSeenFragment.refreshData();
        }
    }

    /**
     * Updates the night lock summary row and, if open, the night lock fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NightLockChangedEvent e) {
        refreshNightLockText();
        if (nightLockFragment != null) {
            nightLockFragment.refreshData();
        }
    }

    /**
     * Called by the night lock fragment with the chosen time range. When the server is off, only a
     * user night lock of type 1 can be changed: through the security code dialog (argument 4) when
     * that feature is on, or otherwise through brokeUserNightClock; any other type shows the
     * server-off dialog. When online, a progress dialog is shown and the Rx result goes to
     * nightLockObserver.
     */
    @Override
    public void changeNightData(String timeRange, boolean globalDefine) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            if (UserManager.getInstance().getUserNightLockData().getType() == Akeychat.UserNightLockType.UNL_PERIODIC.getNumber()) {
                if (AppConfigManager.getInstance().supportSecurityCode() && SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch()) {
                    Pair<Boolean, String> pair = new Pair<>(globalDefine, timeRange);
                    // The time range and global flag travel to the dialog as a pair; the boolean
                    // it returns goes to handleNightLockResult.
                    AkeyChatUtils.showSecurityCodeDialog(PrivacySettingActivity.this, AkeyChatUtils.SECURITY_CODE_NIGHT_LOCK, result -> handleNightLockResult(result), pair);
                } else {
                    AkeyChatUtils.brokeUserNightClock(PrivacySettingActivity.this,
                            result -> handleNightLockResponse(result), timeRange, globalDefine);
                }
                return;
            } else {
                AkeyChatUtils.showServerOffDialog(context);
                return;
            }
        }
        getIBaseActivity().showPGDialog(StringUtils.getString(context, R.string.waiting));
        // Work runs on the io scheduler, results come back on the main thread, and AutoDispose
        // ties the subscription to this activity's lifecycle.
        UserManager.getInstance().setUserNightClock(globalDefine, timeRange, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(nightLockObserver);
    }

    /**
     * Handles the online night lock response. Return code 0 closes the full-window dialog and the
     * fragment; any other code keeps the fragment, reloads it and toasts the server's description.
     * On error, the fragment is reloaded to drop unsaved edits and a generic error toast is shown.
     */
    observer.SimpleObserver nightLockObserver = new observer.SimpleObserver<Akeychat.UserNightLockSetResponse>() {

        @Override
        public void onNext(Akeychat.UserNightLockSetResponse r) {
            getIBaseActivity().dismissPGDialog();
            if (r.getResult().getReturnCode() == 0) {
                getIBaseActivity().dismissFullWindowDialog();
                if (nightLockFragment != null) {
                    closeFragment(nightLockFragment);
                }
            } else {
                if (nightLockFragment != null) {
                    nightLockFragment.refreshData();
                }
                EventBus2.sendEvent(ToastEvents.newToastEvent(r.getResult().getDescription()));
            }
        }

        @Override
        public void onError(Throwable e) {
            getIBaseActivity().dismissPGDialog();
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
            Log.e("PrivacySettingActivity", "changeNightData error is ${it.message}");
            EventBus2.sendEvent(ToastEvents.newNormalErrorToastEvent(context));
        }
    };

    /**
     * Offline counterpart of nightLockObserver: a null response or a non-zero code reloads the
     * fragment, while code 0 closes the dialog and the fragment. Always returns an empty string.
     */
    private String handleNightLockResponse(Akeychat.UserNightLockSetResponse response) {
        if (response == null) {
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
            return "";
        }
        if (response.getResult().getReturnCode() == 0) {
            getIBaseActivity().dismissFullWindowDialog();
            if (nightLockFragment != null) {
                closeFragment(nightLockFragment);
            }
        } else {
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
        }
        return "";
    }

    /**
     * Result from the security code dialog: true closes the dialog and fragment, false reloads the
     * fragment. The input is returned unchanged.
     */
    private Boolean handleNightLockResult(Boolean result) {
        if (result) {
            getIBaseActivity().dismissFullWindowDialog();
            if (nightLockFragment != null) {
                closeFragment(nightLockFragment);
            }
        } else {
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
        }
        return result;
    }

    @Override
    public BaseActivity getIBase() {
        return getIBaseActivity();
    }

    /**
     * Sends the last-seen option as a single-entry public-info map under key 37. Offline mode
     * shows the server-off dialog and sends nothing.
     */
    public void updateMyLastSeenSetting(Akeychat.UserLastSeenOption lastSeenType) {
        if(AppConfigManager.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        getIBaseActivity().showPGDialog(StringUtils.getString(this, R.string.loading));
        HashMap<Integer, Object> hashMap = new HashMap<Integer, Object>();
        hashMap.put(UserManager.FIELD_LAST_SEEN, lastSeenType);
        UserManager.getInstance().updateUserPublicInfoWithRX(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe((new observer.SimpleObserver<Akeychat.UserPublicSetResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        // The error text is chosen in this order: the des of an AKStrException,
                        // then the description of a DefineXmppErrorEvent, then a generic failure
                        // string.
                        String des = StringUtils.getString(context, R.string.add_new_user_failure);
                        if (e instanceof AKStrException) {
                            des = ((AKStrException) e).des;
                        } else if (e instanceof DefineXmppErrorEvent) {
                            des = ((DefineXmppErrorEvent) e).getDes();
                        }
                        EventBus2.sendEvent(ToastEvents.newToastEvent(des));
                    }

                    @Override
                    public void onNext(Akeychat.UserPublicSetResponse r) {
                        getIBaseActivity().dismissPGDialog();
                    }
                }));
    }

    /**
     * Uploads the changed user info; on failure restores the switch that started it.
     */
    public class UpdateUserTask extends AsyncTask<String, Void, Boolean> {

        private User user;
        private int type;

        public UpdateUserTask(User user, int type) {
            this.user = user;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setName("update-user-me");
            Akeychat.UserPublicSetResponse response = null;
            // Each type selects a different field code for updateUserPublicInfo; a null response
            // means the upload failed and stops before the cached user is replaced.
            if (1 == type) {
                response = UserManager.getInstance().updateUserPublicInfo(user, UserManager.FIELD_SHOW_PHONE, null);
            } else if (2 == type) {
                response = UserManager.getInstance().updateUserPublicInfo(user, UserManager.FIELD_SCREENSHOT_PUNISH, null);
            }
            if (response == null) {
                Log.w("PrivacySettingActivity", "set failed return");
                return false;
            }
            // The local user is replaced only after the server accepted the change.
            UserManager.getInstance().setUserMe(user);
            Log.i("PrivacySettingActivity", "user me :" + user.toString());
            try {
                // params[0] is the tag given to execute, "update.info" in both callers. A failure
                // in posting still counts as success, because the upload already went through.
                EventBus.getDefault().post(new UpdateAkeyIdEvent(params[0]));
            } catch (Exception e) {
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the field is flipped back on the user and the matching switch is reset
            // without events. For example, a failed attempt to show the phone number sets the flag
            // and the switch back to hidden.
            if (!result) {
                getIBaseActivity().showToast(R.string.add_new_user_failure);
                if (1 == type) {
                    boolean showPhoneNumber = user.isShowPhoneNumber();
                    user.setShowPhoneNumber("" + !showPhoneNumber);
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(!showPhoneNumber);
                } else if (2 == type) {
                    boolean screenShotPunish = user.isScreenShotPunish();
                    user.setScreenShotPunish(!screenShotPunish);
                    screenShotSwitch.setCheckedImmediatelyNoEvent(!screenShotPunish);
                }
            } else {
                Log.w("PrivacySettingActivity", "other br,type:" + type);
            }
        }
    }

    public interface SettingCallback {
        void onSyncFailed();
    }

    /**
     * Sends a privacy property to the server; unless it succeeds, shows the error
     * and runs the callback on the UI thread.
     */
    public class SettingSyncThread extends Thread {

        private SettingCallback callback;
        private String key;

        public SettingSyncThread(SettingCallback callback, String key) {
            this.callback = callback;
            this.key = key;
        }

        @Override
        public void run() {
            // Runs off the UI thread, so the server call cannot block the screen; the callback is
            // posted back because it touches views.
            super.run();
            String result = null;
            if (key != null) {
                result = UserManager.getInstance().setMyPropertiesToServer(key);
                // Success ends the thread quietly, with no toast and no callback, so the switch
                // keeps its new state.
                if ("success".equals(result)) {
                    return;
                }
            }

            // A non-success reply is tried as JSON. Its description is toasted when present; a
            // reply that does not parse is toasted as raw text; a null or empty result, for
            // example with a null key, shows no toast.
            if (!TextUtils.isEmpty(result)) {
                JSONObject jo = null;
                try {
                    jo = JSON.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jo != null) {
                    String msg = jo.getString("description");
                    if (!TextUtils.isEmpty(msg)) {
                        EventBus2.sendEvent(new ToastEvents(msg));
                    }
                } else {
                    EventBus2.sendEvent(new ToastEvents(result));
                }
            }
            // The callback runs for every non-success outcome, including a null key, so the switch
            // is always reverted when the sync did not succeed.
            PrivacySettingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSyncFailed();
                }
            });
        }
    }

    private void refreshOnlineStatusText() {
        int resId = onlineStatus();
        lastSeenText.setText(StringUtils.getString(context, resId));
    }

    /**
     * Maps the stored last-seen value to a label: 1 gives option 2's text, 2 gives option 3's, and
     * any other value, such as 0, gives option 1's.
     */
    public int onlineStatus() {
        int currentSettingValue = AppConfigManager.getInstance().valueForLastSeen();
        int res;
        if (currentSettingValue == Akeychat.UserLastSeenOption.LastSeenContacts.getNumber()) {
            res = R.string.lng_userlastseen_setting_opt2;
        } else if (currentSettingValue == Akeychat.UserLastSeenOption.LastSeenNobody.getNumber()) {
            res = R.string.lng_userlastseen_setting_opt3;
        } else {
            res = R.string.lng_userlastseen_setting_opt1;
        }
        return res;
    }

    /**
     * The night lock row appears only when the global night lock type is 0. Then the user's lock
     * either shows the off text with the hint, or the formatted time range with the hint hidden.
     * Any other global type hides the row.
     */
    private void refreshNightLockText() {
        if (AppConfigManager.getInstance().getGlobalNightLockData().getType() == 0) {
            workLockBtn.setVisibility(View.VISIBLE);
            NightLockData lockData = UserManager.getInstance().getUserNightLockData();
            if (lockData.getType() == Akeychat.UserNightLockType.UNL_OFF.getNumber()) {
                workLockText.setText(StringUtils.getString(this, R.string.lng_setting_nicklock_unl_off));
                nightBlockHintText.setVisibility(View.VISIBLE);
            } else {
                // Converts the stored time range using the stored time zone before it is placed
                // into the periodic text.
                String time = TimeRangeUtils.Companion.convertTimeRange(lockData.getTz(), lockData.getTime());
                workLockText.setText(StringUtils.getString(this, R.string.lng_setting_nicklock_unl_periodic, time));
                nightBlockHintText.setVisibility(View.GONE);
            }
        } else {
            workLockBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void closeFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().remove(f).commit();
        if (f instanceof BlockListFragment) {
            blockListFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof LastSeenFragment) {
            lastSeenFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof NightLockFragment) {
            nightLockFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof SecurityCodeFragment) {
            securityCodeFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was not
        // registered would throw.
        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContactTypes.ACTION_THEME_CHANGED);
        AkeyChatUtils.registerNewReceiver(this, actionReceiver, intentFilter);
        // Repaints on every resume because a theme change broadcast while the screen was paused
        // was not received.
        refreshTitleBackground();
    }

    /**
     * Uses the secure or the normal title colours and back-button selector depending on
     * AKeyManager.isSecurity().
     */
    private void refreshTitleBackground() {
        View headView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
