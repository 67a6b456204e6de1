/*
 * Runs the security settings screen, where the user manages the passcode switch, auto close,
 * switch hiding, the app lock mode, bound hardware keys and the safety card, the security phone,
 * night lock, the security code entry and youth mode. onCreate builds the views through init and
 * registers with EventBus. onResume registers the broadcast receiver and refreshes switches, key
 * lists and the phone row, and onPause unregisters the receiver. Each switch writes its value to
 * AppConfigManager, uploads it, and reloads the saved config if the upload fails. Passcode prompts
 * go to PasscodeActivity under request codes that onActivityResult maps back to their follow-up
 * actions. EventBus events and the ASCKeyStatusView callbacks redraw the affected sections.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.IMConstants;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.NightLockData;
import ak.im.module.User;
import ak.im.modules.akey.AKeyPresenter;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SecurityCodeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.YouthModeManager;
import ak.im.ui.activity.AutoDeactivateAccountSettingActivity;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ModifyPasswordActivity;
import ak.im.ui.activity.ModifyPwdCalculator;
import ak.im.ui.activity.PwdValidDateActivity;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.ABKeyListAdapter;
import im.ui.view.AKeyListAdapter;
import im.ui.view.MenuDialog;
import im.ui.view.MenuItemAdapter;
import im.ui.view.UniqueFocusLine;
import app.im.utils.AkeyChatUtils;
import app.im.utils.AutoSizeHelper;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.ResUtils;
import app.im.utils.StringUtils;
import ak.presenter.impl.PasscodePresenterImpl;
import ak.smack.SmsCodeHelper;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.asim.protobuf.Akeychat;

import task.PasscodeVerifyTask;

import observer.SimpleObserver;

import events.ABKeyScanEvent;
import events.AKeyBoundEvent;
import events.LockModeUploadFailedEvent;
import events.NightLockChangedEvent;
import events.PlainModeChangedEvent;
import events.SecModeSwitchHideResetEvent;
import events.SecurityCodeSwitchEvent;
import events.SecurityOptionEvent;
import events.SecurityPhoneChangedEvent;
import events.ToastEvents;
import events.UserInfoChangedEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import fragment.NightLockFragment;
import fragment.SecurityCodeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import contract.SecuritySettingHost;

import common.NetworkUtils;
import config.OneKeyLoginConfig;
import common.RxUtils;
import common.TimeRangeUtils;

import akey.ASCKeyStatusEvent;
import akey.ASCKeyStatusView;

import config.PrivacyDefaults;

/**
 * security settings
 */
@SuppressLint("ResourceAsColor")
public class SecuritySettingActivity extends SwipeBackActivity implements ASCKeyStatusView, SecuritySettingHost {
    /**
     * Created only in initYouthMode, so it stays null when that method is skipped;
     * refreshAKeyStatus checks for null before using it.
     */
    private AKeyPresenter akeyPresenter;
    /**
     * Set each time the security code row is tapped. A SecurityCodeSwitchEvent that finds the user
     * switch off removes it again.
     */
    private SecurityCodeFragment securityCodeFragment;

    /**
     * Assigned in onCreate after init has run, which is why refreshSecurityCodeVisibility checks
     * it for null.
     */
    private View securityCodeLayout;

    private ProgressDialog progressDialog;
    private Context activityContext;

    /**
     * Read from the "recraete_flag" intent extra. When true, a successful binding through
     * refreshAfterLockChange also posts AKeyBoundEvent.
     */
    private boolean recreateFlag;
    /**
     * Made visible whenever a night lock or security code fragment is placed into it.
     * closeFragment hides it again.
     */
    private View fragmentContainer;
    private AKSwitchBtn passcodeSwitch;
    private AKSwitchBtn autoCloseSwitch;
    private View plainModeLine;
    protected RelativeLayout bindingPhone_Layout;
    private View workLockButton;
    private AKSwitchBtn switchHideTbn;
    private TextView workLockTextView;
    private TextView nightBlockHintText;
    /**
     * Non-null only while the night lock editor is open; closeFragment clears it. The night lock
     * handlers test it before calling refreshData or closing.
     */
    private NightLockFragment nightLockFragment;
    private AKSwitchBtn youthModeBtn;
    private View youthModeLayout;

    private AKeyDialog akeyDialog = null;
    /**
     * Stamped when passcode results 41, 42 and 43 come back. onAKeyItemClick ignores taps made
     * within 1500 ms of this time.
     */
    private long lastSwitchTime = 0;
    private ListView akeyListView = null;
    private LinearLayout ll_axt_calculator;
    /**
     * 计算器界面布局打开界面
     */
    private UniqueFocusLine ui_axt_calculator;

