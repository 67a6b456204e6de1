/*
 * Lets the user view and change how many days a group's messages are kept. onCreate looks up the
 * group by the simple name passed in the intent, fills the text of binding.etStorageDays from its stored day
 * count, and shows binding.tvStorageDayHint only for storage day set type 0. On save, the input is checked and
 * sent to the server with GroupManager as two key/value pairs on the io thread. The outcome
 * arrives on the main thread in onUpdateResult or onUpdateError, and both close the progress
 * dialog that onSaveClick opened.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.Group
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import app.im.utils.AkeyChatUtils
import app.im.utils.EventBus2
import app.im.utils.Log
import app.im.utils.StringUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import events.ToastEvents
import display.DisplayUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import databinding.ActivitySetGroupStorageDayBinding

/**
 * 设置群存储天数
 */
class SetGroupStorageDayActivity : SwipeBackActivity() {

    companion object {
        private const val TAG = "SetGroupStorageDayActivity"
    }

    /**
     * Assigned in onCreate before any listener is attached, so the click handlers can always read
     * it.
     */
    private lateinit var binding: ActivitySetGroupStorageDayBinding

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * The server-off check comes before the progress dialog is shown, so that early return leaves
     * no dialog open.
     */
    private fun onSaveClick(group: Group, view: View) {
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        iBaseActivity.showPGDialog(StringUtils.getString(this, R.string.waiting))
        // Keys pair with values by index: the first key gets "1" and the second gets the day text.
        val keys = arrayOf(
            "group_info_storage_day_type",
            "group_message_store_day"
        )
        val days = binding.etStorageDays.getText().toString()
        val daysInt = days.toIntOrNull()
        // Only values above 32767 are rejected here. For example, "40000" parses to 40000, so the
        // dialog is closed, the invalid toast is shown and nothing is sent. Text that is not an
        // integer parses to null and passes this check.
        val daysTooLarge = (daysInt!=null && daysInt>Short.MAX_VALUE)
        if(daysTooLarge){
             iBaseActivity.dismissPGDialog()
             EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(this, R.string.lng_group_message_storage_days_edit_invalid)))
            return
        }
        // an empty input is sent as "-1"
        val values = arrayOf(
            "1",
            days.run { if (isEmpty()) "-1" else this })
        // Results are observed on the main thread because both callbacks dismiss the dialog and
        // may call finish().
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group, keys, values)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe(
                { onUpdateResult(it) },
                { onUpdateError(it) })
    }

    /**
     * Only the exact string "success" counts as success. Any other non-null reply is itself shown
     * as the toast text, and null falls back to the generic failure text. The screen stays open so
     * the user can try again.
     */
    private fun onUpdateResult(s: String?) {
        iBaseActivity.dismissPGDialog()
        if (s != null && "success" == s) {
            EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(this, R.string.modify_success)))
            finish()
        } else
            EventBus2.sendEvent(ToastEvents.newToastEvent(s ?: StringUtils.getString(this, R.string.modify_failed)))
    }

    /**
     * Any error shows the generic failure toast and leaves the screen open.
     */
    private fun onUpdateError(e: Throwable?) {
        EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(this, R.string.modify_failed)))
        iBaseActivity.dismissPGDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding = ActivitySetGroupStorageDayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        doNotRefreshTitle = false
        // The group's simple name arrives under the same key that onSaveClick later sends as its
        // first field.
        val name = intent.getStringExtra("group_info_storage_day_type")
        if (name.isNullOrEmpty()) {
            Log.d(TAG, "name is null ,finish")
            finish()
            return
        }
        val group = GroupManager.getInstance().getGroupBySimpleName(name)
        if(group==null){
            Log.d(TAG, "group is null ,finish:$name")
            finish()
            return
        }

        // A negative stored count shows an empty field. For example, -1 becomes "", and saving
        // that empty field sends "-1" back.
        val groupMessageStoreDay = group.getGroupMessageStoreDay()
        binding.etStorageDays.setText(if (groupMessageStoreDay >= 0) "$groupMessageStoreDay" else "")
        if(group.getStorageDaySetType() == 0)
            DisplayUtils.visible(binding.tvStorageDayHint)
        else DisplayUtils.gone(binding.tvStorageDayHint)

        binding.tvTitleBack.setOnClickListener { onBackClick(it) }
        // The lambda captures the group found above, so saving updates that same object.
        binding.btnSave.setOnClickListener { onSaveClick(group, it) }
    }
}
