/*
 * Shows and toggles the user's security code switch, which is read from and written to
 * SecurityCodeManager. The face unlock line is set to a fixed unavailable text. Closing needs the
 * activity to implement SecuritySettingHost.
 */
package fragment;

import ak.im.R;
import ak.im.sdk.manager.SecurityCodeManager;
import ak.view.AKSwitchBtn;
import contract.SecuritySettingHost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The user's security code: its switch and the face-unlock line (no face hardware here).
 */
public class SecurityCodeFragment extends Fragment {
    private TextView stateText;
    private AKSwitchBtn codeSwitch;
    private TextView faceIdText;

    public SecurityCodeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_code_fragment, container, false);
        stateText = view.findViewById(R.id.security_code_state);
        codeSwitch = view.findViewById(R.id.security_code_switch);
        faceIdText = view.findViewById(R.id.security_code_face_id);
        view.findViewById(R.id.security_code_close).setOnClickListener(
                v -> ((SecuritySettingHost) getActivity()).closeFragment(this));
        // Each user toggle stores the new state and then redraws from the manager, so the label
        // shows what the manager reports rather than the raw click.
        codeSwitch.setOnCheckedChangeListener((b, checked) -> {
            SecurityCodeManager.Companion.getInstance().setUserSecurityCodeSwitch(checked);
            refreshData();
        });
        refreshData();
        refreshFaceIdUI();
        return view;
    }

    public void refreshData() {
        // Returns early until onCreateView has bound the views.
        if (stateText == null) return;
        boolean on = SecurityCodeManager.Companion.getInstance().isUserSecurityCodeSwitch();
        codeSwitch.setCheckedImmediatelyNoEvent(on);
        stateText.setText(on ? R.string.security_code_state_on : R.string.security_code_state_off);
    }

    public void refreshFaceIdUI() {
        // Returns early until onCreateView has bound the views.
        if (faceIdText == null) return;
        // The text is always the unavailable string, whatever the device offers.
        faceIdText.setText(R.string.security_face_id_unavailable);
    }
}
