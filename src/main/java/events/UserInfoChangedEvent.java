package events;

import ak.im.module.User;

/**
 * A user's info changed; type says what (6 binding changed, 24 e-mail changed).
 */
public class UserInfoChangedEvent {

    private final User user;
    private final int type;

    public UserInfoChangedEvent(User user, int type) {
        this.user = user;
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public int getType() {
        return type;
    }
}
