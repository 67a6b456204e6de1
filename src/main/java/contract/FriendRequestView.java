package contract;

import ak.im.module.ChatMessage;

/**
 * The screen that shows friend/group requests.
 */
public interface FriendRequestView {

    /**
     * @param result "allow" or "reject"
     */
    void handleFriendRequestResult(ChatMessage msg, String result);

    void showLoading();
}
