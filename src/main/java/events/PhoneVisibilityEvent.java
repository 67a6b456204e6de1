package events;

/**
 * Posted when the show-phone-number setting changed.
 */
public class PhoneVisibilityEvent {
}
