/*
 * Drives one long scenario through the app under Robolectric: alice logs in, creates a channel
 * through the React Native module and picks a subscriber, renames it, sets its avatar from a faked
 * camera result, and reads its share link. She then opens carol's channel from a link in a chat,
 * joins it, comments on its post and leaves it. UI steps use AppRun helpers, and each result is
 * checked through AppRun.Client calls to run.server, mostly by way of session(). The app answers
 * asynchronously, so almost every step waits with waitFor, await or awaitRow before reading the
 * screen.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.activities.ChannelDetailActivity;
import im.xinda.youdu.ui.activities.ChannelShareActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Channels, which go to the Felo (V4) api address: one test, because the app reads the api address for its
 * JWT requests once per process, and the address must be this run's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialChannelTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppRun, and
     * stop() ends it after the test.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    private static View root(android.app.Activity activity) {
        // The decor view is the window's root, so text searches below it cover the whole screen,
        // action bar included.
        return activity.getWindow().getDecorView();
    }

    /** back, screen after screen, to the main screen */
    private void backToMain() {
        // Requires a MainActivity under the other screens; run.run(100) lets each finish take
        // effect before top() is read again.
        while (!(run.top() instanceof MainActivity)) {
            run.top().finish();
            run.run(100);
        }
    }

    /** the session as a member's device gets it from the stand-in */
    private static JSONObject session(AppRun.Client client, String sessionId) throws Exception {
        // For the id "design-reviews" the body is {"req":{"sessionIds":["design-reviews"]}}; only
        // the first entry of sessList is read, and its commSession holds the member list and
        // title.
        return client.post("/v3/api/jgmsg/client.session.info.list", JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"" + sessionId + "\"]}}"))
                .getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession");
    }

    @Test
    public void j47_aChannelIsCreatedRenamedSharedAnotherJoinedCommentedAndLeft() throws Exception {
        // J47: create (the channel page's FeloSDK.createChannel, subscribers picked), rename (a blank name refused), avatar, share link; join another's channel from its link, comment on a post, leave it
        String here = "http://127.0.0.1:" + run.server.port();
        // the addresses the welcome page sets (FeloSDK.setFeloServerAddress -> LoginModel.setServerAddress)
        YDLoginModel.getInstance().setServerAddress(here, here, here, here, here);
        // The login comes after setServerAddress, so the login and every later request go to
        // run.server's port.
        MainActivity main = run.login("alice", "alice-pw");
        // The menu handler is called directly with a fake item; the 300 ms run lets the popup
        // show, and its entry is then found by searching all windows.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Create channel"));
        FeloReactActivity page = run.waitFor(FeloReactActivity.class);
        // the channel page's JS (React Native, not here) calls FeloSDK as the page would
        com.facebook.react.bridge.ReactApplicationContext context = new com.facebook.react.bridge.ReactApplicationContext(page);
        // Resuming the host makes page the context's current activity; get(0) is cast to FeloSDK,
        // so the package must list that module first.
        context.onHostResume(page);
        ((im.xinda.youdu.ui.react.FeloSDK) new im.xinda.youdu.ui.react.MyAppPackage().createNativeModules(context).get(0))
                .createChannel("{\"title\":\"Release notes\",\"description\":\"What ships when\",\"mode\":0}");
        // the new channel's subscribers picked
        SessionCreatorActivity picker = run.waitFor(SessionCreatorActivity.class);
        // The org tree loads asynchronously, and the department's people only appear after Sales
        // is opened.
        run.await("the org tree", () -> AppRun.viewWithText(root(picker), "Sales") != null);
        AppRun.click(AppRun.viewWithText(root(picker), "Sales"));
        run.await("the department's people", () -> AppRun.viewWithText(root(picker), "Dave Zhao") != null);
        AppRun.click(AppRun.viewWithText(root(picker), "Dave Zhao"));
        AppRun.click(picker.findViewById(R.id.session_creator_button));
        run.await("the picker closed", () -> picker.isFinishing() || picker.isDestroyed());
        // Finishing the page puts MainActivity back on top, where the new channel's row is
        // awaited.
        page.finish();
        View list = root(run.waitFor(MainActivity.class));
        AppRun.click(run.awaitRow(list, "Release notes"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity detail = run.waitFor(ChatDetailActivity.class);
        View d = root(detail);
        AppRun.click(run.awaitRow(d, "Channel name"));
        Dialog rename = AppRun.dialog();
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        // The error text is searched for in the detail screen's views, not in the dialog's.
        assertNotNull("a blank name is refused", AppRun.viewWithText(d, "Channel name cannot be blank"));
        // The row is already on screen, so it is clicked directly without awaiting it again.
        AppRun.click(AppRun.viewWithText(d, "Channel name"));
        rename = AppRun.dialog();
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "Release notes 2.7");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        AppRun.Client phone = run.client("alice", "alice-pw");
        String channelId = detail.getIntent().getStringExtra("sessionId");
        // Checked without waiting, so the subscriber pick must already be stored at the server by
        // this point.
        assertTrue(session(phone, channelId).getJSONArray("member").contains(10004));
        run.await("the new name at the stand-in", () -> "Release notes 2.7".equals(session(phone, channelId).getString("title")));
        // A one-element array lets the lambda write the title it is given; each await pass asks
        // again, so a callback that fires late is seen on a later pass.
        String[] kept = {null};
        run.await("the new name in the channel info the app keeps", () -> {
            im.xinda.youdu.sdk.impl.YDApiClient.INSTANCE.getModelManager().getChannelModel()
                    .getChannelInfoFromLocalOrServer(channelId, info -> kept[0] = info.getTitle());
            return "Release notes 2.7".equals(kept[0]);
        });
        // its avatar from the camera
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage, where the app keeps its files
        // Tapping the row opens a popup of choices, and the 300 ms run lets it show before "Take
        // pic" is looked for.
        AppRun.click(run.awaitRow(d, "Head"));
        run.run(300);
        AppRun.tapRow(AppRun.viewWithTextInWindows("Take pic"));
        // run.outside holds the intents the app sends outside itself; the camera's is the last
        // one.
        run.await("the camera", () -> !run.outside.isEmpty());
        // The app reads the picture from this file, so a 40 by 30 blue PNG is written there before
        // the camera's result is given.
        java.io.File photo = new java.io.File(im.xinda.youdu.sdk.lib.utils.FileUtils.SYSTEM_ALBUM_PATH, ChatActivity.cameraName);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent, so the app has only the file written above to go on.
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, null);
        // The fileId stays empty until the upload has reached the server.
        run.await("the avatar at the stand-in", () -> !phone.post("/v3/api/jgfile/get.session.avatar",
                JSONObject.parseObject("{\"sessionId\":\"" + channelId + "\"}")).getString("fileId").isEmpty());
        AppRun.click(run.awaitRow(d, "Share channel"));
        ChannelShareActivity share = run.waitFor(ChannelShareActivity.class);
        // The same share call from alice's client gives the link the share screen is expected to
        // show.
        String link = phone.post("/v4/channel/share", JSONObject.parseObject("{\"sessionId\":\"" + channelId + "\"}")).getJSONObject("data").getString("link");
        run.await("the share link", () -> link.equals(((EditText) share.findViewById(R.id.editLink)).getText().toString()));

        // carol sends alice the link of her channel; alice opens it, subscribes, comments on its post and leaves it
        AppRun.Client carol = run.client("carol", "carol-pw");
        String carolsLink = carol.post("/v4/channel/share", JSONObject.parseObject("{\"sessionId\":\"design-reviews\"}")).getJSONObject("data").getString("link");
        carol.send(carol.openSingle(10001), carolsLink);
        backToMain();
        // The chat's row shows the link as its last message, so that text finds the row.
        AppRun.click(run.awaitRow(root(main), carolsLink));
        ChatActivity single = run.waitFor(ChatActivity.class);
        run.await("the link", () -> AppRun.viewWithText(root(single), carolsLink) != null);
        android.widget.TextView text = AppRun.viewWithText(root(single), carolsLink);
        ((android.text.Spanned) text.getText()).getSpans(0, text.getText().length(), im.xinda.youdu.sdk.utils.TouchableSpan.class)[0].onClick(text);
        ChannelDetailActivity join = run.waitFor(ChannelDetailActivity.class);
        // Both the title and the description must have loaded before the join button is pressed.
        run.await("the channel", () -> AppRun.viewWithText(root(join), "Design reviews") != null
                && AppRun.viewWithText(root(join), "Screens to review, one post each") != null);
        AppRun.click(join.findViewById(R.id.btnJoin));
        ChatActivity channel = run.waitFor(ChatActivity.class);
        assertTrue(session(carol, "design-reviews").getJSONArray("member").contains(10001));
        View c = root(channel);
        run.await("the post and its comments", () -> AppRun.viewWithText(c, "The new login screen: comments by Friday") != null
                && AppRun.viewWithText(c, "Leave a comment") != null);
        run.run(1000); // the chat guards against a second chat opened within a second of it
        AppRun.click(AppRun.viewWithText(c, "Leave a comment"));
        // Comments open a second ChatActivity, so the wait is for a ChatActivity on top that is
        // not the channel.
        run.await("the comments", () -> run.top() instanceof ChatActivity && run.top() != channel);
        ChatActivity comments = (ChatActivity) run.top();
        AppRun.type(comments.findViewById(R.id.chat_edittext), "Looks good, one nit on the logo");
        AppRun.click(comments.findViewById(R.id.chat_send_button));
        // The comment thread has its own session id, and carol's texts for that id are checked for
        // the comment.
        String commentId = comments.getIntent().getStringExtra("sessionId");
        run.await("the comment at carol's", () -> carol.texts(commentId, 1).contains("Looks good, one nit on the logo"));
        // The comment screen is closed before the channel's detail screen is opened.
        comments.finish();

        channel.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        View left = root(run.waitFor(ChatDetailActivity.class));
        AppRun.click(run.awaitRow(left, "Leave channel"));
        // Leaving asks for confirmation in a dialog.
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        run.await("alice gone from the channel", () -> !session(carol, "design-reviews").getJSONArray("member").contains(10001));
        // After alice leaves, the channel's title at the server is unchanged.
        assertEquals("Design reviews", session(carol, "design-reviews").getString("title"));
    }
}
