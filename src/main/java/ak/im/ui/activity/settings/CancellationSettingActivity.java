/*
 * Shows the shared title-only screen with the cancellation title; tapping the title finishes it.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.PlainTitleActivity;

/**
 * Account cancellation screen.
 */
public class CancellationSettingActivity extends PlainTitleActivity {

    public CancellationSettingActivity() {
        super(R.string.security_title_cancellation);
    }
}
