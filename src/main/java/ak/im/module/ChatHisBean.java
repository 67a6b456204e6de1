package ak.im.module;

/**
 * One recent chat: the peer (user name/JID or group full name), the last sender and the chat
 * type ("single" | "feedback" | "group").
 */
public class ChatHisBean {

    private String with;
    private String from;
    private String chatType;

    public ChatHisBean() {
    }

    public ChatHisBean(String with, String from, String chatType) {
        this.with = with;
        this.from = from;
        this.chatType = chatType;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }
}
