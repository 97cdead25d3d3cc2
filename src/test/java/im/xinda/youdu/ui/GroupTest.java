package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.SessionManageActivity;
import im.xinda.youdu.ui.activities.SpeechSettingActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SessionMemberSelectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** groups and conversation settings (J36-J43); the screen is tall, so that whole lists are laid out */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class GroupTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the session list's chat, then its details from the chat's "more" menu item */
    private ChatDetailActivity openDetails(MainActivity main, String title) {
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, title) != null);
        AppRun.click(AppRun.viewWithText(root, title));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        return run.waitFor(ChatDetailActivity.class);
    }

    private static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void j36_theOwnerAddsAndRemovesMembersAndRenamesTheGroup() throws Exception {
        // J36 group details: members added and removed, the group renamed; the other members see it
        ChatDetailActivity detail = openDetails(run.login("dave", "dave-pw"), "Sales desk");
        View d = root(detail);
        run.await("the members", () -> AppRun.viewWithText(d, "Frank Sun") != null && AppRun.viewWithText(d, "Grace Wu") != null);

        AppRun.click(detail.findViewById(R.id.group_member_add_imageview));
        SessionCreatorActivity creator = run.waitFor(SessionCreatorActivity.class);
        run.await("the org tree", () -> AppRun.viewWithText(root(creator), "Engineering") != null);
        AppRun.click(AppRun.viewWithText(root(creator), "Engineering"));
        run.await("the department's people", () -> AppRun.viewWithText(root(creator), "Alice Wang") != null);
        AppRun.click(AppRun.viewWithText(root(creator), "Alice Wang"));
        AppRun.click(creator.findViewById(R.id.session_creator_button));
        run.waitFor(ChatDetailActivity.class);
        run.await("alice among the members", () -> AppRun.viewWithText(d, "Alice Wang") != null);

        AppRun.click(detail.findViewById(R.id.group_member_remove_imageview));
        SessionMemberSelectorActivity selector = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members to pick", () -> AppRun.viewWithText(root(selector), "Frank Sun") != null);
        AppRun.click(AppRun.viewWithText(root(selector), "Frank Sun"));
        selector.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ChatDetailActivity.class);
        run.await("frank gone from the members", () -> AppRun.viewWithText(d, "Frank Sun") == null);

        AppRun.click(AppRun.viewWithText(d, "Group name"));
        Dialog rename = AppRun.dialog();
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        assertNotNull("a blank name is refused", AppRun.viewWithText(d, "Group name cannot be blank"));
        AppRun.click(AppRun.viewWithText(d, "Group name"));
        rename = AppRun.dialog();
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "Sales and support");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        run.await("the new name", () -> AppRun.viewWithText(d, "Sales and support") != null);

        JSONObject seen = run.client("grace", "grace-pw").post("/v3/api/jgmsg/client.session.info.list",
                JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"sales-desk\"]}}")).getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession");
        assertEquals("Sales and support", seen.getString("title"));
        assertEquals("[10004,10005,10007,10001]", seen.getJSONArray("member").toJSONString());
    }

    @Test
    public void j36_theOwnerSetsAnAdminAndMutesTheGroup() throws Exception {
        // J36 group management: an admin set (RadioListActivity), speaking rights (SpeechSettingActivity)
        ChatDetailActivity detail = openDetails(run.login("bob", "bob-pw"), "Mobile team");
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Group management") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Group management"));
        SessionManageActivity manage = run.waitFor(SessionManageActivity.class);
        AppRun.click(AppRun.viewWithText(root(manage), "Set admin"));
        RadioListActivity admins = run.waitFor(RadioListActivity.class);
        run.await("the admin list", () -> admins.findViewById(R.id.group_member_add_imageview) != null);
        AppRun.click(admins.findViewById(R.id.group_member_add_imageview));
        SessionMemberSelectorActivity selector = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members to pick", () -> AppRun.viewWithText(root(selector), "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(root(selector), "Carol Chen"));
        selector.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(RadioListActivity.class);
        run.await("carol among the admins", () -> AppRun.viewWithText(root(admins), "Carol Chen") != null);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        assertEquals("[10003]", heidi.post("/v3/api/jgmsg/client.session.info.list", JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"mobile-team\"]}}"))
                .getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession").getJSONArray("adminList").toJSONString());

        admins.finish();
        run.waitFor(SessionManageActivity.class);
        AppRun.click(AppRun.viewWithText(root(manage), "Msg mute"));
        SpeechSettingActivity speech = run.waitFor(SpeechSettingActivity.class);
        run.run(500);
        AppRun.click(speech.findViewById(R.id.list_group_item_switch_imagebutton));
        run.await("the group muted at the stand-in", () -> {
            try {
                return heidi.post("/v3/api/jginfo/get.common.cfg", JSONObject.parseObject("{\"key\":\"mute:mobile-team\",\"version\":0}"))
                        .getString("value").contains("\"mute\":true");
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    @Test
    public void j36_aMemberLeavesTheGroup() throws Exception {
        // J36 exit: a member leaves; the owner sees the members without her
        ChatDetailActivity detail = openDetails(run.login("erin", "erin-pw"), "Sales desk");
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Exit group") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Exit group"));
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        run.waitFor(MainActivity.class);
        AppRun.Client dave = run.client("dave", "dave-pw");
        assertEquals("[10004,10007,10006]", dave.post("/v3/api/jgmsg/client.session.info.list", JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"sales-desk\"]}}"))
                .getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession").getJSONArray("member").toJSONString());
    }
}
