package events;

/**
 * Posted when the signed-in user's info changed.
 */
public class UserInfoEvent {
}
