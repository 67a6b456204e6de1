/*
 * Runs the app's update check against the local test server and checks the update dialog, its skip
 * and the APK download. setUp starts the server first, routes Rx computation work to a
 * TestScheduler, clears the shared update LiveData, then builds the activity and the dialog. An
 * observer on that LiveData calls dialog.init() for each non-null bean. check() starts a check,
 * waits for the checking dialog to close and returns the update dialog's root, or null when no
 * dialog came up. Skip events are counted through an EventBus2 subscription that setUp registers
 * and tearDown removes.
 */
package im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.AppUpdateManager;
import ak.im.ui.activity.BaseActivity;
import app.im.utils.EventBus2;
import app.im.utils.FileUtil;
import event.UpdateSkipEvent;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import server.ImServer;
import support.AppTestSupport;

/** The update check against the stand-in's update centre, the update dialog, its skip and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private ImServer server;
    private BaseActivity activity;
    private UpdateDialog dialog;
    /**
     * Counts UpdateSkipEvent deliveries; it starts at 0 because each test has its own instance.
     */
    private int skips;
    /**
     * Time on this scheduler only moves on advanceTimeBy, so the update button's throttle window
     * is under the test's control.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // The server must be running first, since startServer writes its URL into the app settings
        // that the check reads.
        server = AppTestSupport.startServer();
        FileUtil.changeLan(); // the files root is cached per process: take this test's app directory
        // the throttle on the update button runs on this clock
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // The LiveData lives in a singleton, and a new active observer is given its last value, so
        // a bean left from an earlier test would otherwise open the dialog at once.
        AppUpdateManager.Companion.getInstance().getUpdateBeanLiveData().setValue(null);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        dialog = new UpdateDialog(activity);
        // the showing screen's part: it hands each checked update bean to the dialog
        AppUpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(activity, bean -> {
            if (bean != null) {
                dialog.init();
            }
        });
        EventBus2.register(this);
    }

    @After
    public void tearDown() {
        EventBus2.unregister(this);
        // Drops this activity's observer from the singleton LiveData so it does not run in later
        // tests.
        AppUpdateManager.Companion.getInstance().getUpdateBeanLiveData().removeObservers(activity);
        // Restores default schedulers, including the io handler that the download test replaces.
        RxJavaPlugins.reset();
        // The server is null when a test has already stopped it.
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void onSkip(UpdateSkipEvent event) {
        skips++;
    }

    private View check() {
        dialog.startCheckVersion(true);
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        // The check finishes on background work, so the loop waits until the checking dialog
        // closes.
        idleUntil(() -> !checking.isShowing());
        assertFalse(checking.isShowing());
        // Null means no update dialog appeared, either because the app is current or because the
        // offered version was skipped.
        return dialog.isShowing() ? dialog.getRootView() : null;
    }

    /** A cold first run can take longer than one idle(). */
    private static void idleUntil(BooleanSupplier done) {
        // Up to 20 rounds; each idle() sleeps 20 × 50 ms, so this waits about 20 s at most.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
        }
    }

    @Test
    public void latestVersionOnlyToasts() {
        // The installed version name now matches the offered 9.9.0, so the check finds nothing
        // newer and only toasts.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "9.9.0";
        assertNull(check());
        assertEquals(activity.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogShowsTheUpdateAndCancelSkipsIt() {
        View root = check();
        // Built with the same pattern and default locale as the release time shown in the dialog.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1735689600000L));
        List<String> texts = AppTestSupport.visibleTexts(root);
        // The size varies, so the fourth text is only matched as a positive integer without a
        // leading zero and then removed, leaving the rest for an exact comparison.
        assertTrue(texts.toString(), texts.get(3).matches("Size: [1-9]\\d*"));
        texts.remove(3);
        assertEquals(Arrays.asList("New version 9.9", "Faster sign-in.\nFixes.", "Version: 9.9.0",
                "Released: " + time, "Update now", "Cancel"), texts);

        // Cancel stores the offered version under skip_version and posts one UpdateSkipEvent.
        root.findViewById(R.id.tv_update_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("9.9.0", AppConfigManager.getInstance().getMMKV().getString("skip_version", ""));
        assertEquals(1, skips);

        // the skipped version stays quiet on the next check, unless the skip is ignored
        assertNull(check());
        // A skipped version gives neither a dialog nor a "latest version" toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // This init call brings the dialog up even though 9.9.0 was skipped.
        dialog.init(true, true);
        idleUntil(dialog::isShowing);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void downloadShowsProgressSavesTheApkThenInstalls() {
        View root = check();
        Button update = root.findViewById(R.id.btn_update);
        ProgressBar bar = root.findViewById(R.id.pb_update);
        View downloading = root.findViewById(R.id.ll_downloading);
        // With a trampoline io scheduler, the download runs inside performClick and its UI updates
        // are posted to the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline()); // the download runs in the click
        update.performClick();
        assertEquals(View.VISIBLE, downloading.getVisibility());
        // Posted tasks run one at a time and the loop stops at the first progress change; the
        // assertion expects that first visible progress to be 100 already.
        for (int i = 0; i < 50 && bar.getProgress() == 0 && downloading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(100, bar.getProgress());
        // Runs the remaining posts that hide the downloading row and relabel the button.
        AppTestSupport.idle();
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals(activity.getString(R.string.version_update_btn_hint_2), update.getText().toString());

        // Moves the clock 1 s forward so the second click falls outside the throttle window and is
        // not dropped.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        update.performClick();
        // The install is an ACTION_VIEW with the APK MIME type, pointing at the saved non-empty
        // file under the global cache path.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath(), apk.length() > 0 && apk.getPath().startsWith(FileUtil.getGlobalCachePath()));
    }

    @Test
    public void failedDownloadShowsItsError() {
        View root = check();
        server.stop();
        // Set to null so tearDown does not stop the server a second time.
        server = null;
        Button update = root.findViewById(R.id.btn_update);
        // The default io scheduler is used here, so the failure arrives later and idleUntil waits
        // for the error text.
        update.performClick();
        TextView error = root.findViewById(R.id.tv_error_msg);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.version_update_client_error), error.getText().toString());
        assertEquals(activity.getString(R.string.version_update_btn_hint_4), update.getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.ll_downloading).getVisibility());
    }
}
