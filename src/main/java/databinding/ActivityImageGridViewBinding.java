/*
 * Inflates layout activity_image_grid_view with no parent and keeps four of its views as fields,
 * each looked up once by id in the constructor, so callers do not need repeated findViewById
 * calls.
 */
package databinding;

import ak.im.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * View binding of layout activity_image_grid_view.
 */
public final class ActivityImageGridViewBinding {
    private final View rootView;
    public final TextView tvPermissionTip;
    public final CheckBox cbOriginal;
    public final TextView tvFolderName;
    public final View bottomBar;

    private ActivityImageGridViewBinding(View root) {
        rootView = root;
        tvPermissionTip = root.findViewById(R.id.tv_permission_tip);
        cbOriginal = root.findViewById(R.id.cb_original);
        tvFolderName = root.findViewById(R.id.tv_folder_name);
        bottomBar = root.findViewById(R.id.bottom_bar);
    }

    /**
     * The root is not attached to anything; the caller must add getRoot() to its window, for
     * example with setContentView.
     */
    public static ActivityImageGridViewBinding inflate(LayoutInflater inflater) {
        return new ActivityImageGridViewBinding(inflater.inflate(R.layout.activity_image_grid_view, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
