package ak.im.modules.redpacket;

import ak.im.R;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.PlainTitleActivity;

import android.content.Intent;

/**
 * Red packet screen; opened for a chat target ("target") from a group or single chat
 * ("group_source").
 */
public class SendRedPackageActivity extends PlainTitleActivity {

    public static void start(BaseActivity host, String target, String groupSource) {
        Intent intent = new Intent(host, SendRedPackageActivity.class);
        intent.putExtra("target", target);
        intent.putExtra("group_source", groupSource);
        host.startActivity(intent);
    }

    public SendRedPackageActivity() {
        super(R.string.title_red_packet);
    }
}
