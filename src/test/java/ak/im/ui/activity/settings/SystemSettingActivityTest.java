/*
 * Checks the system settings screen under Robolectric: its title and rows, the theme choice that
 * stores the mode, applies night mode and restarts the screen, and the resume step that schedules
 * or cancels a connectivity job and colours the title bar. The tests share state through
 * AppCompatDelegate's default night mode and the AppConfigManager and AKeyManager singletons,
 * which tearDown puts back to follow-system, no pending restart and a stopped security mode.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;

import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ChangeLanguageActivity;
import ak.im.ui.activity.FontSizeActivity;
import app.im.utils.AkeyChatUtils;
import fragment.ThemeFragment;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {

    /**
     * The application context, used for system services, the package name and colours.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppConfigManager.getInstance().restartAfterThemeChange = false;
        AKeyManager.getInstance().setSecMode("stop");
    }

    @Test
    public void titleAndRowsOpenTheirScreens() {
        SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class, new Intent()).setup().get();
        // The title is the first visible text inside the back row.
        assertEquals(a.getString(R.string.sys_setting), AppTestSupport.visibleTexts(a.findViewById(R.id.tv_title_back)).get(0));
        a.findViewById(R.id.font_size).performClick();
        assertEquals(FontSizeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.lan_setting).performClick();
        assertEquals(ChangeLanguageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The back row finishes the screen.
        a.findViewById(R.id.tv_title_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void choosingAThemeStoresItAppliesItAndRestartsFromTheLauncher() throws Exception {
        // screens earlier tests left started would be recreated too and take the restart flag
        Field active = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        active.setAccessible(true);
        ((Collection<?>) active.get(null)).clear();
        // A second live screen must be finished by the theme change, so the restart leaves only
        // the settings screen.
        Activity other = Robolectric.buildActivity(FontSizeActivity.class, new Intent()).setup().get();
        ActivityController<SystemSettingActivity> c = Robolectric.buildActivity(SystemSettingActivity.class, new Intent()).setup();
        SystemSettingActivity a = c.get();

        a.findViewById(R.id.layout_theme).performClick();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_container).getVisibility());
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof ThemeFragment);
        // Picking night stores mode 2 and switches the app-wide default to night at once.
        shown.getView().findViewById(R.id.rb_theme_night).performClick();
        assertEquals(2, AppConfigManager.getInstance().getAppThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(other.isFinishing());

        // After idling, the settings screen has started itself again with FLAG_ACTIVITY_CLEAR_TASK
        // and is finishing.
        AppTestSupport.idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void resumeSchedulesOrCancelsTheJobAndColoursTheTitle() {
        PowerManager power = app.getSystemService(PowerManager.class);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Starting state: battery optimisation ignored, no saved password and the security mode
        // on; with no password no job is pending and the title uses the secure colour.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AppConfigManager.getInstance().setPassword("");
        AKeyManager.getInstance().setSecMode("running_switch_on");
        ActivityController<SystemSettingActivity> c = Robolectric.buildActivity(SystemSettingActivity.class, new Intent()).setup();
        assertNull(jobs.getPendingJob(AkeyChatUtils.CONNECTIVITY_JOB_ID));
        assertEquals(app.getColor(R.color.sec_title_unpress), titleColour(c.get()));

        // Once a password is saved, a pause and resume schedules the connectivity job.
        AppConfigManager.getInstance().setPassword("alice123");
        c.pause().resume();
        assertNotNull(jobs.getPendingJob(AkeyChatUtils.CONNECTIVITY_JOB_ID));

        // Both conditions change here, so the test only shows that together they cancel the job
        // and switch the title to the unsecure colour.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        AKeyManager.getInstance().setSecMode("stop");
        c.pause().resume();
        assertNull(jobs.getPendingJob(AkeyChatUtils.CONNECTIVITY_JOB_ID));
        assertEquals(app.getColor(R.color.unsec_title_unpress), titleColour(c.get()));
    }

    private static int titleColour(Activity a) {
        // The head bar's background is expected to be a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) a.findViewById(R.id.main_head).getBackground()).getColor();
    }
}
