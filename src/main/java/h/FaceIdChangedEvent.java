package h;

/**
 * Posted when the face-id setting changed.
 */
public class FaceIdChangedEvent {
}