    ListView abkeyListView = null;
    private AKeyListAdapter akeyAdapter = null;
    private ABKeyListAdapter abkeyAdapter = null;
    /**
     * Reassigned from AKeyManager in init and refreshAKeyList. The ASC status callbacks pass this
     * current list back to the adapter.
     */
    private List akeyDevices = new ArrayList<>();
    private List abkeyDevices = new ArrayList<>();
    private ImageView scanProgressImageView;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * screen is in the foreground. Both AKey actions lead to refreshAKeyList, and any other action
     * does nothing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IMConstants.ACTION_AKEY_CHANGED.equals(action)) {
                refreshAKeyList();
            } else if (IMConstants.ACTION_AKEY_LIST_CHANGED.equals(action)) {
                refreshAKeyList();
            }
        }
    };

    /**
     * Picks the unbind text when an ASC card is bound and the bind text otherwise. Confirming goes
     * to onBindSafetyCardConfirm, which handles both cases.
     */
    private void showUnbindSafetyCardDialog() {
        String message = ASCKey.Companion.isBindingASCKey() ?
                StringUtils.getString(context, R.string.asck_unbind_safetycard) :
                StringUtils.getString(context, R.string.asck_bind_safetycard);
        getIBaseActivity().showAlertDialog(message, this::onBindSafetyCardConfirm);
    }

    private TextView selectLockModeTextView;
    private TextView bt_reset_akeys;
    private TextView TitleBackTextView;
    private TextView akey_list_tips;

    /**
     * By the time this runs the switch has already moved, and setCheckedImmediatelyNoEvent flips
     * it back without calling the listener again. With passcode on and a network, the server query
     * uses request code 40 and the switch stays unchanged until verification succeeds. Offline,
     * the flip-back is followed by a toast. With passcode off, PasscodeActivity opens under
     * request 41 to set up a new passcode.
     */
    private void closePasscode() {
        if (isPasscodeOn()) {
            if (NetworkUtils.isNetWorkAvailable()) {
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                PasscodePresenterImpl.Companion.getInstance().queryUserASKeyDataState(getIBaseActivity(), Akeychat.SecurityOperate.CloseSecurity, 40, this);
            } else {
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.close_passcode_network_err));
            }
        } else {
            showPasscodeInputView(41, 256);
        }
    }

    /**
     * Confirming starts phone binding only when the user has no security phone yet. Both buttons
     * close the dialog.
     */
    private void showBindPhoneDialog() {
        getIBaseActivity().showAlertDialog(StringUtils.getString(context, R.string.setting_lock_phone_dialog),//弹窗提示的文本框
                StringUtils.getString(context, R.string.setting_lock_phone_dialog_ok), //弹窗中的确定按钮文本
                StringUtils.getString(context, R.string.setting_lock_phone_dialog_cancel), //弹窗右中的取消按钮文本
                this::onBindPhoneConfirmClick,//弹窗确定按钮的点击事件
                this::onBindPhoneCancelClick);//弹窗取消按钮的点击事件
    }

    /**
     * The waiting dialog shown here is dismissed by onYouthModeResult and by onYouthModeError, so
     * every outcome closes it.
     */
    private void subscribeYouthMode(Observable<YouthModeManager.OpResult> ob) {
        getIBaseActivity().showPGDialog(StringUtils.getString(context, R.string.waiting));
        ob.compose(RxUtils.applyObservableAsync()).as(bindAutoDispose()).subscribe(this::onYouthModeResult, this::onYouthModeError);
    }

    /**
     * The AKey comes from the tag on the row's device_name_txt view. Taps are dropped inside the
     * 1500 ms window after a passcode result and for keys that are not working. A working
     * "akey.bt" key opens its settings screen. Any other key goes through judgeAKeyBinding, where
     * 3 and 2 select dialogs and any other value does nothing.
     */
    private void onAKeyItemClick(AdapterView<?> parent, View view, int position, long id) {
        AKey key = (AKey) view.findViewById(R.id.device_name_txt).getTag();
        Log.w("SecuritySettingActivity", "list view tag,key:" + key.getName());
        // Example: if a passcode result arrived at 10000 ms and the tap comes at 11000 ms, the
        // difference is 1000, which is below 1500, so the tap is ignored.
        if (System.currentTimeMillis() - lastSwitchTime < 1500) {
            return;
        }
        if (!key.isWorking()) {
            if ("akey.bt".equals(key.getType()))
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.abkey_hint_open_scan_switch));
            else
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.akey_no_office));
            return;
        }
        if (!TextUtils.isEmpty(key.getType()) && key.getType().equals("akey.bt")) {
            if (key.isWorking()) {
                Intent intent = new Intent(this, ABKeySettingActivity.class);
                intent.putExtra("abkey_key", key.getPath());
                context.startActivity(intent);
            }
            return;
        }
        int judgeRet = AKeyManager.getInstance().judgeAKeyBinding(key);
        // A result of 3 opens the binding dialog. Once that dialog finishes,
        // refreshAfterLockChange redraws the screen.
        if (judgeRet == 3) {
            AKeyManager.getInstance().showBindingAlertDialog(activityContext, key, this::refreshAfterLockChange);
        } else if (judgeRet == 2) {
            AKey akey = AKeyManager.getInstance().getWorkingAKey();
            String currentAKeyType = akey == null ? null : akey.getType();
            if ((currentAKeyType != null && currentAKeyType.equals("akey.bt")) || AKeyManager.getInstance().isBindABKey()) {
                ABKey.showUnbindingAlertDialog(activityContext, null, null);
            } else if (isPasscodeOn()) {
                showPasscodeInputView(43, 1);
            } else {
                Log.d("SecuritySettingActivity", "unbind dialog in cast bind switch off else branch.");
                AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, ResUtils.getDefaultPasscode(),
                        this::refreshAfterUnbind, 1);
            }
        }
    }

    /**
     * Opens the settings screen of the tapped ABKey, identified by its path.
     */
    private void onABKeyItemClick(AdapterView<?> parent, View view, int position, long id) {
        AKey abkey = (AKey) view.findViewById(R.id.device_name_txt).getTag();
        Intent intent = new Intent(this, ABKeySettingActivity.class);
        intent.putExtra("abkey_key", abkey.getPath());
        context.startActivity(intent);
    }

    /**
     * The config decides whether account cancellation opens the self-destruct screen or the plain
     * cancellation screen.
     */
    private void onCancellationClick(View view) {
        Intent intent = new Intent();
        if (OneKeyLoginConfig.INSTANCE.supportAccountSelfDestruction()) {
            intent.setClass(context, AutoDeactivateAccountSettingActivity.class);
        } else {
            intent.setClass(context, CancellationSettingActivity.class);
        }
        startActivity(intent);
    }

    /**
     * A new NightLockFragment replaces whatever the container held, so repeated taps never stack
     * editors.
     */
    private void onWorkLockClick(View view) {
        fragmentContainer.setVisibility(View.VISIBLE);
        nightLockFragment = new NightLockFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nightLockFragment).commit();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onAKeyLayoutClick(View view) {
        showUnbindSafetyCardDialog();
    }


    /**
     * Closes the waiting dialog, then hands the result to the helper, which updates youthModeBtn.
     */
    private void onYouthModeResult(YouthModeManager.OpResult r) {
        getIBaseActivity().dismissPGDialog();
        YouthModeSwitchHelper.Companion.handleResult(this, getIBaseActivity(), youthModeBtn, r);
    }

    /**
     * Any error only closes the waiting dialog and shows a network failure toast.
     */
    private void onYouthModeError(Throwable e) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(StringUtils.getString(context, R.string.youth_mode_net_fail));
    }

    /**
     * The boolean is ignored. Both outcomes redraw the switches and the key list.
     */
    private void refreshSwitchState(boolean s) {
        refreshSwitches();
        refreshAKeyList();
    }

    /**
     * Always redraws switches, list and ASC status. Only a success while recreateFlag is set also
     * posts AKeyBoundEvent.
     */
    private void refreshAfterLockChange(boolean success) {
        refreshSwitches();
        refreshAKeyList();
        refreshAKeyStatus();
        if (success && recreateFlag)
            EventBus.getDefault().post(new AKeyBoundEvent());
    }

    /**
     * Either outcome redraws switches, list and ASC status.
     */
    private void refreshAfterPasscodeResult(boolean success) {
        if (success) {
            refreshSwitches();
            refreshAKeyList();
            refreshAKeyStatus();
        } else {
            refreshSwitches();
            refreshAKeyList();
            refreshAKeyStatus();
        }
    }

    /**
     * Handles the code returned by verifySecurityCode after a request-40 passcode entry. 1 shows
     * the setup-failed toast. 2 shows the connection-failed toast and redraws. 3 opens the
     * unbinding dialog with the verified passcode. Any other value does nothing.
     */
    private void onPasscodeVerifyResult(String passcode, int result) {
        switch (result) {
            case 1:
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.setup_passcode_failed));
                break;
            case 2:
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.varified_passcode_fail_failedconnection));
                refreshSwitches();
                refreshAKeyList();
                break;
            case 3:
                Log.d("SecuritySettingActivity", "unbind dialog in req verify pwd branch.");
                AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, passcode, this::refreshSwitchState, 256);
                break;
            default:
                break;

        }
    }

    private void onSecurityCodeClick(View view) {
        fragmentContainer.setVisibility(View.VISIBLE);
        securityCodeFragment = new SecurityCodeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, securityCodeFragment).commit();
    }

    private void onPhoneLockClick(View view) {
        showBindPhoneDialog();
    }

    /**
     * On success the new value is saved locally. On failure loadSecurityConfig restores the saved
     * value, and the switch is reset to it without firing onAutoCloseChecked again.
     */
    private void onAutoCloseUploaded(boolean success) {
        if (success) {
            AppConfigManager.getInstance().saveSecurityConfig();
        } else {
            AppConfigManager.getInstance().loadSecurityConfig();
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.net_err_op_failed));
            autoCloseSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecurityAutoClose());
        }
    }

    /**
     * The in-memory value is set before the upload, so onAutoCloseUploaded either saves it or
     * reloads over it.
     */
    private void onAutoCloseChecked(CompoundButton buttonView, boolean isChecked) {
        AppConfigManager.getInstance().setSecurityAutoClose(autoCloseSwitch.isChecked());
        AppConfigManager.getInstance().uploadSecurityConfig(this::onAutoCloseUploaded, "securityModeAutoClose");
    }

    /**
     * A matching card goes on to closePasscode. A different card gets a toast and the switch flips
     * back.
     */
    private void onSafetyCardChecked(Boolean sameCard) {
        if (sameCard) {
            closePasscode();
        } else {
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.asck_safetycard_different));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
        }
    }

    /**
     * Shows the error message and flips the switch back so it matches the real passcode state.
     */
    private void onSafetyCardError(Throwable t) {
        getIBaseActivity().showToast(t.getMessage());
        passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
    }

    /**
     * Checks run in order, and each failed check shows a toast and flips the switch back without
     * an event. The checks are: the AKey status must not be "detached"; the binding ID must be
     * non-empty and contain no "@"; then either the working AKey must match the binding ID, or,
     * when an ASC card is bound, the card is checked asynchronously. Only a passing path reaches
     * closePasscode.
     */
    private void onPasscodeSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.akey_detached));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            return;
        }
        String bindingID = UserManager.getInstance().getUserMe().getBindingID();
        // Example: a binding ID of "a@b" is rejected here, while "akey.sc_123" passes on to the
        // key checks.
        if (TextUtils.isEmpty(bindingID) || bindingID.contains("@")) {
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.no_binding_for_passcode));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            return;
        }
        AKey ak = AKeyManager.getInstance().getWorkingAKey();
        ASCKey.Companion companion = ASCKey.Companion;
        boolean bindASCKey = companion.isBindingASCKey();
        if (!bindASCKey) {
            // Example: with binding ID "K1", a working key named "K1" passes. A key named "K2"
            // gets the none-of-your-akey toast, and no key at all gets the no-online toast.
            boolean ableToOpenPasscode = (ak != null &&
                    ak.getName().equals(UserManager.getInstance().getUserMe().getBindingID()));
            if (!ableToOpenPasscode) {
                String msg;
                if (ak != null) {
                    msg = StringUtils.getString(context, R.string.none_of_your_akey_for_passcode);
                    Log.w("SecuritySettingActivity", "key:" + ak.getName() + ",binding id:"
                            + UserManager.getInstance().getUserMe().getBindingID());
                } else {
                    msg = StringUtils.getString(context, R.string.no_online_for_passcode);
                    Log.w("SecuritySettingActivity", "working key is null");
                }
                getIBaseActivity().showToast(msg);
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                return;
            }
            closePasscode();
            return;
        }
        // An ASC card is bound, so the card check result decides the outcome in
        // onSafetyCardChecked or onSafetyCardError.
        ASCKey key = companion.newInstance();
        key.checkSafetyCard()
                .compose(RxUtils.applyObservableAsync())
                .as(bindAutoDispose())
                .subscribe(this::onSafetyCardChecked, this::onSafetyCardError);
    }

    /**
     * The scan switch logic lives in ABKeyScanSwitchHelper, and the callback object reaches back
     * into this activity.
     */
    private void onAbkeyScanChanged(CompoundButton buttonView, boolean isChecked) {
        ABKeyScanSwitchHelper.onCheckedChanged(isChecked, new SecuritySettingActivityAbkeyCallback(this));
    }

    /**
     * Same rollback as auto close. A failed upload also sends SecModeSwitchHideResetEvent so other
     * listeners drop the unsaved value.
     */
    private void onSwitchHideUploaded(boolean success) {
        if (success) {
            AppConfigManager.getInstance().saveSecurityConfig();
        } else {
            AppConfigManager.getInstance().loadSecurityConfig();
            EventBus2.sendEvent(new SecModeSwitchHideResetEvent());
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.net_err_op_failed));
            switchHideTbn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecModeSwitchHide());
        }
    }

    /**
     * The new value is stored first and uploaded under the "secModeSwitchHidden" key.
     * onSwitchHideUploaded then saves it or rolls it back.
     */
    private void onSwitchHideChanged(CompoundButton buttonView, boolean isChecked) {
        AppConfigManager.getInstance().setSecModeSwitchHide(isChecked);
        AppConfigManager.getInstance().uploadSecurityConfig(
                this::onSwitchHideUploaded, "secModeSwitchHidden");
    }


    /**
     * The pattern option is added only when the server does not support youth mode; close and
     * cancel are always added. Each item's position in data is what onLockModeSelected uses to
     * read its type.
     */
    private void showLockMenu() {
        MenuDialog dialog = new MenuDialog(this);
        List<MenuItemAdapter.Item> data = new ArrayList<>();
        StringUtils.getString(context, R.string.app_lock_abk);
        String stringPattern = StringUtils.getString(context, R.string.app_lock_pattern);
        String stringClose = StringUtils.getString(context, R.string.app_lock_close);
        String strCancel = StringUtils.getString(context, R.string.cancel);

        if (!OneKeyLoginConfig.INSTANCE.supportYouthMode(AppConfigManager.getInstance().getServer()))
            data.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_PATTERN_LOCK, stringPattern));

        data.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_CLOSE_LOCK, stringClose));
        data.add(new MenuItemAdapter.Item(MenuItemAdapter.Item.TYPE_CANCEL, strCancel));
        dialog.setAdapter(new MenuItemAdapter(data, this));
        dialog.setOnItemClickListener((parent, view, position, id) -> onLockModeSelected(data, dialog, parent, view, position, id));
        dialog.show();
    }

    /**
     * An ABKey-type item only shows a toast and closes the dialog. Cancel just closes. Otherwise
     * type starts at 3 and becomes 1 for pattern. Example: tapping the close item leaves type at
     * 3, and applyLockMode(3) then runs only startModifiedLock.
     */
    private void onLockModeSelected(List<MenuItemAdapter.Item> data, MenuDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        if (data.get(position).type == MenuItemAdapter.Item.TYPE_ABKEY_LOCK) {
            if (!AKeyManager.getInstance().isBindABKey()) {
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.abkey_lock_switch_error));
                dialog.dismiss();
                return;
            } else {
                getIBaseActivity().showToast(StringUtils.getString(context, R.string.abkey_hint_open_scan_switch));
            }
            dialog.dismiss();
            return;
        }
        int type = 3;
        if (data.get(position).type == MenuItemAdapter.Item.TYPE_ABKEY_LOCK) {
            type = 0;
        } else if (data.get(position).type == MenuItemAdapter.Item.TYPE_PATTERN_LOCK) {
            type = 1;
        } else if (data.get(position).type == MenuItemAdapter.Item.TYPE_CANCEL) {
            dialog.dismiss();
            return;
        }
        applyLockMode(type);
        dialog.dismiss();
    }

    /**
     * Phone binding starts under request 44 only when no security phone is set. The dialog closes
     * in either case.
     */
    private void onBindPhoneConfirmClick(View btn) {
        if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            Intent intent = new Intent();
            intent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(intent, 44);
        }
        getIBaseActivity().dismissAlertDialog();
    }

    private void onBindPhoneCancelClick(View btn) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * startModifiedLock runs for every mode and returns early if it reports started. Otherwise
     * mode 0 turns on the ABKey lock locally and updates the label, and mode 1 opens pattern
     * setup. Other modes rely on startModifiedLock alone.
     */
    private void applyLockMode(int which) {
        boolean isStart = AKeyManager.getInstance().startModifiedLock(which, this);
        Log.i("SecuritySettingActivity", "isStart " + isStart);
        switch (which) {
            case 0:
                if (isStart) return;
                AppConfigManager.getInstance().openABKeyLockSwitch();
                selectLockModeTextView.setText(getLockModeText());
                break;
            case 1:
                if (isStart) return;
                //just set pattern lock
                AKeyManager.startSetPatternActivity(this);
                break;
        }

    }

    /**
     * When the passcode is on, the user must enter it first under request 56, whose result calls
     * checkSafetyCardBinding. Otherwise the bind or unbind starts right away.
     */
    private void onBindSafetyCardConfirm(View btn) {
        if (isPasscodeOn()) {
            showPasscodeInputView(56, 256);
        } else {
            checkSafetyCardBinding();
        }
        getIBaseActivity().dismissAlertDialog();
    }

    private void onSafetyCardBindError(Throwable t) {
        getIBaseActivity().showToast(t.getMessage());
    }

    /**
     * The binding ID is the serial with a fixed prefix, e.g. serial "123" gives "akey.sc_123". The
     * updated user is broadcast before the ASC status is refreshed.
     */
    private void bindSafetyCard(String serial) {
        String bindingID = "akey.sc_" + serial;
        UserManager.getInstance().getUserMe().setBindingID(bindingID);
        EventBus.getDefault().post(new UserInfoChangedEvent(UserManager.getInstance().getUserMe(), 6));

        //再次refresh akey的状态
        akeyPresenter.refreshCurrentStatus();
    }

    /**
     * On true, the binding ID is cleared, security mode becomes "stop" and the passcode switch
     * turns off. The user change is posted, then list, switches and ASC status are redrawn. On
     * false, a toast says the card differs.
     */
    private void onSafetyCardUnbound(Boolean unbound) {
        if (unbound) {
            UserManager.getInstance().getUserMe().setBindingID("");
            AKeyManager.getInstance().setSecMode("stop");
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            EventBus.getDefault().post(new UserInfoChangedEvent(UserManager.getInstance().getUserMe(), 6));
            refreshAKeyList();
            refreshSwitches();
            akeyPresenter.refreshCurrentStatus();
        } else {
            getIBaseActivity().showToast(StringUtils.getString(context, R.string.asck_safetycard_different));
        }
    }

    /**
     * The image's background must be an AnimationDrawable, or the cast throws ClassCastException.
     */
    private void startScanAnimation() {
        scanProgressImageView.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable =
                (AnimationDrawable) scanProgressImageView.getBackground();
        animationDrawable.start();
        Log.e("SecuritySettingActivity", "startScanProgressAnimation");
    }

    private void onSafetyCardCheckError(Throwable t) {
        getIBaseActivity().showToast(t.getMessage());
    }

    /**
     * Does nothing when the presenter was never created.
     */
    private void refreshAKeyStatus() {
        if (akeyPresenter != null)
            akeyPresenter.refreshCurrentStatus();
    }

    /**
     * Package-visible so the ABKey scan callback can stop the spinner. It uses the same
     * AnimationDrawable cast as the start method.
     */
    final void stopScanAnimation() {
        AnimationDrawable animationDrawable =
                (AnimationDrawable) scanProgressImageView.getBackground();
        animationDrawable.stop();
        scanProgressImageView.setVisibility(View.GONE);
    }

    /**
     * Acts on the current binding state: with no card bound it starts a delayed bind and stores
     * the serial, and with a card bound it unbinds.
     */
    private void checkSafetyCardBinding() {
        ASCKey.Companion companion = ASCKey.Companion;
        boolean bind = companion.isBindingASCKey();
        ASCKey key = companion.newInstance();
        if (!bind) {
            key.bindSafetyCardDelay()
                    .compose(RxUtils.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::bindSafetyCard, this::onSafetyCardBindError);
        } else {
            key.unbindSafetyCard()
                    .compose(RxUtils.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::onSafetyCardUnbound, this::onSafetyCardCheckError);
        }
    }

    /**
     * Shown only when the user has the security code switched on and the server supports security
     * codes; otherwise hidden.
     */
    private void refreshSecurityCodeVisibility() {
        if (securityCodeLayout == null) return;
        boolean isOpen = (SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch() &&
                AppConfigManager.getInstance().supportSecurityCode());
        securityCodeLayout.setVisibility(isOpen ? View.VISIBLE : View.GONE);
    }

    private void prepareState() {
    }

    /**
     * A global night-lock type of 0 shows the button, and any other value hides it. With the
     * button shown, a user type of UNL_OFF shows the off text and the hint, and any other type
     * shows the converted time range without the hint.
     */
    private void refreshNightLockView() {
        NightLockData globalNightLockData = AppConfigManager.getInstance().getGlobalNightLockData();

        if (globalNightLockData.getType() == 0) {
            workLockButton.setVisibility(View.VISIBLE);
            NightLockData userNightLockData = UserManager.getInstance().getUserNightLockData();
            if (userNightLockData.getType() == Akeychat.UserNightLockType.UNL_OFF.getNumber()) {
                workLockTextView.setText(StringUtils.getString(this,
                        R.string.lng_setting_nicklock_unl_off));
                nightBlockHintText.setVisibility(View.VISIBLE);

            } else {
                String timeRange = TimeRangeUtils.Companion.convertTimeRange(userNightLockData.getTz(), userNightLockData.getTime());
                workLockTextView.setText(StringUtils.getString(this,
                        R.string.lng_setting_nicklock_unl_periodic, timeRange));
                nightBlockHintText.setVisibility(View.GONE);
            }
        } else {
            workLockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws switches, list and ASC status, whatever the unbind outcome.
     */
    private void refreshAfterUnbind(boolean s) {
        refreshSwitches();
        refreshAKeyList();
        refreshAKeyStatus();
    }

    /**
     * Maps the stored lock mode to its label. Example: 0 gives the ABKey text, 1 the pattern text,
     * and 3 or any other value the close text.
     */
    private String getLockModeText() {
        int type = AppConfigManager.getInstance().getLockMode();
        if (type == 0) {
            return StringUtils.getString(context, R.string.app_lock_abk);
        } else if (type == 1) {
            return StringUtils.getString(context, R.string.app_lock_pattern);
        } else {
            return StringUtils.getString(context, R.string.app_lock_close);
        }
    }

    /**
     * With an AKey and security phone bound there are three outcomes. An "akey.bt" binding gives
     * gray and clickable, an enabled passcode gives dark and clickable, and anything else gives
     * light gray and not clickable. Without that binding the button is light gray but clickable
     * and opens the bind-phone dialog. textColor holds the color value returned by getColor.
     */
    private void refreshPasscodeEntry() {
        boolean isBindAKeyAndSecurityPhone = AKeyManager.getInstance().isBindAKeyAndSecurityPhone();
        boolean resetClickable;
        int textColor;
        if (isBindAKeyAndSecurityPhone) {
            User userMe = UserManager.getInstance().getUserMe();
            // A null user counts as passcode off.
            boolean passcodeOn = userMe != null ? userMe.getPasscodeSwitch() : false;
            if ("akey.bt".equals(AKeyManager.getInstance().getBindedAkeyType())) {
                textColor = getResources().getColor(R.color.gray);
                // Re-attaches onResetClick because an earlier pass through the unbound branch may
                // have replaced it with onPhoneLockClick.
                bindResetClick();
                resetClickable = true;
            } else if (passcodeOn) {
                textColor = getResources().getColor(R.color.black_33);
                bindResetClick();
                resetClickable = true;
            } else {
                Log.w("SecuritySettingActivity", "bind akey is not blue tooth shield and has not set passcode");
                textColor = getResources().getColor(R.color.lightgray);
                resetClickable = false;
            }
        } else {
            textColor = getResources().getColor(R.color.lightgray);
            resetClickable = true;
            // Without an AKey and security phone binding, tapping reset leads to the bind-phone
            // dialog instead of the reset screen.
            bt_reset_akeys.setOnClickListener(this::onPhoneLockClick);
        }
        bt_reset_akeys.setClickable(resetClickable);

        bt_reset_akeys.setTextColor(textColor);
    }

    /**
     * A null token is ignored, so a screen without focus is left alone.
     */
    private void hideKeyboard(IBinder token) {

        if (token != null) {

            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }

    /**
     * Redraws every switch without firing listeners. tempcnt adds 1 for a bound AKey and another 1
     * for a bound AKey with no ABKey, and the plain-mode line is shown only when tempcnt is above
     * 0 and plain mode is supported. Example: with AKey and ABKey both bound, tempcnt is 1, so the
     * line is hidden at the second check and shown again at the end if plain mode is supported.
     */
    final void refreshSwitches() {
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());
        int tempcnt = 0;
        if (AKeyManager.getInstance().isBindAKey()) {
            tempcnt++;
        } else {
            plainModeLine.setVisibility(View.GONE);
        }
        if (!AKeyManager.getInstance().isBindAKey() || AKeyManager.getInstance().isBindABKey()) {
            plainModeLine.setVisibility(View.GONE);
        } else {
            tempcnt++;
        }
        if (tempcnt != 0 && AppConfigManager.getInstance().isSupportPlainMode())
            plainModeLine.setVisibility(View.VISIBLE);
        autoCloseSwitch.setCheckedImmediatelyNoEvent(
                AppConfigManager.getInstance().isSecurityAutoClose());
        // The scan switch is reset to off on every refresh, while the spinner follows
        // AppConfigManager.isScanning.
        abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
        refreshPasscodeEntry();
        selectLockModeTextView.setText(getLockModeText());
        if (AppConfigManager.getInstance().isScanning()) {
            startScanAnimation();
        } else {
            stopScanAnimation();
        }
    }

    private boolean isPasscodeOn() {
        return AKeyManager.getInstance().isPasscodeSwitchOn();
    }

    /**
     * All views must be found before bindResetClick, bindSwitchListeners and the list setup run,
     * since those use the fields directly. activityContext is this activity.
     */
    private void init() {
        activityContext = this;
        findViewById(R.id.cancellation).setOnClickListener(this::onCancellationClick);
        fragmentContainer = findViewById(R.id.fragment_container);
        workLockButton = findViewById(R.id.btn_user_work_lock);
        workLockButton.setOnClickListener(this::onWorkLockClick);
        workLockTextView = findViewById(R.id.txt_user_work_lock);
        nightBlockHintText = findViewById(R.id.txt_user_night_block_hint);
        plainModeLine = findViewById(R.id.sec_mode_auto_close_line);
        scanProgressImageView = findViewById(R.id.abkey_scan_progress);
        TitleBackTextView = findViewById(R.id.tv_title_back);
        TitleBackTextView.setOnClickListener(this::onBackClick);
        akey_list_tips = findViewById(R.id.akey_list_tips);
        passcodeSwitch = findViewById(R.id.sec_mode_passcode_btn);
        abkeyScanSwitch = findViewById(R.id.abkey_scan_switch);
        autoCloseSwitch = findViewById(R.id.sec_mode_auto_close_bt);
        findViewById(R.id.tv_security).setSelected(true);
        switchHideTbn = findViewById(R.id.sec_mode_switch_hide_tbn);
        youthModeLayout = findViewById(R.id.youth_mode_layout);
        youthModeBtn = findViewById(R.id.youth_mode_switch);
        // Must come after youthModeLayout and youthModeBtn are found, because bindYouthMode
        // returns early if either is null.
        bindYouthMode();
        selectLockModeTextView = findViewById(R.id.app_lock_mode_now_text);
        ll_axt_calculator = findViewById(R.id.ll_axt_calculator);
        View appLockLine = findViewById(R.id.app_lock_line);

        ui_axt_calculator = findViewById(R.id.ui_axt_calculator);
        ui_axt_calculator.setOnClickListener(this::onCalculatorClick);

        findViewById(R.id.tv_pwd_valid_date).setOnClickListener(this::onValidDateClick);

        bt_reset_akeys = findViewById(R.id.reset_akey_and_password);
        // bt_reset_akeys must be found before the listener is attached, as refreshPasscodeEntry
        // later relies on it too.
        bindResetClick();
        selectLockModeTextView.setText(getLockModeText());
        appLockLine.setOnClickListener(this::onLockLineClick);
        // Needs all four switches found above; initial states are set before the listeners are
        // attached.
        bindSwitchListeners();

        findViewById(R.id.tv_modify_pwd).setOnClickListener(this::onModifyPwdClick);
        bindingPhone_Layout = findViewById(R.id.binding_phone_layout);
        findViewById(R.id.binding_phonenumber).setSelected(true);
        bindingPhone_Layout.setOnClickListener(this::onSecurityPhoneClick);
        securityPhoneText = findViewById(R.id.phonenumber_text);
        securityPhoneImg = findViewById(R.id.binding_phone_img);

        // Both adapters start from the full device lists, and refreshAKeyList later narrows the
        // AKey list to available devices.
        akeyDevices = AKeyManager.getInstance().getAllAKeyDevices();
        akeyListView = findViewById(R.id.device_list);
        ascSnText = findViewById(R.id.tv_asc_sn);
        ascImage = findViewById(R.id.img_asc);
        ascLayout = findViewById(R.id.layout_ascKey);
        akeyAdapter = new AKeyListAdapter(context, akeyDevices);
        akeyListView.setAdapter(akeyAdapter);
        akeyListView.setOnItemClickListener(this::onAKeyItemClick);
        abkeyDevices = AKeyManager.getInstance().getAllABKey();
        abkeyListView = findViewById(R.id.abkey_device_list);
        abkeyAdapter = new ABKeyListAdapter(context, abkeyDevices);
        abkeyListView.setAdapter(abkeyAdapter);
        abkeyListView.setOnItemClickListener(this::onABKeyItemClick);
        // Without plain mode support, the phone, passcode, switch-hide, ABKey and Bluetooth
        // sections and the reset button are all hidden.
        if (!AppConfigManager.getInstance().isSupportPlainMode()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            plainModeLine.setVisibility(View.GONE);
            findViewById(R.id.sec_mode_switch_hide_line).setVisibility(View.GONE);
            findViewById(R.id.passcode_layout).setVisibility(View.GONE);
            bindingPhone_Layout.setVisibility(View.GONE);
            findViewById(R.id.abkey_device_list).setVisibility(View.GONE);
            bt_reset_akeys.setVisibility(View.GONE);
            findViewById(R.id.bluetooth_layout).setVisibility(View.GONE);
        }
        // Without SMS service, the phone row and the reset button are hidden.
        if (!AppConfigManager.isSupportSmsService()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            bt_reset_akeys.setVisibility(View.GONE);
        }
        // The ASC layout and presenter are set up only for this build flavor, which is why
        // akeyPresenter may stay null.
        if (PrivacyDefaults.isFlavor("wxt"))
            initYouthMode();
        // This last step decides reset visibility from plain mode alone, so when plain mode is
        // supported it overrides the earlier SMS-based hiding.
        if (AppConfigManager.getInstance().isSupportPlainMode())
            bt_reset_akeys.setVisibility(View.VISIBLE);
        else
            bt_reset_akeys.setVisibility(View.GONE);
    }

    /**
     * Wires the ASC layout to the bind or unbind dialog, creates the presenter with this activity
     * as its view, and asks for the current status.
     */
    private void initYouthMode() {
        ascLayout.setOnClickListener(this::onAKeyLayoutClick);
        akeyPresenter = AKeyPresenter.newInstance(this);
        refreshAKeyStatus();
    }

    /**
     * The title colors follow the security mode, secure colors only for "running_switch_on". An
     * empty available-device list hides the AKey list. The ABKey list is always cleared and hidden
     * here.
     */
    final void refreshAKeyList() {
        View mainTitle = findViewById(R.id.main_head);

        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            mainTitle.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            TitleBackTextView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainTitle.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            TitleBackTextView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
        akeyDevices = AKeyManager.getInstance().getAllAvailableAKeyDevices();
        // An empty list hides the list view and shows the offline tip. Otherwise the adapter is
        // refreshed, the list view shown and the online tip is shown.
        if (akeyDevices.size() == 0) {
            akeyListView.setVisibility(View.GONE);
            akey_list_tips.setText(StringUtils.getString(this, R.string.akey_offline_status));
        } else {
            akeyListView.setVisibility(View.VISIBLE);
            akeyAdapter.refreshList(akeyDevices);
            akey_list_tips.setText(StringUtils.getString(this, R.string.akey_online_status));
        }
        abkeyAdapter.clear(false);
        abkeyListView.setVisibility(View.GONE);
    }

    /**
     * Hides the row when the server does not support youth mode. Otherwise the helper binds the
     * switch and sends requests through subscribeYouthMode.
     */
    private void bindYouthMode() {
        if (youthModeLayout == null || youthModeBtn == null) return;
        boolean support = OneKeyLoginConfig.INSTANCE.
                supportYouthMode(AppConfigManager.getInstance().getServer());
        youthModeLayout.setVisibility(support ? View.VISIBLE : View.GONE);
        if (!support) return;
        YouthModeSwitchHelper.Companion.bind(this, getIBaseActivity(), youthModeBtn, this::subscribeYouthMode);
    }

    /**
     * Each initial state is set before its listener is attached, so setting it does not trigger an
     * upload.
     */
    private void bindSwitchListeners() {
        autoCloseSwitch.setCheckedImmediatelyNoEvent(
                AppConfigManager.getInstance().isSecurityAutoClose());
        autoCloseSwitch.setOnCheckedChangeListener(this::onAutoCloseChecked);
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());
        passcodeSwitch.setOnCheckedChangeListener(this::onPasscodeSwitchChanged);
        abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
        abkeyScanSwitch.setOnCheckedChangeListener(this::onAbkeyScanChanged);
        switchHideTbn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecModeSwitchHide());
        switchHideTbn.setOnCheckedChangeListener(this::onSwitchHideChanged);
    }

    private void bindResetClick() {
        bt_reset_akeys.setOnClickListener(this::onResetClick);
    }

    /**
     * Ignored when no AKey is bound, even if the button is clickable.
     */
    private void onResetClick(View btn) {
        if (!AKeyManager.getInstance().isBindAKey())
            return;
        Intent intent = new Intent(context, ResetAKeyAndPasswordActivity.class);
        context.startActivity(intent);
    }

    private void onCalculatorClick(View btn) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPwdCalculator.class);
        startActivity(intent);
    }

    private void onValidDateClick(View btn) {
        Intent intent = new Intent();
        intent.setClass(context, PwdValidDateActivity.class);
        startActivity(intent);
    }

    private void onLockLineClick(View btn) {
        showLockMenu();
    }

    private void onModifyPwdClick(View btn) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * The progress dialog cannot be cancelled by the user. It is dismissed when SmsCodeResultEvent
     * arrives or when the activity is destroyed. The posted request is handled by onEventAsync.
     */
    private void onSendSmsClick(View btn) {
        getIBaseActivity().dismissAlertDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringUtils.getString(context, R.string.get_smscode_for_securityPhone));
        progressDialog.setCancelable(false);
        AutoSizeHelper.cancelAutoSize(this);
        progressDialog.show();
        EventBus.getDefault().post(new SmsCodeRequestEvent());
    }

    private void onUnbindCancelClick(View btn) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * With a security phone set, the keyboard is hidden and the unbind dialog is offered, whose
     * confirm requests an SMS code. Without one, binding starts under request 44.
     */
    private void onSecurityPhoneClick(View btn) {
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            View view = getCurrentFocus();
            if (view != null) {
                hideKeyboard(view.getWindowToken());
            }
            getIBaseActivity().showAlertDialog(StringUtils.getString(context, R.string.set_unbind_security_phone_tips),
                    this::onSendSmsClick, this::onUnbindCancelClick);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(intent, 44);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before content is set, so it comes before super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A recreated instance finishes at once. mAbnormalStart tells onDestroy to skip dismissing
        // dialogs that were never created.
        if (savedInstanceState != null) {
            Log.d("SecuritySettingActivity", "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        }
        mAbnormalStart = false;
        setContentView(R.layout.security_settings_activity);
        if (UserManager.getInstance().getUserMe() == null)
            finish();
        Intent intent = getIntent();
        if (intent != null)
            recreateFlag = intent.getBooleanExtra("recraete_flag", false);
        AKeyManager.getInstance().checkDefaultASKey(true);
        prepareState();
        AKeyManager.getInstance().judgeAKeyBinding(AKeyManager.getInstance().getWorkingAKey());
        // EventBus registration comes before init so events posted during setup reach this
        // activity; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        init();
        refreshNightLockView();
        // Looked up after init, then the row's visibility is set from the security code state.
        securityCodeLayout = findViewById(R.id.layout_security_code);
        securityCodeLayout.setOnClickListener(this::onSecurityCodeClick);
        refreshSecurityCodeVisibility();
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed only for a normal start, but EventBus is unregistered in both
        // cases, matching the registration in onCreate.
        PasscodePresenterImpl.Companion.getInstance().onDestroy();
        if (!mAbnormalStart) {
            if (akeyDialog != null)
                akeyDialog.dismiss();
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is never left registered while
        // paused.
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SecuritySettingActivity", "check-blue-tooth-shield-on resume");
        IntentFilter akeyIntentFilter = new IntentFilter();
        akeyIntentFilter.addAction(IMConstants.ACTION_AKEY_CHANGED);
        akeyIntentFilter.addAction(IMConstants.ACTION_AKEY_LIST_CHANGED);
        akeyIntentFilter.addAction(IMConstants.ACTION_SECURITY_STATE_CHANGED);
        // The receiver is registered before the refreshes, so a key change during the redraw still
        // triggers refreshAKeyList.
        AkeyChatUtils.registerNewReceiver(this, actionReceiver, akeyIntentFilter);
        refreshSwitches();
        refreshAKeyList();
        refreshSecurityPhone();
        // Re-reads the youth mode state each time the screen returns, since it can change
        // elsewhere.
        YouthModeSwitchHelper.Companion.refresh(youthModeBtn);
    }

    /**
     * title_type is sent as "verify_type_key". Only request 41 also sends the open flag, so
     * PasscodeActivity knows to set up a new passcode.
     */
    public void showPasscodeInputView(int requestCode, int title_type) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", title_type);
        if (41 == requestCode) {//open passcode.
            intent.putExtra("open_passcode", "open");
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SecuritySettingActivity", "activity result req code " + requestCode + ", result code " + resultCode);
        // Without a result Intent nothing happens, whatever the result code. Only RESULT_OK
        // continues.
        if (data == null) return;
        if (resultCode == RESULT_OK) {
            String passcode = data.getStringExtra("passcode");
            switch (requestCode) {
                // 40 verifies the entered passcode for closing security. onPasscodeVerifyResult
                // handles its result code.
                case 40:
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.binding", passcode,
                            Akeychat.SecurityOperate.CloseSecurity, i -> onPasscodeVerifyResult(passcode, i));
                    break;
                case 41:
                    // 41 opens the passcode and 42 closes it, both off the main thread. Either
                    // outcome redraws and closes the waiting dialog, and each stamps
                    // lastSwitchTime first.
                    lastSwitchTime = System.currentTimeMillis();
                    PasscodePresenterImpl.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), true, passcode).
                            subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(new SimpleObserver<String>() {

                                @Override
                                public void onNext(String result) {
                                    refreshSwitches();
                                    refreshAKeyList();
                                    getIBaseActivity().showToast(result);
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSwitches();
                                    refreshAKeyList();
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });

                    break;
                case 42:
                    lastSwitchTime = System.currentTimeMillis();
                    PasscodePresenterImpl.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), false, passcode).
                            subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(new SimpleObserver<String>() {

                                @Override
                                public void onNext(String result) {
                                    refreshSwitches();
                                    refreshAKeyList();
                                    getIBaseActivity().showToast(result);
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSwitches();
                                    refreshAKeyList();
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });
                    break;
                // 43 verifies the passcode for unbinding and redraws through
                // refreshAfterPasscodeResult.
                case 43:
                    lastSwitchTime = System.currentTimeMillis();
                    new PasscodeVerifyTask(activityContext, this::refreshAfterPasscodeResult).exec(passcode);
                    break;
                // 44 comes from phone binding. A returned phone is stored on the user and shown at
                // once.
                case 44:
                    String securityPhone = data.getStringExtra("SecurityPhone");
                    if (securityPhone != null) {
                        User userMe = UserManager.getInstance().getUserMe();
                        userMe.setSecurityPhone(securityPhone);
                        UserManager.getInstance().setUserMe(userMe);
                        securityPhoneText.setVisibility(View.VISIBLE);
                        securityPhoneText.setText(securityPhone);
                        securityPhoneImg.setImageResource(R.drawable.ic_user_selected);
                    }
                    break;
                // 56 follows the passcode check from onBindSafetyCardConfirm.
                case 56:
                    checkSafetyCardBinding();
                    break;
            }
        }
    }

    @Override
    public BaseActivity getIBase() {
        return getIBaseActivity();
    }

    /**
     * Found in init and used only by the ASCKeyStatusView callbacks below.
     */
    private TextView ascSnText;
    private ImageView ascImage;
    private LinearLayout ascLayout;


    /**
     * The three binding states show the card row with the green icon, differing only in text. Each
     * callback resubmits akeyDevices to the adapter.
     */
    @Override
    public void bindingOffline() {
        ascLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(StringUtils.getString(context, R.string.asck_insert_safetycard));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyDevices);
    }

    @Override
    public void bindingOnline() {
        ascLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(StringUtils.getString(context, R.string.asck_open));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyDevices);
    }

    @Override
    public void bindingOnLineDiff() {
        ascLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(StringUtils.getString(context, R.string.asck_insert_safetycard));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyDevices);
    }

    /**
     * The only state that hides the card row.
     */
    @Override
    public void unBindingOffline() {
        ascLayout.setVisibility(View.GONE);
        akeyAdapter.refreshList(akeyDevices);
    }

    /**
     * Shows the row with the gray icon and unbind text.
     */
    @Override
    public void unBindingOnline() {
        ascLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(StringUtils.getString(context, R.string.asck_unbind));
        ascImage.setImageResource(R.drawable.ic_sckey_gray);
        akeyAdapter.refreshList(akeyDevices);
    }

    /**
     * A waiting dialog is shown first. In the off-server model only user night-lock type 1 goes
     * on: it uses the security-code dialog when codes are supported and switched on, and a direct
     * call otherwise. Other types close the waiting dialog and get the server-off dialog. Outside
     * that model the server request reports to nightLockObserver.
     */
    @Override
    public void changeNightData(String time, boolean time_switch) {

        getIBaseActivity().showPGDialog(StringUtils.getString(context, R.string.waiting));
        if (AppConfigManager.getInstance().isOffServerModel()) {
            if (UserManager.getInstance().getUserNightLockData().getType() == Akeychat.UserNightLockType.UNL_PERIODIC.getNumber()) {
                if (AppConfigManager.getInstance().supportSecurityCode() && SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch())
                    AkeyChatUtils.showSecurityCodeDialog(this, AkeyChatUtils.SECURITY_CODE_NIGHT_LOCK,
                            (r) -> this.handleNightLockResult(r), new Pair<>(time_switch, time));
                else
                    AkeyChatUtils.brokeUserNightClock(this, r -> handleNightLockResponse(r), time, time_switch);
            } else {
                getIBaseActivity().dismissPGDialog();
                AkeyChatUtils.showServerOffDialog(context);
            }
        } else
            UserManager.getInstance().setUserNightClock(time_switch, time, "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose()).subscribe(nightLockObserver);
    }

    /**
     * A null response or a non-zero return code refreshes the open fragment. Code 0 closes the
     * full-window dialog and the fragment. Always returns an empty string.
     */
    private String handleNightLockResponse(Akeychat.UserNightLockSetResponse r) {
        if (r == null) {
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
        } else {
            if (r.getResult().getReturnCode() == 0) {
                getIBaseActivity().dismissFullWindowDialog();
                if (nightLockFragment != null)
                    closeFragment(nightLockFragment);
            } else {
                if (nightLockFragment != null) {
                    nightLockFragment.refreshData();
                }
            }
        }
        return "";
    }

    /**
     * Closes the waiting dialog and returns its input unchanged so it can serve as the dialog
     * callback.
     */
    private Boolean handleNightLockResult(Boolean result) {
        getIBaseActivity().dismissPGDialog();
        if (result) {
            getIBaseActivity().dismissFullWindowDialog();
            if (nightLockFragment != null)
                closeFragment(nightLockFragment);
        } else {
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
        }
        return result;
    }

    /**
     * A non-zero return code refreshes the fragment and shows the server's description as a toast.
     * An error shows the generic error toast.
     */
    SimpleObserver nightLockObserver = new SimpleObserver<Akeychat.UserNightLockSetResponse>() {
        @Override
        public void onNext(Akeychat.UserNightLockSetResponse response) {
            getIBaseActivity().dismissPGDialog();
            if (response.getResult().getReturnCode() == 0) {
                getIBaseActivity().dismissFullWindowDialog();
                if (nightLockFragment != null)
                    closeFragment(nightLockFragment);
            } else {
                if (nightLockFragment != null) {
                    nightLockFragment.refreshData();
                }
                EventBus2.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
            }
        }

        @Override
        public void onError(Throwable e) {
            getIBaseActivity().dismissPGDialog();
            if (nightLockFragment != null) {
                nightLockFragment.refreshData();
            }
            Log.e("SecuritySettingActivity", "changeNightData error is " + e.getMessage());
            EventBus2.sendEvent(ToastEvents.newNormalErrorToastEvent(context));
        }
    };

    /**
     * Marker event with no data. Posting it starts the SMS request in onEventAsync.
     */
    public class SmsCodeRequestEvent {
        public SmsCodeRequestEvent() {
        }
    }

    /**
     * Carries the SMS request result string and the request id that the unbind screen needs.
     */
    public class SmsCodeResultEvent {
        private String result;
        private String reqId;

        public String getReqId() {
            return reqId;
        }

        public String getResult() {
            return result;
        }

        private SmsCodeResultEvent(String result, String reqid) {
            this.result = result;
            this.reqId = reqid;
        }
    }

    /**
     * ASYNC mode makes EventBus run this on a background thread. The request id is read from
     * SmsCodeHelper after the call and sent with the result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final SmsCodeRequestEvent event) {
        String result = SmsCodeHelper.getSmsCodeForUnBindSecurityPhone();
        if (result == null) {
            Log.d("SecuritySettingActivity", "get unbind security phone  sms code failed ...");
        } else if (result.equals("success")) {
            Log.d("SecuritySettingActivity", "get unbind security phone  sms code success ");
        } else {
            Log.d("SecuritySettingActivity", "error happen :" + result);
        }
        EventBus2.sendEvent(new SmsCodeResultEvent(result, SmsCodeHelper.getResult_reqId()));
    }

    /**
     * A null result means server failure. "success" opens the unbind screen with the request id.
     * Any other string is shown as the toast text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SmsCodeResultEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (event.getResult() == null) {
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
        } else if ("success".equals(event.getResult())) {
            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            Intent intent = new Intent();
            intent.setClass(context, UnBindIngPhoneActivity.class);
            intent.putExtra("unbind_getsms_reqId", event.getReqId());
            startActivity(intent);
        } else {
            Toast.makeText(context, event.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the security code fragment when the user switch has been turned off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SecurityCodeSwitchEvent event) {
        refreshSecurityCodeVisibility();
        if (!SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch()) {
            if (securityCodeFragment != null)
                closeFragment(securityCodeFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final NightLockChangedEvent event) {
        refreshNightLockView();
        //refresh fragment for night lock.
        if (nightLockFragment != null) {
            nightLockFragment.refreshData();
        }
    }

    /**
     * A phone change affects both the phone row and the reset button's colour and action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SecurityPhoneChangedEvent event) {
        refreshSecurityPhone();
        refreshPasscodeEntry();
    }

    /**
     * With no user or no phone it shows the not-bound text. Otherwise the number is formatted
     * using the country data that matches it.
     */
    private void refreshSecurityPhone() {
        User user = UserManager.getInstance().getUserMe();
        if (user == null || TextUtils.isEmpty(user.getSecurityPhone())) {
            securityPhoneText.setText(StringUtils.getString(this, R.string.not_bind));
            securityPhoneImg.setImageResource(R.drawable.ic_user_unselect);
        } else {
            securityPhoneText.setVisibility(View.VISIBLE);
            List<String> countryBean = AppConfigManager.getInstance().getCountryBeanByPhone(user.getSecurityPhone());
            securityPhoneText.setText(AkeyChatUtils.newShowPhone(user.getSecurityPhone(), countryBean));
            securityPhoneImg.setImageResource(R.drawable.ic_user_selected);
        }
    }

    /**
     * Removes the given fragment, clears nightLockFragment and hides the container.
     * securityCodeFragment keeps its reference.
     */
    @Override
    public void closeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        nightLockFragment = null;
        fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Start and stop drive the spinner. Bluetooth closing also hides and clears the ABKey list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ABKeyScanEvent event) {
        String mode = event.type;
        if ("type_abkey_scan_start".equals(mode)) {
            startScanAnimation();
        } else if ("type_abkey_scan_stop".equals(mode)) {
            stopScanAnimation();
        } else if ("type_abkey_bluetooth_close".equals(mode)) {
            stopScanAnimation();
            abkeyListView.setVisibility(View.GONE);
            abkeyAdapter.clear(false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SecurityOptionEvent event) {
        // Only option 1 affects this screen, and it updates the hide switch without firing its
        // listener.
        if (event.getmOption() == 1) {
            switchHideTbn.setCheckedImmediatelyNoEvent(event.ismOptionState());
        }
    }

    /**
     * A failed lock-mode upload resets the label to the stored mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LockModeUploadFailedEvent event) {
        getIBaseActivity().showToast(StringUtils.getString(context, R.string.net_err_op_failed));
        selectLockModeTextView.setText(getLockModeText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PlainModeChangedEvent event) {
        refreshResetVisibility();
    }

    /**
     * Package-visible so the ABKey scan callback can reset it.
     */
    AKSwitchBtn abkeyScanSwitch;
    private TextView securityPhoneText;
    private ImageView securityPhoneImg;

    /**
     * The reset button follows plain-mode support only.
     */
    private void refreshResetVisibility() {
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            bt_reset_akeys.setVisibility(View.VISIBLE);
        } else {
            bt_reset_akeys.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ASCKeyStatusEvent event) {
        refreshAKeyStatus();
    }

}
