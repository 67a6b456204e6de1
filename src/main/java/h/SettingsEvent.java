package h;

/**
 * Posted when the user's settings were reloaded.
 */
public class SettingsEvent {
}
