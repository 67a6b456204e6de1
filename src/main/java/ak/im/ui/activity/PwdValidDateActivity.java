package ak.im.ui.activity;

import ak.im.R;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Password saving period screen.
 */
public class PwdValidDateActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.title_pwd_valid_date);
        title.setOnClickListener(v -> finish());
    }
}
