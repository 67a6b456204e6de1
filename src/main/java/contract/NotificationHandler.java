package contract;

import ak.im.module.ChatMessage;

/**
 * Accepts or rejects the request carried by a notification message.
 */
public interface NotificationHandler {

    void accept(ChatMessage msg);

    void reject(ChatMessage msg);
}
