/*
 * Pairs a message's unique ID with an optional notification payload; ordinary messages leave
 * notificationBean null.
 */
package ak.im.module;

/**
 * A chat message; notification messages (friend or group requests) carry a NotificationBean.
 */
public class ChatMessage {

    private String uniqueId;
    private NotificationBean notificationBean;

    public ChatMessage() {
    }

    public ChatMessage(String uniqueId, NotificationBean notificationBean) {
        this.uniqueId = uniqueId;
        this.notificationBean = notificationBean;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * May return null, so callers check before reading the request.
     */
    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public void setNotificationBean(NotificationBean notificationBean) {
        this.notificationBean = notificationBean;
    }
}
