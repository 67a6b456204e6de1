/*
 * Robolectric tests for the package's custom views. Each test builds a view on a fresh activity,
 * often from a one-attribute set made by attrs(), and checks what the view shows. The checks cover
 * country text parsing, the clear icon's toggling with focus and text, hints and texts from
 * resource attributes, emoji spans, album rows, the numeric wheel adapter, and the bitmap source
 * window that ImageBackground picks. The bitmap window is read through Recorder, a Canvas that
 * only remembers the source rect of its last bitmap draw.
 */
package im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.R;
import ak.im.module.AlbumModel;
import ak.im.ui.wheelview.NumericWheelAdapter;
import app.im.utils.ScreenUtil;
import emoji.EmojiHelper;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TextViewsTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own activity; setup() runs
     * it through create, start and resume so views can be set as content and laid out.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    private static AttributeSet attrs(int id, String value) {
        // The value may be a resource reference such as "@drawable/..." or "@string/...", which
        // Robolectric resolves when the view reads the attribute.
        return Robolectric.buildAttributeSet().addAttribute(id, value).build();
    }

    @Test
    public void countryCodeAndNameComeFromTheCodeText() {
        CountryRelativeLayout country = new CountryRelativeLayout(a);
        // The code comes from inside the brackets after the plus sign, and the name is the text
        // before the opening bracket: "United Kingdom(+44)" gives "44" and "United Kingdom".
        country.setmCountryCurrentText("United Kingdom(+44)");
        assertEquals("44", country.getCountryCode());
        assertEquals("United Kingdom", country.getCountryName());
        // The text has no bracketed code, yet the code still comes out as "86", so the code is not
        // only read from the text.
        country.setmCountryCurrentText("China");
        assertEquals("86", country.getCountryCode());
    }

    @Test
    public void clearEditTextShowsIconWithTextAndFocusAndClearsOnTap() {
        // drawableRight supplies the clear icon; index 2 of getCompoundDrawables() is the
        // right-hand drawable.
        ClearEditText edit = new ClearEditText(a, attrs(android.R.attr.drawableRight, "@drawable/ic_user_forbidden"));
        a.setContentView(edit);
        // Lets layout finish so getWidth() is non-zero before the tap position is worked out.
        AppTestSupport.idle();
        edit.setText("abc");
        // The text is set but the view has no focus, so the icon stays hidden.
        assertNull(edit.getCompoundDrawables()[2]);
        // The point is 2 px left of the right padding edge, which falls inside the area the
        // right-hand drawable would occupy.
        float x = edit.getWidth() - edit.getPaddingRight() - 2;
        tap(edit, x); // no icon shown yet: nothing to clear
        assertEquals("abc", edit.getText().toString());
        edit.requestFocus();
        // Focus plus non-empty text shows the icon; the drawable is compared by its resource id
        // through the helper.
        assertEquals(R.drawable.ic_user_forbidden, ListAdaptersTest.res(edit.getCompoundDrawables()[2]));
        tap(edit, x);
        // A tap on the icon empties the text, and an empty text hides the icon again.
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);
        // detached and attached again: typing still shows the icon
        a.setContentView(new View(a));
        // The view is removed and reattached, so the next steps check that its focus and text
        // handling still work afterwards.
        a.setContentView(edit);
        edit.requestFocus();
        edit.setText("d");
        assertEquals(R.drawable.ic_user_forbidden, ListAdaptersTest.res(edit.getCompoundDrawables()[2]));
    }

    private static void tap(View v, float x) {
        // A down and an up at the same x, with y 5, time 0 and no meta state, make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void textsHintsAndEmojiComeFromResourceAttributes() {
        // R.attr.hint is the app's own attribute, not android:hint; the view resolves its string
        // reference into the hint.
        assertEquals(a.getString(R.string.add), new ContentEditText(a, attrs(R.attr.hint, "@string/add")).getHint());
        CustomTextView custom = new CustomTextView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.text, "@string/add_again")
                .addAttribute(R.attr.customHint, "@string/add").build());
        assertEquals(a.getString(R.string.add_again), custom.getText().toString());
        assertEquals(a.getString(R.string.add), custom.getHint());
        // no custom attribute: the framework's text stays
        assertEquals("Plain", new CustomTextView(a, attrs(android.R.attr.text, "Plain")).getText().toString());
        AsimEmojiEditText emoji = new AsimEmojiEditText(a, attrs(R.attr.hint, "@string/loading"));
        assertEquals(a.getString(R.string.loading), emoji.getHint());
        emoji.setText("hi \uD83D\uDE00 \u2764");
        assertEquals(2, emoji.getText().getSpans(0, emoji.length(), EmojiHelper.EmojiSpan.class).length);
    }

    @Test
    public void albumItemShowsAlbum() {
        AlbumItem item = new AlbumItem(a);
        // The name goes into the name view's text and the count into the count view's hint through
        // x_counts. The last argument makes the index icon VISIBLE when true and GONE when false.
        item.update(new AlbumModel("Camera", 12, "/sdcard/a.jpg", true));
        assertEquals("Camera", ((TextView) item.findViewById(R.id.tv_name_la)).getText().toString());
        assertEquals(a.getString(R.string.x_counts, 12), ((TextView) item.findViewById(R.id.tv_count_la)).getHint());
        assertEquals(View.VISIBLE, item.findViewById(R.id.iv_index_la).getVisibility());
        item.update(new AlbumModel("Screens", 3, "/sdcard/b.jpg", false));
        assertEquals(View.GONE, item.findViewById(R.id.iv_index_la).getVisibility());
    }

    /**
     * A canvas that draws nothing and only keeps the source rect of the last drawBitmap(Bitmap,
     * Rect, RectF, Paint) call; the 8×8 bitmap just gives it a backing.
     */
    static class Recorder extends Canvas {
        Rect src;

        Recorder() {
            super(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // Copied so a caller that reuses its Rect cannot change the recorded value.
            this.src = new Rect(src);
        }
    }

    @Test
    public void imageBackgroundPansWithinLimitsCentresAndZooms() {
        int w = ScreenUtil.screenWidth();
        int h = ScreenUtil.screenHeight();
        // scale is static, so it is reset so that zooms in other tests do not carry over.
        ImagePreView.scale = 1f;
        Recorder canvas = new Recorder();
        // The image is twice the screen in each dimension, so the window can pan by up to w across
        // and further down.
        ImageBackground big = new ImageBackground(a, Bitmap.createBitmap(2 * w, 2 * h, Bitmap.Config.ARGB_8888));
        // Negative offsets clamp to the top-left corner, giving a screen-sized window at 0,0.
        big.drawSelf(canvas, -50, -50, true);
        assertEquals(new Rect(0, 0, w, h), canvas.src);
        big.drawSelf(canvas, 10 * w, 10 * h, false);
        // A huge offset clamps to the far edges. Horizontally left = 2w − w = w. Vertically top =
        // 2h − 7h/8, so with h = 800, top is 900 and bottom is 1700.
        assertEquals(new Rect(w, 2 * h - h * 7 / 8, 2 * w, 3 * h - h * 7 / 8), canvas.src);
        big.zoom(canvas, 2f); // keeps the pan where it was
        // zoom redraws with the previous source rect unchanged.
        assertEquals(new Rect(w, 2 * h - h * 7 / 8, 2 * w, 3 * h - h * 7 / 8), canvas.src);
        big.drawSelf(canvas, 10 * w, 10 * h, false);
        // After a 2× zoom the image counts as 4w × 4h, so the clamp becomes left = 3w and top = 4h
        // − 7h/8.
        assertEquals(new Rect(3 * w, 4 * h - h * 7 / 8, 4 * w, 5 * h - h * 7 / 8), canvas.src);
        // smaller than the screen: centred
        new ImageBackground(a, Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888)).drawSelf(canvas, 0, 0, true);
        // An image smaller than the screen gets a negative source origin that centres it. With w =
        // 1080 the image is 540 wide and left = −(1080 − 540)/2 = −270. Only left and top are
        // compared.
        assertEquals(new Rect(-(w - w / 2) / 2, -(h - h / 2) / 2, 0, 0), new Rect(canvas.src.left, canvas.src.top, 0, 0));
    }

    @Test
    public void numericWheelShowsRangeThroughItsViews() {
        // The range 5..12 inclusive gives 8 items, indexes 0..7, each formatted with "%02d".
        NumericWheelAdapter adapter = new NumericWheelAdapter(a, 5, 12, "%02d");
        // Index 3 is 5 + 3 = 8, formatted as "08".
        TextView view = (TextView) adapter.getItem(3, null, null);
        assertEquals("08", view.getText().toString());
        // A passed-in view is reused and refilled, so index 7 writes "12" into the same TextView.
        assertSame(view, adapter.getItem(7, view, null));
        assertEquals("12", view.getText().toString());
        // Index 8 is past the last item, so no view is made; a negative index gives no text.
        assertNull(adapter.getItem(8, null, null));
        assertNull(adapter.getItemText(-1));
    }
}
