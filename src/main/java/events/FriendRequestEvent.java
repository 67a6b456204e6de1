/*
 * Immutable holder for a friend or group request's chat message, its notification details and the
 * chosen action. All three are fixed at construction, and the constructor does no checks, so any
 * of them may be null.
 */
package events;

import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;

/**
 * A friend/group request is being answered; action is "allow" or "reject".
 */
public class FriendRequestEvent {

    private final ChatMessage chatMessage;
    private final NotificationBean notificationBean;
    private final String action;

    /**
     * action is stored as given; nothing here checks that it is "allow" or "reject".
     */
    public FriendRequestEvent(ChatMessage chatMessage, NotificationBean notificationBean, String action) {
        this.chatMessage = chatMessage;
        this.notificationBean = notificationBean;
        this.action = action;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public String getAction() {
        return action;
    }
}
