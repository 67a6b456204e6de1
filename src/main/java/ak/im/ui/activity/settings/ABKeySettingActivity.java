package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.PlainTitleActivity;

/**
 * Settings of one Bluetooth key (extra "abkey_key", the key's path).
 */
public class ABKeySettingActivity extends PlainTitleActivity {

    public ABKeySettingActivity() {
        super(R.string.security_title_abkey);
    }
}
