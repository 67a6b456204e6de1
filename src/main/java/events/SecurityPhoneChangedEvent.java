package events;

/**
 * Posted when the security phone number changed.
 */
public class SecurityPhoneChangedEvent {
}
