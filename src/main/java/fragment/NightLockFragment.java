/*
 * Lets the user view and edit the night lock. onCreateView binds the radio buttons and the two
 * time fields, then refreshData fills them from UserManager's stored NightLockData. Save checks
 * the times and passes the range and the on flag to the activity, which must implement
 * SecuritySettingHost. Closing also goes through that host.
 */
package fragment;

import ak.im.R;
import ak.im.module.NightLockData;
import ak.im.sdk.manager.UserManager;
import common.TimeRangeUtils;
import contract.SecuritySettingHost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.asim.protobuf.Akeychat;

/**
 * The user's night lock: off, or every night in a time range ("HH:mm-HH:mm", local time). Save
 * hands the choice to the host's changeNightData.
 */
public class NightLockFragment extends Fragment {
    private RadioButton offButton;
    private RadioButton periodicButton;
    private EditText startEdit;
    private EditText endEdit;

    public NightLockFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_night_lock_fragment, container, false);
        offButton = view.findViewById(R.id.night_lock_off);
        periodicButton = view.findViewById(R.id.night_lock_periodic);
        startEdit = view.findViewById(R.id.night_lock_start);
        endEdit = view.findViewById(R.id.night_lock_end);
        view.findViewById(R.id.night_lock_close).setOnClickListener(v -> host().closeFragment(this));
        view.findViewById(R.id.night_lock_save).setOnClickListener(v -> save());
        refreshData();
        return view;
    }

    private SecuritySettingHost host() {
        return (SecuritySettingHost) getActivity();
    }

    /** Shows the user's current night lock again (drops unsaved edits). */
    public void refreshData() {
        // Views are bound only in onCreateView, so a call before that returns without doing
        // anything.
        if (offButton == null) return;
        NightLockData data = UserManager.getInstance().getUserNightLockData();
        // Any type other than UNL_OFF counts as on, and no data counts as off.
        boolean on = data != null && data.getType() != Akeychat.UserNightLockType.UNL_OFF.getNumber();
        periodicButton.setChecked(on);
        offButton.setChecked(!on);
        // convertTimeRange turns the stored zone and time into a range string, and null data gives
        // the empty string.
        String range = data == null ? "" : TimeRangeUtils.Companion.convertTimeRange(data.getTz(), data.getTime());
        String[] parts = range.split("-");
        // When splitting on "-" does not give exactly two parts, as with the empty string, the
        // fields fall back to 22:00 and 07:00. For example, "23:00-06:30" gives 23:00 and 06:30.
        startEdit.setText(parts.length == 2 ? parts[0] : "22:00");
        endEdit.setText(parts.length == 2 ? parts[1] : "07:00");
    }

    private void save() {
        boolean on = periodicButton.isChecked();
        String start = startEdit.getText().toString().trim();
        String end = endEdit.getText().toString().trim();
        // Both times must have the shape two digits, colon, two digits. The check runs only when
        // periodic is chosen, so an off choice sends the fields as they are.
        if (on && !(start.matches("\\d{2}:\\d{2}") && end.matches("\\d{2}:\\d{2}"))) {
            host().getIBase().showToast(getString(R.string.security_night_lock_bad_time));
            return;
        }
        // The fields are joined with "-", the same form refreshData splits.
        host().changeNightData(start + "-" + end, on);
    }
}
