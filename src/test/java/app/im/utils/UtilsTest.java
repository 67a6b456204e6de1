/*
 * Checks four utility areas under Robolectric: language switching through LocaleManager, JSON
 * unescaping and pretty-printing in JsonUtils, the choice of ScreenLockController for an activity,
 * and GIF fitting by GifResizer. LocaleManager's static instance field is cleared by reflection
 * before and after every test, so each test builds the manager against the current Robolectric
 * application. The GIF test encodes its own two-frame animation and reads the output back with the
 * JDK's ImageIO GIF reader to inspect frame size and per-frame metadata.
 */
package app.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import gif.GifResizer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** LocaleManager keeps the first app object it sees; each test has a new one. */
    private static void dropLocaleManager() throws Exception {
        // Reflection reaches the private static field; passing null as the target works because
        // the field is static.
        Field f = LocaleManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing on both sides keeps a manager built in one test from leaking into the next,
        // whatever order JUnit runs them in.
        dropLocaleManager();
    }

    @After
    public void tearDown() throws Exception {
        dropLocaleManager();
    }

    private static Locale appLocale() {
        // The first locale of the application's configuration is what the language setters are
        // expected to change.
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void languageChangeByCodeAndByTag() {
        // Even with a null argument, the asserts below expect the running application's
        // configuration to follow each call.
        LocaleManager lm = LocaleManager.getInstance(null);
        // Codes 1, 4 and 5 are expected to give simplified Chinese, Vietnamese and Japanese; the
        // last two are checked by language only.
        lm.setCurrentLanguage(1);
        assertEquals(Locale.SIMPLIFIED_CHINESE, appLocale());
        assertEquals(Locale.SIMPLIFIED_CHINESE, lm.getCurrentLocale());
        lm.setCurrentLanguage(4);
        assertEquals("vi", appLocale().getLanguage());
        lm.setCurrentLanguage(5);
        assertEquals("ja", appLocale().getLanguage());
        lm.setCurrentLanguage("zh-Hant-TW");
        assertEquals(Locale.TRADITIONAL_CHINESE, appLocale());
        lm.setCurrentLanguage(Locale.GERMANY);
        assertEquals(Locale.GERMANY, appLocale());
        assertEquals(Locale.GERMANY, lm.getCurrentLocale());
    }

    @Test
    public void jsonHelpers() {
        assertEquals("\u4e2d\u6587\tA\n", JsonUtils.decodeUnicode("\\u4e2d\\u6587\\t\\u0041\\n"));
        // Expected layout: one tab per nesting level, every key and array element on its own line,
        // and no space after the colon.
        assertEquals("{\n\t\"a\":[\n\t\t1,\n\t\t2\n\t],\n\t\"b\":\"x\"\n}",
                JsonUtils.formatJson("{\"a\":[1,2],\"b\":\"x\"}"));
        // A null input yields an empty string rather than an exception.
        assertEquals("", JsonUtils.formatJson(null));
    }

    @Test
    public void screenLockControllerIsPickedAndBound() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenLockController controller = ScreenLockController.getKeyguardManager(act);
        // On a plain Robolectric activity the flag-secure controller is chosen, and getting it
        // already sets FLAG_SHOW_WHEN_LOCKED on the window.
        assertTrue(controller instanceof FlagSecureKeyguardController);
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void gifIsFittedKeepingItsFramesDelaysAndLoop() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(gif);
        // Repeat 0 makes the encoder write the NETSCAPE looping extension that is checked at the
        // end.
        encoder.setRepeat(0);
        int[] delays = {100, 250};
        for (int i = 0; i < delays.length; i++) {
            Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            frame.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            encoder.setDelay(delays[i]);
            encoder.addFrame(frame);
        }
        encoder.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 150x150 box keeps the aspect ratio: 300x200 scaled by 0.5 gives 150x100, as asserted
        // below.
        GifResizer.resizeGif(new ByteArrayInputStream(gif.toByteArray()), out, 150, 150);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        // Passing true makes the reader scan the whole stream, so the frame count is exact.
        assertEquals(2, reader.getNumImages(true));
        assertEquals(150, reader.getWidth(0));
        assertEquals(100, reader.getHeight(0));
        for (int i = 0; i < delays.length; i++) {
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF stores delays in hundredths of a second, so 100 ms must read "10" and 250 ms
            // "25".
            assertEquals(String.valueOf(delays[i] / 10), control.getAttribute("delayTime"));
        }
        // The JDK reader reports the looping extension in the first frame's metadata tree.
        IIOMetadataNode first = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        assertEquals("NETSCAPE", ((IIOMetadataNode) first.getElementsByTagName("ApplicationExtension").item(0))
                .getAttribute("applicationID"));
    }
}
