/*
 * Formatting helpers for organization data, all static on the companion: they build a user's
 * organization, group and duty label, read plain organization names, turn a user's new-group data
 * into JSON, and fill the path-style name fields of a flat organization list. The list is walked
 * by ascending level, so parents get their names before their children.
 */
package organization

import ak.im.module.GroupUser
import ak.im.module.OrganizationBean
import ak.im.module.User
import app.im.utils.Log
import app.im.utils.ResUtils
import android.text.TextUtils
import json.GsonHolder

class OrgDepartmentManager private constructor() {

    private object InstanceHolder {
        val INSTANCE: OrgDepartmentManager = OrgDepartmentManager()
    }

    companion object {

        /**
         * Forwards to the holder object, which builds the one instance the first time it is
         * touched.
         */
        val instance by lazy { InstanceHolder.INSTANCE }

        @JvmStatic
        fun hideOrg(): Boolean = false

        @JvmStatic
        fun getDetailOrgNameWithGroupDuty(user: User?): String {

            if (user == null) {
                Log.e("OrgDepartmentManger","user is null")
                return ""
            }
            StringBuilder(user.detailOrgName).apply {
                this.append(
                    if (TextUtils.isEmpty(this)) {
                        user.getmGroup()
                    } else {
                        ResUtils.getStringWithSymbolPrefix(user.getmGroup())
                    }
                )
                this.append(
                    if (TextUtils.isEmpty(this)) {
                        user.duty
                    } else {
                        ResUtils.getStringWithSymbolPrefix(user.duty)
                    }
                )
                return this.toString()
            }
        }

        @JvmStatic
        fun getUserSimpleOrgName(user: User?): String {
            if (user == null) {
                Log.e("OrgDepartmentManger","getUserSimpleOrgNameWithGroupDuty user is null")
                return ""
            }
            StringBuilder(user.getmOrgName()).apply {
                return this.toString()
            }
        }

        @JvmStatic
        fun getGroupUserSimpleOrgName(user: GroupUser?): String {
            if (user == null) {
                Log.e("OrgDepartmentManger","getGroupUserSimpleOrgName groupUser is null")
                return ""
            }
            StringBuilder(user.user.getmOrgName()).apply {
                return this.toString()
            }
        }

        @JvmStatic
        fun getNewGroupData(user: User?): String? {
            if (user == null) {
                Log.e("OrgDepartmentManger","user is null")
                return null
            }
            return GsonHolder.akGson().toJson(
                user.newGroup
            )
        }

        /**
         * populating detailOrgName Variable
         */
        @JvmStatic
        fun setDetailOrgNameInList(orgBeanList: ArrayList<OrganizationBean>): ArrayList<OrganizationBean> {
            val grouped = orgBeanList.groupBy { it.level }
            // compareBy sorts levels ascending with a null level first, so a parent on a smaller
            // level already has its names set when its children are visited. A parent on the same
            // or a deeper level still holds its earlier value at that point.
            val sortedMap = grouped.toSortedMap(compareBy<Int?> { it })
            val sortedOrgBeanList = ArrayList<OrganizationBean>()
            for ((_, value) in sortedMap) {
                for (bean in value) {
                    val parentId = bean.getmParentId()
                    // Searches the whole input for the parent and takes the first id match; no
                    // match is handled like a root.
                    val parentOrgBean = orgBeanList.firstOrNull { it.mId == parentId }
                    val detailOrgName = parentOrgBean?.detailOrgName
                    val parentDepartDisplayName = parentOrgBean?.getmDepartmentDisplayName()
                    if (detailOrgName == null || detailOrgName.isEmpty()) {
                        bean.detailOrgName = bean.displayName
                        bean.orgDisplayName = bean.displayName
                    } else {
                        // For example, root HQ gives HQ, its child Sales gives HQ-Sales, and
                        // Sales's child East gives HQ-Sales-East.
                        bean.detailOrgName = detailOrgName + "-" + bean.displayName
                        bean.orgDisplayName = parentDepartDisplayName + "-" + bean.displayName
                    }
                    bean.simpleOrgDisplayName = bean.displayName
                }
                // The result is ordered by level and keeps input order within a level; the beans
                // are changed in place, so the input list sees the same changes.
                sortedOrgBeanList.addAll(value)
            }
            return sortedOrgBeanList
        }
    }

}
