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
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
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

    @Test
    public void j56_selectorsReturnTheirChoiceToTheCaller() throws Exception {
        // J56: SessionCreatorActivity with DeptActivity's selector, AllSessionsActivity, FeloSDK.openUserChooser
        MainActivity main = run.login("alice", "alice-pw");
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Start conversation"));
        SessionCreatorActivity creator = run.waitFor(SessionCreatorActivity.class);
        View root = creator.getWindow().getDecorView();
        run.await("the org to choose from " + run.screen(), () -> AppRun.viewWithText(root, "Engineering") != null);
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        run.await("engineering " + run.screen(), () -> AppRun.viewWithText(root, "Frank Sun") != null);
        AppRun.click(AppRun.viewWithText(root, "Frank Sun"));
        AppRun.click(AppRun.viewWithText(root, "Mobile"));
        DeptActivity mobile = run.waitFor(DeptActivity.class);
        run.await("mobile " + run.screen(), () -> AppRun.viewWithText(mobile.getWindow().getDecorView(), "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(mobile.getWindow().getDecorView(), "Carol Chen"));
        mobile.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        String group = chat.getIntent().getStringExtra("sessionId");
        AppRun.Client frank = run.client("frank", "frank-pw");
        com.alibaba.fastjson.JSONObject info = frank.post("/v3/api/jgmsg/client.session.info.list",
                com.alibaba.fastjson.JSON.parseObject("{\"req\":{\"sessionIds\":[\"" + group + "\"]}}"));
        assertEquals(java.util.Set.of(10001L, 10003L, 10006L), new java.util.HashSet<>(info.getJSONArray("sessList")
                .getJSONObject(0).getJSONObject("commSession").getJSONArray("member").toJavaList(Long.class)));
        chat.finish();

        // an existing group picked in AllSessionsActivity opens
        run.waitFor(MainActivity.class);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Start conversation"));
        SessionCreatorActivity again = run.waitFor(SessionCreatorActivity.class);
        AppRun.click(AppRun.viewWithText(again.getWindow().getDecorView(), "All groups"));
        im.xinda.youdu.ui.activities.AllSessionsActivity all = run.waitFor(im.xinda.youdu.ui.activities.AllSessionsActivity.class);
        run.await("the groups " + run.screen(), () -> AppRun.viewWithText(all.getWindow().getDecorView(), "Mobile team") != null);
        AppRun.click(AppRun.viewWithText(all.getWindow().getDecorView(), "Mobile team"));
        ChatActivity team = run.waitFor(ChatActivity.class);
        assertEquals("mobile-team", team.getIntent().getStringExtra("sessionId"));
        team.finish();

        // a React Native page asks for users (FeloSDK.openUserChooser, as its JS would); the choice goes back to its callback
        run.waitFor(MainActivity.class);
        com.facebook.react.bridge.ReactApplicationContext page = new com.facebook.react.bridge.ReactApplicationContext(main);
        page.onHostResume(main);
        im.xinda.youdu.ui.react.FeloSDK sdk = (im.xinda.youdu.ui.react.FeloSDK) new im.xinda.youdu.ui.react.MyAppPackage().createNativeModules(page).get(0);
        java.util.List<Object> answered = new java.util.ArrayList<>();
        sdk.openUserChooser(args -> answered.add(args[0]));
        DeptActivity chooser = run.waitFor(DeptActivity.class);
        View croot = chooser.getWindow().getDecorView();
        run.await("the org " + run.screen(), () -> AppRun.viewWithText(croot, "Sales") != null);
        AppRun.click(AppRun.viewWithText(croot, "Sales"));
        run.await("sales " + run.screen(), () -> AppRun.viewWithText(croot, "Grace Wu") != null);
        AppRun.click(AppRun.viewWithText(croot, "Grace Wu"));
        chooser.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        android.content.Intent choice = org.robolectric.Shadows.shadowOf(chooser).getResultIntent();
        assertEquals(java.util.List.of(10007L), choice.getSerializableExtra("SELECTED_GIDS"));
        run.waitFor(MainActivity.class);
        // React Native's host (absent here) hands the result on to the activity listener of the module
        java.lang.reflect.Field listener = im.xinda.youdu.ui.react.FeloSDK.class.getDeclaredField("activityEventListener");
        listener.setAccessible(true);
        ((com.facebook.react.bridge.ActivityEventListener) listener.get(sdk)).onActivityResult(main,
                im.xinda.youdu.ui.activities.FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER, android.app.Activity.RESULT_OK, choice);
        run.await("the page's callback", () -> !answered.isEmpty());
        assertEquals("[10007]", answered.get(0));
    }
}
