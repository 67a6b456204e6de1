package events;

/**
 * Posted when the user's role changed.
 */
public class RoleChangedEvent {
}
