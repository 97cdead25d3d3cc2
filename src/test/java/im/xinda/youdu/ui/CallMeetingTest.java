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
@org.robolectric.annotation.Config(shadows = CallMeetingTest.LoadingWebView.class)
public class CallMeetingTest {
    /** the system WebView (X5's falls back to it) whose pages load: a web page's load ends (its client hears of it), as on a phone */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class LoadingWebView extends org.robolectric.shadows.ShadowWebView {
        @Override
        @org.robolectric.annotation.Implementation
        protected void loadUrl(String url) {
            // Only http(s) loads end with the page-loaded callbacks. Other schemes go straight to
            // the shadow as usual.
            if (url.startsWith("http")) {
                performSuccessfulPageLoadClientCallbacks();
            }
            super.loadUrl(url);
        }
    }

    static {
        AppRun.openJavaIo();                  // the app's ringtones (RingPlayer) close resource file descriptors
    }

    private final AppRun run = new AppRun().processIsThisRun();

    @org.junit.Before
    public void phoneMedia() {
        // the phone's media engine plays the app's ringtones (3 s each)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stop() {
        run.stop();
    }

    /** the session row's "in a call" mark in the session list */
    private static boolean inCall(View root, String title) {
        // Climbs from the title to the row that is a direct child of the list. False when the
        // title isn't shown.
        View row = AppRun.viewWithText(root, title);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row != null && !AppRun.views(row, R.id.session_voip).isEmpty();
    }

    /** a finger's tap on a view that watches its touches */
    private void touch(View view) {
        // Down, then up 100 ms later at the same point: a tap, not a long press.
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        run.run(100);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // Gives the tap's handlers time to open the next screen.
        run.run(500);
    }

