/*
 * E-mail edit screen, prefilled with the current user's stored address. OK sends the trimmed text
 * through BaseActivity.sendMyInfo as op "set_email". It returns that text as
 * "extra_default_content" with RESULT_OK only after the server keeps it; a refusal stays on screen
 * as a toast. Tapping the title closes with no result.
 */
package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * E-mail input ("user_jid" names the user). OK sends it to the server and, once kept there, returns
 * it as "extra_default_content"; a refusal is shown.
 */
public class ModifyUserInfoActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        TextView title = findViewById(R.id.tv_input_title);
        title.setText(R.string.title_modify_email);
        title.setOnClickListener(v -> finish());
        final EditText input = findViewById(R.id.et_single_input);
        // Gives the keyboard an e-mail layout; the address format is not checked here.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        User me = UserManager.getInstance().getUserMe();
        // With no signed-in user or no stored address, the field starts empty.
        String current = me == null ? null : me.getEmailAddress();
        if (current != null) {
            input.setText(current);
        }
        findViewById(R.id.btn_input_ok).setOnClickListener(v -> {
            // Empty input is not blocked, unlike on the ID screen; it is sent as is, and the
            // server's reply decides the outcome.
            String email = input.getText().toString().trim();
            sendMyInfo(() -> {
                setResult(RESULT_OK, result(email));
                finish();
            }, "set_email", "email", email);
        });
    }

    /**
     * Builds the result intent under the key the caller reads.
     */
    private Intent result(String content) {
        Intent data = new Intent();
        data.putExtra("extra_default_content", content);
        return data;
    }
}
