package events;

/**
 * Posted when the hide-security-mode-switch option was reset.
 */
public class SecModeSwitchHideResetEvent {
}
