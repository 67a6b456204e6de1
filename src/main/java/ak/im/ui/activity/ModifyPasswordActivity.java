/*
 * Password change screen; it only passes its title string to PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Password change screen.
 */
public class ModifyPasswordActivity extends PlainTitleActivity {

    public ModifyPasswordActivity() {
        super(R.string.title_modify_password);
    }
}
