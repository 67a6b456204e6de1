/*
 * Uses the same single-input pattern as the phone screen, but with numeric, masked input and no
 * server call. OK rejects blank input and otherwise returns the trimmed passcode at once.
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
 * Passcode entry: returns the entered passcode as "passcode" (the "verify_type_key" and "open_passcode" extras only say why it is asked).
 */
public class PasscodeActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        TextView title = findViewById(R.id.tv_input_title);
        title.setText(R.string.security_title_passcode);
        title.setOnClickListener(v -> finish());
        EditText input = findViewById(R.id.et_single_input);
        input.setHint(R.string.security_passcode_hint);
        // The number class with the password variation shows a digit keypad and masks the typed
        // digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        findViewById(R.id.btn_input_ok).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                showToast(getString(R.string.security_passcode_hint));
                return;
            }
            // Leaving through the title tap sets no result, so the caller gets RESULT_CANCELED and
            // no passcode.
            Intent data = new Intent();
            data.putExtra("passcode", text);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
