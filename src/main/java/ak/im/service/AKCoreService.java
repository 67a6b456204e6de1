/*
 * Android service that, on every start request, runs a sign-in check on the RxJava io scheduler.
 * If ConnectionManager reports the link as effective, login is skipped; otherwise login is called,
 * and the outcome or error is only logged. The one Disposable field links start and destroy: a
 * start arriving while a sign-in is pending adds no second one, and onDestroy cancels the pending
 * one.
 */
package ak.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ak.im.sdk.manager.ConnectionManager;
import app.im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's core service: when started it signs in to the IM server (unless the link is already
 * usable) on a background thread.
 */
public class AKCoreService extends Service {

    private static final String TAG = "AKCoreService";

    private Disposable login;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "started");
        // A completed or cancelled subscription reports itself disposed, so a later start launches
        // a fresh check. A start arriving while one is still running is ignored.
        if (login == null || login.isDisposed()) {
            login = Observable.fromCallable(() -> {
                ConnectionManager cm = ConnectionManager.getInstance();
                // The || short-circuits, so login runs only when isEffective returns false.
                return cm.isEffective() || cm.login();
            }).subscribeOn(Schedulers.io())
                    .subscribe(ok -> Log.i(TAG, "signed in:" + ok),
                            e -> Log.w(TAG, "sign-in failed:" + e.getMessage()));
        }
        // START_STICKY asks the system to restart the service after killing it, so the sign-in
        // check runs again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (login != null) {
            // Cancelling here stops a pending sign-in from logging after the service is gone.
            login.dispose();
        }
        super.onDestroy();
    }
}
