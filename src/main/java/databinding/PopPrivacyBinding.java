/*
 * Binds an already inflated pop_privacy view. There is no inflate() here, so the caller inflates
 * the layout and passes its root to bind().
 */
package databinding;

import ak.im.R;

import android.view.View;
import android.widget.TextView;

/**
 * View binding of layout pop_privacy.
 */
public final class PopPrivacyBinding {
    private final View rootView;
    public final TextView tvPrivacy;
    public final View btnExit;
    public final View btnAgree;

    private PopPrivacyBinding(View root) {
        rootView = root;
        tvPrivacy = root.findViewById(R.id.tv_privacy);
        btnExit = root.findViewById(R.id.btn_exit);
        btnAgree = root.findViewById(R.id.btn_agree);
    }

    /**
     * A view missing from root ends up as a null field.
     */
    public static PopPrivacyBinding bind(View root) {
        return new PopPrivacyBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
