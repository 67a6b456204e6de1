package events;

/**
 * Posted when a security key has been bound.
 */
public class AKeyBoundEvent {
}
