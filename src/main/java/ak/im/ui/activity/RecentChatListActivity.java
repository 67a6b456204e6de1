package ak.im.ui.activity;

import ak.im.R;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Recent chats to pick a target from ("purpose", optional "ucg-n").
 */
public class RecentChatListActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.send_card);
        title.setOnClickListener(v -> finish());
    }
}
