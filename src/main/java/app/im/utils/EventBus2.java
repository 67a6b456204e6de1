package app.im.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Shortcuts to the default EventBus, the one bus every screen and manager shares.
 */
public class EventBus2 {

    private EventBus2() {
    }

    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }
}
