package im.xinda.youdu.ui;

import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.BroadcastMsgActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SilentActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.activities.SystemMsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SpecialSessionTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the session list (the first tab) of the main screen */
    private static View sessions(MainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof im.xinda.youdu.ui.fragment.SessionFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no session list");
    }

    /** the on/off switch of a settings row, by the row's label */
    private static View switchOf(View label) {
        View row = label;
        while (AppRun.views(row, R.id.list_group_item_switch_imagebutton).isEmpty()) {
            row = (View) row.getParent();
        }
        return AppRun.views(row, R.id.list_group_item_switch_imagebutton).get(0);
    }

    @Test
    public void j44() throws Exception {
        run.server.verbose(true);
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(run.scrollTo(sessions(main), "System msg"));
        SystemAndBroadcastActivity notices = run.waitFor(SystemAndBroadcastActivity.class);
        View noticesRoot = notices.getWindow().getDecorView();
        run.await("the notice", () -> AppRun.viewWithText(noticesRoot, "Server maintenance tonight") != null);
        System.out.println("NOTICES " + AppRun.texts(noticesRoot));
        AppRun.click(AppRun.viewWithText(noticesRoot, "Server maintenance tonight"));
        SystemMsgActivity notice = run.waitFor(SystemMsgActivity.class);
        System.out.println("NOTICE " + AppRun.texts(notice.getWindow().getDecorView()));
        notice.finish();
        run.waitFor(SystemAndBroadcastActivity.class);
        notices.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        run.run(300);
        System.out.println("DIALOG " + AppRun.texts(AppRun.dialog().getWindow().getDecorView()));
        AppRun.tapRow(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Setting"));
        SilentActivity silent = run.waitFor(SilentActivity.class);
        run.run(300);
        System.out.println("SILENT " + AppRun.texts(silent.getWindow().getDecorView()));
        AppRun.click(AppRun.<View>views(silent.getWindow().getDecorView(), R.id.list_group_item_switch_imagebutton).get(0));
        AppRun.Client other = run.client("alice", "alice-pw");
        run.await("the muted session at the stand-in", () -> other.post("/v3/api/jgpush/pushmode/get.android", new com.alibaba.fastjson.JSONObject()).getJSONArray("ssnList").contains("system"));
    }

    @Test
    public void j44b() throws Exception {
        MainActivity main = run.login("bob", "bob-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(run.scrollTo(sessions(main), "Broadcast msg"));
        SystemAndBroadcastActivity notices = run.waitFor(SystemAndBroadcastActivity.class);
        View noticesRoot = notices.getWindow().getDecorView();
        run.await("the broadcast", () -> AppRun.viewWithText(noticesRoot, "Office move on Friday") != null);
        System.out.println("BROADCASTS " + AppRun.texts(noticesRoot));
        AppRun.click(AppRun.viewWithText(noticesRoot, "Office move on Friday"));
        BroadcastMsgActivity broadcast = run.waitFor(BroadcastMsgActivity.class);
        System.out.println("BROADCAST " + AppRun.texts(broadcast.getWindow().getDecorView()));
        AppRun.click(broadcast.findViewById(R.id.broadcast_msg_button));
        im.xinda.youdu.ui.activities.ChatActivity chat = run.waitFor(im.xinda.youdu.ui.activities.ChatActivity.class);
        System.out.println("CHAT " + AppRun.texts(chat.getWindow().getDecorView()));
    }

    @Test
    public void j45() throws Exception {
        run.server.verbose(true);
        MainActivity main = run.login("alice", "alice-pw");
        AppRun.click(run.scrollTo(sessions(main), "HR Desk"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the app's messages", () -> AppRun.viewWithText(chatRoot, "Welcome to HR Desk") != null);
        run.await("the app's buttons", () -> AppRun.viewWithText(chatRoot, "Pay slip") != null);
        AppRun.click(AppRun.viewWithText(chatRoot, "Pay slip"));
        run.await("the app's answer", () -> AppRun.viewWithText(chatRoot, "Your pay slip for this month is ready: net pay 8,400.00") != null);
        AppRun.click(AppRun.viewWithText(chatRoot, "More"));
        run.run(300);
        View popup = org.robolectric.Shadows.shadowOf(run.app).getLatestPopupWindow().getContentView();
        System.out.println("POPUP " + AppRun.texts(popup));
        AppRun.click(AppRun.viewWithText(popup, "Leave balance"));
        run.await("the app's second answer", () -> AppRun.viewWithText(chatRoot, "You have 9 days of annual leave left") != null);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        im.xinda.youdu.ui.activities.ApplicationDetailsActivity details = run.waitFor(im.xinda.youdu.ui.activities.ApplicationDetailsActivity.class);
        View detailsRoot = details.getWindow().getDecorView();
        run.run(300);
        System.out.println("DETAILS " + AppRun.texts(detailsRoot));
        AppRun.click(switchOf(run.scrollTo(detailsRoot, "Msg mute")));
        AppRun.click(switchOf(run.scrollTo(detailsRoot, "Sticky app")));
        AppRun.click(run.scrollTo(detailsRoot, "Clear msgs"));
        run.run(300);
        System.out.println("DIALOG " + AppRun.texts(AppRun.dialog().getWindow().getDecorView()));
        AppRun.Client other = run.client("alice", "alice-pw");
        run.await("the muted app at the stand-in", () -> other.post("/v3/api/jgpush/pushmode/get.android", new com.alibaba.fastjson.JSONObject()).getJSONArray("ssnList").contains("hrDesk-10001"));
        System.out.println("STICKY " + other.post("/v3/api/jginfo/get.common.cfg", com.alibaba.fastjson.JSON.parseObject("{\"key\":\"sticky_session:707070:10001\"}")));
    }
}
