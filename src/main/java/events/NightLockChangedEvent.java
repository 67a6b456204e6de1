package events;

/**
 * Posted when the night lock setting changed.
 */
public class NightLockChangedEvent {
}
