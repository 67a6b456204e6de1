/*
 * Handles accept and reject actions on friend and group-room request notifications, using the
 * requester name to pick between two paths. If the name passes ResUtils.isContainsSplicer, the
 * server check runs and the subscription presence is sent right away. Otherwise the requester is
 * first looked up as a stranger on the server, and a main-thread step then picks the action. Each
 * action works on a fresh presenter copy that its background and UI-thread steps share. Each
 * finished friend send posts an outcome map to AKCCheckPoint.
 */
package ak.presenter.impl

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.ConnectionManager
import ak.im.sdk.manager.UserManager
import ak.im.uitls.AKCCheckPoint
import app.im.utils.AkeyChatUtils
import app.im.utils.EventBus2
import app.im.utils.Log
import app.im.utils.ResUtils
import app.im.utils.StringUtils
import ak.smack.StrangerQueryResult
import ak.view.AKeyDialog

import android.content.Context

import events.FriendRequestEvent
import events.ToastEvents

import java.util.HashMap

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.attempt
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jivesoftware.smack.packet.Presence

import contract.FriendRequestView

import common.ToastUtils

import contract.NotificationHandler

/**
 * Accepts or rejects the friend and group requests carried by notification messages.
 */
class FriendRequestPresenter constructor(val mContext: Context, val mViewHandle: FriendRequestView) : NotificationHandler {
    /**
     * These three fields describe one accept or reject call: each call sets them on its own copy of
     * the presenter, whose background and UI-thread steps read them later.
     */
    private lateinit var notificationType: String
    /**
     * Null until a path loads it with getUserInfoByName; the companion steps that read it with !!
     * run only after a non-null check.
     */
    private var requesterUser: User? = null
    /**
     * For accept, this holds the name resolved from requesterJid when that JID is present; for
     * reject, it always holds the raw requester field.
     */
    private lateinit var requester: String

