/*
 * Makes the same choice as the boot handler for its broadcasts: start the core service, or, while
 * backgrounded on API 26 or later, post a login-check event tagged "receiver" instead.
 */
package ak.im.receiver;

import ak.application.AKApplication;
import app.im.utils.AkeyChatUtils;
import app.im.utils.Log;
import app.im.utils.EventBus2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import event.CheckLoginEvent;

public class KeepLiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("KeepLiveReceiver","rev :KeepLiveReceiver,action:"+intent.getAction());
        // From Android O on, a service cannot be started while the app runs in the background
        if(AKApplication.isInBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "receiver" tag differs from the boot handler's "boot-receiver", so events from
            // the two receivers carry distinct sources.
            CheckLoginEvent event=new CheckLoginEvent("receiver");
            EventBus2.sendEvent(event);
            Log.w("KeepLiveReceiver","run bg can not start service so send check login event");
            // Returning here skips the direct service start below.
            return;
        }
       AkeyChatUtils.startAKCoreService(context);
    }
}
