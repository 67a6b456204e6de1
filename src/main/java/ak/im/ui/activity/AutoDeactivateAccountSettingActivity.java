/*
 * Settings screen for automatic account deactivation; it only hands its title string to
 * PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Automatic account deactivation settings.
 */
public class AutoDeactivateAccountSettingActivity extends PlainTitleActivity {

    public AutoDeactivateAccountSettingActivity() {
        super(R.string.title_auto_deactivate);
    }
}
