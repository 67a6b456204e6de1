/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), which this registry does not
 * serve. It asks nothing: it answers from the permissions the app holds
 * (ContextCompat.checkSelfPermission), which is what a test host or a user who already decided
 * gives.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

public class RxPermissions {

    private final Context context;

    public RxPermissions(FragmentActivity activity) {
        this.context = activity;
    }

    /**
     * One value, true when every permission is granted, then completes.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        });
    }
}
