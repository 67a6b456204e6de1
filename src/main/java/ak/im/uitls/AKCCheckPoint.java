/*
 * Analytics records go only to the local log. aliyunLog writes the topic and fields as one info
 * line, and the enum holds the topic strings.
 */
package ak.im.uitls;

import java.util.Map;

import app.im.utils.Log;

/**
 * Analytics check points; records are written to the local log.
 */
public class AKCCheckPoint {

    private static final String TAG = "AKCCheckPoint";

    public static void aliyunLog(Map<String, String> fields, String topic) {
        Log.i(TAG, "topic=" + topic + " fields=" + fields);
    }

    public enum AKCSLSLogTopic {
        AKCSLSLogTopic_METRIC("metric"),
        AKCSLSLogTopic_FRIENDSHIP("friendship");

        private final String value;

        AKCSLSLogTopic(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
