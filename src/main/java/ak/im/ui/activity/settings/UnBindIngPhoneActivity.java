package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.PlainTitleActivity;

/**
 * Unbinding of the security phone (extra "unbind_getsms_reqId": the SMS-code request).
 */
public class UnBindIngPhoneActivity extends PlainTitleActivity {

    public UnBindIngPhoneActivity() {
        super(R.string.security_title_unbind_phone);
    }
}
