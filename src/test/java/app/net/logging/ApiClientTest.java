/*
 * Runs one request through ApiClient against the local ImServer, then checks both the decoded
 * response and the single entry written under the "HttpLogger" tag. The server is stopped in
 * finally before the log is read, so only this one exchange can have been logged.
 */
package app.net.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import ak.im.module.SystemFraudTipData;
import ak.im.sdk.manager.AppConfigManager;
import server.ImServer;
import support.AppTestSupport;

/** One Retrofit exchange with the stand-in's OSS centre is logged as one entry with its JSON pretty-printed. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void exchangeIsLoggedAsOneEntryWithFormattedJson() {
        ImServer server = AppTestSupport.startServer();
        try {
            // The base URL comes from AppConfigManager, which points at the started server;
            // blockingFirst waits for the Observable to emit.
            SystemFraudTipData tip = new ApiClient(AppConfigManager.getInstance().getOssBaseURL(), false, false)
                    .getAKAPI(10).getSystemFraudTip(Collections.<String, Object>singletonMap("update_time", 0)).blockingFirst();
            assertEquals(0, tip.getReturnCode());
            assertEquals("1735689600", tip.getUpdate_time());
        } finally {
            server.stop();
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HttpLogger");
        // Request line, response status and body all land in one log entry, not one per line.
        assertEquals(1, logs.size());
        String entry = logs.get(0).msg;
        assertTrue(entry, entry.startsWith("--> GET http://localhost:" + server.getPort() + "/oss/fraud_tip?update_time=0"));
        assertTrue(entry, entry.contains("<-- 200 "));
        assertTrue(entry, entry.contains("{\n\t\"update_time\":\"1735689600\",\n\t\"title\":\"Beware of fraud\",\n"));
        // (?s) lets "." span newlines; the entry must end with the END line, any byte count and a
        // trailing newline.
        assertTrue(entry, entry.matches("(?s).*\\n<-- END HTTP \\(\\d+-byte body\\)\\n"));
    }
}
