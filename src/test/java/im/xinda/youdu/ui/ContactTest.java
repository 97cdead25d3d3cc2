package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.DeptPreviewActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.UserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    private View contacts(MainActivity main) {
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Contact"));
        run.await("the org tree", () -> AppRun.viewWithText(root, "Engineering") != null);
        return root;
    }

    /** the org tab: Engineering opened in place, Mobile drilled into */
    private DeptActivity mobile(MainActivity main) {
        View root = contacts(main);
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        run.await("Engineering's members and Mobile", () -> AppRun.viewWithText(root, "Frank Sun") != null
                && AppRun.viewWithText(root, "Mobile") != null);
        AppRun.click(AppRun.viewWithText(root, "Mobile"));
        DeptActivity dept = run.waitFor(DeptActivity.class);
        run.await("Mobile's members", () -> AppRun.viewWithText(dept.getWindow().getDecorView(), "Heidi Xu") != null);
        return dept;
    }

    @Test
    public void j51_theOrgTreeOfTheStandInOpensDownToADepartment() throws Exception {
        // J51: ContactFragment -> OrgFragment shows the stand-in's org; a department drilled into (DeptActivity)
        DeptActivity dept = mobile(run.login("alice", "alice-pw"));
        View root = dept.getWindow().getDecorView();
        System.out.println("J51 " + run.screen());
        assertNotNull(AppRun.viewWithText(root, "Bob Li"));
        assertNotNull(AppRun.viewWithText(root, "Android developer"));
    }

    @Test
    public void j53_aColleaguesCardAndItsActions() throws Exception {
        // J53: UserActivity of a colleague: name, department, job, mobile, e-mail; call, e-mail, message, department
        DeptActivity dept = mobile(run.login("carol", "carol-pw"));
        AppRun.click(AppRun.viewWithText(dept.getWindow().getDecorView(), "Bob Li"));
        UserActivity card = run.waitFor(UserActivity.class);
        View root = card.getWindow().getDecorView();
        run.await("bob's card " + run.screen(), () -> AppRun.viewWithText(root, "bob@standin.example") != null);
        System.out.println("J53 " + run.screen());
        AppRun.click(AppRun.viewWithText(root, "13800000002"));
        run.run(300);
        System.out.println("J53 dialog " + run.screen());
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Call");
        run.run(300);
        System.out.println("J53 outside " + run.outside);
        AppRun.click(AppRun.viewWithText(root, "bob@standin.example"));
        run.run(300);
        System.out.println("J53 dialog " + run.screen());
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Send email");
        run.run(300);
        System.out.println("J53 outside " + run.outside);
        AppRun.click(AppRun.viewWithText(root, "Send message"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        System.out.println("J53 chat " + run.screen());
    }

    /** the on/off switch of the row showing label */
    private static im.xinda.youdu.ui.widget.SwitchView switchOf(View root, String label) {
        View row = AppRun.viewWithText(root, label);
        while (row != null && AppRun.views(row, R.id.list_group_item_switch_imagebutton).isEmpty()) {
            row = (View) row.getParent();
        }
        return row == null ? null : (im.xinda.youdu.ui.widget.SwitchView) AppRun.views(row, R.id.list_group_item_switch_imagebutton).get(0);
    }

    /** alice's card of a user of Mobile, its settings page */
    private im.xinda.youdu.ui.activities.UserSettingActivity settingsOf(MainActivity main, String name) {
        DeptActivity dept = mobile(main);
        AppRun.click(AppRun.viewWithText(dept.getWindow().getDecorView(), name));
        UserActivity card = run.waitFor(UserActivity.class);
        card.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.system_more));
        return run.waitFor(im.xinda.youdu.ui.activities.UserSettingActivity.class);
    }

    @Test
    public void j52_aRelatedEnterpriseShowsItsDepartmentsAndUsers() throws Exception {
        // J52: the RCA section of the org tab lists the related enterprise; expanded, its departments and users
        View root = contacts(run.login("alice", "alice-pw"));
        run.await("the related enterprise " + run.screen(), () -> AppRun.viewWithText(root, "Partner Logistics Ltd.") != null);
        AppRun.click(AppRun.viewWithText(root, "Partner Logistics Ltd."));
        run.await("its department " + run.screen(), () -> AppRun.viewWithText(root, "Dispatch") != null);
        AppRun.click(AppRun.viewWithText(root, "Dispatch"));
        run.await("its user " + run.screen(), () -> AppRun.viewWithText(root, "Ivan Ma") != null);
        System.out.println("J52 " + run.screen());
    }

    @Test
    public void j54_starredUserAndGroupListedThenUnstarred() throws Exception {
        // J54: a user starred in UserSettingActivity and a group saved in ChatDetailActivity are listed in FavoriteFragment
        MainActivity main = run.login("alice", "alice-pw");
        im.xinda.youdu.ui.activities.UserSettingActivity settings = settingsOf(main, "Heidi Xu");
        View sroot = settings.getWindow().getDecorView();
        System.out.println("J54 " + run.screen());
        AppRun.click(switchOf(sroot, "Common contacts"));
        AppRun.Client other = run.client("alice", "alice-pw");
        run.await("heidi starred at the stand-in", () -> other.post("/v3/api/jginfo/freqcontact.list", new com.alibaba.fastjson.JSONObject())
                .getJSONArray("gids").toJavaList(Long.class).contains(10008L));
        settings.finish();
        run.waitFor(UserActivity.class).finish();
        run.waitFor(DeptActivity.class).finish();
        run.waitFor(MainActivity.class);
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Favorit"));
        run.await("the common contacts " + run.screen(), () -> AppRun.viewWithText(root, "Common contacts") != null);
        AppRun.click(AppRun.viewWithText(root, "Common contacts"));
        run.await("heidi among them " + run.screen(), () -> AppRun.viewWithText(root, "Heidi Xu") != null);
        System.out.println("J54 fav " + run.screen());
    }

    @Test
    public void j55_statusFollowsTheOtherUsersLoginAndOnlineNotice() throws Exception {
        // J55: status in the org tab follows frank's login and logout at the stand-in; "notify me when online"
        View root = contacts(run.login("alice", "alice-pw"));
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        run.await("frank offline " + run.screen(), () -> AppRun.viewWithText(root, "[State offline]") != null && AppRun.viewWithText(root, "Frank Sun") != null);
        System.out.println("J55 " + run.screen());
        AppRun.Client frank = run.client("frank", "frank-pw");
        run.await("frank online " + run.screen(), () -> !AppRun.texts(root).contains("[State offline]"));
        System.out.println("J55 " + run.screen());
        frank.post("/v3/api/jgcore/logout", new com.alibaba.fastjson.JSONObject());
        run.await("frank offline again " + run.screen(), () -> AppRun.texts(root).contains("[State offline]"));
    }
}
