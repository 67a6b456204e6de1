package organization;

import android.text.TextUtils;

import ak.im.module.User;

/**
 * User names as shown with the user's organization.
 */
public class UserNameUtils {

    /**
     * The display name followed by the organization in brackets, e.g. "Bob(Sales)"; just the
     * display name when the user has no organization. "" for null.
     */
    public static String getUserDisplayNameWithOrg(User user) {
        if (user == null) {
            return "";
        }
        String name = user.getDisplayName();
        if (name == null) {
            name = "";
        }
        String org = OrgDepartmentManager.getUserSimpleOrgName(user);
        if (TextUtils.isEmpty(org) || OrgDepartmentManager.hideOrg()) {
            return name;
        }
        return name + "(" + org + ")";
    }
}
