/*
 * Inflates a progress layout without a title. Callers set the hint text, toggle the cancel button,
 * and give that button its label and click handler.
 */
package ak.view;

import ak.im.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Progress dialog: a spinner, a (multi-line) hint and an optional cancel button.
 */
public class AKeyPGDialog extends Dialog {
    private final TextView hintView;
    private final Button cancelButton;

    public AKeyPGDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_akey_pg);
        hintView = findViewById(R.id.pg_hint);
        cancelButton = findViewById(R.id.pg_cancel);
    }

    public void setHintText(String text) {
        hintView.setText(text);
    }

    public void setShowCancelBtn(boolean show) {
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets only the text and the handler; the button stays hidden until setShowCancelBtn(true),
     * and a click does not close the dialog unless the listener does.
     */
    public void setCancelListener(View.OnClickListener l, String buttonText) {
        cancelButton.setText(buttonText);
        cancelButton.setOnClickListener(l);
    }
}