    /**
     * Works in three stages: a guard for off-server mode, then filling a fresh presenter copy,
     * then a choice of path by requester name. The sent subscription result reaches the view
     * through handleFriendRequestResult with "allow".
     */
    override fun accept(chatMessage: ChatMessage) {
        if (AppConfigManager.getInstance().isOffServerModel){
            AkeyChatUtils.showServerOffDialog(mContext)
            return
        }
        // A new copy keeps this call's state apart from other calls made on the same presenter.
        val call = FriendRequestPresenter(mContext, mViewHandle)
        call.notificationType = chatMessage.notificationBean.notificationType
        // An empty or null requesterJid falls back to the plain requester string. Otherwise the
        // name is resolved from the JID.
        call.requester = if (chatMessage.notificationBean.requesterJid.isNullOrEmpty()){
            chatMessage.notificationBean.requester }else{
            UserManager.getInstance().getUserNameByJid(chatMessage.notificationBean.requesterJid)
        }

        Log.i("HandleNotificationImpl", "lwxtest is " + chatMessage.notificationBean)
        // Only on this branch are the friend-server and connection checks run before sending.
        // Notification types not starting with the friend prefix do nothing here.
        if (ResUtils.isContainsSplicer(call.requester)) {
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid))
                return
            if (call.notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (!ConnectionManager.getInstance().isEffective) {
                    ToastUtils.showToast(mContext, StringUtils.getString(mContext, R.string.add_new_user_failure))
                    Log.i("HandleNotificationImpl", "net err")
                    return
                }
                // The background step is tied to the view, so its later uiThread callback reaches
                // the view only while the view is still reachable, as with Anko's weak reference.
                mViewHandle.doAsync {
                    acceptFriendRequest(chatMessage, call,this)
                }
            }
        } else {
            // The stranger lookup is a server call, so it runs off the main thread. The result is
            // handed back through uiThread.
            doAsync {
                queryStranger(call, chatMessage,this)
            }
        }
    }

    /**
     * Shows a dialog and returns false when the server of [jid] is not among the friend servers.
     */
    fun judgeBoxIsConnect(jid: String?): Boolean {
        // A null or empty server id counts as connected and returns true. For example, a JID whose
        // server id is "s1" returns false only if "s1" is not a key of friendServers.
        val serverId = AppConfigManager.getInstance().getServerIdByJid(jid)
        return if (!serverId.isNullOrEmpty() && !AppConfigManager.getInstance().friendServers.containsKey(serverId)) {
            val dialog = AKeyDialog(mContext)
            dialog.setTip(StringUtils.getString(mContext, R.string.box_content_60, serverId))
            // The dialog only informs the user. Callers stop their action when false is returned,
            // whatever the button does.
            dialog.setPositiveButton(StringUtils.getString(mContext, R.string.know)) {
                dialog.dismiss()
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            false
        } else {
            true
        }
    }

    /**
     * Mirrors accept, but the requester comes straight from notificationBean.requester with no JID
     * lookup. On the splicer branch the user record must also exist before anything is sent.
     */
    override fun reject(chatMessage: ChatMessage) {
        if (AppConfigManager.getInstance().isOffServerModel){
            AkeyChatUtils.showServerOffDialog(mContext)
            return
        }
        val call = FriendRequestPresenter(mContext, mViewHandle)
        call.notificationType = chatMessage.notificationBean.notificationType
        call.requester = chatMessage.notificationBean.requester
        if (ResUtils.isContainsSplicer(call.requester)) {
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid))
                return
            // Loaded before the type check so that the non-null guard below can drop requests from
            // unknown users without a network call.
            call.requesterUser = UserManager.getInstance().getUserInfoByName(call.requester)
            if (call.notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (!ConnectionManager.getInstance().isEffective) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))
                    return
                }
                if (call.requesterUser == null)
                    return
                mViewHandle.doAsync {
                    rejectFriendSubscription(call,chatMessage,this)
                }
            }
        } else {
            doAsync {
                queryStrangerForReject(call,chatMessage,this)
            }
        }
    }

    /**
     * Static helpers that run the background and UI-thread steps. Each receives the presenter copy
     * made by accept or reject and reads its fields instead of the outer instance.
     */
    companion object {
        /**
         * Sends the subscription to requesterJid inside attempt, so a thrown exception becomes
         * res.error instead of escaping the background thread.
         */
        private fun acceptFriendRequest(chatMessage: ChatMessage, presenter: FriendRequestPresenter,context: AnkoAsyncContext<FriendRequestView>) {
            val res = attempt {
                UserManager.getInstance().sendSubscribeWithResponse(chatMessage.notificationBean.requesterJid)
            }
            // action is "1" when the send threw and "0" when it succeeded. It is logged as the
            // "res" entry below.
            var action = when {
                res.error != null -> {
                    Log.i("HandleNotificationImpl", "accept friend request failed, requesterUser?.jid is " + chatMessage.notificationBean.requesterJid)
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))
                    "1"
                }
                else -> {
                    Log.i("HandleNotificationImpl", "start chat aty")

                    // On success, the view update is posted to the main thread. The outcome record
                    // below is still built on the background thread.
                    context.uiThread {
                        notifyAllowedAfterSubscribe(presenter,chatMessage,it)
                    }
                    "0"
                }
            }
            // Keys "e", "pn" and "res" form the outcome record. Accept paths set "e" to "2" and
            // reject paths set it to "3".
            val results = HashMap<String, String>()
            results["e"] = "2"
            results["pn"] = presenter.requester
            results["res"] = action
            AKCCheckPoint.aliyunLog(results, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue())
        }

        private fun notifyAllowedAfterSubscribe(presenter: FriendRequestPresenter, chatMessage: ChatMessage,it: FriendRequestView) {
            // The view receives the original message and "allow", so it can update that
            // notification.
            presenter.mViewHandle.handleFriendRequestResult(chatMessage, "allow")
        }

        /**
         * Receives the outer presenter's async context, but passes the copy as presenter so the
         * later steps read the per-call fields.
         */
        private fun queryStranger(presenter: FriendRequestPresenter, chatMessage: ChatMessage,context: AnkoAsyncContext<FriendRequestPresenter>) {
            val stranger = UserManager.getInstance().getAStrangerFromServer(presenter.requester)
            context.uiThread {
                onStrangerQueriedAllow(stranger,presenter,chatMessage,it)
            }
        }

        /**
         * Decides on the main thread whether to continue after the stranger lookup. A missing
         * result or response shows the failure toast.
         */
        private fun onStrangerQueriedAllow(stranger: StrangerQueryResult?, presenter: FriendRequestPresenter, chatMessage: ChatMessage,target: FriendRequestPresenter) {
            if (stranger == null || stranger.strangersResponse == null) {
                EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))
                return
            }
            // Only returnCode 0 with a null user list means the account is logged out. A non-zero
            // code falls through and carries on.
            if (stranger.strangersResponse.result.returnCode == 0) {
                if (stranger.getmQueryedUsers() == null) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.the_account_was_logout))

                    return
                }
            }
            // The user record is looked up again after the query, because the non-splicer paths
            // never loaded it.
            presenter.requesterUser = UserManager.getInstance().getUserInfoByName(presenter.requester)
            if (presenter.notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (!ConnectionManager.getInstance().isEffective) {
                    ToastUtils.showToast(presenter.mContext, StringUtils.getString(presenter.mContext, R.string.add_new_user_failure))
                    Log.i("HandleNotificationImpl", "net err")
                    return
                }
                // A null user record ends the friend flow quietly, with no toast.
                if (presenter.requesterUser != null) {
                    presenter.mViewHandle.doAsync {
                        acceptFriendSubscription(presenter,chatMessage,this)
                    }
                }
            } else if (presenter.notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
                presenter.mViewHandle.showLoading()
                EventBus2.sendEvent(FriendRequestEvent(chatMessage, chatMessage.notificationBean, "allow"))
            }
        }
        /**
         * Same send-and-log pattern as acceptFriendRequest, but it targets requesterUser's JID
         * rather than the notification's requesterJid.
         */
        private fun acceptFriendSubscription(presenter: FriendRequestPresenter, chatMessage: ChatMessage,context: AnkoAsyncContext<FriendRequestView>) {
            val res = attempt {
                UserManager.getInstance().sendSubscribeWithResponse(presenter.requesterUser?.jid)
            }
            var action = when {
                res.error != null -> {
                    Log.i("HandleNotificationImpl", "accept friend request failed, requesterUser?.jid is " + presenter.requesterUser?.jid)
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))
                    "1"
                }
                else -> {
                    Log.i("HandleNotificationImpl", "start chat aty")

                    context.uiThread {
                        notifyAllowedAfterQuery(presenter,chatMessage,it)
                    }
                    "0"
                }
            }

            val results = HashMap<String, String>()
            results["e"] = "2"
            // The !! relies on onStrangerQueriedAllow having checked requesterUser for null before
            // starting this step.
            results["pn"] = presenter.requesterUser!!.getName()
            results["res"] = action
            AKCCheckPoint.aliyunLog(results, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue())
        }

        private fun notifyAllowedAfterQuery(presenter: FriendRequestPresenter, chatMessage: ChatMessage,it: FriendRequestView) {
            presenter.mViewHandle.handleFriendRequestResult(chatMessage, "allow")
        }

        /**
         * Sends an unsubscribed presence to requesterUser's JID. Unlike the accept paths, a
         * failure here is only logged and no toast is shown.
         */
        private fun rejectFriendSubscription(presenter: FriendRequestPresenter, chatMessage: ChatMessage, asyncContext: AnkoAsyncContext<FriendRequestView>) {
            val res = attempt {
                UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, presenter.requesterUser?.jid)
            }
            var action = when {
                res.error != null -> {
                    Log.i("HandleNotificationImpl", "rejected friend request failed, requesterUser?.jid is " + presenter.requesterUser?.jid)
                    "1"
                }
                else -> {
                    asyncContext.uiThread {
                        notifyRejectedAfterSubscribe(presenter,chatMessage,it)
                    }
                    "0"
                }
            }
            val results = HashMap<String, String>()
            results["e"] = "3"
            // Safe from null only because reject returns early when requesterUser is null.
            results["pn"] = presenter.requesterUser!!.getName()
            results["res"] = action
            AKCCheckPoint.aliyunLog(results, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue())
        }

        private fun notifyRejectedAfterSubscribe(presenter: FriendRequestPresenter, chatMessage: ChatMessage,it: FriendRequestView) {
            // The "reject" result reaches the view only when the unsubscribed presence went out
            // without an exception.
            presenter.mViewHandle.handleFriendRequestResult(chatMessage, "reject")
        }

        /**
         * The reject-side twin of queryStranger. It hands the lookup result to
         * onStrangerQueriedReject on the main thread.
         */
        private fun queryStrangerForReject(presenter: FriendRequestPresenter, chatMessage: ChatMessage,async: AnkoAsyncContext<FriendRequestPresenter>) {
            val stranger = UserManager.getInstance().getAStrangerFromServer(presenter.requester)
            async.uiThread {
                onStrangerQueriedReject(stranger,presenter, chatMessage,it)
            }
        }

        /**
         * Applies the same result checks as onStrangerQueriedAllow, then rejects. Here the
         * connection failure is shown through an EventBus2 toast rather than ToastUtils.
         */
        private fun onStrangerQueriedReject(stranger: StrangerQueryResult?, presenter: FriendRequestPresenter, chatMessage: ChatMessage,it: FriendRequestPresenter) {
            if (stranger == null || stranger.strangersResponse == null) {
                EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))

                return
            }
            if (stranger.strangersResponse.result.returnCode == 0) {
                if (stranger.getmQueryedUsers() == null) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.the_account_was_logout))
                    return
                }
            }
            // Looks up the requester by name on the main thread, after the stranger query has
            // finished.
            presenter.requesterUser = UserManager.getInstance().getUserInfoByName(presenter.requester)
            if (presenter.notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (!ConnectionManager.getInstance().isEffective) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure))
                    return
                }
                // Without a loaded user there is no JID to unsubscribe, so the flow ends here.
                if (presenter.requesterUser != null)
                    presenter.mViewHandle.doAsync {
                        rejectFriendRequest(presenter,chatMessage,this)
                    }

            } else if (presenter.notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
                // Room rejections are passed on as a FriendRequestEvent with "reject", and the
                // loading indicator is left on for the listener to handle.
                presenter.mViewHandle.showLoading()
                EventBus2.sendEvent(FriendRequestEvent(chatMessage, chatMessage.notificationBean, "reject"))
            }

        }

        /**
         * Same as rejectFriendSubscription, but it is reached through the stranger-query path. It
         * writes the same "e" = "3" record.
         */
        private fun rejectFriendRequest(presenter: FriendRequestPresenter, chatMessage: ChatMessage, context: AnkoAsyncContext<FriendRequestView>) {
            val res = attempt {
                UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, presenter.requesterUser?.jid)
            }
            var action = when {
                res.error != null -> {
                    Log.i("HandleNotificationImpl", "rejected friend request failed, requesterUser?.jid is " + presenter.requesterUser?.jid)
                    "1"
                }
                else -> {
                    context.uiThread {
                        notifyRejectedAfterQuery(presenter,chatMessage,it)
                    }
                    "0"
                }
            }
            val results = HashMap<String, String>()
            results["e"] = "3"
            // requesterUser was checked for null in onStrangerQueriedReject before this background
            // step was started.
            results["pn"] = presenter.requesterUser!!.getName()
            results["res"] = action
            AKCCheckPoint.aliyunLog(results, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue())
        }

        private fun notifyRejectedAfterQuery(presenter: FriendRequestPresenter, chatMessage: ChatMessage,it: FriendRequestView) {
            // Runs only on the main thread, through uiThread, after a successful unsubscribed
            // send.
            presenter.mViewHandle.handleFriendRequestResult(chatMessage, "reject")
        }
    }
}
