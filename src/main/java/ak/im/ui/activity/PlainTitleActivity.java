package ak.im.ui.activity;

import ak.im.R;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * A screen that shows only its title; a tap on the title closes it. The screens the code only
 * starts share it.
 */
public abstract class PlainTitleActivity extends SwipeBackActivity {

    private final int titleRes;

    protected PlainTitleActivity(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        TextView title = findViewById(R.id.tv_plain_title);
        title.setText(titleRes);
        title.setOnClickListener(v -> finish());
    }
}
