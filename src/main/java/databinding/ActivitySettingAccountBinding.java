package databinding;

import ak.im.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * View binding of layout activity_setting_account.
 */
public final class ActivitySettingAccountBinding {
    private final View rootView;
    /** change-ID row */
    public final View b;
    /** ID value */
    public final TextView c;
    /** back */
    public final View d;
    /** password-saving period row */
    public final View f;
    /** password-saving period value */
    public final TextView g;
    /** e-mail row */
    public final View h;
    /** e-mail value */
    public final TextView i;
    /** change-password row */
    public final View j;
    /** phone row */
    public final View k;
    /** phone value */
    public final TextView l;

    private ActivitySettingAccountBinding(View root) {
        rootView = root;
        b = root.findViewById(R.id.modify_asim_id_layout);
        c = root.findViewById(R.id.tv_asim_id);
        d = root.findViewById(R.id.tv_title_back);
        f = root.findViewById(R.id.pwd_valid_date_layout);
        g = root.findViewById(R.id.tv_pwd_valid_date_value);
        h = root.findViewById(R.id.email_layout);
        i = root.findViewById(R.id.tv_email);
        j = root.findViewById(R.id.modify_pwd_layout);
        k = root.findViewById(R.id.phone_layout);
        l = root.findViewById(R.id.tv_phone);
    }

    public static ActivitySettingAccountBinding inflate(LayoutInflater inflater) {
        return new ActivitySettingAccountBinding(inflater.inflate(R.layout.activity_setting_account, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
