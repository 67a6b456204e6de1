/*
 * Shows three radio options for the last-seen setting and keeps them in line with the stored
 * value. Tapping option i sends i, converted to UserLastSeenOption, to the hosting
 * PrivacySettingActivity. refreshData() checks the option whose index equals AppConfigManager's
 * valueForLastSeen(). The host must be a PrivacySettingActivity that also implements
 * SecuritySettingHost.
 */
package fragment;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.PrivacySettingActivity;
import contract.SecuritySettingHost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.asim.protobuf.Akeychat;

/**
 * Who sees the user's last-seen time: three options numbered like valueForLastSeen (0, 1, 2).
 */
public class LastSeenFragment extends Fragment {
    /**
     * Index i stands for setting value i, so the order of the three lookups below decides which
     * value each button sends.
     */
    private final RadioButton[] options = new RadioButton[3];

    public LastSeenFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_last_seen_fragment, container, false);
        options[0] = view.findViewById(R.id.last_seen_opt1);
        options[1] = view.findViewById(R.id.last_seen_opt2);
        options[2] = view.findViewById(R.id.last_seen_opt3);
        for (int i = 0; i < options.length; i++) {
            final int value = i;
            options[i].setOnClickListener(v -> choose(value));
        }
        view.findViewById(R.id.last_seen_close).setOnClickListener(
                v -> ((SecuritySettingHost) getActivity()).closeFragment(this));
        refreshData();
        return view;
    }

    /**
     * Only asks the activity to store the choice; refreshData() is what brings the buttons back in
     * line with the stored value.
     */
    private void choose(int value) {
        ((PrivacySettingActivity) getActivity()).updateMyLastSeenSetting(Akeychat.UserLastSeenOption.forNumber(value));
    }

    public void refreshData() {
        // The buttons exist only after onCreateView(); before that the call does nothing.
        if (options[0] == null) return;
        int current = AppConfigManager.getInstance().valueForLastSeen();
        for (int i = 0; i < options.length; i++) {
            // A stored value of 1 checks only the second button, and a value outside 0 to 2 leaves
            // every option unchecked.
            options[i].setChecked(i == current);
        }
    }
}
