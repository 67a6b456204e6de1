/*
 * Holds a flat list of departments, replaced as a whole by setOrganizations. It counts direct
 * children by matching each entry's parent id. Both methods lock the instance, so a count never
 * sees a half-filled list.
 */
package ak.im.sdk.manager;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.OrganizationBean;

/**
 * The organization tree (departments).
 */
public class OrganizationManager {

    private static final OrganizationManager INSTANCE = new OrganizationManager();

    private final List<OrganizationBean> organizations = new ArrayList<>();

    private OrganizationManager() {
    }

    public static OrganizationManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setOrganizations(List<OrganizationBean> list) {
        organizations.clear();
        if (list != null) {
            organizations.addAll(list);
        }
    }

    /**
     * Number of departments directly under orgId.
     */
    public synchronized int getChildOrgCount(String orgId) {
        int count = 0;
        if (orgId == null) {
            return 0;
        }
        // This is a linear scan over the whole list that counts only entries whose parent is
        // orgId, so grandchildren are not included.
        for (OrganizationBean bean : organizations) {
            if (orgId.equals(bean.getmParentId())) {
                count++;
            }
        }
        return count;
    }
}
