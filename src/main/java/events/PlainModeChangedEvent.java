package events;

/**
 * Posted when plain (non-secure) mode was switched.
 */
public class PlainModeChangedEvent {
}
