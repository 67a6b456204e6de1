package ak.im.ui.activity;

import ak.im.R;

/**
 * Recent chats to pick a target from ("purpose", optional "ucg-n").
 */
public class RecentChatListActivity extends PlainTitleActivity {

    public RecentChatListActivity() {
        super(R.string.send_card);
    }
}
