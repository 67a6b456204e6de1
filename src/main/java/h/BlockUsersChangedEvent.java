package h;

/**
 * Posted when the block list changed.
 */
public class BlockUsersChangedEvent {
}
