package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.PlainTitleActivity;

/**
 * Screen for resetting the security key and password.
 */
public class ResetAKeyAndPasswordActivity extends PlainTitleActivity {

    public ResetAKeyAndPasswordActivity() {
        super(R.string.security_title_reset_akey);
    }
}
