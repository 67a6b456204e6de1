/*
 * Handles a broadcast by starting the core service directly, except when the app is flagged as in
 * the background on API 26 or later, where it posts a login-check event tagged "boot-receiver" and
 * returns instead.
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

public class AKBootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AKBootReceiver","rev :boot receiver:"+intent.getAction());

        // From Android O on, a service cannot be started while the app runs in the background
        if(AKApplication.isInBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CheckLoginEvent event=new CheckLoginEvent("boot-receiver");
            EventBus2.sendEvent(event);
            Log.w("AKBootReceiver","run bg can not start service so send check login event-boot-receiver");
            return;
        }
       // Reached in the foreground, or on any API below 26.
       AkeyChatUtils.startAKCoreService(context);
    }
}
