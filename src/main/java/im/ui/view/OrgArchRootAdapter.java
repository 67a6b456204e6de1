package im.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Organization root list; holds the view holder of a contact row (layout contact_expand_item).
 */
public class OrgArchRootAdapter {

    /**
     * Caches the views of one contact row.
     */
    public static class RootViewHolder {
        TextView nameView;
        View divideView;
        TextView remarkView;
        ImageView avatarView;
        View securityView;
        TextView memberCountView;
        TextView onlineStatusView;

        public RootViewHolder() {
        }
    }
}
