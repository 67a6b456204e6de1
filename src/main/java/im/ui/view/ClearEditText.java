/*
 * Edit field with a clear icon in its right or end compound-drawable slot, plus emoji rendering
 * through EmojiHelper. init takes the icon from the XML drawables, hides it, installs a focus
 * listener and a text watcher, and reads Emojicon attributes. The icon shows only while the field
 * is focused and non-empty: FocusListener updates it on focus changes and ClearTextWatcher after
 * each edit. An ACTION_UP inside the icon's area empties an enabled field, which fires the watcher
 * and hides the icon again.
 */
package im.ui.view;

import ak.im.R;

import app.im.utils.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import emoji.EmojiHelper;

/**
 *
 * 自定义可以随意删除的EditText
 */
public class ClearEditText extends EditText {

    private Drawable clearDrawable;
    private boolean hasFocus;
    private final String tag = "ClearEditText";
    private TextWatcher textWatcher;

    public ClearEditText(Context context) {
        super(context);
        init(null, context);
    }

    private void init(AttributeSet attrs, Context context) {
        /**
         * 自定义清除控件图标开始
         **/
        // 获取到清除的图标
        Drawable[] drawables = this.getCompoundDrawables();
        Drawable[] relativeDrawables = this.getCompoundDrawablesRelative();

        // The absolute right slot wins. When it is empty, the relative end slot is used, and
        // clearDrawable stays null when both are empty.
        if (drawables[2] == null) {
            clearDrawable = relativeDrawables[2];
        } else {
            clearDrawable = drawables[2];
        }
        // 监听焦点改变
        setOnFocusChangeListener(new FocusListener());
        // Kept in a field so onDetachedFromWindow can remove the same instance and
        // onAttachedToWindow can add it again.
        textWatcher = new ClearTextWatcher();
        addTextChangedListener(textWatcher);
        // 得到初始化的时候 不显示
        setClearDrawableVisible(false);
        /**
         * 自定义清除控件图标结束
         **/
        if (attrs != null) {
            // Size defaults to the text size and alignment to baseline. A hint id of -1 or an
            // empty resolved string leaves the hint alone.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
            useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            int hintId = a.getResourceId(R.styleable.Emojicon_hint, -1);
            if (hintId!=-1) {
                String hint = StringUtils.getString(context,hintId);
                if (!TextUtils.isEmpty(hint)) {
                    setHint(hint);
                }
            }
            a.recycle();
        } else {
            // Without attributes, alignment and useSystemDefault keep their field defaults.
            emojiconSize = (int) getTextSize();
        }
        baseTextSize = (int) getTextSize();
        // Re-setting the text fires onTextChanged, so emojis render with the settings just read.
        setText(getText());
    }

    private void updateEmojis(){
        EmojiHelper.addEmojis(getContext(), getText(), emojiconSize, emojiconAlignment, baseTextSize, useSystemDefault);
    }

    private int emojiconSize;
    private int baseTextSize;
    private int emojiconAlignment;
    //使用系统默认的表情,默认值为false
    private boolean useSystemDefault = false;

    
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removed first, so the watcher added in init is not added twice on the first attach.
        removeTextChangedListener(textWatcher);
        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the watcher on detach and re-adding it on attach keeps exactly one registration
        // across reattachments.
        removeTextChangedListener(textWatcher);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        // Runs on every text change, in addition to the watcher's icon update.
        updateEmojis();
    }




    /**
     * Five dp converted to pixels, added on both sides of the icon's hit area.
     */
    int clearIconPadding = app.im.utils.DensityUtils.dip2px(5);
    public void setUseSystemDefault(boolean useSystemDefault){
        this.useSystemDefault = useSystemDefault;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {  //判断有效地点击区域
            // Hit area: x between width - totalPaddingRight - pad and width - paddingRight + pad.
            // With width 300, totalPaddingRight 60, paddingRight 10 and pad 15, that is 225 < x <
            // 305. Only a shown icon clears. The event still reaches super afterwards.
            if (getCompoundDrawables()[2] != null && event.getX()+clearIconPadding > (getWidth() - getTotalPaddingRight()) && event.getX()-clearIconPadding < (getWidth() -getPaddingRight())) { //被包含在这一区域中
                // A disabled field ignores the tap. Clearing through setText fires the watcher,
                // which hides the icon.
                if(isEnabled()){
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * 隐藏或者显示清空按钮
     *
     * @param visible
     */
    public void setClearDrawableVisible(boolean visible) {
        // The other three drawables are kept as they are, so only the right slot changes. When
        // visible, clearDrawable is placed with whatever bounds it already has.
        Drawable rightDrawable;
        if (visible) {
            rightDrawable = clearDrawable;
        } else {
            rightDrawable = null;
        }
        // 使用代码设置该控件TextView left, top, right,
        // bottom四个位置的图标，没有则使用null表示
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], rightDrawable,
                getCompoundDrawables()[3]);
    }

   
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        updateEmojis();
    }

    /**
     * Stores the new focus state in hasFocus. Gaining focus shows the icon only when there is at
     * least one character, and losing focus always hides it.
     */
    private class FocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            ClearEditText.this.hasFocus = hasFocus;
            if (ClearEditText.this.hasFocus) {
                boolean b = ClearEditText.this.getText().toString().length() >= 1;
                setClearDrawableVisible(b);
            } else {
                setClearDrawableVisible(false);
            }
        }
    }

    /**
     * EditText 文字输入框监听类
     */
    private class ClearTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {

            // The icon is visible only with at least one character and focus. Typing "a" while
            // focused shows it, and deleting back to "" hides it.
            Boolean  b = ClearEditText.this.getText().toString().length() >= 1;
            b = b & hasFocus();
            setClearDrawableVisible(b);
        }

        /**
         * Only afterTextChanged is used; the other two callbacks are empty.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                       int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

}
