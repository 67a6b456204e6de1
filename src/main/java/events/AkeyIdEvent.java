package events;

/**
 * Posted when the user's AKey id changed.
 */
public class AkeyIdEvent {
}
