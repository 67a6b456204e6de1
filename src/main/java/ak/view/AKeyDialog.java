/*
 * Inflates one layout into a Dialog without a title and keeps its tip, content frame and two
 * buttons. Each setter fills one part, makes it visible and returns this for chaining. Parts that
 * are never set keep their visibility from the layout.
 */
package ak.view;

import ak.im.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The app's alert dialog: a tip, an optional custom view and up to two buttons. A plain class
 * owning a Dialog, so that the setters chain.
 */
public class AKeyDialog {
    private final Context context;
    private final Dialog dialog;
    private final TextView tipView;
    private final FrameLayout contentLayout;
    private final Button positiveButton;
    private final Button negativeButton;

    public AKeyDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_akey);
        tipView = dialog.findViewById(R.id.akey_dialog_tip);
        contentLayout = dialog.findViewById(R.id.akey_dialog_content);
        positiveButton = dialog.findViewById(R.id.akey_dialog_positive);
        negativeButton = dialog.findViewById(R.id.akey_dialog_negative);
    }

    public AKeyDialog setTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
        return this;
    }

    public AKeyDialog setPositiveButton(String text, View.OnClickListener l) {
        positiveButton.setText(text);
        // The listener replaces the click handling, so a click does not close the dialog unless
        // the listener calls dismiss.
        positiveButton.setOnClickListener(l);
        positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    public AKeyDialog setNegativeButton(String text, View.OnClickListener l) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(l);
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    public AKeyDialog setView(View view) {
        // A view can have only one parent, so it is detached first; otherwise addView would throw.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Only one custom view is shown at a time; a later setView replaces the earlier one.
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        contentLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public AKeyDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        // Showing over an activity that is finishing can fail on its window, so the call is
        // dropped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    public void dismiss() {
        // The isShowing check makes repeated dismiss calls do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
