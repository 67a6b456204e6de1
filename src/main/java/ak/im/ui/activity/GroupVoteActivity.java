package ak.im.ui.activity;

import ak.im.R;

/**
 * Group vote screen; the group name comes in "aim_group".
 */
public class GroupVoteActivity extends PlainTitleActivity {

    public GroupVoteActivity() {
        super(R.string.group_vote);
    }
}
