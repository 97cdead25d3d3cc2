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
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "Sales and support");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        run.await("the new name", () -> AppRun.viewWithText(d, "Sales and support") != null);

        JSONObject seen = run.client("grace", "grace-pw").post("/v3/api/jgmsg/client.session.info.list",
                JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"sales-desk\"]}}")).getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession");
        assertEquals("Sales and support", seen.getString("title"));
        assertEquals("[10004,10005,10007,10001]", seen.getJSONArray("member").toJSONString());
    }
}
