package emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the emoji code points it knows by image spans. Each image is a small bitmap drawn
 * once per size: a coloured disc with the emoji glyph on it.
 */
public class EmojiHelper {

    /** Known code points and the disc colour of each. */
    private static final Map<Integer, Integer> EMOJI_COLORS = new HashMap<>();
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    static {
        EMOJI_COLORS.put(0x1F600, 0xFFFFCC33); // grinning face
        EMOJI_COLORS.put(0x1F602, 0xFFFFCC33); // tears of joy
        EMOJI_COLORS.put(0x1F604, 0xFFFFCC33); // smiling face with open mouth
        EMOJI_COLORS.put(0x1F60A, 0xFFFFCC33); // smiling eyes
        EMOJI_COLORS.put(0x1F622, 0xFF66AAFF); // crying face
        EMOJI_COLORS.put(0x1F44D, 0xFFFFB74D); // thumbs up
        EMOJI_COLORS.put(0x2764, 0xFFE53935);  // heavy black heart
        EMOJI_COLORS.put(0x1F389, 0xFFAB47BC); // party popper
    }

    private EmojiHelper() {
    }

    /**
     * Puts an emoji span on every known emoji of text, after removing the spans a previous call
     * left. Nothing is added when useSystemDefault is set, when text is null or empty, or when no
     * positive size is given.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize,
                                 boolean useSystemDefault) {
        if (text == null) {
            return;
        }
        for (EmojiSpan old : text.getSpans(0, text.length(), EmojiSpan.class)) {
            text.removeSpan(old);
        }
        int size = emojiSize > 0 ? emojiSize : textSize;
        if (useSystemDefault || text.length() == 0 || size <= 0) {
            return;
        }
        int i = 0;
        int length = text.length();
        while (i < length) {
            int codePoint = Character.codePointAt(text, i);
            int count = Character.charCount(codePoint);
            if (EMOJI_COLORS.containsKey(codePoint)) {
                int end = i + count;
                // A following variation selector (U+FE0F) belongs to the emoji.
                if (end < length && text.charAt(end) == '\uFE0F') {
                    end++;
                }
                text.setSpan(new EmojiSpan(context, codePoint, size, alignment), i, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                i += count;
            }
        }
    }

    private static synchronized Bitmap getBitmap(int codePoint, int size) {
        String key = codePoint + "_" + size;
        Bitmap bitmap = CACHE.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(EMOJI_COLORS.get(codePoint));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(size * 0.7f);
            paint.setTextAlign(Paint.Align.CENTER);
            String glyph = new String(Character.toChars(codePoint));
            float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(glyph, size / 2f, baseline, paint);
            CACHE.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Span of one emoji; its own class so that a later call can find and remove it.
     */
    public static class EmojiSpan extends DynamicDrawableSpan {
        private final Context context;
        private final int codePoint;
        private final int size;
        private Drawable drawable;

        public EmojiSpan(Context context, int codePoint, int size, int alignment) {
            super(alignment);
            this.context = context;
            this.codePoint = codePoint;
            this.size = size;
        }

        @Override
        public Drawable getDrawable() {
            if (drawable == null) {
                drawable = new BitmapDrawable(context == null ? null : context.getResources(), getBitmap(codePoint, size));
                drawable.setBounds(0, 0, size, size);
            }
            return drawable;
        }
    }
}
