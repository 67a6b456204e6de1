/*
 * Shows how many files the picker passed in and lets the user confirm or back out. The count adds
 * the "photodata" and "videodata" lists. Tapping the count closes with no result, while OK copies
 * every incoming extra unchanged into the result intent with RESULT_OK.
 */
package ak.im.ui.activity;

import ak.im.R;
import app.im.utils.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Preview of the picker's selection: shows how many files were chosen, and OK returns the extras
 * it was given with RESULT_OK.
 */
public class ImageSelectPreviewActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_preview);
        final Intent in = getIntent();
        ArrayList<String> photos = in.getStringArrayListExtra("photodata");
        ArrayList<String> videos = in.getStringArrayListExtra("videodata");
        // A missing list counts as zero: 3 photos and no "videodata" extra give 3.
        int count = (photos == null ? 0 : photos.size()) + (videos == null ? 0 : videos.size());
        TextView countView = findViewById(R.id.tv_preview_count);
        countView.setText(StringUtils.getString(this, R.string.choose_picture_x, count));
        countView.setOnClickListener(v -> finish());
        findViewById(R.id.btn_preview_ok).setOnClickListener(v -> {
            Intent data = new Intent();
            if (in.getExtras() != null) {
                data.putExtras(in.getExtras());
            }
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
