/*
 * Radio buttons for the theme mode. onCreateView reads the stored mode once and checks the
 * matching button. A click stores that button's mode and, only inside SystemSettingActivity, asks
 * the host to apply it.
 */
package fragment;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.SystemSettingActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

/**
 * Theme picker shown over SystemSettingActivity: follow system (0), day (1) or night (2). A choice
 * is stored through AppConfigManager.setAppThemeMode(), then the host applies it.
 */
public class ThemeFragment extends Fragment {

    public ThemeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_theme, container, false);
        int mode = AppConfigManager.getInstance().getAppThemeMode();
        bindOption(root.findViewById(R.id.rb_theme_system), 0, mode);
        bindOption(root.findViewById(R.id.rb_theme_day), 1, mode);
        bindOption(root.findViewById(R.id.rb_theme_night), 2, mode);
        root.findViewById(R.id.tv_theme_close).setOnClickListener(v -> close());
        return root;
    }

    /**
     * The button is checked only when its mode equals the stored one, so a stored value outside 0
     * to 2 leaves all three unchecked.
     */
    private void bindOption(RadioButton button, final int mode, int current) {
        button.setChecked(mode == current);
        button.setOnClickListener(v -> choose(mode));
    }

    private void choose(int mode) {
        // The mode is saved even when the host is another activity; only the apply step depends on
        // the host type.
        AppConfigManager.getInstance().setAppThemeMode(mode);
        if (getActivity() instanceof SystemSettingActivity) {
            ((SystemSettingActivity) getActivity()).changeTheme(this);
        }
    }

    private void close() {
        // Outside a SystemSettingActivity the close click does nothing.
        if (getActivity() instanceof SystemSettingActivity) {
            ((SystemSettingActivity) getActivity()).closeFragment(this);
        }
    }
}
