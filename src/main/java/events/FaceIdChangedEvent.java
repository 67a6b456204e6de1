package events;

/**
 * Posted when the face-id setting changed.
 */
public class FaceIdChangedEvent {
}