    /** the alert the app shows where it can't start a call: Agora's engine (a native library) isn't here */
    private void engineMissingAlert(android.app.Activity screen) {
        String text = screen.getString(R.string.fs_voip_app_id_invalid, 101);
        run.await("the can't-start-the-call alert", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), text) != null);
        // Dismissed so the next await can only match a new alert.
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
        // The session is marked in-call even though no call screen opened.
        run.await("bob's call marked", () -> inCall(root, "Bob Li"));
        bob.post("/v3/api/jgmsg/client.voip.session.close", JSON.parseObject("{\"req\":{\"sessionId\":\"10001-10002\",\"reason\":1}}"));
        run.await("bob's call ended", () -> !inCall(root, "Bob Li"));

        bob.post("/v3/api/jgmsg/client.voip.session.invite", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"members\":[10001,10003,10008],\"voipType\":0}}"));
        engineMissingAlert(main);                                           // a conference of several, the same
        run.await("the team's call marked", () -> inCall(root, "Mobile team"));
        AppRun.Client carol = run.client("carol", "carol-pw");
        carol.post("/v3/api/jgmsg/client.voip.session.join", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\"}}"));
        // Bob leaves, but carol joined, so the team's call must stay marked.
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
        // The card stays on top because no call screen opened.
        assertTrue(run.top() == card);                                      // no call screen, no room at the stand-in
        assertTrue(!bob.post("/v3/api/jgmsg/client.voip.session.info", JSON.parseObject(
                "{\"req\":{\"sessionId\":\"10001-10002\"}}")).getJSONObject("rsp").getBooleanValue("active"));
    }

    /** the meeting server's address, a field the code itself sets (YDURL.setMeetingServer): here, the stand-in */
    private void meetingServerHere() {
        // Ends with a slash; page paths such as "mobile/..." are appended to it.
        im.xinda.youdu.sdk.model.YDURL.MEETING_SERVER = "http://127.0.0.1:" + run.server.port() + "/";
    }

    /** the meeting page's side (React Native's JS, not here): FeloSDK, as the page gets it (its host resumed, as RN does) */
    private im.xinda.youdu.ui.react.FeloSDK meetingPage(android.app.Activity page) {
        com.facebook.react.bridge.ReactApplicationContext context = new com.facebook.react.bridge.ReactApplicationContext(page);
        // Modules that need a current activity only get one once the host has resumed.
        context.onHostResume(page);
        // Takes FeloSDK as the package's first native module.
        return (im.xinda.youdu.ui.react.FeloSDK) new im.xinda.youdu.ui.react.MyAppPackage().createNativeModules(context).get(0);
    }

    /** React Native's instance manager hands an activity result to its native modules (the RN host isn't here) */
    private static void toReactModules(im.xinda.youdu.ui.react.FeloSDK sdk, android.app.Activity host, int requestCode,
                                       int resultCode, android.content.Intent data) throws Exception {
        // The private listener is looked up by name, so renaming it breaks this test.
        java.lang.reflect.Field f = sdk.getClass().getDeclaredField("activityEventListener");
        f.setAccessible(true);
        ((com.facebook.react.bridge.ActivityEventListener) f.get(sdk)).onActivityResult(host, requestCode, resultCode, data);
    }

    /** in the user chooser the invite opened, the Sales department ticked: its three people chosen */
    private im.xinda.youdu.ui.activities.DeptActivity chooseSales() {
        im.xinda.youdu.ui.activities.DeptActivity chooser = run.waitFor(im.xinda.youdu.ui.activities.DeptActivity.class);
        run.await("the departments", () -> AppRun.viewWithText(chooser.getWindow().getDecorView(), "Sales") != null);
        View row = AppRun.viewWithText(chooser.getWindow().getDecorView(), "Sales");
        // Climbs to the list's direct child so the department's checkbox is found in its row.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        AppRun.click(AppRun.views(row, R.id.department_checkbox).get(0));
        // The confirm button shows the count of chosen people; the three are the Sales
        // department's.
        run.await("three chosen", () -> AppRun.viewWithText(chooser.getWindow().getDecorView(), chooser.getString(R.string.determine) + "(3)") != null);
        return chooser;
    }

    /** what the meeting page's callback got */
    private static final class Answer implements com.facebook.react.bridge.Callback {
        /**
         * Volatile because the callback may be invoked on another thread than the one polling in
         * `await`.
         */
        volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            // A later invocation overwrites an earlier one.
            this.args = args;
        }
    }

    @Test
    public void j72_myMeetingsListedCreatedJoinedAndInvitedToAChat() throws Exception {
        // J72 meetings: the meeting tab lists mine from the meeting server; new (and invite), join by id through the meeting page
        meetingServerHere();
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting)));
        run.await("my meetings", () -> AppRun.viewWithText(root, "Q2 review") != null);
        org.junit.Assert.assertNull(AppRun.viewWithText(root, "Weekly sync"));          // bob's, not joined

        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting_new)));
        im.xinda.youdu.ui.activities.FeloReactActivity page = run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        assertEquals(4, page.getIntent().getIntExtra("bundleType", 0));                  // the MEETING bundle
        meetingServerHere();                                                              // gotoNewMeeting set it to its own host
        im.xinda.youdu.ui.react.FeloSDK sdk = meetingPage(page);
        Answer created = new Answer();
        sdk.createMeeting("{\"title\":\"Design review\",\"isMicOn\":true}", created);
        run.await("the meeting created", () -> created.args != null);
        // The first argument is success, the second the meeting as a JSON string.
        assertEquals(true, created.args[0]);
        JSONObject meeting = JSON.parseObject((String) created.args[1]);
        assertEquals("Design review", meeting.getString("title"));
        String meetId = meeting.getString("meetingId");

        String invitation = "Join my meeting Design review, ID " + meetId;
        sdk.chooseUserSendMsg(invitation);                                                 // the page's invite button
        im.xinda.youdu.ui.activities.DeptActivity chooser = chooseSales();
        chooser.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        // The chooser's result as confirming it set it, passed on to the page below.
        android.content.Intent chosen = org.robolectric.Shadows.shadowOf(chooser).getResultIntent();
        run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        // No React Native host delivers activity results here, so this hands them to the module
        // directly.
        toReactModules(sdk, page, im.xinda.youdu.ui.activities.FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER, android.app.Activity.RESULT_OK, chosen);
        AppRun.Client grace = run.client("grace", "grace-pw");
        String graceChat = grace.openSingle(10001);
        run.await("the invitation in grace's chat", () -> grace.texts(graceChat, 1).contains(invitation));
        // the chooser left by Back hands its unconfirmed picks back: no invitation goes out
        sdk.chooseUserSendMsg(invitation + " again");
        im.xinda.youdu.ui.activities.DeptActivity left = chooseSales();
        left.finish();
        run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        // Whatever result the abandoned chooser set is passed on unchanged. The page must send
        // nothing.
        toReactModules(sdk, page, im.xinda.youdu.ui.activities.FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER,
                org.robolectric.Shadows.shadowOf(left).getResultCode(), org.robolectric.Shadows.shadowOf(left).getResultIntent());
        // Leaves time for a stray invitation to arrive before asserting that none did.
        run.run(2000);
        org.junit.Assert.assertFalse(grace.texts(graceChat, 1).contains(invitation + " again"));

        Answer joined = new Answer();
        sdk.joinMeeting("{\"meetingId\":\"870112\"}", joined);                        // join by id
        run.await("joined", () -> joined.args != null);
        assertEquals(true, joined.args[0]);
        AppRun.Client bob = run.client("bob", "bob-pw");
        // The joiner list must now contain alice's id.
        assertTrue(bob.post("/api/felo-minutes/public/meet/joinerList", JSON.parseObject("{\"meetId\":\"870112\"}"))
                .getJSONArray("result").toJSONString().contains("\"joinerId\":\"10001\""));
        page.finish();
        run.waitFor(MainActivity.class);
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.workbench)));     // the workbench's Meet app
        run.await("the apps", () -> AppRun.viewWithText(root, "Meet") != null);
        AppRun.click(AppRun.viewWithText(root, "Meet"));
        android.app.Activity meet = run.waitFor(im.xinda.youdu.ui.activities.MeetingActivity.class);
        // This list shows both meetings, including bob's that the meeting tab left out.
        run.await("the list with them", () -> AppRun.viewWithText(meet.getWindow().getDecorView(), "Design review") != null
                && AppRun.viewWithText(meet.getWindow().getDecorView(), "Weekly sync") != null);
    }

    @Test
    public void j72_aMeetingThatIsNotGoingOnCannotBeJoined() throws Exception {
        // J72, the mistake: a meeting id the meeting server doesn't know is refused to the page
        meetingServerHere();
        MainActivity main = run.login("erin", "erin-pw");
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), main.getString(R.string.meeting)));
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), main.getString(R.string.meeting_join)));
        im.xinda.youdu.ui.activities.FeloReactActivity page = run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        Answer joined = new Answer();
        meetingPage(page).joinMeeting("{\"meetingId\":\"123456\"}", joined);
        run.await("the answer", () -> joined.args != null);
        // False tells the page the join was refused.
        assertEquals(false, joined.args[0]);
    }


    @Test
    public void j73_minutesOpenAndTheRecogniserGetsItsTokenUpToTheSpeechEngine() throws Exception {
        // J73 minutes and transcription: a finished meeting's minutes page, the Minutes page; the speech token; MS engine not here
        meetingServerHere();
        MainActivity main = run.login("frank", "frank-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting)));
        run.await("my meetings", () -> AppRun.viewWithText(root, "Q2 review") != null);
        AppRun.click(AppRun.viewWithText(root, "Q2 review"));                             // finished: its minutes
        im.xinda.youdu.ui.activities.WebActivity minutes = run.waitFor(im.xinda.youdu.ui.activities.WebActivity.class);
        run.await("the minutes page", () -> WorkbenchTest.loaded(minutes) != null);
        String page = WorkbenchTest.loaded(minutes);
        // The minutes page is on the meeting server and carries the user's identify token.
        assertTrue(page, page.startsWith(im.xinda.youdu.sdk.model.YDURL.MEETING_SERVER + "mobile/m-870101?") && page.contains("token=identify-"));
        minutes.finish();
        run.waitFor(MainActivity.class);
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting_minutes)));
        im.xinda.youdu.ui.activities.FeloReactActivity minutesPage = run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        assertTrue(minutesPage.getIntent().getStringExtra("eventData").contains("Minutes"));
        minutesPage.finish();
        run.waitFor(MainActivity.class);

        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.meeting_join)));
        im.xinda.youdu.ui.activities.FeloReactActivity meeting = run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);
        meetingServerHere();
        im.xinda.youdu.ui.react.FeloSDK sdk = meetingPage(meeting);
        Answer joined = new Answer();
        sdk.joinMeeting("{\"meetingId\":\"870112\"}", joined);
        run.await("joined", () -> joined.args != null);
        // Needs the meeting joined first; the await above ensures it.
        sdk.startRecognize("870112");                                                     // the meeting page's transcription
        run.run(1000);
        // The token comes back even though no recogniser runs.
        assertTrue(im.xinda.youdu.sdk.impl.YDApiClient.INSTANCE.getModelManager().getOtherModel()
                .getRecognitionSDKToken().startsWith("ms-speech-"));                       // the stand-in's thirdIssueToken
        // the recogniser itself is Microsoft's native engine: no transcript is opened at the meeting server
        assertTrue(!run.client("bob", "bob-pw").post("/api/felo-minutes/public/meet/meetSelfDetailQuery",
                JSON.parseObject("{\"meetId\":\"870112\"}")).getJSONObject("result").containsKey("transcript"));
    }

    @Test
    public void j74_aConferenceReminderOpensItsPageWhichClosesWhenNotJoined() throws Exception {
        // J74 conference reminder: event 16 from the stand-in -> OpenViduModel -> YouduApp's reminder -> its WebActivity
        meetingServerHere();
        MainActivity main = run.login("dave", "dave-pw");
        AppRun.Client grace = run.client("grace", "grace-pw");
        grace.send(grace.openSingle(10004), "The sales weekly starts now");
        run.await("grace's message", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Grace Wu") != null);
        // The reminder page must close by itself once the stay is over.
        String url = grace.post("/v3/api/ydrtc/conference.start", JSON.parseObject(
                "{\"title\":\"Sales weekly\",\"members\":[10004,10005,10007],\"stayDuration\":8}")).getString("url");
        im.xinda.youdu.ui.activities.WebActivity reminder = run.waitFor(im.xinda.youdu.ui.activities.WebActivity.class);
        // Checks that this WebActivity is the conference reminder and not an ordinary web page.
        assertTrue(reminder.isYDRtcPage());
        run.await("the conference page", () -> WorkbenchTest.loaded(reminder) != null);
        assertTrue(WorkbenchTest.loaded(reminder), WorkbenchTest.loaded(reminder).startsWith(url));
        run.await("the reminder closed after its stay", () -> reminder.isFinishing() || reminder.isDestroyed());
    }
}
