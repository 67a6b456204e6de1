/*
 * Account settings screen that shows the current user's id, phone, email and password-saving
 * period, and opens the screens that edit them. onCreate inflates the binding, wires the click
 * handlers and registers with EventBus2, and onDestroy unregisters it. refreshUserInfo redraws the
 * fields on every resume and on each UserInfoEvent. Edits to basic info are gated by config flags
 * and the server-off mode. Two sub-screens are started for a result, with request codes 26 and 52,
 * and onActivityResult writes their results back into the in-memory current user.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.CancellationSettingActivity
import app.im.utils.AkeyChatUtils
import app.im.utils.EventBus2
import app.im.utils.Log
import app.im.utils.StringUtils
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import events.UpdateAkeyIdEvent
import events.UserInfoChangedEvent
import events.UserInfoEvent
import databinding.ActivitySettingAccountBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import config.OneKeyLoginConfig

class SettingAccountActivity : SwipeBackActivity() {

    companion object{
        private const val TAG = "SettingAccountActivity"
    }

    /**
     * Assigned in onCreate before initView runs, because both the handlers and refreshUserInfo
     * read it.
     */
    private lateinit var binding: ActivitySettingAccountBinding

    private fun initView() {
        binding.tvTitleBack.setOnClickListener{ onBackClick(it) }
        binding.phoneLayout.setOnClickListener{ onModifyPhoneClick(it) }
        binding.pwdValidDateLayout.setOnClickListener{ onPwdValidDateClick(it) }
        // This row is found by its id instead of through the binding.
        findViewById<View>(R.id.deactivate_layout).setOnClickListener{ onDeactivateClick(it) }
        binding.modifyPwdLayout.setOnClickListener{ onModifyPasswordClick(it) }
        binding.modifyAsimIdLayout.setOnClickListener{ onModifyAsimIdClick(it) }
        binding.emailLayout.setOnClickListener{ onModifyUserInfoClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * The guards run in order. The forbidden flag returns silently, a missing SMS service logs a
     * warning and returns, and server-off mode shows a dialog. Only when all three pass does
     * ModifyPhoneActivity open.
     */
    private fun onModifyPhoneClick(view: View) {
        if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
            return
        }
        if(!AppConfigManager.isSupportSmsService()){
            Log.w(TAG,"sms service is off")
            return
        }
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        startActivity(Intent(this,ModifyPhoneActivity::class.java))
    }

    private fun onPwdValidDateClick(view: View) {
        val intent = Intent()
        intent.setClass(context!!, PwdValidDateActivity::class.java)
        startActivity(intent)
    }

    /**
     * OneKeyLoginConfig decides which of the two deactivation screens is opened.
     */
    private fun onDeactivateClick(view: View) {
        val intent = Intent()
        if (OneKeyLoginConfig.supportAccountSelfDestruction()) {
            intent.setClass(context!!, AutoDeactivateAccountSettingActivity::class.java)
        } else {
            intent.setClass(context!!, CancellationSettingActivity::class.java)
        }
        startActivity(intent)
    }

    private fun onModifyPasswordClick(view: View) {
        val intent = Intent()
        intent.setClass(context!!, ModifyPasswordActivity::class.java)
        startActivity(intent)
    }

    /**
     * Request code 52 matches the branch in onActivityResult that reads "modify_asim_id".
     */
    private fun onModifyAsimIdClick(view: View){
        if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
            return
        }
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        val intent = Intent(context, ModifyAsimIdActivity::class.java)
        intent.putExtra("user_jid", UserManager.getInstance().userMe.getJID())
        startActivityForResult(intent, 52)
    }

    /**
     * Request code 26 matches the branch in onActivityResult that reads "extra_default_content" as
     * an email.
     */
    private fun onModifyUserInfoClick(view: View) {
        if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
            return
        }
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        val intent = Intent(context, ModifyUserInfoActivity::class.java)
        intent.putExtra("user_jid", UserManager.getInstance().userMe.getJID())
        startActivityForResult(intent, 26)
    }

    /**
     * Reads the current user on every call, so changes written in onActivityResult show up on the
     * next refresh.
     */
    private fun refreshUserInfo() {
        val me = UserManager.getInstance().userMe
        binding.tvAsimId.text = me.getAkeyId()
        val phone = me.getPhone()
        binding.tvPhone.text = AkeyChatUtils.newShowPhone(phone, AppConfigManager.getInstance().getCountryBeanByPhone(phone))
        binding.tvEmail.text = me.emailAddress
        // Maps the stored period to its label: 7, 30, -1 (forever) or 0 (never save). Any other
        // value gives blank text; for example, 14 gives "".
        binding.tvPwdValidDateValue.text = when (AppConfigManager.getInstance().pwdSaveValidDate) {
            7 -> StringUtils.getString(context, R.string.save_7)
            30 -> StringUtils.getString(context, R.string.save_30)
            -1 -> StringUtils.getString(context, R.string.forever)
            0 -> StringUtils.getString(context, R.string.never_save)
            else -> ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a kept e-mail (RESULT_OK) is applied; leaving the screen changes nothing.
            26 -> if (resultCode == RESULT_OK) {
                val email = data?.getStringExtra("extra_default_content")
                UserManager.getInstance().userMe.emailAddress = email
                Log.d(TAG, "mod email:"+UserManager.getInstance().userMe)
                // Posts the updated user with code 24 so that other listeners can react.
                EventBus.getDefault().post(UserInfoChangedEvent(UserManager.getInstance().userMe, 24))
            }
            52 -> {
                // A missing data intent or extra becomes "", which skips the event, the update and
                // the toast.
                val asim_id = data?.getStringExtra("modify_asim_id") ?: ""
                if (!TextUtils.isEmpty(asim_id)) {
                    Log.d(TAG,"asim_id :$asim_id")
                    EventBus.getDefault().post(UpdateAkeyIdEvent("update.akeyid"))
                    UserManager.getInstance().getUserMe().setAkeyId(asim_id)
                    iBaseActivity.showToast(R.string.set_asimid_ok)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Window requests come before super.onCreate and setContentView, because window features
        // must be requested before content is set.
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        binding = ActivitySettingAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initView()
        doNotRefreshTitle = true
        // Paired with unregister in onDestroy; the subscriber below receives events only while
        // registered.
        EventBus2.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus2.unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so refreshUserInfo can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserInfoEvent) {
        refreshUserInfo()
    }

    /**
     * Refreshing here makes values changed in sub-screens appear when the user returns.
     */
    override fun onResume() {
        super.onResume()
        refreshUserInfo()
    }
}
