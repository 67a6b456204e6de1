package ak.im.ui.activity;

import ak.im.R;

/**
 * Group sign-in details ("name", "groupName").
 */
public class SignDetailActivity extends PlainTitleActivity {

    public SignDetailActivity() {
        super(R.string.group_sign);
    }
}
