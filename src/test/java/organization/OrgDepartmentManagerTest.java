/*
 * Checks OrgDepartmentManager's static helpers: name strings built from a user's detail org name,
 * group, duty and org name, and the ordering and naming of department lists. The first test uses
 * single users and null inputs. The second passes a list of OrganizationBean and checks both the
 * order returned and the three names set on each bean.
 */
package organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ak.im.module.GroupUser;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

@RunWith(RobolectricTestRunner.class)
public class OrgDepartmentManagerTest {

    @Test
    public void userNameHelpers() {
        User user = new User("bob");
        user.setmGroup("A");
        user.setDuty("B");
        // Group and duty are joined with "-".
        assertEquals("A-B", OrgDepartmentManager.getDetailOrgNameWithGroupDuty(user));
        user.setDetailOrgName("Sales-East");
        // The detail org name goes in front: "Sales-East" + "-A-B".
        assertEquals("Sales-East-A-B", OrgDepartmentManager.getDetailOrgNameWithGroupDuty(user));
        // A null user gives an empty string.
        assertEquals("", OrgDepartmentManager.getDetailOrgNameWithGroupDuty(null));
        User driver = new User("dave");
        driver.setDuty("Driver");
        // Only a duty is set, so the result is just "Driver" with no leading dash.
        assertEquals("Driver", OrgDepartmentManager.getDetailOrgNameWithGroupDuty(driver));

        user.setmOrgName("East");
        assertEquals("East", OrgDepartmentManager.getUserSimpleOrgName(user));
        // A group user's simple name comes from its user's org name; a user without one, or a null
        // group user, gives "".
        assertEquals("East", OrgDepartmentManager.getGroupUserSimpleOrgName(new GroupUser(user, "member")));
        assertEquals("", OrgDepartmentManager.getUserSimpleOrgName(new User("carol")));
        assertEquals("", OrgDepartmentManager.getGroupUserSimpleOrgName(null));

        // Built from the given user's newGroup, not the signed-in user's.
        User me = new User("alice");
        me.setNewGroup(Collections.singletonMap("name", "Team"));
        UserManager.getInstance().setUserMe(me);
        user.setNewGroup(Collections.singletonMap("name", "Sales"));
        // The signed-in user's "Team" map is ignored; the result is the given user's map as JSON.
        assertEquals("{\"name\":\"Sales\"}", OrgDepartmentManager.getNewGroupData(user));
        assertNull(OrgDepartmentManager.getNewGroupData(null));
    }

    /**
     * Gives each bean a display name equal to its name; the final 0 is passed as is.
     */
    private static OrganizationBean bean(String id, String name, String parent, Integer level) {
        OrganizationBean b = new OrganizationBean(id, name, parent, level, 0);
        b.setmDepartmentDisplayName(name);
        return b;
    }

    @Test
    public void detailOrgNamesJoinParentsInLevelOrder() {
        OrganizationBean east = bean("e", "East", "s", 2);
        OrganizationBean shanghai = bean("sh", "Shanghai", "e", 3);
        // Without a display name, the results below still show "Sales", so the bean's name is used
        // in its place.
        OrganizationBean sales = new OrganizationBean("s", "Sales", null, 1, 0); // no display name
        OrganizationBean hr = bean("h", "HR", null, null);
        // Its parent is deeper, so not built yet: named as a root.
        OrganizationBean west = bean("w", "West", "sh", 2);
        ArrayList<OrganizationBean> out = OrgDepartmentManager.setDetailOrgNameInList(
                new ArrayList<>(Arrays.asList(east, shanghai, sales, hr, west)));

        // Null level sorts first (hr), then level 1 (sales), level 2 in input order (east, west),
        // then level 3 (shanghai).
        assertEquals(Arrays.asList(hr, sales, east, west, shanghai), out);
        ArrayList<String> detail = new ArrayList<>();
        for (OrganizationBean b : out) {
            detail.add(b.getDetailOrgName() + "|" + b.getOrgDisplayName() + "|" + b.getSimpleOrgDisplayName());
        }
        // The detail name is the whole parent chain, the display name is the parent's name plus
        // its own (Sales-East, East-Shanghai), and the simple name is its own name. West gets only
        // "West" in all three.
        assertEquals(Arrays.asList("HR|HR|HR", "Sales|Sales|Sales", "Sales-East|Sales-East|East", "West|West|West",
                "Sales-East-Shanghai|East-Shanghai|Shanghai"), detail);
    }
}
