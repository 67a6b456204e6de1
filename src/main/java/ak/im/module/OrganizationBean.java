/*
 * Holds one department node of the organization tree: a public id, name and count, plus a parent
 * id and level that place it in the tree. It also holds an expanded flag and three org-name
 * strings that are set only from outside. The five-argument constructor fills the tree fields. The
 * no-arg one leaves them null, 0 or false. The only logic is the display-name lookup, which falls
 * back from mDepartmentDisplayName to mDepartment.
 */
package ak.im.module;

import android.text.TextUtils;

/**
 * A department of the organization tree.
 */
public class OrganizationBean {

    public String mId;
    public String mDepartment;
    /**
     * Set only by the five-argument constructor or direct field access; it is 0 after the no-arg
     * constructor.
     */
    public int mCount;

    private String mParentId;
    /**
     * Boxed Integer, so it is null until a constructor or setLevel fills it; unboxing it unchecked
     * would throw.
     */
    private Integer level;
    private String mDepartmentDisplayName;
    /**
     * Starts false and changes only through setExpanded.
     */
    private boolean expanded;
    private String detailOrgName;
    private String orgDisplayName;
    private String simpleOrgDisplayName;

    public OrganizationBean() {
    }

    public OrganizationBean(String id, String department, String parentId, Integer level, int count) {
        this.mId = id;
        this.mDepartment = department;
        this.mParentId = parentId;
        this.level = level;
        this.mCount = count;
    }

    public String getmId() {
        return mId;
    }

    public String getmParentId() {
        return mParentId;
    }

    public void setmParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getmDepartmentDisplayName() {
        // TextUtils.isEmpty treats null and "" alike. For example, display name "" with department
        // "Sales" returns "Sales". When both are null, the result is null.
        return TextUtils.isEmpty(mDepartmentDisplayName) ? mDepartment : mDepartmentDisplayName;
    }

    public void setmDepartmentDisplayName(String mDepartmentDisplayName) {
        this.mDepartmentDisplayName = mDepartmentDisplayName;
    }

    /**
     * The department's display name when set, otherwise its name.
     */
    public String getDisplayName() {
        // Applies the same fallback as getmDepartmentDisplayName, so the two always agree.
        return TextUtils.isEmpty(mDepartmentDisplayName) ? mDepartment : mDepartmentDisplayName;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getDetailOrgName() {
        return detailOrgName;
    }

    public void setDetailOrgName(String detailOrgName) {
        this.detailOrgName = detailOrgName;
    }

    public String getOrgDisplayName() {
        return orgDisplayName;
    }

    public void setOrgDisplayName(String orgDisplayName) {
        this.orgDisplayName = orgDisplayName;
    }

    public String getSimpleOrgDisplayName() {
        return simpleOrgDisplayName;
    }

    public void setSimpleOrgDisplayName(String simpleOrgDisplayName) {
        this.simpleOrgDisplayName = simpleOrgDisplayName;
    }

    @Override
    public String toString() {
        // Prints id, department, parent and level only; count, the display names and the expanded
        // flag are left out.
        return "OrganizationBean{id=" + mId + ", department=" + mDepartment + ", parent=" + mParentId
                + ", level=" + level + "}";
    }
}
