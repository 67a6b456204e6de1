package contract;

import androidx.fragment.app.Fragment;

import ak.im.ui.activity.BaseActivity;

/**
 * The settings screen that hosts the night-lock and security-code fragments.
 */
public interface SecuritySettingHost {

    void closeFragment(Fragment fragment);

    void changeNightData(String timeRange, boolean timeSwitch);

    BaseActivity getIBase();
}
