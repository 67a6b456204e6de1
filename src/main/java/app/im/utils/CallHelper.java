/*
 * A call request carries host, user and type fixed at construction; makeCall turns the type into a
 * permission list, asks the host's RxPermissions for it, and in the callback either hands off to
 * AkeyChatUtils or shows a toast.
 */
package app.im.utils;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.module.User;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChatActivity;

import android.Manifest;

/**
 * Starts a call with one user from a screen: checks the permissions the call needs, then asks the
 * server to place it (AkeyChatUtils.prepareAVCall).
 */
public class CallHelper {

    public static final int TYPE_VOICE = 1;
    public static final int TYPE_VIDEO = 2;

    private static final String TAG = "CallHelper";

    private final BaseActivity host;
    private final User user;
    private final int type;

    public CallHelper(BaseActivity host, User user, int type) {
        this.host = host;
        this.user = user;
        this.type = type;
    }

    public void makeCall() {
        if (user == null) {
            Log.w(TAG, "no user to call");
            return;
        }
        // Any type other than TYPE_VOICE, including an unknown value, counts as video and also
        // needs the camera.
        final boolean video = type != TYPE_VOICE;
        String[] permissions = video
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        // The subscriber runs once the user answers; granted is true only if every listed
        // permission was granted.
        host.getRxPermissions().request(permissions).subscribe(granted -> {
            if (granted) {
                // The last argument tells prepareAVCall whether the call starts from a chat
                // screen.
                AkeyChatUtils.prepareAVCall(host.getActivity(), user.getName(), video, host instanceof ChatActivity);
            } else {
                // A denied video call shows the camera message even when only audio was refused.
                int res = video ? R.string.boxtalk_request_camera : R.string.boxtalk_request_audio;
                host.showToast(StringUtils.getString(host.getContext(), res, AKApplication.getAppName()));
            }
        });
    }
}
