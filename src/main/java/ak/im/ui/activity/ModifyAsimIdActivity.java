package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Input for a new ID ("user_jid" names the user). OK sends it to the server; once kept there it is
 * returned as "modify_asim_id" and the caller applies it, else the server's refusal is shown.
 */
public class ModifyAsimIdActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        TextView title = findViewById(R.id.tv_input_title);
        title.setText(R.string.title_modify_id);
        title.setOnClickListener(v -> finish());
        final EditText input = findViewById(R.id.et_single_input);
        User me = UserManager.getInstance().getUserMe();
        if (me != null && me.getAkeyId() != null) {
            input.setText(me.getAkeyId());
        }
        findViewById(R.id.btn_input_ok).setOnClickListener(v -> {
            String id = input.getText().toString().trim();
            if (TextUtils.isEmpty(id)) {
                return;
            }
            sendMyInfo(() -> {
                Intent data = new Intent();
                data.putExtra("modify_asim_id", id);
                setResult(RESULT_OK, data);
                finish();
            }, "set_akey_id", "id", id);
        });
    }
}
