/*
 * Tests SystemFraudTipManager against a local server with a signed-in account. The first query
 * must post a SystemFraudTipEvent and cache the reply under a per-user key. A later query sends
 * the cached update time, so an unchanged tip is neither posted nor cached again. After clearData,
 * the next query fetches and posts again. A second test points the primary center host at a closed
 * port and checks that the query falls back to the backup host and saves it as the new primary.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import events.SystemFraudTipEvent;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SystemFraudTipManagerTest {

    public static class Tips {
        /**
         * Synchronized so events delivered on another thread can be added while the test reads the
         * list.
         */
        final List<String> titles = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(SystemFraudTipEvent e) {
            titles.add(e.getData().getTitle());
        }
    }

    private ImServer server;
    private final Tips tips = new Tips();
    private final SystemFraudTipManager manager = SystemFraudTipManager.Companion.getInstance();

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        EventBus.getDefault().register(tips);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(tips);
        server.stop();
    }

    private static String cached() {
        // Gives the empty string when nothing is cached, which is what clearData must leave.
        return AppConfigManager.getInstance().getMMKV().getString("FRAUD:alice", "");
    }

    @Test
    public void queryCachesAndPostsThenSendsCachedTimeUntilCleared() {
        manager.querySystemFraudTip();
        AppTestSupport.idle();
        assertEquals(Collections.singletonList("Beware of fraud"), tips.titles);
        // The first argument is the failure message, so a failing check prints the cached text.
        assertTrue(cached(), cached().contains("\"update_time\":\"1735689600\""));

        // The stand-in answers "no change" to the cached time: nothing new is posted or cached.
        String before = cached();
        manager.querySystemFraudTip();
        AppTestSupport.idle();
        assertEquals(1, tips.titles.size());
        assertEquals(before, cached());

        manager.clearData();
        assertEquals("", cached());
        manager.querySystemFraudTip();
        AppTestSupport.idle();
        assertEquals(2, tips.titles.size());
        assertTrue(cached().contains("1735689600"));
    }

    @Test
    public void errorRetriesOnTheNextCenterHost() throws Exception {
        // Binding port 0 takes a free port. Closing the socket at the end of the try leaves a port
        // nothing listens on, so requests to it fail to connect.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        String live = "http://localhost:" + server.getPort();
        AppConfigManager.getInstance().getMMKV().putString("oss_base_url", "http://localhost:" + deadPort);
        AppConfigManager.getInstance().getMMKV().putString("oss_backup_hosts", live);

        manager.querySystemFraudTip();
        AppTestSupport.idle();
        assertEquals(Collections.singletonList("Beware of fraud"), tips.titles);
        // The host that answered is kept as the first one to ask.
        assertEquals(live, AppConfigManager.getInstance().getMMKV().getString("oss_base_url", ""));
    }
}
