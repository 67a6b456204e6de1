/*
 * Shows a four-column grid of chat action tiles (calls, file, contact card, vote, sign, reports
 * and others) under a chat screen and runs the chosen action when a tile is tapped. The
 * constructor fills opMap, a catalogue of every known tile keyed by op code. The inner adapter
 * keeps the enabled subset in items and derives visibleList from it by applying the send-file,
 * youth-mode and red-packet rules. A separate mimo list can replace the normal tiles. Callers must
 * call prepare to supply the host activity and chat target before taps do anything, and event-bus
 * messages received while attached add or remove the send-file and voice-call tiles.
 */
package im.ui.view;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.module.User;
import ak.im.modules.redpacket.SendRedPackageActivity;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.YouthModeManager;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SignDetailActivity;
import app.im.utils.AkeyChatUtils;
import app.im.utils.CallHelper;
import app.im.utils.ClickUtils;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.ResUtils;
import app.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import events.MainEvent;
import events.ScreenUtil;
import events.ToastEvents;
import events.YouthModeEvent;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatUtilGridView extends RecyclerView {
    /**
     * Op codes double as SparseArray keys, and SparseArray keeps keys in ascending order, so tiles
     * appear in numeric order: voice call 0x01, then video 0x02, send file 0x11, card 0x12, and so
     * on.
     */
    public static int opVoiceCall = 0x01;
    public static int opVideoCall = 0x02;
    public static int opSendFile = 0x11;
    public static int opSendCard = 0x12;
    public static int opUnstableChat = 0x13;
    public static int opGroupVote = 0x31;
    public static int opGroupReview = 0x32;
    public static int opSign = 0x41;
    public static int opWordPicture = 0x51;
    public static int opZmReport = 0x71;
    public static int opZmLog = 0x72;


    /**
     * Assigned in initAdapter after setAdapter. It is only read in onCreateViewHolder, which runs
     * when the list is laid out.
     */
    private LayoutInflater inflater;

    private OpAdapter adapter;
    private Context context;
    private String logTag = "ChatUtilGridView";
    /**
     * Set by prepare. While it is null, every tap is logged and ignored.
     */
    private BaseActivity host;
    /**
     * When true, the voice-call tile is labelled with the audio-conference string instead of its
     * own title.
     */
    private boolean isGroup = false;
    private service.ConnectionService connectionService;

    /**
     * The value "unstable" lets taps bypass the security-mode check. The field is also passed to
     * the report, duty-log and red-packet screens.
     */
    private String groupSource;


    //伪数据容器。 里面包含所有要显示的info。但是实际显示的内容取决与adapter和其他条件
    private SparseArray opMap = new SparseArray(8);
    /**
     * Governs the send-file tile. It is set by the constructor (true), by prepare and by
     * ScreenUtil events, and refreshVisible, loadDefaultOps and the youth-mode handler all read
     * it.
     */
    private boolean allowed;
    private boolean supportRedPacket;
    private boolean chatAllowRedPacket;

    /**
     * Adds each listed op that is in opMap and not yet enabled, keeping ops already shown.
     */
    public void addSomeOP(ArrayList<Integer> intArr) {
        adapter.addSomeOP(intArr);
    }

    public ChatUtilGridView(Context context) {
        this(context, null);
    }

    /**
     * The chat peer or group name that every action works on. Voice call expects an optional "#"
     * followed by an operator name.
     */
    String target;

    /**
     * For a SparseIntArray, the values are the op codes. The array's own keys are ignored.
     */
    public void addSomeOP(SparseIntArray ops) {
        adapter.addSomeOP(ops);

    }

    /**
     * Op codes 129 to 134 each need one contact field: WeChat nick, phone, email, Thuraya id, BDS
     * id and WhatsApp id. An empty or null field marks the op as missing. Any other code returns
     * false.
     */
    private boolean isFieldMissing(final User u, int opKey) {
        switch (opKey) {
            case 129:
                if (TextUtils.isEmpty(u.getWeChatNick())) {
                    return true;
                }
                break;
            case 130:
                if (TextUtils.isEmpty(u.getPhone())) {
                    return true;
                }
                break;
            case 131:
                if (TextUtils.isEmpty(u.getEmailAddress())) {
                    return true;
                }
                break;
            case 132:
                if (TextUtils.isEmpty(u.getThurayaId())) {
                    return true;
                }
                break;
            case 133:
                if (TextUtils.isEmpty(u.getBdsId())) {
                    return true;
                }
                break;
            case 134:
                if (TextUtils.isEmpty(u.getWhatsAppId())) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Filters the given list in place and returns that same list. Each item whose op needs a field
     * that the target user lacks is removed through the iterator, so no
     * ConcurrentModificationException occurs.
     */
    private List removeMissingFieldOps(List inputList) {
        final User u = UserManager.getInstance().getUserInfoByName(target);

        Iterator<OpItem> iterator = inputList.iterator();

        while (iterator.hasNext()) {
            int opKey = iterator.next().opKey;
            if (isFieldMissing(u, opKey)) {
                iterator.remove();
            }
        }
        return inputList;
    }

    /**
     * One tile: icon drawable, title string resource and op code. The same instance is shared
     * between opMap and the adapter's lists.
     */
    public static class OpItem {
        public OpItem(int iconRes, int titleRes, int op) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.opKey = op;
        }

        public int iconRes;
        public int titleRes;
        public int opKey;

    }

    public ChatUtilGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The catalogue is only filled when the application holder exists. Otherwise opMap stays
     * empty, and hasOp rejects every key.
     */
    public ChatUtilGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (ak.im.AppHolder.get() != null) {

            opMap.put(opVoiceCall, new OpItem(R.drawable.chat_voice_call, R.string.voice_call, opVoiceCall));
            int vcRes = R.string.video_call;
            // The "brit" build flavour uses a different video-call label. The icon and op code
            // stay the same.
            if (config.PrivacyDefaults.isFlavor("brit")) {
                vcRes = R.string.video_call_brit;
            }
            opMap.put(opVideoCall, new OpItem(R.drawable.ic_chat_util_video_call, vcRes, opVideoCall));
            opMap.put(opSendFile, new OpItem(R.drawable.chat_send_file, R.string.send_file, opSendFile));
            opMap.put(opSendCard, new OpItem(R.drawable.chat_send_vcard, R.string.send_card, opSendCard));
            opMap.put(opWordPicture, new OpItem(R.drawable.word_picture, R.string.send_word_picture, opWordPicture));
            opMap.put(opGroupVote, new OpItem(R.drawable.ic_group_vote, R.string.group_vote, opGroupVote));
            // The unstable-chat tile only enters the catalogue when the privacy defaults allow
            // showing it. Otherwise adding that op is logged as illegal.
            if (!config.PrivacyDefaults.CantShowUnstable()){
                opMap.put(opUnstableChat, new OpItem(R.drawable.unstable_chat, R.string.unstable_chat, opUnstableChat));
            }
            opMap.put(opGroupReview, new OpItem(R.drawable.group_review, R.string.group_review, opGroupReview));
            opMap.put(opZmReport, new OpItem(R.drawable.ic_zm_chat_new_report, R.string.zm_new_report, opZmReport));
            opMap.put(opZmLog, new OpItem(R.drawable.ic_zm_chat_log, R.string.zm_log, opZmLog));

            opMap.put(opSign, new OpItem(R.drawable.sign_icon, R.string.group_sign, opSign));

        }
        // These flags must be set before initAdapter, because the adapter constructor reads
        // allowed and supportRedPacket through loadDefaultOps and refreshVisible.
        allowed = true;
        supportRedPacket = AppConfigManager.getInstance().isSupportRedPacket();
        chatAllowRedPacket = false;
        this.context = context;
        initAdapter();

    }

    private void initAdapter() {

        adapter = new OpAdapter();
        // Four columns per row, so six visible tiles lay out as a row of four and a row of two.
        GridLayoutManager manager = new GridLayoutManager(context, 4);

        setLayoutManager(manager);
        setAdapter(adapter);

        List<OpItem> mimoList = new ArrayList<>();

        // The mimo list starts empty and only gets contents through setMimoList.
        adapter.initMimoList(mimoList);

        // A single listener is shared by all tiles. It finds the tile through the view tag set in
        // onBindViewHolder.
        adapter.clickListener = this::onOpItemClicked;
        inflater = LayoutInflater.from(context);
    }

    private class OpAdapter extends Adapter {
        /**
         * Enabled ops keyed by op code. Code outside the adapter changes it directly (the event
         * handlers), so refreshVisible must be called afterwards.
         */
        public SparseArray items;
        private View.OnClickListener clickListener;
        private List mimoList;
        private List visibleList;

        private boolean mimoMode = false;

        /**
         * Rebuilds visibleList from items in key order. It drops send file when uploads are not
         * allowed or youth mode restricts features, drops voice call under youth-mode restriction,
         * and drops op 0x73 when red packets are unsupported.
         */
        private void refreshVisible() {
            if (visibleList == null) {
                visibleList = new ArrayList<>();
            } else {
                visibleList.clear();

            }
            for (int i = 0; i < items.size(); i++) {
                OpItem item = (OpItem) items.get(items.keyAt(i));
                if ((!allowed || YouthModeManager.isFeatureRestricted()) && opSendFile == item.opKey) {
                    continue;
                }
                if (YouthModeManager.isFeatureRestricted() && opVoiceCall == item.opKey) {
                    continue;
                }
                if (!supportRedPacket && 0x73 == item.opKey) {
                    continue;
                }
                visibleList.add(item);
            }
        }

        /**
         * Replaces the enabled set with the defaults plus the given ops. Unlike addSomeOP, ops
         * from earlier calls are discarded. A null list leaves everything unchanged.
         */
        private void refreshOps(ArrayList<Integer> ops) {
            if (ops == null) return;
            boolean needRefresh = false;
            int c = ops.size();
            loadDefaultOps();
            Integer key;
            for (int i = 0; i < c; i++) {
                key = ops.get(i);
                // Under youth-mode restriction, voice call and send file are skipped before
                // validation, so they are neither added nor logged.
                if (YouthModeManager.isFeatureRestricted() && (key == opVoiceCall || key == opSendFile)) {
                    continue;
                }
                if (hasOp(key)) {
                    needRefresh = true;
                    items.put(key, opMap.get(key));

                }else {
                    Log.w(logTag,"your op key is illegal pls check it");
                }
            }

            if (needRefresh) {
                refreshVisible();
            }
            // Notifies even when no key was accepted, because loadDefaultOps has already reset the
            // list to the defaults.
            notifyDataSetChanged();
        }


        /**
         * Starts a fresh items array holding only send file, when allowed and not
         * youth-restricted, then rebuilds the visible list.
         */
        private void loadDefaultOps() {
            items = new SparseArray<OpItem>(8);
            if (allowed && !YouthModeManager.isFeatureRestricted()) {
                items.put(opSendFile, opMap.get(opSendFile));
            }
            refreshVisible();
        }

        /**
         * Any exception from the initial load is printed and swallowed, so the view is still
         * constructed.
         */
        public OpAdapter() {
            try {
                loadDefaultOps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void addSomeOP(SparseIntArray ops) {
            if (ops == null) return;
            int c = ops.size();
            boolean needRefresh = false;
            int key;
            for (int i = 0; i < c; i++) {
                key = ops.get(ops.keyAt(i));
                if (YouthModeManager.isFeatureRestricted() && (key == opVoiceCall || key == opSendFile)) {
                    continue;
                }
                // Keys not in opMap and keys already enabled both go to the same warning, so
                // duplicates are silently kept single.
                if (hasOp(key) && items.get(key) == null) {
                    needRefresh = true;
                    items.put(key, opMap.get(key));
                }else {
                    Log.w(logTag,"your op key is illegal pls check it");
                }
            }
            if (needRefresh) {
                refreshVisible();
                notifyDataSetChanged();
            }

        }

        /**
         * Same rules as the SparseIntArray overload, reading op codes directly from the list. It
         * redraws only when at least one op was added.
         */
        public void addSomeOP(ArrayList<Integer> ops) {
            if (ops == null) return;
            boolean needRefresh = false;
            int c = ops.size();
            Integer key;
            for (int i = 0; i < c; i++) {
                key = ops.get(i);
                if (YouthModeManager.isFeatureRestricted() && (key == opVoiceCall || key == opSendFile)) {
                    continue;
                }
                if (hasOp(key) && items.get(key) == null) {
                    needRefresh = true;
                    items.put(key, opMap.get(key));
                }else {
                    Log.w(logTag,"your op key is illegal pls check it");
                }
            }

            if (needRefresh) {
                refreshVisible();
                notifyDataSetChanged();
            }
        }

        @Override
        public OpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout's root layout parameters are not applied by
            // the inflater.
            return new OpViewHolder(inflater.inflate(R.layout.chat_uitl_op_item, null));
        }

        @Override
        public int getItemCount() {
            // Counts whichever list the current mode reads. A null list counts as zero tiles.
            if (mimoMode) {
                return mimoList != null ? mimoList.size() : 0;
            } else {
                return visibleList != null ? visibleList.size() : 0;
            }
        }

        /**
         * Bridges the framework callback to the typed overload below.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            onBindViewHolder((OpViewHolder) holder, position);
        }

        public List<OpItem> getMimoList() {
            return mimoList;
        }

        public void setMimoList(List<OpItem> mimoList) {
            this.mimoList = mimoList;
        }

        /**
         * Identical to setMimoList. It only stores the reference.
         */
        public void initMimoList(List<OpItem> mimoList) {
            this.mimoList = mimoList;
        }


        /**
         * Only the mode flag changes. visibleList is kept as is, so switching back shows the
         * previous normal tiles.
         */
        public void swtichToNormalMode() {
            mimoMode = false;
            notifyDataSetChanged();
        }

        public void swtichToMimoTalkMode() {
            mimoMode = true;
            notifyDataSetChanged();
        }

        /**
         * Reads from the list matching the current mode. The position must be within that list's
         * size, which getItemCount guarantees.
         */
        public void onBindViewHolder(OpViewHolder holder, int position) {
            OpItem currentItem;
            if (mimoMode) {
                currentItem = (OpItem) mimoList.get(position);

            } else {
                currentItem = (OpItem) visibleList.get(position);
            }
            if (currentItem.opKey == opVoiceCall && isGroup && context != null) {
                holder.titleView.setText(StringUtils.getString(context, R.string.audio_conf));
            } else {
                holder.titleView.setText(StringUtils.getString(context, currentItem.titleRes));
            }
            // The tag carries the OpItem to onOpItemClicked, since one listener serves every tile.
            holder.itemView.setTag(currentItem);
            holder.itemView.setOnClickListener(clickListener);

            holder.iconView.setImageResource(currentItem.iconRes);

        }
    }

    /**
     * Caches the title and icon views of one tile layout.
     */
    private class OpViewHolder extends ViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private View itemView;

        private OpViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.tv_chat_op);
            iconView = itemView.findViewById(R.id.iv_chat_op);
        }
    }

    private void onOpItemClicked(View view) {
        OpItem item = (OpItem) view.getTag();
        handleOpClick(item);

    }

    /**
     * Checks run in this order: the connection check (skipped for send file), the host check, the
     * catalogue check and the security-mode check, which assistant chats and unstable group
     * sources bypass. Only after these does it branch on the op code.
     */
    private void handleOpClick(OpItem opItem) {
        // Sending files is allowed while disconnected.
        if(opSendFile!=opItem.opKey && !AkeyChatUtils.checkIsConnected()){
            return;
        }
        if (host == null) {
            Log.w(logTag, "you should let this view can find a activity which it attached");
            return;
        }
        if (!hasOp(opItem.opKey)) {
            Log.w(logTag,"illegal key do not handle it ");
            return;
        }
        Log.i(logTag, "click unit:" + opItem.opKey);

        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(target) && !"unstable".equals(groupSource)) {
            Log.w(logTag, "normal mode ,forbidden send msg");
            host.showToast(StringUtils.getString(context, R.string.no_sec_mode_forbidden_send_msg));
            return;
        }
        Activity activity = host.getActivity();
        // Video call starts at once if both microphone and camera are granted. Otherwise it asks
        // handlePermissionDenied about audio, and possibly camera, before requesting both
        // permissions at runtime.
        if (opVideoCall == opItem.opKey) {
            boolean audioPermGranted = AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
            boolean cameraPermGranted = AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA);
            if(audioPermGranted&&cameraPermGranted){
                if (config.PrivacyDefaults.isFlavor("brit")){
                    AkeyChatUtils.delBritVideoMeeting(getContext());
                }else{
                    AkeyChatUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
                }
            }else if(!AkeyChatUtils.handlePermissionDenied(host,
                        StringUtils.getString(host.getContext(),
                                R.string.boxtalk_request_audio, AKApplication.getAppName()),
                        Manifest.permission.RECORD_AUDIO,true)){
                // Reached when the audio handler returned false. If the camera handler also
                // returns false, nothing is requested.
                if(!AkeyChatUtils.handlePermissionDenied(host,
                        StringUtils.getString(host.getContext(),
                                R.string.boxtalk_request_camera, AKApplication.getAppName()),
                        Manifest.permission.CAMERA,true)) return;
                // The camera-first request routes its result to handleCameraPermission. The
                // audio-first request in the else branch routes to handleAudioPermission.
                host.getRxPermissions()
                        .request(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO)
                        .subscribe(grant->handleCameraPermission(activity,grant));
            }else{
                host.getRxPermissions()
                        .request(Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA)
                        .subscribe(grant-> handleAudioPermission(activity,grant));
            }
        } else if (opVoiceCall == opItem.opKey) {
            // For a target like "x#op", the text after the first "#" ("op") is shown in a dialog,
            // and no call is placed.
            if (target.contains("#")) {
                final String operatorName = target.split("#")[1];
                host.showAlertDialog(StringUtils.getString(host.getContext(), R.string.box_content_21, operatorName), StringUtils.getString(host.getContext(), R.string.confirm), v -> {
                    onDismissAlertClicked(v);
                }, true);
                return;
            }
            // Group chats go through the backend permission check to an audio call. One-to-one
            // chats use CallHelper after the same check.
            if (activity instanceof GroupChatActivity) {
                AkeyChatUtils.checkBackendPermission(host.getActivity(), this, granted->handleRecordAudioResult(activity, granted));
            } else {
                // Calling the assistant account or yourself only shows a toast.
                if (AkeyChatUtils.isAKeyAssistant(target) || AppConfigManager.getInstance().getUsername().equals(target)) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(context, R.string.call_customerservice_hint)));
                    return;
                }
                // A fast double tap is ignored, so two permission checks and calls are not
                // started.
                if (!ClickUtils.isFastDoubleClick()) {
                    AkeyChatUtils.checkBackendPermission(host.getActivity(), this, granted->callAfterPermission(granted));
                }
            }

        } else if (opSendCard == opItem.opKey) {
            // Each branch opens the recent-chat picker with request code 26. Only group chats also
            // pass the group name as "ucg-n".
            if (activity instanceof GroupChatActivity) {
                Intent i = new Intent();
                i.setClass(activity, RecentChatListActivity.class);
                i.putExtra("purpose", "select_a_target_send_card");
                i.putExtra("ucg-n", target);
                activity.startActivityForResult(i, 26);
            } else if (activity instanceof NewBroadcastActivity) {
                Intent i = new Intent();
                i.setClass(host.getContext(), RecentChatListActivity.class);
                i.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(i, 26);
            } else {
                // The assistant account cannot receive cards. A toast naming the assistant is
                // shown instead.
                if (AkeyChatUtils.isAKeyAssistant(target)) {
                    User assistantUser = UserManager.getInstance().getUserInfoByName(target);
                    EventBus2.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils.getString(context, R.string.card_customerservice_hint), assistantUser.getDisplayName())));
                    return;
                }
                Intent i = new Intent();
                i.setClass(host.getContext(), RecentChatListActivity.class);
                i.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(i, 26);
            }
        } else if (opSendFile == opItem.opKey) {
            AkeyChatUtils.handleFileSendAction(host,target);
        } else if (opGroupVote == opItem.opKey) {
            Intent i = new Intent(host.getContext(), GroupVoteActivity.class);
            i.putExtra("aim_group", target);
            activity.startActivity(i);
        } else if (opUnstableChat == opItem.opKey) {
            // Unstable chat needs the connection service that was set through
            // setConnectionService.
            if (connectionService == null) {
                Log.w(logTag, "service is null");
                return;
            }
            User u = UserManager.getInstance().getUserInfoByName(target);
            if (u != null) {
                // For a name containing the splicer whose box is offline, an explanatory dialog is
                // shown and no chat is created.
                if (ResUtils.isContainsSplicer(u.getName())) {
                    String domainJid = u.getJID();
                    if (!AppConfigManager.getInstance().isOnlineBoxByJid(domainJid)) {
                        String desc = StringUtils.getString(host.getContext(), R.string.box_content_63, AppConfigManager.getInstance().getServerIdByJid(domainJid));
                        String negativeBtnStr = StringUtils.getString(host.getContext(), R.string.know);
                        host.showAlertDialog(desc, negativeBtnStr, v -> {
                            onKnowAlertClicked(v);
                        }, true);
                        return;
                    }

                }

            }
            // Reached when the user is not found, the name has no splicer, or the box is online.
            UnstableChatManager.getIntance().createUnstableChat(u, activity, connectionService);

        } else if (opGroupReview == opItem.opKey) {
            AkeyChatUtils.startGroupReviewActivity(host, target);
        } else if (opZmReport == opItem.opKey) {
            AkeyChatUtils.startZMWebActivity(AKApplication.webBaseUrl + "/message/report/index", host.getActivity(), target, groupSource);
        } else if (opZmLog == opItem.opKey) {
            AkeyChatUtils.startZMWebActivity(AKApplication.webBaseUrl + "/message/duty-log/index", host.getActivity(), target, groupSource);
        } else if ((opItem.opKey & 0x80) == 128) {
            // Ops with the 0x80 bit set are ignored here.
        } else if (opItem.opKey == 0x73) {
            // Opens the red-packet screen for this target and group source.
            SendRedPackageActivity.start(host, target, groupSource);
        } else if (opItem.opKey == opSign) {
            // The sign screen receives the current user's name and the group's simple name.
            Intent i = new Intent(host.getContext(), SignDetailActivity.class);
            i.putExtra("name", UserManager.getInstance().getUserMe().getName());
            String name = GroupManager.getInstance().getSimpleNameByGroupname(target);
            i.putExtra("groupName", name);
            activity.startActivity(i);
        }


    }

    /**
     * If granted, it first dismisses the dialog stored in this view's tag under tv_approval_key.
     * Then, without re-prompting, it starts an audio call when the microphone permission is held,
     * or requests it when the denial handler returned true.
     */
    private Unit handleRecordAudioResult(Activity activity,Boolean granted) {
        if (granted) {
            ((AKeyDialog)(getTag(R.id.tv_approval_key))).dismiss();
        }
        boolean permissionDeniedHandled = AkeyChatUtils.handlePermissionDenied(host,
                StringUtils.getString(host.getContext(),
                        R.string.boxtalk_request_audio, AKApplication.getAppName()),
                Manifest.permission.RECORD_AUDIO, true);
        boolean hasAudioPermission = AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
        if (hasAudioPermission) {
            AkeyChatUtils.prepareAVCall(activity, target, false, false);
        } else {
            // The runtime request is made only when handlePermissionDenied returned true.
            // AudioPermissionConsumer starts the call if the user grants it.
            if(permissionDeniedHandled)
            host.getRxPermissions()
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(new AudioPermissionConsumer(activity));
        }
        // The callback type is Kotlin's Unit-returning function, so Java returns null here.
        return null;
    }

    /**
     * After the backend check it dismisses the tagged dialog when granted, then places the call
     * through CallHelper whether or not permission was granted.
     */
    private Unit callAfterPermission(Boolean granted) {
        if(granted)
            ((AKeyDialog)(getTag(R.id.tv_approval_key))).dismiss();


        User user = UserManager.getInstance().getUserInfoByName(target);
        new CallHelper(host, user, 1).makeCall();
        return null;
    }

    private void onKnowAlertClicked(View v) {
        host.dismissAlertDialog();
    }

    /**
     * Required before the unstable-chat tile can do anything.
     */
    public void setConnectionService(service.ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    private void onDismissAlertClicked(View v) {
        host.dismissAlertDialog();
    }


    /**
     * Strips tiles whose contact fields are empty for the current target before switching modes,
     * so prepare must have set the target first.
     */
    public void showMimoTalkOp() {

        adapter.setMimoList(removeMissingFieldOps(adapter.getMimoList()));
        adapter.swtichToMimoTalkMode();

    }

    public void showNormalOp() {
        adapter.swtichToNormalMode();
    }

    /**
     * Resets to default tiles plus these ops (see refreshOps).
     */
    public void refreshOP(ArrayList<Integer> ops) {
        adapter.refreshOps(ops);
    }

    /**
     * An op is legal only if the constructor put it into the catalogue.
     */
    private boolean hasOp(int key) {
        return opMap.get(key) != null;
    }

    /**
     * Returns the adapter's live items array. Changes made by callers skip refreshVisible until
     * the next refresh.
     */
    public SparseArray<OpItem> getDate() {
        return adapter.items;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so the @Subscribe handlers below receive nothing when
        // detached.
        EventBus2.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus2.unregister(this);
    }

    /**
     * Stores the host, the target and the group source every time. The tiles are rebuilt only when
     * allowed actually changes, because the XOR is true only for differing values.
     */
    public void prepare(BaseActivity activity, String target, String groupSource, boolean allowed) {
        this.host = activity;
        this.target = target;
        this.groupSource = groupSource;
        if (adapter != null && this.allowed ^ allowed) {
            this.allowed = allowed;
            adapter.refreshVisible();
            adapter.notifyDataSetChanged();
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MainEvent event){}

    /**
     * Enables send file when the event allows it and youth mode is off, and removes it otherwise,
     * redrawing only when its presence changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScreenUtil event) {
        boolean needRefresh = false;
        boolean targetNeedRefresh =  event.getAllow()&& !YouthModeManager.isFeatureRestricted() ;
        boolean sendFileShown = adapter.items.get(opSendFile) != null;
            // The new flag is stored even when the tile set is unchanged, so later refreshVisible
            // and prepare calls use it.
            allowed = event.getAllow();
        if (targetNeedRefresh) {
            if (!sendFileShown) {
                adapter.items.put(opSendFile, opMap.get(opSendFile));
                needRefresh = true;
            }
        } else {
            if (sendFileShown) {
                adapter.items.remove(opSendFile);
                needRefresh = true;
            }
        }
        if (needRefresh) {
            adapter.refreshVisible();

            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Applies the same send-file rule using the current allowed flag, and removes voice call under
     * restriction. Voice call is not restored when restriction ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YouthModeEvent event) {
        boolean featureRestricted = YouthModeManager.isFeatureRestricted();
        boolean needRefresh = false;
        boolean targetNeedRefresh = allowed && !featureRestricted;
        OpItem opItem = (OpItem) adapter.items.get(opSendFile);

        if (targetNeedRefresh) {
            if (null == opItem) {
                adapter.items.put(opSendFile, opMap.get(opSendFile));
                needRefresh = true;
            }
        } else {
            if (null != opItem) {
                adapter.items.remove(opSendFile);
                needRefresh = true;
            }
        }
        OpItem voiceItem = (OpItem) adapter.items.get(opVoiceCall);
        if (featureRestricted && null != voiceItem) {
            adapter.items.remove(opVoiceCall);
            needRefresh = true;
        }
        if (needRefresh) {

            adapter.refreshVisible();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * On denial, false is recorded in MMKV under the permission's own name for each of microphone
     * and camera that is still not granted.
     */
    private void handleAudioPermission(Activity activity, Boolean granted) {
        if (granted) {
            if (config.PrivacyDefaults.isFlavor("brit")) {
                AkeyChatUtils.delBritVideoMeeting(getContext());
            } else {
                AkeyChatUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
            }
        } else {
            if (!AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
            }
            if (!AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
            }
        }
    }
    /**
     * On denial, only the camera flag is recorded as false in MMKV.
     */
    private void handleCameraPermission(Activity activity, Boolean granted) {
        if (granted) {
            if (config.PrivacyDefaults.isFlavor("brit")) {
                AkeyChatUtils.delBritVideoMeeting(getContext());
            } else {
                AkeyChatUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
            }
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }
    public void setChatAllowRedPacket(boolean chatAllowRedPacket) {
        this.chatAllowRedPacket = chatAllowRedPacket;
    }
    /**
     * Used by handleRecordAudioResult: starts an audio-only call for the current target once the
     * runtime microphone request is granted, and does nothing on denial.
     */
    private class AudioPermissionConsumer implements Consumer<Boolean> {
        Activity activity;

        public AudioPermissionConsumer(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void accept(Boolean permissionGranted) {
            if (permissionGranted) {
                AkeyChatUtils.prepareAVCall(activity, target, false, false);
            }
        }
    }
}
