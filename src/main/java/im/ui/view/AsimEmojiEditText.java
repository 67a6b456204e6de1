/*
 * Edit field that renders emoji in its text through EmojiHelper.addEmojis after every text change.
 * It uses size, alignment and system-default settings read from the Emojicon styleable attributes.
 * Every constructor passes the application context to the EditText superclass.
 */
package im.ui.view;

import ak.im.R;

import app.im.utils.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import emoji.EmojiHelper;

public class AsimEmojiEditText extends EditText {
    /** size of the emoji, defaults to the text size **/
    private int emojiconSize;
    private int baseTextSize;
    private int alignment;
    private boolean useSystemDefault = false;

    /**
     * Without attributes, the emoji size and the base size both come from the current text size.
     */
    public AsimEmojiEditText(Context context) {
        super(context.getApplicationContext());
        emojiconSize = (int) getTextSize();
        baseTextSize = (int) getTextSize();
    }


    public AsimEmojiEditText(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        init(attrs,context);
    }


    public AsimEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        init(attrs,context);
    }

    private void init(AttributeSet attrs, Context context) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // Defaults to the text size when the attribute is absent. Alignment defaults to baseline.
        emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        alignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);

        // A resource id of -1 means there is no hint attribute. An empty resolved string also
        // leaves the hint unchanged.
        int hintId = a.getResourceId(R.styleable.Emojicon_hint, -1);
        if (hintId!=-1) {
            String hint = StringUtils.getString(context,hintId);
            if (!TextUtils.isEmpty(hint)) {
                setHint(hint);
            }
        }
        a.recycle();
        baseTextSize = (int) getTextSize();
         // Setting the existing text again fires onTextChanged, so emojis are rendered with the
         // settings just read.
         setText(getText());
    }

    private void updateEmojis(){
        EmojiHelper.addEmojis(getContext().getApplicationContext(), getText(), emojiconSize, alignment, baseTextSize, useSystemDefault);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        // Passes the whole current text to the helper, not only the changed range.
        updateEmojis();
    }



    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        updateEmojis();
    }

    /**
     * Only stores the flag. It takes effect at the next text change or setEmojiconSize call.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }
}
