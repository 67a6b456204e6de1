/*
 * Holds the text of a toast, built either from a plain string or from a string resource that is
 * resolved when the event is created.
 */
package events;

import android.content.Context;

import ak.application.AKApplication;
import ak.im.R;
import app.im.utils.StringUtils;

/**
 * A text to show as a Toast; AKApplication's subscriber shows it.
 */
public class ToastEvents {

    private final String text;

    public ToastEvents(String text) {
        this.text = text;
    }

    public static ToastEvents newToastEvent(String text) {
        return new ToastEvents(text);
    }

    public static ToastEvents newToastEvent(int resId) {
        // The resource is resolved against AKApplication.appContext at this moment, so the text
        // stays in the language that was active when the event was made.
        return new ToastEvents(StringUtils.getString(AKApplication.appContext, resId));
    }

    /**
     * The generic "operation failed" toast.
     */
    public static ToastEvents newNormalErrorToastEvent(Context context) {
        return new ToastEvents(StringUtils.getString(context, R.string.net_err_op_failed));
    }

    public String getText() {
        return text;
    }
}
