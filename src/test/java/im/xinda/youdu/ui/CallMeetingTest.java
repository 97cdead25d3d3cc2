package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** calls, meetings, minutes, conference reminders */
@RunWith(RobolectricTestRunner.class)
public class CallMeetingTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the session row's "in a call" mark in the session list */
    private static boolean inCall(View root, String title) {
        View row = AppRun.viewWithText(root, title);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row != null && !AppRun.views(row, R.id.session_voip).isEmpty();
    }

    /** a finger's tap on a view that watches its touches */
    private void touch(View view) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        run.run(100);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        run.run(500);
    }

    /** the alert the app shows where it can't start a call: Agora's engine (a native library) isn't here */
    private void engineMissingAlert(android.app.Activity screen) {
        String text = screen.getString(R.string.fs_voip_app_id_invalid, 101);
        run.await("the can't-start-the-call alert", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), text) != null);
        AppRun.dialog().dismiss();
    }

    @Test
    public void j71_callsReachTheOtherSideThroughTheStandInUpToAgorasEngine() throws Exception {
        // J71 voice and video calls: invites as events 15, the call marks in the session list, hang-up; Agora's engine not here
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        run.await("the sessions", () -> AppRun.viewWithText(root, "Bob Li") != null);
        AppRun.Client bob = run.client("bob", "bob-pw");
        bob.post("/v3/api/jgmsg/client.voip.session.invite", JSON.parseObject("{\"req\":{\"sessionId\":\"10001-10002\",\"members\":[10001],\"voipType\":1}}"));
        engineMissingAlert(main);                                           // the incoming call's screen can't start
        run.await("bob's call marked", () -> inCall(root, "Bob Li"));
        bob.post("/v3/api/jgmsg/client.voip.session.close", JSON.parseObject("{\"req\":{\"sessionId\":\"10001-10002\",\"reason\":1}}"));
        run.await("bob's call ended", () -> !inCall(root, "Bob Li"));

        bob.post("/v3/api/jgmsg/client.voip.session.invite", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"members\":[10001,10003,10008],\"voipType\":0}}"));
        engineMissingAlert(main);                                           // a conference of several, the same
        run.await("the team's call marked", () -> inCall(root, "Mobile team"));
        AppRun.Client carol = run.client("carol", "carol-pw");
        carol.post("/v3/api/jgmsg/client.voip.session.join", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\"}}"));
        bob.post("/v3/api/jgmsg/client.voip.session.close", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"reason\":0}}"));
        run.run(1000);
        assertTrue(inCall(root, "Mobile team"));                           // carol is still in it
        carol.post("/v3/api/jgmsg/client.voip.session.close", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"reason\":0}}"));
        run.await("the team's call ended", () -> !inCall(root, "Mobile team"));

        // outgoing: bob's card from his message in the chat, its call button
        AppRun.click(AppRun.viewWithText(root, "Bob Li"));
        android.app.Activity chat = run.waitFor(im.xinda.youdu.ui.activities.ChatActivity.class);
        run.await("bob's message", () -> !AppRun.views(chat.getWindow().getDecorView(), R.id.head_imageview).isEmpty());
        touch(AppRun.views(chat.getWindow().getDecorView(), R.id.head_imageview).get(0));
        android.app.Activity card = run.waitFor(im.xinda.youdu.ui.activities.UserActivity.class);
        AppRun.click(card.findViewById(R.id.video_rl));
        engineMissingAlert(card);
        assertTrue(run.top() == card);                                      // no call screen, no room at the stand-in
        assertTrue(!bob.post("/v3/api/jgmsg/client.voip.session.info", JSON.parseObject(
                "{\"req\":{\"sessionId\":\"10001-10002\"}}")).getJSONObject("rsp").getBooleanValue("active"));
    }

    /** the meeting server's address, a field the code itself sets (YDURL.setMeetingServer): here, the stand-in */
    private void meetingServerHere() {
        im.xinda.youdu.sdk.model.YDURL.MEETING_SERVER = "http://127.0.0.1:" + run.server.port() + "/";
    }

    @Test
    public void j72() throws Exception {
        run.server.verbose(true);
        meetingServerHere();
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting)));
        run.run(3000);
        System.out.println("TEXTS " + AppRun.texts(root));
    }
}
