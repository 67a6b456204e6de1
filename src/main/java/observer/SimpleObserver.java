package observer;

import app.im.utils.Log;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer whose methods do nothing (errors are logged); override what you need.
 */
public abstract class SimpleObserver<T> implements Observer<T> {

    public SimpleObserver() {
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        Log.e("SimpleObserver", "onError: " + e);
    }

    @Override
    public void onComplete() {
    }
}
