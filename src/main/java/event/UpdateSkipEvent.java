package event;

/**
 * Posted when the user skipped the offered app version.
 */
public class UpdateSkipEvent {
}
