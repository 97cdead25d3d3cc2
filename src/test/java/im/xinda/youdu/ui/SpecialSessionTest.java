/*
 * Opens the app's special sessions by tapping rows and checks each against the test server through
 * AppRun clients: system notices and muting, a broadcast and an answer to its sender, an
 * enterprise app session with buttons, article and details, the file transfer assistant, the help
 * desk reached from a page's bridge, the vote and group talkie entries of the chat's more panel,
 * and a message's Create task menu item. Each test logs in one account on a fresh harness.
 * sessions finds the session list, choice waits for a dialog entry, switchOf finds a row's switch,
 * and appTexts decodes an app session's messages.
 */
package im.xinda.youdu.ui;

import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.ui.activities.ApplicationDetailsActivity;
import im.xinda.youdu.ui.activities.BroadcastMsgActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.PopupReactTransistActivity;
import im.xinda.youdu.ui.activities.SilentActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.activities.SystemMsgActivity;
import im.xinda.youdu.ui.activities.WebActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SpecialSessionTest {
    /**
     * A new harness for each test instance, stopped after each test by stop().
     */
    private final AppRun run = new AppRun();

    /**
     * Runs after every test, so no app or server stays running into the next test.
     */
    @After
    public void stop() {
        run.stop();
    }

    /** the session list (the first tab) of the main screen */
    private static View sessions(MainActivity main) {
        // Looks through the main screen's attached fragments for the session list and returns its
        // view.
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof im.xinda.youdu.ui.fragment.SessionFragment) {
                return fragment.getView();
            }
        }
        // Fails the test if no SessionFragment is attached, rather than returning null to the
        // caller.
        throw new AssertionError("no session list");
    }

    /** a choice of the dialog showing, once it is laid out */
    private View choice(String text) {
        // Waits until a dialog shows the text, then looks it up again, since the value inside the
        // lambda cannot be returned.
        run.await("the choice " + text, () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), text) != null);
        return AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), text);
    }

    /** the on/off switch of a settings row, by the row's label */
    private static View switchOf(View label) {
        // Climbs from the label toward the root until a view holds a switch, so the first switch
        // found belongs to that row; the label must sit inside such a row.
        View row = label;
        while (AppRun.views(row, R.id.list_group_item_switch_imagebutton).isEmpty()) {
            row = (View) row.getParent();
        }
        return AppRun.views(row, R.id.list_group_item_switch_imagebutton).get(0);
    }

    @Test
    public void j44ASystemNoticeIsReadAndItsSessionMuted() throws Exception {
        // J44: the system notices listed, one shown, the session muted from its settings
        MainActivity main = run.login("alice", "alice-pw");
        // The system notices are one row of the session list, opened by its text.
        AppRun.click(run.awaitRow(sessions(main), "System msg"));
        SystemAndBroadcastActivity notices = run.waitFor(SystemAndBroadcastActivity.class);
        View noticesRoot = notices.getWindow().getDecorView();
        AppRun.click(run.awaitRow(noticesRoot, "Server maintenance tonight"));
        SystemMsgActivity notice = run.waitFor(SystemMsgActivity.class);
        // The notice's full text is checked on its own screen.
        assertNotNull(AppRun.viewWithText(notice.getWindow().getDecorView(), "The server restarts at 23:00 for about ten minutes."));
        notice.finish();
        // Once the notice is closed, the options item is sent to the notices list screen that is
        // on top again.
        run.waitFor(SystemAndBroadcastActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        AppRun.tapRow(choice("Setting"));
        SilentActivity silent = run.waitFor(SilentActivity.class);
        // The switch of the Silent mode row is toggled, which is expected to mute the system
        // session.
        AppRun.click(switchOf(run.awaitRow(silent.getWindow().getDecorView(), "Silent mode")));
        AppRun.Client phone = run.client("alice", "alice-pw");
        // The server's push mode list then holds the session id "system".
        run.await("the muted session at the stand-in", () ->
                phone.post("/v3/api/jgpush/pushmode/get.android", new JSONObject()).getJSONArray("ssnList").contains("system"));
    }

    @Test
    public void j44ABroadcastIsReadAndItsSenderAnswered() throws Exception {
        // J44: the broadcasts listed, one shown with its sender and receivers, the sender answered in a chat
        MainActivity main = run.login("bob", "bob-pw");
        // Broadcasts are one row of the session list, opened like the notices.
        AppRun.click(run.awaitRow(sessions(main), "Broadcast msg"));
        View broadcastsRoot = run.waitFor(SystemAndBroadcastActivity.class).getWindow().getDecorView();
        AppRun.click(run.awaitRow(broadcastsRoot, "Office move on Friday"));
        BroadcastMsgActivity broadcast = run.waitFor(BroadcastMsgActivity.class);
        View broadcastRoot = broadcast.getWindow().getDecorView();
        assertNotNull(AppRun.viewWithText(broadcastRoot, "Engineering moves to the third floor on Friday; pack your desks on Thursday."));
        // The broadcast's button opens a single chat with the sender, whose name the chat shows.
        AppRun.click(broadcast.findViewById(R.id.broadcast_msg_button));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        assertNotNull(AppRun.viewWithText(chat.getWindow().getDecorView(), "Frank Sun"));
        AppRun.type(chat.findViewById(R.id.chat_edittext), "Which room is ours?");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        AppRun.Client frank = run.client("frank", "frank-pw");
        // The answer must reach the sender's single session with 10002.
        run.await("the answer at the sender", () -> frank.texts(frank.openSingle(10002), 1).contains("Which room is ours?"));
    }

    @Test
    public void j45AnAppSessionWithItsMessagesArticlesButtonsAndDetails() throws Exception {
        // J45: an enterprise app's session, opened from its tile on the workbench: its messages and article, its button bar answered by the app, its details (mute, pin, clear)
        MainActivity main = run.login("alice", "alice-pw");
        // The workbench tab is found by its string resource, so its label follows the app's own
        // resources.
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), main.getString(R.string.workbench)));
        // The workbench's view is taken from the WorkFragment, so the tile lookup does not match
        // texts from other tabs.
        View workbench = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof im.xinda.youdu.ui.fragment.WorkFragment).findFirst().get().getView();
        AppRun.click(run.awaitRow(workbench, "HR Desk"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the app's message", () -> AppRun.viewWithText(chatRoot, "Welcome to HR Desk") != null);
        // Tapping a button of the app's bar makes the server answer in the chat.
        AppRun.click(run.awaitRow(chatRoot, "Pay slip"));
        run.await("the app's answer", () -> AppRun.viewWithText(chatRoot, "Your pay slip for this month is ready: net pay 8,400.00") != null);
        // More opens a popup sub-menu, taken as the latest popup window once it has had 100 ms to
        // show.
        AppRun.click(AppRun.viewWithText(chatRoot, "More"));
        run.run(100);
        View subMenu = shadowOf(run.app).getLatestPopupWindow().getContentView();
        AppRun.click(AppRun.viewWithText(subMenu, "Leave balance"));
        run.await("the app's answer to the sub-menu", () -> AppRun.viewWithText(chatRoot, "You have 9 days of annual leave left") != null);
        AppRun.Client phone = run.client("alice", "alice-pw");
        // The range 1 to 10 is requested, and exactly 4 messages must be in the session after the
        // two answered buttons.
        assertTrue(phone.post("/v3/api/jgmsg/client.message.list", JSON.parseObject(
                "{\"req\":{\"sessionId\":\"hrDesk-10001\",\"from\":1,\"to\":10}}")).getJSONArray("msgList").size() == 4);

        AppRun.click(run.awaitRow(chatRoot, "Holiday schedule"));
        WebActivity article = run.waitFor(WebActivity.class);
        // The article page URL must carry the session id, the article id and a token, all on this
        // run's server port.
        run.await("the article from the stand-in", () -> String.valueOf(shadowOf(AppRun.webView(article.getWindow().getDecorView()))
                .getLastLoadedUrl()).startsWith("http://127.0.0.1:" + run.server.port()
                + "/v3/api/jgapp/get.mpnews.article?sessionId=hrDesk-10001&articleId=holidays&token="));
        article.finish();

        // Closing the article leaves the chat on top, whose options item opens the app's details.
        run.waitFor(ChatActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ApplicationDetailsActivity details = run.waitFor(ApplicationDetailsActivity.class);
        View detailsRoot = details.getWindow().getDecorView();
        // Mute and pin are toggled in turn; each is checked below against a different server
        // record.
        AppRun.click(switchOf(run.awaitRow(detailsRoot, "Msg mute")));
        AppRun.click(switchOf(run.awaitRow(detailsRoot, "Sticky app")));
        run.await("the muted app session at the stand-in", () ->
                phone.post("/v3/api/jgpush/pushmode/get.android", new JSONObject()).getJSONArray("ssnList").contains("hrDesk-10001"));
        // An AssertionError from the post counts as not yet, so the wait goes on until the pinned
        // sessions are stored under the config key.
        run.await("the pinned app session at the stand-in", () -> {
            try {
                return phone.post("/v3/api/jginfo/get.common.cfg", JSON.parseObject("{\"key\":\"sticky_session:707070:10001\"}"))
                        .getString("value").contains("hrDesk-10001");
            } catch (AssertionError notYet) {
                return false;
            }
        });
        // Clear offers a choice; the local-only clear is picked, and the details screen confirms
        // it.
        AppRun.click(run.awaitRow(detailsRoot, "Clear msgs"));
        AppRun.tapRow(choice("Clear all msgs in session locally"));
        run.await("the messages cleared on this phone", () ->
                AppRun.viewWithText(detailsRoot, "Msgs in this session has been moved locally") != null);
    }

    @Test
    public void j46TextsToTheFileTransferAssistantReachTheOtherDevice() throws Exception {
        // J46: the file transfer assistant (an app session opened at login): a text from the phone reaches the computer, and back
        MainActivity main = run.login("carol", "carol-pw");
        // The assistant's session is in the list already at login, so it is opened from there.
        AppRun.click(run.awaitRow(sessions(main), "File transfer app name"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        AppRun.type(chat.findViewById(R.id.chat_edittext), "Slides for Monday");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        AppRun.Client computer = run.client("carol", "carol-pw");
        // The text is looked up among the assistant session's decoded messages, which appTexts
        // reads from the server.
        run.await("the text on the computer", () -> appTexts(computer, "sysFileAssistant-10003").contains("Slides for Monday"));
        // The computer's reply is sent as Base64 of a JSON with msgType 15 and text.content, the
        // same shape appTexts decodes.
        computer.post("/v3/api/jgmsg/appsession.send", JSON.parseObject("{\"req\":{\"sessionId\":\"sysFileAssistant-10003\",\"content\":\""
                + java.util.Base64.getEncoder().encodeToString("{\"msgType\":15,\"text\":{\"content\":\"Budget.xlsx is on the drive\"}}".getBytes()) + "\"}}"));
        run.await("the computer's text on the phone", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Budget.xlsx is on the drive") != null);
    }

    @Test
    public void j46TheHelpDeskAnswersAndIsAnswered() throws Exception {
        // J46: the help desk (hidden from the session list) opened by a page's youdu.openSession, as gotoSession hands it to gotoAssistant
        MainActivity main = run.login("alice", "alice-pw");
        // The help desk does not show in the session list, so the HR Desk page leads to it.
        AppRun.click(run.awaitRow(sessions(main), "HR Desk"));
        View hrRoot = run.waitFor(ChatActivity.class).getWindow().getDecorView();
        AppRun.click(run.awaitRow(hrRoot, "More"));
        run.run(100);
        // The Handbook entry of the More popup opens a web page, whose exact URL is awaited.
        AppRun.click(AppRun.viewWithText(shadowOf(run.app).getLatestPopupWindow().getContentView(), "Handbook"));
        WebActivity handbook = run.waitFor(WebActivity.class);
        run.await("the handbook page", () -> "https://hr.standin.example/handbook?lang=en&devtype=mobile".equals(
                shadowOf(AppRun.webView(handbook.getWindow().getDecorView())).getLastLoadedUrl()));
        // the page's "ask the help desk" link: its JS (X5 is not here) calls the app's youdu bridge
        im.xinda.youdu.ui.web.YDWebImpl page = (im.xinda.youdu.ui.web.YDWebImpl)
                shadowOf(AppRun.webView(handbook.getWindow().getDecorView())).getJavascriptInterface("youdu");
        // The page's bridge is called as the page's link would, with the desk's session id.
        page.openSession("{\"sessionId\":\"assistant-10000\"}");
        ChatActivity desk = run.waitFor(ChatActivity.class);
        View deskRoot = desk.getWindow().getDecorView();
        run.await("the desk's answer", () -> AppRun.viewWithText(deskRoot, "Hello Alice, the desktop client 2.7 fixes the login issue you reported") != null);
        // a blank question is not sent (the chat checks the input)
        AppRun.type(desk.findViewById(R.id.chat_edittext), "   ");
        // A blank question must not be sent; the server count below proves it.
        AppRun.click(desk.findViewById(R.id.chat_send_button));
        AppRun.type(desk.findViewById(R.id.chat_edittext), "Thanks, it works now");
        AppRun.click(desk.findViewById(R.id.chat_send_button));
        AppRun.Client computer = run.client("alice", "alice-pw");
        // The desk's session is keyed by the Base64 of a fixed string, passed as sessId.
        String sessId = java.util.Base64.getEncoder().encodeToString("707070-alice".getBytes());
        // Messages from 4 on, up to 5 of them, are asked for, which is where the questions asked
        // on this phone are expected.
        JSONObject list = JSON.parseObject("{\"req\":{\"sessId\":\"" + sessId + "\",\"from\":4,\"count\":5}}");
        run.await("the question at the desk", () -> !computer.post("/v3/api/jghelper/message.list", list).getJSONArray("rsp").isEmpty());
        com.alibaba.fastjson.JSONArray asked = computer.post("/v3/api/jghelper/message.list", list).getJSONArray("rsp");
        // One message only: the blank one was dropped and the real question arrived.
        assertEquals("the blank question was not sent", 1, asked.size());
        // textOf reads the text out of the stored content for comparison.
        assertEquals("Thanks, it works now", AppRun.Client.textOf(asked.getJSONObject(0).getString("content")));
    }

    @Test
    public void j49AVoteOpensTheVoteAppOfTheStandIn() throws Exception {
        // J49: the chat's "more" panel, Vote: the vote app's entrance from the stand-in's chat extensions, opened for this chat
        MainActivity main = run.login("heidi", "heidi-pw");
        AppRun.click(run.awaitRow(sessions(main), "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // The more panel is awaited until visible before its grid is searched for the Vote entry.
        AppRun.click(chat.findViewById(R.id.chat_more_button));
        run.await("the more panel", () -> chat.findViewById(R.id.chat_more_grid).getVisibility() == View.VISIBLE);
        View vote = AppRun.viewWithText(chat.findViewById(R.id.chat_more_grid), "Vote");
        // The tap goes to the item's image, a sibling of the label under the same parent.
        AppRun.click(((View) vote.getParent()).findViewById(R.id.more_item_img));
        WebActivity votes = run.waitFor(WebActivity.class);
        // The regex asks for a non-empty token without an ampersand, the chat's session id and the
        // language, then allows anything after.
        run.await("the vote app", () -> String.valueOf(shadowOf(AppRun.webView(votes.getWindow().getDecorView())).getLastLoadedUrl())
                .matches("http://127\\.0\\.0\\.1/vote/index\\.html\\?client=mobile&token=[^&]+&sessId=mobile-team&lang=en.*"));
    }

    @Test
    public void j50AMessageGoesToTheTaskAppOfTheChatMenu() throws Exception {
        // J50: a message's menu item "Create task" (the enterprise's chat menu): forwardMenu opens the menu's app with its parameters and hands it the message; a file message goes with its name and its file
        MainActivity main = run.login("bob", "bob-pw");
        AppRun.click(run.awaitRow(sessions(main), "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the message", () -> AppRun.viewWithText(chatRoot, "I will start on it this afternoon") != null);
        // the chat menu is fetched last after login: a message's menu built before it has arrived has no "Create task"
        run.await("the chat menu", () -> im.xinda.youdu.sdk.impl.YDApiClient.INSTANCE.getModelManager().getDataManager()
                .getSettingDataManager().getChatMenuItemsConfig() != null);
        // The long click opens the message's menu, which has Create task only once the chat menu
        // has arrived.
        AppRun.viewWithText(chatRoot, "I will start on it this afternoon").performLongClick();
        run.await("the message's menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Create task") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Create task"));
        WebActivity task = run.waitFor(WebActivity.class);
        // The expected params are the Base64 of the menu's JSON, as the URL carries them.
        String params = java.util.Base64.getEncoder().encodeToString("{\"menu_id\":\"task\"}".getBytes());
        run.await("the task app with the menu's parameters", () -> String.valueOf(shadowOf(AppRun.webView(task.getWindow().getDecorView())).getLastLoadedUrl())
                .startsWith("http://127.0.0.1:" + run.server.port() + "/chatmenu/?params=" + params + "&token="));
        AppRun.Client taskPage = run.client("bob", "bob-pw");
        // The server's export list must hold the message text, showing the app handed it to the
        // task page.
        run.await("the message handed to the task app", () -> taskPage.post("/v3/api/jgapp/export/list", new JSONObject())
                .getJSONArray("messages").toJSONString().contains("I will start on it this afternoon"));

        // Closing the task page returns to the chat for the file message.
        task.finish();
        run.waitFor(ChatActivity.class);
        AppRun.Client carol = run.client("carol", "carol-pw");
        String fileId = AppRun.upload(carol, "file", "test-plan.txt", "Test plan for build 2.6".getBytes());
        // A file message with msgType 3 points at the uploaded file; 23 is the byte length of the
        // uploaded text.
        AppRun.send(carol, "mobile-team", JSONObject.parseObject("{\"msgType\":3,\"id\":\"" + fileId + "\",\"name\":\"test-plan.txt\",\"size\":23}"));
        AppRun.longClick(run.awaitRow(chatRoot, "test-plan.txt"));
        run.await("the file message's menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Create task") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Create task"));
        run.waitFor(WebActivity.class);
        // The last handed entry must name the file and carry a file value, showing it was
        // downloaded before being handed over.
        run.await("the file message handed to the task app, downloaded first", () -> {
            com.alibaba.fastjson.JSONArray handed = taskPage.post("/v3/api/jgapp/export/list", new JSONObject()).getJSONArray("messages");
            JSONObject file = handed.getJSONObject(handed.size() - 1);
            return "test-plan.txt".equals(file.getString("text")) && file.getString("file") != null;
        });
    }

    @Test
    public void j48TheGroupTalkieOfAChatOpensItsPage() throws Exception {
        // J48: the chat's "more" panel, Group talkie: the talkie page (React Native, not here) opens for this chat over the app
        MainActivity main = run.login("heidi", "heidi-pw");
        AppRun.click(run.awaitRow(sessions(main), "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        AppRun.click(chat.findViewById(R.id.chat_more_button));
        run.await("the more panel", () -> chat.findViewById(R.id.chat_more_grid).getVisibility() == View.VISIBLE);
        View talkie = AppRun.viewWithText(chat.findViewById(R.id.chat_more_grid), "Group talkie");
        AppRun.click(((View) talkie.getParent()).findViewById(R.id.more_item_img));
        PopupReactTransistActivity page = run.waitFor(PopupReactTransistActivity.class);
        // getIntExtra falls back to 0, so 1 shows the intent set bundleType.
        assertEquals(1, page.getIntent().getIntExtra("bundleType", 0));
        // The talkie model's current session must be this chat's id, "mobile-team".
        run.await("the talkie of this chat", () -> "mobile-team".equals(YDGroupTalkieModel.currentTalkieSessionId));
    }

    /** the texts of an app session's messages (app texts keep theirs in {"text":{"content":...}}) */
    private static java.util.List<String> appTexts(AppRun.Client client, String sessionId) throws Exception {
        // Each message's content is Base64 of a JSON object, decoded and parsed one by one.
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Object m : client.post("/v3/api/jgmsg/client.message.list", JSON.parseObject("{\"req\":{\"sessionId\":\""
                + sessionId + "\",\"from\":1,\"to\":100}}")).getJSONArray("msgList")) {
            JSONObject content = JSON.parseObject(new String(java.util.Base64.getDecoder().decode(((JSONObject) m).getString("content"))));
            // Messages without a text object add an empty string, so the list keeps one entry per
            // message in server order.
            texts.add(content.get("text") instanceof JSONObject ? content.getJSONObject("text").getString("content") : "");
        }
        return texts;
    }
}
