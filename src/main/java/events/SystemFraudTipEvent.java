/*
 * Immutable holder of one SystemFraudTipData, set in the constructor and returned unchanged.
 */
package events;

import ak.im.module.SystemFraudTipData;

/**
 * New anti-fraud tips arrived.
 */
public class SystemFraudTipEvent {

    private final SystemFraudTipData data;

    public SystemFraudTipEvent(SystemFraudTipData data) {
        this.data = data;
    }

    public SystemFraudTipData getData() {
        return data;
    }
}
