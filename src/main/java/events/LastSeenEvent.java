package events;

/**
 * Posted when the last-seen setting changed.
 */
public class LastSeenEvent {
}
