package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.SwipeBackActivity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Account cancellation screen.
 */
public class CancellationSettingActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.security_title_cancellation);
        title.setOnClickListener(v -> finish());
    }
}
