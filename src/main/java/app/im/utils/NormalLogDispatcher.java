package app.im.utils;

import ak.im.module.LogStepEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects the steps of a multi-step operation log (one id per operation) and writes the record
 * to the local log when its last step arrives.
 */
public class NormalLogDispatcher {

    private static final String TAG = "NormalLogDispatcher";
    private static final NormalLogDispatcher INSTANCE = new NormalLogDispatcher();

    private final Map<String, Map<String, Object>> records = new ConcurrentHashMap<>();

    private NormalLogDispatcher() {
    }

    /**
     * A new log id for one operation.
     */
    public static String initKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static NormalLogDispatcher getInstance() {
        return INSTANCE;
    }

    public void onStepFinished(LogStepEvent event) {
        if (event == null || event.getLogId() == null) {
            return;
        }
        Map<String, Object> record = records.get(event.getLogId());
        if (record == null) {
            record = new LinkedHashMap<>();
            records.put(event.getLogId(), record);
        }
        synchronized (record) {
            record.putAll(event.getValues());
        }
        if (event.isLast()) {
            records.remove(event.getLogId());
            Log.i(TAG, "log " + event.getLogId() + ": " + record);
        }
    }
}
