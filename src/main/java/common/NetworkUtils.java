package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ak.application.AKApplication;
import ak.im.sdk.manager.ConnectionManager;

/**
 * Network state of the device.
 */
public class NetworkUtils {

    /**
     * The device has a connected network and the link to the server is usable.
     */
    public static boolean isNetWorkAvailable() {
        return isNetWorkAvailableInPhysical() && ConnectionManager.getInstance().isEffective();
    }

    /**
     * The device has a connected network (Wi-Fi, mobile, ...), whatever the server link.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetWorkAvailableInPhysical() {
        Context context = AKApplication.appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
