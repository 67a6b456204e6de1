package ak.im.modules.redpacket;

import ak.im.R;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.SwipeBackActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Red packet screen; opened for a chat target ("target") from a group or single chat
 * ("group_source").
 */
public class SendRedPackageActivity extends SwipeBackActivity {

    public static void start(BaseActivity host, String target, String groupSource) {
        Intent intent = new Intent(host, SendRedPackageActivity.class);
        intent.putExtra("target", target);
        intent.putExtra("group_source", groupSource);
        host.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(R.string.title_red_packet);
        title.setOnClickListener(v -> finish());
    }
}
