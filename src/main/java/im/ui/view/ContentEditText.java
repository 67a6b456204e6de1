/*
 * Edit field whose only addition is a hint taken from the Emojicon styleable's hint attribute and
 * resolved through StringUtils.getString.
 */
package im.ui.view;

import ak.im.R;

import app.im.utils.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class ContentEditText extends EditText {



    /**
     * Without attributes, no hint lookup is done.
     */
    public ContentEditText(Context context) {
        super(context);
    }

    public ContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHint(attrs, context);
    }

    public ContentEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyHint(attrs, context);
    }

    /**
     * 设置Edit_text 样式中 定义的hint
     * @param attrs
     * @param context
     */
    private void applyHint(AttributeSet attrs, Context context) {
        // A missing attribute gives an id of -1 and leaves the hint unchanged, as does an empty
        // resolved string. The TypedArray is recycled in either case.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        int hintId = a.getResourceId(R.styleable.Emojicon_hint, -1);
        if (hintId!=-1) {
            String hint = StringUtils.getString(context, hintId);
            if (!TextUtils.isEmpty(hint)) {
                setHint(hint);
            }
        }
        a.recycle();
    }
}
