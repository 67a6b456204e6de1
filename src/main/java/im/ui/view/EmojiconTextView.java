/*
 * Shows emoji in the text as images. init reads the emoji size, alignment and system-default flag
 * from the Emojicon attributes, falling back to the text size and baseline alignment. Every later
 * setText passes its text through EmojiHelper with those settings.
 */
package im.ui.view;

import ak.im.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import emoji.EmojiHelper;

/**
 * Text view that shows the emoji of its text as images through EmojiHelper.
 */
public class EmojiconTextView extends AppCompatTextView {

    private int emojiconSize;
    private int emojiconAlignment;
    private int emojiconTextSize;
    /**
     * Passed on to EmojiHelper. It stays false unless the attribute sets it.
     */
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context) {
        super(context);
        init(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The text size given to EmojiHelper is always the view's text size at creation, and no
        // attribute changes it.
        emojiconTextSize = (int) getTextSize();
        if (attrs == null) {
            emojiconSize = (int) getTextSize();
            emojiconAlignment = DynamicDrawableSpan.ALIGN_BASELINE;
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
            useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            a.recycle();
        }
        // The text set by the super constructor ran before the sizes were known.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips the emoji pass.
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        // The copy lets EmojiHelper add spans without touching the caller's CharSequence.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmojiHelper.addEmojis(getContext(), builder, emojiconSize, emojiconAlignment, emojiconTextSize, useSystemDefault);
        super.setText(builder, type);
    }
}
