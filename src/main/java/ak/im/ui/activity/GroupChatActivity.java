package ak.im.ui.activity;

import ak.im.R;

/**
 * Group chat screen (not a ChatActivity subclass).
 */
public class GroupChatActivity extends PlainTitleActivity {

    public GroupChatActivity() {
        super(R.string.title_group_chat);
    }
}
