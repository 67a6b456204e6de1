/*
 * Shows the shared title-only screen with the password saving period title; tapping the title
 * closes it.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Password saving period screen.
 */
public class PwdValidDateActivity extends PlainTitleActivity {

    public PwdValidDateActivity() {
        super(R.string.title_pwd_valid_date);
    }
}
