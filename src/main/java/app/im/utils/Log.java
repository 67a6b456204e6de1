/*
 * Each method forwards to the android.util.Log call of the same level, with the same tag and
 * throwable; debug simply calls d.
 */
package app.im.utils;

/**
 * The app's logger: a thin layer over android.util.Log that accepts null messages.
 */
public class Log {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Log() {
    }

    /**
     * Every wrapper passes its message through here, so the platform logger never receives null.
     */
    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, text(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, text(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, text(msg), tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, text(msg), tr);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }
}
