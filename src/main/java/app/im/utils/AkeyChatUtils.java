package app.im.utils;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.YouthModeManager;
import ak.im.module.User;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import callback.ResultCallback;
import com.asim.protobuf.Akeychat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tbruyelle.rxpermissions2.RxPermissions;

import events.NightLockChangedEvent;
import events.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * App-wide helpers of the chat client: system services, common dialogs, calls and the media
 * checks of the picture picker. Server work goes through ConnectionManager off the main thread.
 */
public class AkeyChatUtils {

    private static final String TAG = "AkeyChatUtils";

    /** showSecurityCodeDialog type that applies a night lock after the code is verified. */
    public static final int SECURITY_CODE_NIGHT_LOCK = 4;
    /** Job id of the connectivity job that keeps the core service running. */
    public static final int CONNECTIVITY_JOB_ID = 0x4b43;
    /** Request code of the file picker started by handleFileSendAction. */
    public static final int REQUEST_PICK_FILE = 27;
    /** MMKV key: whether picked videos are checked before sending. */
    public static final String KEY_CHECK_CHAT_IMAGE = "check_chat_image";
    /** User name of the feedback assistant (as UserManager.loadFeedBackUser). */
    public static final String ASSISTANT_NAME = "feedback";

    private static final int THUMB_MAX_SIDE = 320;

    private static Dialog securityCodeDialog;

    private AkeyChatUtils() {
    }

    // ---- server -------------------------------------------------------------------------------

    private static JsonObject request(String op, Map<String, Object> params) throws IOException {
        return ConnectionManager.getInstance().request(op, params);
    }

    private static int returnCode(JsonObject reply) {
        JsonElement e = reply == null ? null : reply.get("returnCode");
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }

    private static String description(JsonObject reply) {
        JsonElement e = reply == null ? null : reply.get("description");
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void toast(String text) {
        EventBus2.sendEvent(ToastEvents.newToastEvent(text));
    }

    private static void toast(int resId) {
        EventBus2.sendEvent(ToastEvents.newToastEvent(resId));
    }

    private static JsonObject setNightLock(boolean open, String time) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("open", open);
        params.put("time", time == null ? "" : time);
        return request("night_lock", params);
    }

    // ---- system -------------------------------------------------------------------------------

    /**
     * Registers an app-internal receiver on context (not exported on Android 13 and later).
     */
    public static void registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void startAKCoreService(Context context) {
        try {
            context.startService(new Intent(context, AKCoreService.class));
        } catch (IllegalStateException e) {
            // Background start not allowed by the platform.
            Log.w(TAG, "cannot start core service now: " + e.getMessage());
        }
    }

