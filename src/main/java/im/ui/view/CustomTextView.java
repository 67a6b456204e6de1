/*
 * Text view that sets its text and hint from string resource ids given in the CustomTextView
 * styleable attributes, resolved through StringUtils.getString. With null attributes, as in the
 * one-argument constructor, nothing is applied.
 */
package im.ui.view;

import ak.im.R;
import app.im.utils.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            // Text and hint sit in separate try blocks, so a failure on one still lets the other
            // apply.
            try {
                String text = a.getString(R.styleable.CustomTextView_text);
                int textId = a.getResourceId(R.styleable.CustomTextView_text, -1);
                // With no attribute, the id is -1, getResourceEntryName throws, and the catch
                // skips setting the text. The value read by getString on the previous line is
                // replaced.
                String entryName = getResources().getResourceEntryName(textId);
                text = StringUtils.getString(context, textId);
                if (!TextUtils.isEmpty(text)) {
                    setText(text);
                }
            } catch (Exception e) {
            }
            try {
                // The hint follows the same path. An absent id throws in the entry-name lookup,
                // and an empty resolved string leaves the hint unchanged.
                int hintId = a.getResourceId(R.styleable.CustomTextView_customHint, -1);
                String hintStr = getResources().getResourceEntryName(hintId);
                String hint = StringUtils.getString(context, hintId);
                if (!TextUtils.isEmpty(hint))
                    setHint(hint);
            } catch (Exception e) {
            }
            a.recycle();
        }
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }
}
