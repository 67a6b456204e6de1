/*
 * Phone number change screen; it only passes its title string to PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Phone number change screen.
 */
public class ModifyPhoneActivity extends PlainTitleActivity {

    public ModifyPhoneActivity() {
        super(R.string.title_modify_phone);
    }
}
