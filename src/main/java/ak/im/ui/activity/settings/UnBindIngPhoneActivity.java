package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.SwipeBackActivity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Unbinding of the security phone (extra "unbind_getsms_reqId": the SMS-code request).
 */
public class UnBindIngPhoneActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.security_title_unbind_phone);
        title.setOnClickListener(v -> finish());
    }
}
