/*
 * Holds a request notification's type, requester and requester JID. The type and requester default
 * to "", the constructor maps nulls to "", and their getters return "" even after a setter stored
 * null, so callers can use startsWith on the type without a null check. requesterJid has no such
 * guard and may be null.
 */
package ak.im.module;

/**
 * A friend or group request carried by a notification message. notificationType starts with
 * "friendsandmucrooms_notification.friend" or "friendsandmucrooms_notification.mucroom".
 */
public class NotificationBean {

    private String notificationType = "";
    private String requester = "";
    /**
     * No default, so it stays null unless set.
     */
    private String requesterJid;

    public NotificationBean() {
    }

    public NotificationBean(String notificationType, String requester, String requesterJid) {
        this.notificationType = notificationType == null ? "" : notificationType;
        this.requester = requester == null ? "" : requester;
        this.requesterJid = requesterJid;
    }

    public String getNotificationType() {
        // Guards because setNotificationType stores null as given.
        return notificationType == null ? "" : notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getRequester() {
        return requester == null ? "" : requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getRequesterJid() {
        return requesterJid;
    }

    public void setRequesterJid(String requesterJid) {
        this.requesterJid = requesterJid;
    }

    @Override
    public String toString() {
        return "NotificationBean{type=" + notificationType + ", requester=" + requester
                + ", requesterJid=" + requesterJid + "}";
    }
}
