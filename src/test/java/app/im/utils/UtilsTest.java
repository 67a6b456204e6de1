package app.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** LocaleManager keeps the first app object it sees; each test has a new one. */
    private static void dropLocaleManager() throws Exception {
        Field f = LocaleManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        dropLocaleManager();
    }

    @After
    public void tearDown() throws Exception {
        dropLocaleManager();
    }

    private static Locale appLocale() {
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void languageChangeByCodeAndByTag() {
        LocaleManager lm = LocaleManager.getInstance(null);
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
        assertEquals("{\n\t\"a\":[\n\t\t1,\n\t\t2\n\t],\n\t\"b\":\"x\"\n}",
                JsonUtils.formatJson("{\"a\":[1,2],\"b\":\"x\"}"));
        assertEquals("", JsonUtils.formatJson(null));
    }

    @Test
    public void screenLockControllerIsPickedAndBound() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenLockController controller = ScreenLockController.getKeyguardManager(act);
        assertTrue(controller instanceof FlagSecureKeyguardController);
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}
