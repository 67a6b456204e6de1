package events;

/**
 * Posted when the main screen state changed.
 */
public class MainEvent {
}
