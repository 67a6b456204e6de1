/*
 * Shows the shared title-only screen with the new-broadcast title; tapping the title closes it.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * New broadcast message screen.
 */
public class NewBroadcastActivity extends PlainTitleActivity {

    public NewBroadcastActivity() {
        super(R.string.title_new_broadcast);
    }
}
