/*
 * Reuses the single-input layout for a phone number. Tapping the title closes the screen. OK
 * rejects blank input with the hint as a toast, and otherwise hands the trimmed number to
 * sendMyInfo. The result is set only inside the callback given to sendMyInfo, so the screen stays
 * open until that callback runs.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.SwipeBackActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Security phone entry: sends the number to the server and, once kept there, returns it as
 * "SecurityPhone"; a refusal is shown.
 */
public class BindIngPhoneActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        TextView title = findViewById(R.id.tv_input_title);
        title.setText(R.string.security_title_bind_phone);
        title.setOnClickListener(v -> finish());
        EditText input = findViewById(R.id.et_single_input);
        input.setHint(R.string.security_phone_hint);
        // The phone input type brings up a dial-pad keyboard.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        findViewById(R.id.btn_input_ok).setOnClickListener(v -> {
            // Trimming makes input that is only whitespace count as empty.
            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                showToast(getString(R.string.security_phone_hint));
                return;
            }
            // The callback captures text, so the returned "SecurityPhone" is exactly the number
            // that was sent.
            sendMyInfo(() -> {
                Intent data = new Intent();
                data.putExtra("SecurityPhone", text);
                setResult(RESULT_OK, data);
                finish();
            }, "security_config", "key", "securityPhone", "value", text);
        });
    }
}
