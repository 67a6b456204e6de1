/*
 * Shows a short toast, and skips the call when the context or the text is null.
 */
package common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short Android toasts.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
