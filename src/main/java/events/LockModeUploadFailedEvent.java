package events;

/**
 * Posted when the app-lock mode could not be saved on the server.
 */
public class LockModeUploadFailedEvent {
}