    public static boolean isIgnoringBatteryOptimizations() {
        Context context = AKApplication.appContext;
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Schedules the connectivity job: whenever a network is up, it makes sure the core service
     * runs.
     */
    public static void startJobService(BaseActivity activity) {
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        JobInfo info = new JobInfo.Builder(CONNECTIVITY_JOB_ID, new ComponentName(activity, ConnectivityJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        try {
            scheduler.schedule(info);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "schedule connectivity job failed: " + e.getMessage());
        }
    }

    public static void cancelConnectivityJobScheduler() {
        Context context = AKApplication.appContext;
        if (context == null) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(CONNECTIVITY_JOB_ID);
        }
    }

    /**
     * Restarts the app's task from intent, or from the launcher activity when intent is null, and
     * finishes activity. Without a launcher activity the activity is recreated.
     */
    public static void startLauncherActivityIntent(Intent intent, Activity activity) {
        Intent launch = intent;
        if (launch == null) {
            launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        }
        if (launch == null) {
            activity.recreate();
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(launch);
        activity.finish();
    }

    /**
     * Opens the system page of this app (permissions etc.).
     */
    public static void gotoApplicationSetting() {
        Context context = AKApplication.appContext;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no application settings page");
        }
    }

    // ---- dialogs ------------------------------------------------------------------------------

    /**
     * Tells the user the server is disconnected, so the operation is not allowed.
     */
    public static void showServerOffDialog(Context context) {
        final AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTip(StringUtils.getString(context, R.string.uc_server_off_not_allowed))
                .setPositiveButton(StringUtils.getString(context, R.string.know), v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Full-window security code entry. The code is checked by the server; for type 4 the night
     * lock (data.first = switch, data.second = time range) is then applied. cb(true) on success;
     * a wrong code or a failure gives cb(false) and leaves the dialog open for another try;
     * cancel closes it with cb(false). The dialog stays until dismissSecurityCodeDialog().
     */
    public static void showSecurityCodeDialog(Activity activity, final int type, final ResultCallback<Boolean> cb,
                                              final Pair<Boolean, String> data) {
        dismissSecurityCodeDialog();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        int pad = DensityUtils.dip2px(24);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(activity);
        title.setText(StringUtils.getString(activity, R.string.uc_security_code_title));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText input = new EditText(activity);
        input.setHint(StringUtils.getString(activity, R.string.uc_security_code_hint));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = pad;
        root.addView(input, inputParams);

        final TextView error = new TextView(activity);
        error.setGravity(Gravity.CENTER);
        error.setTextColor(0xFFE53935);
        root.addView(error, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(activity);
        cancel.setText(StringUtils.getString(activity, R.string.cancel));
        final Button ok = new Button(activity);
        ok.setText(StringUtils.getString(activity, R.string.confirm));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = pad;
        root.addView(buttons, buttonsParams);

        cancel.setOnClickListener(v -> {
            dismissSecurityCodeDialog();
            if (cb != null) {
                cb.onResult(false);
            }
        });
        ok.setOnClickListener(v -> {
            final String code = input.getText().toString().trim();
            if (code.isEmpty()) {
                return;
            }
            ok.setEnabled(false);
            error.setText("");
            final Context ctx = v.getContext();
            Observable.fromCallable(() -> verifySecurityCode(ctx, type, code, data))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(failure -> {
                        ok.setEnabled(true);
                        if (failure.isEmpty()) {
                            if (type == SECURITY_CODE_NIGHT_LOCK) {
                                EventBus2.sendEvent(new NightLockChangedEvent());
                            }
                            if (cb != null) {
                                cb.onResult(true);
                            }
                            if (dialog == securityCodeDialog) {
                                dismissSecurityCodeDialog();
                            }
                        } else {
                            error.setText(failure);
                            input.setText("");
                            if (cb != null) {
                                cb.onResult(false);
                            }
                        }
                    }, e -> {
                        Log.w(TAG, "security code check failed: " + e.getMessage());
                        ok.setEnabled(true);
                        error.setText(StringUtils.getString(ctx, R.string.net_err_op_failed));
                        if (cb != null) {
                            cb.onResult(false);
                        }
                    });
        });

        dialog.setContentView(root);
        dialog.setCancelable(false);
        securityCodeDialog = dialog;
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setFullWindowDialog(dialog);
        }
        dialog.show();
    }

    /**
     * "" when the code is right (and, for the night-lock type, the lock was applied); otherwise
     * the reason to show.
     */
    private static String verifySecurityCode(Context ctx, int type, String code, Pair<Boolean, String> data)
            throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("passcode", code);
        JsonObject reply = request("passcode_verify", params);
        if (returnCode(reply) != 0) {
            return StringUtils.getString(ctx, R.string.uc_security_code_wrong);
        }
        if (type == SECURITY_CODE_NIGHT_LOCK && data != null) {
            JsonObject lock = setNightLock(Boolean.TRUE.equals(data.first), data.second);
            if (returnCode(lock) != 0) {
                String why = description(lock);
                return why.isEmpty() ? StringUtils.getString(ctx, R.string.net_err_op_failed) : why;
            }
        }
        return "";
    }

    /**
     * Closes the dialog of showSecurityCodeDialog, if one is open (BaseActivity.dismissFullWindowDialog).
     */
    public static void dismissSecurityCodeDialog() {
        Dialog dialog = securityCodeDialog;
        securityCodeDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sets the user's night lock while the server is in off mode. cb gets the server's answer
     * (check its return code), or null when the server could not be reached.
     */
    public static void brokeUserNightClock(Activity activity, final ResultCallback<Akeychat.UserNightLockSetResponse> cb,
                                           final String time, final boolean timeSwitch) {
        final BaseActivity base = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        if (base != null) {
            base.showPGDialog(StringUtils.getString(activity, R.string.waiting));
        }
        Observable.fromCallable(() -> {
            JsonObject reply = setNightLock(timeSwitch, time);
            Akeychat.AKResult result = Akeychat.AKResult.newBuilder()
                    .setReturnCode(returnCode(reply))
                    .setDescription(description(reply))
                    .build();
            return Akeychat.UserNightLockSetResponse.newBuilder().setResult(result).build();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (base != null) {
                        base.dismissPGDialog();
                    }
                    if (response.getResult().getReturnCode() == 0) {
                        EventBus2.sendEvent(new NightLockChangedEvent());
                    } else if (!response.getResult().getDescription().isEmpty()) {
                        toast(response.getResult().getDescription());
                    }
                    if (cb != null) {
                        cb.onResult(response);
                    }
                }, e -> {
                    Log.w(TAG, "night lock failed: " + e.getMessage());
                    if (base != null) {
                        base.dismissPGDialog();
                    }
                    toast(R.string.net_err_op_failed);
                    if (cb != null) {
                        cb.onResult(null);
                    }
                });
    }

    // ---- text / log ---------------------------------------------------------------------------

    /**
     * The phone for display: the country code (from countryBean, when the number starts with it)
     * then the number with its middle digits hidden, e.g. "+86 138****0001".
     */
    public static String newShowPhone(String phone, List<String> countryBean) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        String code = "";
        String number = phone.trim();
        if (countryBean != null) {
            for (String item : countryBean) {
                if (item == null) {
                    continue;
                }
                String c = item.trim();
                if (!c.matches("\\+?\\d{1,4}")) {
                    continue;
                }
                if (!c.startsWith("+")) {
                    c = "+" + c;
                }
                if (number.startsWith(c)) {
                    code = c;
                    number = number.substring(c.length());
                    break;
                }
            }
        }
        if (number.length() > 7) {
            StringBuilder masked = new StringBuilder(number.substring(0, 3));
            for (int i = 3; i < number.length() - 4; i++) {
                masked.append('*');
            }
            number = masked.append(number.substring(number.length() - 4)).toString();
        }
        return code.isEmpty() ? number : code + " " + number;
    }

    /**
     * Full URL of a web page of the service: the web base plus path.
     */
    public static String getSmsUrl(String path) {
        if (path == null) {
            path = "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = AKApplication.webBaseUrl;
        if (TextUtils.isEmpty(base)) {
            base = AppConfigManager.getInstance().getServerBaseUrl();
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.isEmpty() && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    public static void logNormalAppAction(boolean upload, String extra, String action, String value, long time) {
        Log.i("AppAction", "action:" + action + ", value:" + value + ", extra:" + extra + ", time:" + time
                + ", upload:" + upload);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception: " + e, e);
    }

    // ---- media (picture picker) ---------------------------------------------------------------

    /**
     * Asks again for the media read/write permissions; emits true once they are granted and
     * nothing otherwise (never an error).
     */
    public static Observable<Boolean> getRequestWriteAndReadPermissionsAgain(RxPermissions rxPermissions) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return rxPermissions.request(permissions)
                .onErrorReturnItem(false)
                .filter(granted -> granted);
    }

    /**
     * Whether picked videos are checked before they are sent (setting KEY_CHECK_CHAT_IMAGE).
     */
    public static boolean needCheckChatImage() {
        return AppConfigManager.getInstance().getMMKV().getBoolean(KEY_CHECK_CHAT_IMAGE, false);
    }

    /**
     * Checks the thumbnails in order off the main thread and stops at the first one that is not
     * a readable image. onDone gets the passing prefix, on the main thread; onFail runs when the
     * check itself fails.
     */
    public static void checkChatImagesSequential(final ArrayList<String> thumbs,
                                                 final ResultCallback<ArrayList<String>> onDone, final Runnable onFail) {
        Observable.fromCallable(() -> {
            ArrayList<String> passed = new ArrayList<>();
            for (String thumb : thumbs) {
                if (!isReadableImage(thumb)) {
                    break;
                }
                passed.add(thumb);
            }
            return passed;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDone::onResult, e -> {
                    Log.w(TAG, "check chat images failed: " + e.getMessage());
                    onFail.run();
                });
    }

    private static boolean isReadableImage(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Writes a JPEG thumbnail (longest side at most THUMB_MAX_SIDE) of the image to the cache;
     * null when the image cannot be read or written.
     */
    public static ImageThumb generateAKImageThumbNew(String imagePath) {
        if (!isReadableImage(imagePath)) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > THUMB_MAX_SIDE) {
            float scale = THUMB_MAX_SIDE / (float) longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File dir = new File(AKApplication.appContext.getCacheDir(), "thumb");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            bitmap.recycle();
            return null;
        }
        File out = new File(dir, new File(imagePath).getName() + "_" + System.currentTimeMillis() + "_thumb.jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (IOException e) {
            Log.w(TAG, "write thumb failed: " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
        return new ImageThumb(out.getAbsolutePath());
    }

    public static class ImageThumb {
        private final String thumbnailPath;

        public ImageThumb(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }
    }

    // ---- chat tools ---------------------------------------------------------------------------

    /**
     * True when the link to the server is usable; otherwise says so and returns false.
     */
    public static boolean checkIsConnected() {
        if (ConnectionManager.getInstance().isEffective()) {
            return true;
        }
        toast(R.string.net_err_op_failed);
        return false;
    }

    /**
     * True for the feedback assistant (customer service) account, by user name or JID.
     */
    public static boolean isAKeyAssistant(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        int at = name.indexOf('@');
        return ASSISTANT_NAME.equals(at < 0 ? name : name.substring(0, at));
    }

    public static boolean judgeThePermission(String permission) {
        return ContextCompat.checkSelfPermission(AKApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when permission may be requested: it is held, or it was never denied. After an earlier
     * denial (stored as false in getMMKV() under the permission's name) it returns false and, when
     * showRationale, shows the rationale with a way to the app's settings.
     */
    public static boolean handlePermissionDenied(final BaseActivity host, String rationale, String permission,
                                                 boolean showRationale) {
        if (judgeThePermission(permission)) {
            return true;
        }
        if (AppConfigManager.getInstance().getMMKV().getBoolean(permission, true)) {
            return true;
        }
        if (showRationale) {
            host.showAlertDialog(rationale,
                    StringUtils.getString(host.getContext(), R.string.uc_go_settings),
                    StringUtils.getString(host.getContext(), R.string.cancel),
                    v -> {
                        host.dismissAlertDialog();
                        gotoApplicationSetting();
                    },
                    v -> host.dismissAlertDialog());
        }
        return false;
    }

    /**
     * Asks the server to start a voice or video call with target.
     */
    public static void prepareAVCall(Activity activity, final String target, final boolean video,
                                     final boolean fromChatActivity) {
        if (YouthModeManager.isFeatureRestricted()) {
            toast(R.string.uc_feature_restricted);
            return;
        }
        Log.i(TAG, "prepare call to " + target + ", video:" + video + ", from chat:" + fromChatActivity);
        final Context ctx = activity.getApplicationContext();
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("target", target);
            params.put("video", video);
            return request("make_call", params);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    if (returnCode(reply) == 0) {
                        User user = UserManager.getInstance().getUserInfoByName(target);
                        String name = user == null ? target : user.getDisplayName();
                        toast(StringUtils.getString(ctx, R.string.uc_calling, name));
                    } else {
                        toast(description(reply));
                    }
                }, e -> {
                    Log.w(TAG, "make call failed: " + e.getMessage());
                    toast(R.string.net_err_op_failed);
                });
    }

    /**
     * Opens the video meeting page (the "brit" flavor's video call).
     */
    public static void delBritVideoMeeting(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", getSmsUrl("/meeting/index"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Asks the server whether the account may call (op call_permission) and passes its answer to
     * cb, unless restricted or the server is not reachable. Before cb(true) a waiting AKeyDialog
     * is shown and kept in view's tag R.id.tv_approval_key for the caller to dismiss.
     */
    public static void checkBackendPermission(Activity activity, View view, Function1<Boolean, Unit> cb) {
        if (YouthModeManager.isFeatureRestricted()) {
            toast(R.string.uc_feature_restricted);
            return;
        }
        if (AppConfigManager.getInstance().isOffServerModel() || !ConnectionManager.getInstance().isEffective()) {
            showServerOffDialog(activity);
            return;
        }
        Observable.fromCallable(() -> request("call_permission", new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    if (returnCode(reply) != 0) {
                        toast(description(reply));
                        return;
                    }
                    boolean granted = reply.get("granted").getAsBoolean();
                    if (granted) {
                        AKeyDialog dialog = new AKeyDialog(activity);
                        dialog.setTip(StringUtils.getString(activity, R.string.waiting));
                        dialog.show();
                        view.setTag(R.id.tv_approval_key, dialog);
                    }
                    cb.invoke(granted);
                }, e -> {
                    Log.w(TAG, "call permission failed: " + e.getMessage());
                    toast(R.string.net_err_op_failed);
                });
    }

    /**
     * Lets the user pick a file to send to target (result REQUEST_PICK_FILE on the host).
     */
    public static void handleFileSendAction(BaseActivity host, String target) {
        if (YouthModeManager.isFeatureRestricted()) {
            host.showToast(StringUtils.getString(host.getContext(), R.string.uc_feature_restricted));
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("*/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra("target", target);
        try {
            host.getActivity().startActivityForResult(
                    Intent.createChooser(pick, StringUtils.getString(host.getContext(), R.string.send_file)),
                    REQUEST_PICK_FILE);
        } catch (ActivityNotFoundException e) {
            host.showToast(StringUtils.getString(host.getContext(), R.string.uc_no_file_app));
        }
    }

    /**
     * Opens the group's review page.
     */
    public static void startGroupReviewActivity(BaseActivity host, String groupName) {
        startWebPage(host.getActivity(), getSmsUrl("/group/review/index") + "?group=" + encode(groupName));
    }

    /**
     * Opens a web page of the chat (report, duty log) for target and its group source.
     */
    public static void startZMWebActivity(String url, Activity activity, String target, String groupSource) {
        String sep = url.contains("?") ? "&" : "?";
        startWebPage(activity, url + sep + "target=" + encode(target) + "&source=" + encode(groupSource));
    }

    private static void startWebPage(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", url);
        activity.startActivity(intent);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The connectivity job: runs when a network is available and starts the core service.
     * (Manifest: a service with android:permission="android.permission.BIND_JOB_SERVICE".)
     */
    public static class ConnectivityJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            startAKCoreService(this);
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }
}
