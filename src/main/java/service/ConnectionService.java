package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ak.im.sdk.manager.ConnectionManager;
import app.im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's service that keeps the link to the IM server: when started, it signs in through
 * ConnectionManager unless the link is already usable.
 */
public class ConnectionService extends Service {

    private static final String TAG = "ConnectionService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ConnectionManager.getInstance().isEffective()) {
            Observable.fromCallable(() -> ConnectionManager.getInstance().login())
                    .subscribeOn(Schedulers.io())
                    .subscribe(ok -> Log.i(TAG, "login: " + ok), e -> Log.e(TAG, "login failed: " + e));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
