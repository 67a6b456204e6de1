/*
 * One-to-one chat screen; only supplies its title string to PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * One-to-one chat screen.
 */
public class ChatActivity extends PlainTitleActivity {

    public ChatActivity() {
        super(R.string.title_chat);
    }
}
