/*
 * Hosts app-wide start-up and state: onCreate sets the static context, derives webBaseUrl, starts
 * ImageLoader, registers itself for activity lifecycle callbacks and EventBus, and registers
 * KeepLiveReceiver for screen-on and user-present broadcasts. The lifecycle callbacks keep two
 * pieces of state: a synchronized list of weak activity references, added on create and pruned on
 * destroy, and a started-activity counter that drives isInBackground. EventBus delivers toast and
 * login-check events on the main thread. A login check starts a login on an RxJava io thread only
 * when the ConnectionManager reports its connection as not effective.
 */
package ak.application;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.sdk.manager.UserManager;
import app.im.utils.AkeyChatUtils;
import app.im.utils.Log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import event.CheckLoginEvent;
import events.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The application object: keeps the app context, the open activities and the background flag, and
 * hosts the app-wide EventBus subscribers (toasts and login checks); registers KeepLiveReceiver.
 */
public class AKApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AKApplication";

    /**
     * Null until onCreate runs, so getAppName returns "" and AppHolder.get returns null before
     * then.
     */
    public static Context appContext;
    /** True while no activity of the app is started. */
    public static boolean isInBackground = true;
    /** Base of the app's web pages; follows the server base url setting. */
    public static String webBaseUrl;

    /**
     * Static and guarded by synchronizing on the list itself; weak references let a destroyed
     * activity be garbage-collected even if its entry has not been removed yet.
     */
    private static final List<WeakReference<Activity>> activityList = new ArrayList<>();
    /**
     * Number of activities started and not yet stopped; only the lifecycle callbacks change it.
     */
    private int startedCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps so getAppName and AppHolder.get work from this point on.
        appContext = this;
        refreshWebBaseUrl();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(this);
        // Android delivers these only to receivers registered at run time.
        IntentFilter keepLive = new IntentFilter(Intent.ACTION_SCREEN_ON);
        keepLive.addAction(Intent.ACTION_USER_PRESENT);
        AkeyChatUtils.registerNewReceiver(this, new KeepLiveReceiver(), keepLive);
        // The guard avoids a second registration, which greenrobot EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.i(TAG, "application created, web base url:" + webBaseUrl);
    }

    /**
     * Removes a single trailing slash, so "x/api/" becomes "x/api" but "x//" becomes "x/"; a null
     * base url leaves webBaseUrl null.
     */
    private static void refreshWebBaseUrl() {
        String base = AppConfigManager.getInstance().getServerBaseUrl();
        if (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        webBaseUrl = base;
    }

    public static String getAppName() {
        if (appContext == null) {
            return "";
        }
        CharSequence label = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        return label == null ? "" : label.toString();
    }

    public static boolean isAppHadLogin() {
        return UserManager.getInstance().getUserMe() != null;
    }

    /**
     * A copy of the open activities, without the references already cleared.
     */
    public static List<WeakReference<Activity>> getActivityList() {
        // The copy is made under the lock so callers can iterate it without holding the lock; the
        // references are shared, so an activity can still be cleared after the copy is returned.
        List<WeakReference<Activity>> copy = new ArrayList<>();
        synchronized (activityList) {
            for (WeakReference<Activity> ref : activityList) {
                if (ref.get() != null) {
                    copy.add(ref);
                }
            }
        }
        return copy;
    }

    /**
     * MAIN mode lets a ToastEvents be posted from any thread while the Toast itself is shown on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastEvents event) {
        String text = event.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CheckLoginEvent event) {
        Log.i(TAG, "check login from:" + event.getSource());
        final ConnectionManager cm = ConnectionManager.getInstance();
        // A connection that is already effective needs no login, so the event is dropped.
        if (cm.isEffective()) {
            return;
        }
        // Login runs on the io scheduler with no observeOn, so the result and error consumers also
        // log on that thread; the error consumer keeps a failed login from reaching RxJava's
        // global error handler.
        Observable.fromCallable(cm::login)
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> Log.i(TAG, "login result:" + ok),
                        e -> Log.w(TAG, "login failed:" + e.getMessage()));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (activityList) {
            activityList.add(new WeakReference<>(activity));
        }
        // Re-reading the server base url on every activity creation picks up a changed setting
        // without restarting the app.
        refreshWebBaseUrl();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        isInBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the counter from going below zero when a stop arrives with no matching start.
        if (startedCount > 0) {
            startedCount--;
        }
        // With A started (1) and B started (2), stopping A leaves 1, so the app stays in the
        // foreground; stopping B leaves 0, so it goes to the background.
        isInBackground = startedCount == 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (activityList) {
            // Walking backwards means remove(i) shifts only entries already visited; cleared
            // references are dropped along with the destroyed activity.
            for (int i = activityList.size() - 1; i >= 0; i--) {
                Activity a = activityList.get(i).get();
                if (a == null || a == activity) {
                    activityList.remove(i);
                }
            }
        }
    }
}
