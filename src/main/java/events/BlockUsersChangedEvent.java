package events;

/**
 * Posted when the block list changed.
 */
public class BlockUsersChangedEvent {
}
