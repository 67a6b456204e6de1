/*
 * Checks, under Robolectric and against a local IM server, how the boot receiver and a broadcast
 * registered by the application react depending on AKApplication.isInBackground. In the
 * background, a receiver must post one CheckLoginEvent tagged with its source and start no
 * service. In the foreground, it must start AKCoreService and post nothing. Either way, once
 * queued work has run, the current user must be the stored account. setUp leaves the app signed
 * out with stored credentials, and tearDown restores the background flag and stops the server.
 */
package ak.im.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import event.CheckLoginEvent;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    public static class Sources {
        /**
         * A synchronized list, so posts from any thread can add to it while the test reads it.
         */
        final List<String> sources = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(CheckLoginEvent e) {
            sources.add(e.getSource());
        }
    }

    private ImServer server;
    private final Sources events = new Sources();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        // Signed out: a sign-in without an account clears the state other tests left.
        ConnectionManager.getInstance().login();
        // Clearing the current user makes the final getUserMe check prove that a new sign-in
        // happened.
        UserManager.getInstance().setUserMe(null);
        AppConfigManager.getInstance().setUsername("alice");
        AppConfigManager.getInstance().setPassword("alice123");
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // Put back to true so a test that ran in the foreground does not leave the flag set for
        // the next one.
        AKApplication.isInBackground = true;
        server.stop();
    }

    private void inBackground(Runnable deliver, String expectedSource) {
        AKApplication.isInBackground = true;
        deliver.run();
        assertEquals(Collections.singletonList(expectedSource), events.sources);
        assertNull(shadowOf(app).getNextStartedService());
        // Idled twice so that work queued during the first pass also runs before the user is
        // checked.
        AppTestSupport.idle();
        AppTestSupport.idle();
        assertEquals("alice", UserManager.getInstance().getUserMe().getName());
    }

    private void inForeground(Runnable deliver) {
        AKApplication.isInBackground = false;
        deliver.run();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AKCoreService.class.getName(), started.getComponent().getClassName());
        assertEquals(0, events.sources.size());
        // Robolectric records the start request but does not run the service, so the test builds
        // the service from the recorded intent and delivers the start command itself.
        Robolectric.buildService(AKCoreService.class, started).create().startCommand(0, 1);
        AppTestSupport.idle();
        AppTestSupport.idle();
        assertEquals("alice", UserManager.getInstance().getUserMe().getName());
    }

    /** What Android sends the receiver the application registered at start. */
    private Runnable broadcast(String action) {
        return () -> {
            app.sendBroadcast(new Intent(action));
            // sendBroadcast only queues delivery on the main looper; idling it runs the receiver
            // before the caller's assertions.
            shadowOf(Looper.getMainLooper()).idle();
        };
    }

    @Test
    public void bootReceiverInBackgroundAsksForLoginCheck() {
        inBackground(() -> new AKBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)), "boot-receiver");
    }

    @Test
    public void keepLiveReceiverInBackgroundAsksForLoginCheck() {
        inBackground(broadcast(Intent.ACTION_SCREEN_ON), "receiver");
    }

    @Test
    public void bootReceiverInForegroundStartsCoreService() {
        // Uses a plain action string rather than the boot action; the test still expects the core
        // service to start.
        inForeground(() -> new AKBootReceiver().onReceive(app, new Intent("keep-alive")));
    }

    @Test
    public void keepLiveReceiverInForegroundStartsCoreService() {
        inForeground(broadcast(Intent.ACTION_USER_PRESENT));
    }
}
