/*
 * Inflates layout activity_setting_account and exposes its account rows as fields. Each row view
 * (ID, password-saving period, e-mail, phone) is paired with the text view that shows its value;
 * the change-password row has no value label. All lookups happen once in the private constructor,
 * so inflate() is the only way to get an instance.
 */
package databinding;

import ak.im.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * View binding of layout activity_setting_account.
 */
public final class ActivitySettingAccountBinding {
    /**
     * Root of the inflated layout, returned by getRoot(); every other field is a view inside it.
     */
    private final View rootView;
    /** change-ID row */
    public final View modifyAsimIdLayout;
    /** ID value */
    public final TextView tvAsimId;
    /** back */
    public final View tvTitleBack;
    /** password-saving period row */
    public final View pwdValidDateLayout;
    /** password-saving period value */
    public final TextView tvPwdValidDateValue;
    /** e-mail row */
    public final View emailLayout;
    /** e-mail value */
    public final TextView tvEmail;
    /** change-password row */
    public final View modifyPwdLayout;
    /** phone row */
    public final View phoneLayout;
    /** phone value */
    public final TextView tvPhone;

    private ActivitySettingAccountBinding(View root) {
        rootView = root;
        modifyAsimIdLayout = root.findViewById(R.id.modify_asim_id_layout);
        tvAsimId = root.findViewById(R.id.tv_asim_id);
        tvTitleBack = root.findViewById(R.id.tv_title_back);
        pwdValidDateLayout = root.findViewById(R.id.pwd_valid_date_layout);
        tvPwdValidDateValue = root.findViewById(R.id.tv_pwd_valid_date_value);
        emailLayout = root.findViewById(R.id.email_layout);
        tvEmail = root.findViewById(R.id.tv_email);
        modifyPwdLayout = root.findViewById(R.id.modify_pwd_layout);
        phoneLayout = root.findViewById(R.id.phone_layout);
        tvPhone = root.findViewById(R.id.tv_phone);
    }

    /**
     * A null parent with attachToRoot false means the root gets no layout params from a container
     * until the caller adds it.
     */
    public static ActivitySettingAccountBinding inflate(LayoutInflater inflater) {
        return new ActivitySettingAccountBinding(inflater.inflate(R.layout.activity_setting_account, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
