package events;

/**
 * Posted when the user's settings were reloaded.
 */
public class SettingsEvent {
}
