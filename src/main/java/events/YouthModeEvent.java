package events;

/**
 * Posted when youth mode was switched.
 */
public class YouthModeEvent {
}
