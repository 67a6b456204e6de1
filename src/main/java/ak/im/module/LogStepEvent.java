/*
 * Collects ordered key-value pairs for one logging step under a log ID; the last flag marks the
 * final step.
 */
package ak.im.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One step of a logged operation (identified by logId); the last step ends the record.
 */
public class LogStepEvent {

    private final String logId;
    private final boolean last;
    /**
     * Insertion order is kept, so toString shows values in the order they were put.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Defaults to a step that is not the last.
     */
    public LogStepEvent(String logId) {
        this(logId, false);
    }

    public LogStepEvent(String logId, boolean last) {
        this.logId = logId;
        this.last = last;
    }

    /**
     * Returns this for chaining, e.g. new LogStepEvent(id).put("a", 1).put("b", 2); putting an
     * existing key replaces its value.
     */
    public LogStepEvent put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public LogStepEvent clear() {
        values.clear();
        return this;
    }

    public String getLogId() {
        return logId;
    }

    public boolean isLast() {
        return last;
    }

    public Map<String, Object> getValues() {
        // Returns the live map, so changes made through it alter this event.
        return values;
    }

    @Override
    public String toString() {
        return "LogStepEvent{logId=" + logId + ", last=" + last + ", values=" + values + "}";
    }
}
