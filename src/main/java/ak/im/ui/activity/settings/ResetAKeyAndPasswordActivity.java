package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.SwipeBackActivity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Screen for resetting the security key and password.
 */
public class ResetAKeyAndPasswordActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.security_title_reset_akey);
        title.setOnClickListener(v -> finish());
    }
}
