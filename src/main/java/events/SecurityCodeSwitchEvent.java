package events;

/**
 * Posted when the user's security-code switch changed.
 */
public class SecurityCodeSwitchEvent {
}
