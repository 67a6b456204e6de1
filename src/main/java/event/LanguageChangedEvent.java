package event;

/**
 * Posted when the app language changed.
 */
public class LanguageChangedEvent {
}
