/*
 * Stand-in for Anko commons' async helpers (org.jetbrains.anko: doAsync, uiThread, attempt),
 * which this registry does not serve. Same names and shapes: the task runs on a background
 * executor, uiThread posts to the main looper through a weak reference.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool()
}

private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs task off the main thread. A throw goes to exceptionHandler when given, and is logged.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            android.util.Log.e("AnkoAsync", "doAsync task failed", t)
            exceptionHandler?.invoke(t)
        }
        Unit
    })
}

/**
 * Runs f with the receiver on the main thread; false (and f skipped) when the receiver is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        mainHandler.post { f(ref) }
    }
    return true
}

class AttemptResult<out T>(val value: T?, val error: Throwable?)

inline fun <T, R> T.attempt(f: T.() -> R): AttemptResult<R> {
    var value: R? = null
    var error: Throwable? = null
    try {
        value = f()
    } catch (t: Throwable) {
        error = t
    }
    return AttemptResult(value, error)
}
