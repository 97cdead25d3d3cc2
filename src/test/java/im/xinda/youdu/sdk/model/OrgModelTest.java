/*
 * Checks the org model with dave logged in. Expanding the org tree has to deliver the departments,
 * users and positions in the server's data, in their stored order. Asking for user 10002's detail
 * then has to deliver the user with their department positions filled in. Both results are read
 * from the notifications StandIn records.
 */
package im.xinda.youdu.sdk.model;

import static org.junit.Assert.assertEquals;

import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrgModelTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void orgTreeIsExpandedAndAUsersDetailShown() {
        standIn.login("dave", "dave-pw");
        YDOrgModel org = AppModel.getModelMgr().getOrgModel();

        org.findOrgTree(0, 0L, true);
        // StandIn records the expanded department as the first argument of this notification.
        UIDepartmentInfo root = (UIDepartmentInfo) standIn.awaitPost("kExpandUIDepartmentInfoSuccess")[0];
        assertEquals(2, root.getDepartmentSize());
        UIDepartmentInfo engineering = root.getDepartments().get(0);
        assertEquals("Engineering", engineering.getName());
        assertEquals("Mobile", engineering.getDepartments().get(0).getName());
        assertEquals(2, engineering.getUserSize());
        assertEquals("Engineering lead", engineering.getUsers().get(0).getPosition());

        org.getUserDetail(10002L);
        // The detail may be posted more than once, and the wait holds only when the last posted
        // user has positions. The containsKey test comes first, so awaitPost inside the check
        // returns at once.
        standIn.await("user detail", () -> standIn.posted.containsKey("NOTIFICATION_USER_DETAIL")
                && ((UserInfo) standIn.awaitPost("NOTIFICATION_USER_DETAIL")[0]).getOrgDeptUserInfos() != null);
        UserInfo bob = (UserInfo) standIn.awaitPost("NOTIFICATION_USER_DETAIL")[0];
        assertEquals("Bob Li", bob.getChsName());
        List<OrgDeptUserInfo> positions = bob.getOrgDeptUserInfos();
        assertEquals("Mobile", positions.get(0).getDeptName());
        assertEquals("Android developer", positions.get(0).getPosition());
    }
}
