/*
 * Robolectric tests of group chats and conversation settings: membership, admins and speaking
 * rights, announcements, starting chats, pinning, muting and removing, chat backgrounds, in-chat
 * search and the group file space. Each test logs in through AppRun, opens screens by clicking
 * views or by passing RoboMenuItems straight to onOptionsItemSelected, and waits with run.await
 * for the UI to react. It then checks the result as another account's AppRun.Client reads it from
 * the server. Shared helpers find a session in the list, walk up to a list row, unwind the
 * activity stack, and read sessions, members and common config values through such a client. The
 * tall screen qualifier lays out every list row, so views are found by text without scrolling.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.AnnouncementModifyActivity;
import im.xinda.youdu.ui.activities.BackgroundActivity;
import im.xinda.youdu.ui.activities.DefaultBackgroundActivity;
import im.xinda.youdu.ui.activities.SinglePhotoActivity;
import im.xinda.youdu.ui.activities.BroadcastMsgActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.SessionManageActivity;
import im.xinda.youdu.ui.activities.SessionSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.SpeechSettingActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.activities.ChatFileActivity;
import im.xinda.youdu.ui.web.YDWebImpl;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SessionMemberSelectorActivity;
import im.xinda.youdu.ui.activities.SessionCalendarActivity;
import im.xinda.youdu.ui.activities.SessionFilesActivity;
import im.xinda.youdu.ui.activities.SessionSearchActivity;
import im.xinda.youdu.ui.activities.UserMessageActivity;
import im.xinda.youdu.ui.lib.library.calendarview.MaterialCalendarView;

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
    /**
     * A fresh app run for each test instance, stopped by stop after the test.
     */
    private final AppRun run = new AppRun();

    {
        // Runs after the run field's initializer, because instance initializers follow the source
        // order of fields.
        AppRun.mountStorage();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** the title of a chat in the session list (the other tabs show names too), or null */
    private static View inList(MainActivity main, String title) {
        // Matches only views with the session_name id, so names shown on other tabs are ignored;
        // contentEquals also compares styled CharSequence text.
        for (android.widget.TextView name : AppRun.<android.widget.TextView>views(root(main), R.id.session_name)) {
            if (title.contentEquals(name.getText())) {
                return name;
            }
        }
        return null;
    }

    /** the session list's chat, then its details from the chat's "more" menu item */
    private ChatDetailActivity openDetails(MainActivity main, String title) {
        // Waits for the title, clicks it to open the chat, then asks that chat for its details.
        run.await("the session list", () -> inList(main, title) != null);
        AppRun.click(inList(main, title));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // The menu item goes straight to the activity, so the menu need not be inflated or shown.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        return run.waitFor(ChatDetailActivity.class);
    }

    /** back, screen after screen, to the screen cls */
    private void backTo(Class<? extends android.app.Activity> cls) {
        // Finishes the top activity until one of cls is on top; each step runs the looper for
        // 100ms so the finished screen leaves and the next one becomes top.
        while (!cls.isInstance(run.top())) {
            run.top().finish();
            run.run(100);
        }
    }

    /** the session as another member's device gets it from the stand-in */
    private static JSONObject session(AppRun.Client client, String sessionId) throws Exception {
        // The request body is built by string concatenation; the first sessList entry is the
        // session asked for, and its commSession holds title, members and admins.
        return client.post("/v3/api/jgmsg/client.session.info.list", JSONObject.parseObject("{\"req\":{\"sessionIds\":[\"" + sessionId + "\"]}}"))
                .getJSONArray("sessList").getJSONObject(0).getJSONObject("commSession");
    }

    /** the session's members, in order of their gids */
    private static String members(AppRun.Client client, String sessionId) throws Exception {
        // TreeSet sorts the gids ascending and drops duplicates, giving stable text in the form
        // [a, b, c] that tests compare as a string.
        return new java.util.TreeSet<>(session(client, sessionId).getJSONArray("member").toJavaList(Long.class)).toString();
    }

    /** the id of the session newest at the stand-in for the client */
    private static String newest(AppRun.Client client) throws Exception {
        // Takes the first session of the history snippet from 0 as the newest; tests use it to
        // find a chat they just created.
        return client.post("/v3/api/jgmsg/client.session.history.snippet", JSONObject.parseObject("{\"req\":{\"from\":0}}"))
                .getJSONArray("sessList").getJSONObject(0).getString("sessionId");
    }

    /** a common config value at the stand-in, null while there is none */
    private static String config(AppRun.Client client, String key) throws Exception {
        // client.post reports a missing key with an AssertionError, turned here into null, which
        // String.valueOf renders as "null" inside waits.
        try {
            return client.post("/v3/api/jginfo/get.common.cfg", JSONObject.parseObject("{\"key\":\"" + key + "\",\"version\":0}")).getString("value");
        } catch (AssertionError none) {
            return null;
        }
    }

    private static View root(android.app.Activity activity) {
        // The decor view serves as the root for every text search in these tests.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void j36_theOwnerAddsAndRemovesMembersAndRenamesTheGroup() throws Exception {
        // J36 group details: members added and removed, the group renamed; the other members see it
        ChatDetailActivity detail = openDetails(run.login("dave", "dave-pw"), "Sales desk");
        View d = root(detail);
        // Both existing members must be listed before anything is edited.
        run.await("the members", () -> AppRun.viewWithText(d, "Frank Sun") != null && AppRun.viewWithText(d, "Grace Wu") != null);

        // Add opens the creator with the org tree; opening a department, picking a person and
        // confirming returns to the details.
        AppRun.click(detail.findViewById(R.id.group_member_add_imageview));
        SessionCreatorActivity creator = run.waitFor(SessionCreatorActivity.class);
        run.await("the org tree", () -> AppRun.viewWithText(root(creator), "Engineering") != null);
        AppRun.click(AppRun.viewWithText(root(creator), "Engineering"));
        run.await("the department's people", () -> AppRun.viewWithText(root(creator), "Alice Wang") != null);
        AppRun.click(AppRun.viewWithText(root(creator), "Alice Wang"));
        AppRun.click(creator.findViewById(R.id.session_creator_button));
        run.waitFor(ChatDetailActivity.class);
        // The added member appears in the details without reopening them.
        run.await("alice among the members", () -> AppRun.viewWithText(d, "Alice Wang") != null);

        // Remove opens a picker of current members.
        AppRun.click(detail.findViewById(R.id.group_member_remove_imageview));
        SessionMemberSelectorActivity selector = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members to pick", () -> AppRun.viewWithText(root(selector), "Frank Sun") != null);
        AppRun.click(AppRun.viewWithText(root(selector), "Frank Sun"));
        // The menu item with id 1 goes straight to the picker; afterwards the details screen is on
        // top again.
        selector.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ChatDetailActivity.class);
        run.await("frank gone from the members", () -> AppRun.viewWithText(d, "Frank Sun") == null);

        AppRun.click(AppRun.viewWithText(d, "Group name"));
        Dialog rename = AppRun.dialog();
        // An empty name goes first: confirming it must be refused, with a message shown on the
        // details screen.
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        assertNotNull("a blank name is refused", AppRun.viewWithText(d, "Group name cannot be blank"));
        AppRun.click(AppRun.viewWithText(d, "Group name"));
        rename = AppRun.dialog();
        // A second attempt with a real name is accepted and shown.
        AppRun.type(rename.findViewById(R.id.confirm_edittext), "Sales and support");
        AppRun.click(AppRun.viewWithText(rename.getWindow().getDecorView(), "Determine"));
        run.await("the new name", () -> AppRun.viewWithText(d, "Sales and support") != null);

        AppRun.Client grace = run.client("grace", "grace-pw");
        // Another member's client reads the new title from the server.
        assertEquals("Sales and support", session(grace, "sales-desk").getString("title"));
        // One member added and one removed leave four gids.
        assertEquals("[10001, 10004, 10005, 10007]", members(grace, "sales-desk"));
    }

    @Test
    public void j36_theOwnerSetsAnAdminAndMutesTheGroup() throws Exception {
        // J36 group management: an admin set (RadioListActivity), speaking rights (SpeechSettingActivity)
        ChatDetailActivity detail = openDetails(run.login("bob", "bob-pw"), "Mobile team");
        // Waits until the details have loaded their management row.
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Group management") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Group management"));
        SessionManageActivity manage = run.waitFor(SessionManageActivity.class);
        // Set admin leads to a radio list whose add button opens the member picker.
        AppRun.click(AppRun.viewWithText(root(manage), "Set admin"));
        RadioListActivity admins = run.waitFor(RadioListActivity.class);
        run.await("the admin list", () -> admins.findViewById(R.id.group_member_add_imageview) != null);
        AppRun.click(admins.findViewById(R.id.group_member_add_imageview));
        SessionMemberSelectorActivity selector = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members to pick", () -> AppRun.viewWithText(root(selector), "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(root(selector), "Carol Chen"));
        selector.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(RadioListActivity.class);
        // The picked member appears in the admin list on the device.
        run.await("carol among the admins", () -> AppRun.viewWithText(root(admins), "Carol Chen") != null);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        // The server holds only the chosen admin's gid.
        assertEquals("[10003]", session(heidi, "mobile-team").getJSONArray("adminList").toJSONString());

        // Closing the admin list returns to the management screen.
        admins.finish();
        run.waitFor(SessionManageActivity.class);
        AppRun.click(AppRun.viewWithText(root(manage), "Msg mute"));
        SpeechSettingActivity speech = run.waitFor(SpeechSettingActivity.class);
        // Gives the speech screen half a second to load before its switch is pressed.
        run.run(500);
        AppRun.click(speech.findViewById(R.id.list_group_item_switch_imagebutton));
        // The mute is stored as a common config value keyed by mute: and the session id; it is
        // polled because it is saved asynchronously.
        run.await("the group muted at the stand-in", () -> String.valueOf(config(heidi, "mute:mobile-team")).contains("\"mute\":true"));
        // the owner still posts in the muted group
        backTo(ChatActivity.class);
        ChatActivity chat = (ChatActivity) run.top();
        android.widget.EditText input = chat.findViewById(R.id.chat_edittext);
        AppRun.type(input, "Quiet please, release day");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        // The owner's message reaches the server even though the group is muted, as another
        // member's client reads it.
        run.await("the owner's message at the stand-in", () -> heidi.texts("mobile-team", 1).contains("Quiet please, release day"));
    }

    @Test
    public void j36_aMemberOfAMutedGroupMayNotPost() throws Exception {
        // J36 speaking rights: in a group its owner muted, a member's chat takes no input, and opens again when the owner lifts the mute
        AppRun.Client bob = run.client("bob", "bob-pw");
        // The mute config as the owner's client writes it: its value is a JSON string inside JSON,
        // hence the escaped quotes, with an empty gids list.
        String muted = "{\"key\":\"mute:mobile-team\",\"sessionId\":\"mobile-team\",\"version\":0,\"value\":\"{\\\"mute\\\":true,\\\"gids\\\":[]}\"}";
        // Set before the member logs in, so the chat opens already muted.
        bob.post("/v3/api/jginfo/set.common.cfg", JSONObject.parseObject(muted));
        ChatActivity chat = run.openChat(run.login("alice", "alice-pw"), "Mobile team");
        android.widget.EditText input = chat.findViewById(R.id.chat_edittext);
        // When muted, the input is disabled with the "Session mute" hint and the send button is
        // disabled too.
        run.await("the input closed", () -> !input.isEnabled() && "Session mute".equals(String.valueOf(input.getHint()))
                && !chat.findViewById(R.id.chat_send_button).isEnabled());
        // The same body with true turned to false and version 0 raised to 1, so the value becomes
        // {"mute":false,"gids":[]} at version 1.
        bob.post("/v3/api/jginfo/set.common.cfg", JSONObject.parseObject(muted.replace("true", "false").replace("\"version\":0", "\"version\":1")));
        // The open chat must react without being reopened.
        run.await("the input open again", () -> input.isEnabled() && chat.findViewById(R.id.chat_send_button).isEnabled());
        AppRun.type(input, "Thanks, noted");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        run.await("the member's message at the stand-in", () -> bob.texts("mobile-team", 1).contains("Thanks, noted"));
    }

    @Test
    public void j36j39_aMemberMayNotWriteTheAnnouncementAndLeavesTheGroup() throws Exception {
        // J39 a member without the right is told so; J36 exit: a member leaves, the owner sees the members without her
        ChatDetailActivity detail = openDetails(run.login("erin", "erin-pw"), "Sales desk");
        // Waits until the details show the exit row.
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Exit group") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Group announcement"));
        // A member without the right gets a refusal dialog instead of the editor.
        run.await("the refusal", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Edit announcement but not admin tip") != null);
        AppRun.dialog().dismiss();
        AppRun.click(AppRun.viewWithText(root(detail), "Exit group"));
        // Confirming the exit returns to the main screen.
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        run.waitFor(MainActivity.class);
        // Three gids remain, as the owner's client reads them.
        assertEquals("[10004, 10006, 10007]", members(run.client("dave", "dave-pw"), "sales-desk"));
    }

    @Test
    public void j37_startAGroupChatASingleChatAndADepartmentChat() throws Exception {
        // J37 start a chat: "+" picks people from the org; a profile's "send message"; a sub-department's all-member chat
        MainActivity main = run.login("frank", "frank-pw");
        // The list has loaded before the menu is used.
        run.await("the session list", () -> inList(main, "Sales desk") != null);
        // The options item actionMore goes through onMenuItemSelected; the popup it shows offers
        // Start conversation.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.actionMore));
        run.await("the popup", () -> run.popup() != null && AppRun.viewWithText(run.popup(), "Start conversation") != null);
        AppRun.click(AppRun.viewWithText(run.popup(), "Start conversation"));
        SessionCreatorActivity creator = run.waitFor(SessionCreatorActivity.class);
        run.await("the org tree", () -> AppRun.viewWithText(root(creator), "Sales") != null);
        AppRun.click(AppRun.viewWithText(root(creator), "Sales"));
        run.await("the department's people", () -> AppRun.viewWithText(root(creator), "Grace Wu") != null);
        // Two colleagues are picked; the asserted member list also holds the creator, three gids
        // in all.
        AppRun.click(AppRun.viewWithText(root(creator), "Grace Wu"));
        AppRun.click(AppRun.viewWithText(root(creator), "Erin Zhou"));
        AppRun.click(creator.findViewById(R.id.session_creator_button));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        AppRun.Client grace = run.client("grace", "grace-pw");
        // The new group is the newest session at another member's client.
        assertEquals("[10005, 10006, 10007]", members(grace, newest(grace)));

        // a member's profile from the new chat's details: "send message" opens the single chat
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity detail = run.waitFor(ChatDetailActivity.class);
        run.await("the members", () -> AppRun.viewWithText(root(detail), "Grace Wu") != null);
        // A member's row in the details opens that member's profile.
        AppRun.click(AppRun.viewWithText(root(detail), "Grace Wu"));
        UserActivity user = run.waitFor(UserActivity.class);
        // The profile's message row starts the single chat with that member.
        AppRun.click(user.findViewById(R.id.message_rl));
        ChatActivity single = run.waitFor(ChatActivity.class);
        // The single chat is a new ChatActivity instance, not the group chat reused.
        assertTrue(single != chat);
        // The single chat's id is the two members' gids joined by a dash.
        assertEquals("10006-10007", single.getIntent().getStringExtra("sessionId"));

        // the contacts tab: a long press on a department never opened (Mobile, in Engineering), its all-member chat from the
        // whole org, which the stand-in gave at login
        backTo(MainActivity.class);
        // The same main instance, held in a local for the lambdas below.
        MainActivity again = main;
        AppRun.click(AppRun.viewWithText(root(again), "Contact"));
        run.await("the org tree", () -> AppRun.viewWithText(root(again), "Engineering") != null);
        // Opening Engineering shows its sub-department but leaves Mobile itself unopened.
        AppRun.click(AppRun.viewWithText(root(again), "Engineering"));
        run.await("Mobile", () -> AppRun.viewWithText(root(again), "Mobile") != null);
        // The whole org database must be downloaded before the long press, since the unopened
        // department's members come from it.
        run.await("the whole org", () -> im.xinda.youdu.sdk.impl.YDApiClient.INSTANCE.getModelManager().getOrgModel().orgDbIsDownloaded());
        AppRun.longClick(AppRun.viewWithText(root(again), "Mobile"));
        run.await("the department's menu", () -> AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Start up all member conversation") != null);
        // clickRow clicks the row that holds the text, as list dialogs need.
        AppRun.clickRow(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Start up all member conversation"));
        run.waitFor(ChatActivity.class);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        // The department chat holds the department's four gids.
        assertEquals("[10002, 10003, 10006, 10008]", members(heidi, newest(heidi)));
    }

    /** the row of the list that shows view */
    private static View row(View view) {
        // Walks up the parents until the parent is a RecyclerView or an AdapterView; the view
        // reached is the row.
        View row = view;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView || row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** a long press on the session list's row of title, then the menu's item */
    private void sessionMenu(MainActivity main, String title, String item) {
        // Long press on the title, then a wait for the dialog that holds the item before clicking
        // its row.
        AppRun.longClick(inList(main, title));
        run.await("the session's menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), item) != null);
        AppRun.clickRow(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), item));
    }

    @Test
    public void j38_pinMuteAndRemoveChatsFromTheListAndTheDetails() throws Exception {
        // J38 the session list's long-press menu and the details' switches: pin, mute, remove; the list's order and marks follow
        MainActivity main = run.login("alice", "alice-pw");
        // Waits for both the group and the single chat.
        run.await("the session list", () -> inList(main, "Mobile team") != null && inList(main, "Bob Li") != null);
        AppRun.Client alice = run.client("alice", "alice-pw");

        // Pins the single chat from the list's menu.
        sessionMenu(main, "Bob Li", "Sticky session");
        // The list is the parent of the single chat's row.
        View list = (View) row(inList(main, "Bob Li")).getParent();
        // The pinned chat's title must come before the group's in the list texts.
        run.await("bob's chat on top", () -> AppRun.texts(list).indexOf("Bob Li") < AppRun.texts(list).indexOf("Mobile team"));
        // The pin is stored as a common config value whose text contains the single chat's id.
        run.await("the pin at the stand-in", () -> String.valueOf(config(alice, "sticky_session:707070:10001")).contains("10001-10002"));

        // Mutes the single chat from the list's menu.
        sessionMenu(main, "Bob Li", "Msg mute");
        // The row's session_tip view is the mute mark.
        run.await("the mute mark", () -> row(inList(main, "Bob Li")).findViewById(R.id.session_tip).getVisibility() == View.VISIBLE);
        // The server's push mode then lists only the single chat.
        assertEquals("[\"10001-10002\"]", alice.post("/v3/api/jgpush/pushmode/get.android", new JSONObject()).getJSONArray("ssnList").toJSONString());

        ChatDetailActivity detail = openDetails(main, "Mobile team");
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Msg mute") != null);
        // The switch sits in the row labelled Msg mute on the group's details.
        AppRun.click(row(AppRun.viewWithText(root(detail), "Msg mute")).findViewById(R.id.list_group_item_switch_imagebutton));
        // Polled until the group joins the muted list on the server.
        run.await("the group muted at the stand-in", () -> alice.post("/v3/api/jgpush/pushmode/get.android", new JSONObject()).getJSONArray("ssnList").contains("mobile-team"));
        backTo(MainActivity.class);
        // Back on the list, the group's row shows the mark too.
        run.await("the group's mute mark", () -> row(inList(main, "Mobile team")).findViewById(R.id.session_tip).getVisibility() == View.VISIBLE);

        // Removing the group clears it from the device list and from the server's history.
        sessionMenu(main, "Mobile team", "Remove");
        run.await("the group gone from the list", () -> inList(main, "Mobile team") == null);
        // With the group removed, the single chat is the newest session.
        assertEquals("10001-10002", newest(alice));
        assertFalse(alice.post("/v3/api/jgmsg/client.session.history.snippet", JSONObject.parseObject("{\"req\":{\"from\":0}}")).getJSONArray("sessList").toString().contains("mobile-team"));
    }

    @Test
    public void j39_anAdminWritesTheAnnouncementAndChoosesWhoMayEditIt() throws Exception {
        // J39 announcement: written in AnnouncementModifyActivity, read in BroadcastMsgActivity, its editors set; the other members see it
        ChatDetailActivity detail = openDetails(run.login("grace", "grace-pw"), "Sales desk");
        // Waits until the details show the announcement row.
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Group announcement") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Group announcement"));
        AnnouncementModifyActivity modify = run.waitFor(AnnouncementModifyActivity.class);
        // Title and content are typed, and the item with id 1 saves them.
        AppRun.type(modify.findViewById(R.id.announcement_modify_title_et), "Spring offer");
        AppRun.type(modify.findViewById(R.id.announcement_modify_content_et), "Ten percent off every plan until May");
        modify.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ChatDetailActivity.class);
        // The details show the saved content.
        run.await("the announcement in the details", () -> AppRun.viewWithText(root(detail), "Ten percent off every plan until May") != null);
        AppRun.Client erin = run.client("erin", "erin-pw");
        // Stored under announcement: and the session id, where another member's client reads it.
        assertTrue(String.valueOf(config(erin, "announcement:sales-desk")).contains("Ten percent off every plan until May"));

        // Clicking the content opens the read view, which also offers Edit to this admin.
        AppRun.click(AppRun.viewWithText(root(detail), "Ten percent off every plan until May"));
        BroadcastMsgActivity read = run.waitFor(BroadcastMsgActivity.class);
        run.await("the announcement", () -> AppRun.viewWithText(root(read), "Spring offer") != null && AppRun.viewWithText(root(read), "Edit") != null);
        // Returns to the details.
        backTo(ChatDetailActivity.class);

        AppRun.click(AppRun.viewWithText(root(detail), "Group management"));
        SessionManageActivity manage = run.waitFor(SessionManageActivity.class);
        // The rights setting is a radio list of who may edit.
        AppRun.click(AppRun.viewWithText(root(manage), "Announce right setting"));
        RadioListActivity rights = run.waitFor(RadioListActivity.class);
        run.await("the choices", () -> AppRun.viewWithText(root(rights), "Announce modify selected member only") != null);
        // Clicking radio_ll on the selected-members row chooses that option and brings up an add
        // button.
        AppRun.click(row(AppRun.viewWithText(root(rights), "Announce modify selected member only")).findViewById(R.id.radio_ll));
        run.await("the editors", () -> rights.findViewById(R.id.group_member_add_imageview) != null);
        AppRun.click(rights.findViewById(R.id.group_member_add_imageview));
        SessionMemberSelectorActivity selector = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members to pick", () -> AppRun.viewWithText(root(selector), "Erin Zhou") != null);
        AppRun.click(AppRun.viewWithText(root(selector), "Erin Zhou"));
        selector.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(RadioListActivity.class);
        // The stored value lists only the picked member's gid.
        run.await("erin may edit it", () -> "{\"gids\":[10005]}".equals(config(erin, "announcementModifiers:sales-desk")));
    }

    @Test
    public void j40_aWallpaperAndAPhotoAsTheChatBackground() throws Exception {
        // J40 chat background: a default wallpaper (DefaultBackgroundActivity), then a photo from the camera; ChatActivity shows it;
        // then a wallpaper for all sessions from the conversation settings
        ChatDetailActivity detail = openDetails(run.login("carol", "carol-pw"), "Mobile team");
        // Waits until the details show the background row.
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Current session background") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Current session background"));
        BackgroundActivity background = run.waitFor(BackgroundActivity.class);
        AppRun.click(AppRun.viewWithText(root(background), "Select wallpaper"));
        DefaultBackgroundActivity wallpapers = run.waitFor(DefaultBackgroundActivity.class);
        androidx.recyclerview.widget.RecyclerView grid = wallpapers.findViewById(R.id.setting_recyclerview);
        // The grid holds six wallpapers.
        run.await("the wallpapers", () -> grid.getChildCount() == 6);
        // Picks the third wallpaper, index 2, which the chat must draw from R.drawable.dark_s.
        AppRun.click(grid.getChildAt(2));
        // The send button applies the choice and returns to the chat.
        wallpapers.getSendButton().performClick();
        ChatActivity chat = run.waitFor(ChatActivity.class);
        android.widget.ImageView shown = chat.findViewById(R.id.chat_background_iv);
        // Polled until the chat draws the chosen wallpaper.
        run.await("the wallpaper in the chat", () -> shown.getDrawable() != null
                && org.robolectric.Shadows.shadowOf(shown.getDrawable()).getCreatedFromResId() == R.drawable.dark_s);

        // Goes back to the details from the chat for the photo case.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity again = run.waitFor(ChatDetailActivity.class);
        run.await("the details", () -> AppRun.viewWithText(root(again), "Current session background") != null);
        AppRun.click(AppRun.viewWithText(root(again), "Current session background"));
        BackgroundActivity background2 = run.waitFor(BackgroundActivity.class);
        AppRun.click(AppRun.viewWithText(root(background2), "Take pic"));
        // The camera intent is recorded outside the app.
        run.await("the camera", () -> !run.outside.isEmpty());
        Intent camera = run.outside.get(run.outside.size() - 1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its photo where it was asked to
        java.io.File photo = new java.io.File(im.xinda.youdu.sdk.lib.utils.FileUtils.SYSTEM_ALBUM_PATH, ChatActivity.cameraName);
        // A 40x30 blue bitmap is written as a PNG at the path the app gave the camera; the answer
        // below reports only RESULT_OK with no data.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        run.answer(camera, android.app.Activity.RESULT_OK, null);
        // The preview's button confirms the photo.
        SinglePhotoActivity preview = run.waitFor(SinglePhotoActivity.class);
        AppRun.click(preview.findViewById(R.id.single_photo_button));
        run.waitFor(ChatActivity.class);
        // A bitmap whose resource id is not positive shows that the photo replaced the wallpaper.
        run.await("the photo in the chat", () -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && org.robolectric.Shadows.shadowOf(shown.getDrawable()).getCreatedFromResId() <= 0);

        // the background of all sessions (Me -> Setting -> Conversation): a wallpaper applied to all sessions replaces the photo
        backTo(MainActivity.class);
        // The activity on top after unwinding is the main screen.
        MainActivity main = (MainActivity) run.top();
        AppRun.click(AppRun.viewWithText(root(main), "Me"));
        // The Setting row sits in the Mine tab's list.
        AppRun.click(AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        run.waitFor(SettingActivity.class);
        run.open("Conversation", SessionSettingActivity.class);
        BackgroundActivity all = run.open("All session background", BackgroundActivity.class);
        AppRun.click(AppRun.viewWithText(root(all), "Select wallpaper"));
        DefaultBackgroundActivity wallpapers2 = run.waitFor(DefaultBackgroundActivity.class);
        androidx.recyclerview.widget.RecyclerView grid2 = wallpapers2.findViewById(R.id.setting_recyclerview);
        run.await("the wallpapers", () -> grid2.getChildCount() == 6);
        // Picks the fifth wallpaper, index 4, drawn from R.drawable.purple_s.
        AppRun.click(grid2.getChildAt(4));
        wallpapers2.getSendButton().performClick();
        run.waitFor(BackgroundActivity.class);
        // Applying to all sessions needs a confirmation.
        AppRun.click(AppRun.viewWithText(root(all), "Apply all session"));
        run.answerDialog("Confirm");
        backTo(MainActivity.class);
        AppRun.click(AppRun.viewWithText(root(main), "Conversation"));
        run.await("the session list", () -> inList(main, "Mobile team") != null);
        AppRun.click(inList(main, "Mobile team"));
        android.widget.ImageView shown2 = run.waitFor(ChatActivity.class).findViewById(R.id.chat_background_iv);
        // The same group chat now shows the all-session wallpaper instead of its own photo.
        run.await("the wallpaper of all sessions in the chat", () -> shown2.getDrawable() != null
                && org.robolectric.Shadows.shadowOf(shown2.getDrawable()).getCreatedFromResId() == R.drawable.purple_s);
    }

    @Test
    public void j41_searchTheChatByKeywordDateAndMember() throws Exception {
        // J41 search in chat: an empty keyword shows nothing; by date (SessionCalendarActivity), by sender (UserMessageActivity),
        // the chat's files (SessionFilesActivity), by keyword (a result opens the chat at it)
        ChatDetailActivity detail = openDetails(run.login("heidi", "heidi-pw"), "Mobile team");
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Search session content") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Search session content"));
        SessionSearchActivity search = run.waitFor(SessionSearchActivity.class);
        android.widget.EditText keyword = search.findViewById(R.id.session_search_et);
        android.widget.ListView results = search.findViewById(R.id.session_search_listview);
        // A whitespace-only keyword with the search action: after 500ms there are no results and
        // the empty hint stays hidden.
        AppRun.type(keyword, "  ");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        run.run(500);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.session_search_empty_tv).getVisibility());

        AppRun.click(AppRun.viewWithText(root(search), "Date message"));
        SessionCalendarActivity calendar = run.waitFor(SessionCalendarActivity.class);
        androidx.recyclerview.widget.RecyclerView months = calendar.findViewById(R.id.calendar_list);
        // Only the current month is listed.
        run.await("this month", () -> months.getChildCount() == 1);
        tapFirstDayWithMessages((MaterialCalendarView) months.getChildAt(0).findViewById(R.id.list_entry));
        ChatActivity byDate = run.waitFor(ChatActivity.class);
        // The tapped day opens the chat at message id 1.
        assertEquals(1L, byDate.getIntent().getLongExtra("msgId", 0));
        backTo(SessionSearchActivity.class);

        AppRun.click(AppRun.viewWithText(root(search), "Member message"));
        SessionMemberSelectorActivity members = run.waitFor(SessionMemberSelectorActivity.class);
        run.await("the members", () -> AppRun.viewWithText(root(members), "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(root(members), "Carol Chen"));
        UserMessageActivity bySender = run.waitFor(UserMessageActivity.class);
        // The sender's screen lists that member's message.
        run.await("carol's message", () -> AppRun.texts(root(bySender)).toString().contains("this afternoon"));
        backTo(SessionSearchActivity.class);

        AppRun.click(AppRun.viewWithText(root(search), "Session files title"));
        SessionFilesActivity files = run.waitFor(SessionFilesActivity.class);
        // The session has no files, so the empty view shows.
        run.await("the chat's files", () -> files.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        backTo(SessionSearchActivity.class);

        // A real keyword finds one result, showing the sender's name and content that ends with
        // "for testing".
        AppRun.type(keyword, "testing");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // the sender's name, the matching text from the keyword's place on
        run.await("the result", () -> AppRun.viewWithText(results, "Bob Li") != null);
        assertEquals(1, results.getAdapter().getCount());
        CharSequence found = ((android.widget.TextView) results.getChildAt(0).findViewById(R.id.session_content)).getText();
        assertTrue(found.toString(), found.toString().endsWith("for testing"));
        AppRun.clickRow(AppRun.viewWithText(results, "Bob Li"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // The result opens the chat at the matching message id.
        assertEquals(1L, chat.getIntent().getLongExtra("msgId", 0));
    }

    /** a finger on each day of the month in turn, until one takes it (days without messages are disabled) */
    private void tapFirstDayWithMessages(MaterialCalendarView month) {
        float density = month.getResources().getDisplayMetrics().density;
        // A day cell is a seventh of the view's width; its height is capped at 44dp.
        float cell = month.getWidth() / 7f;
        float cellHeight = Math.min(cell, 44 * density);
        // 42 taps cover six rows of seven days; the loop stops at the first day that gets
        // selected.
        for (int i = 0; i < 42 && month.getSelectedDate() == null; i++) {
            // For example, with width 720px and density 2: cell ≈102.9, cellHeight 88; at i=8, x
            // ≈154.3 and y = 144 + 88×1.5 = 276.
            float x = cell * (i % 7 + 0.5f);
            float y = (44 + 28) * density + cellHeight * (i / 7 + 0.5f);
            // DOWN then UP at the same point makes a tap.
            month.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            month.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
        // Fails when no day in the month takes a tap.
        assertNotNull("a day with messages", month.getSelectedDate());
    }

    @Test
    public void j42_theGroupsFileSpaceThroughItsWebPage() throws Exception {
        // J42 group file space: the session-space web app in WebActivity; the page's calls to the bridge (the JS engine
        // does not run here): upload (a photo), file state, download (a file another member put there), open
        ChatDetailActivity detail = openDetails(run.login("frank", "frank-pw"), "Sales desk");
        run.await("the details", () -> AppRun.viewWithText(root(detail), "Session space") != null);
        AppRun.click(AppRun.viewWithText(root(detail), "Session space"));
        WebActivity web = run.waitFor(WebActivity.class);
        android.webkit.WebView page = AppRun.webView(root(web));
        // Polled until the WebView has loaded a page.
        run.await("the page", () -> org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl() != null);
        // The group file space page's address must carry the session id.
        assertTrue(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl(),
                org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().startsWith("https://netdisk.standin.example/session-space/")
                        && org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().contains("sessionId=sales-desk"));
        // The page's JavaScript bridge, registered as "youdu"; the test calls its methods
        // directly, as the page would.
        YDWebImpl youdu = (YDWebImpl) org.robolectric.Shadows.shadowOf(page).getJavascriptInterface("youdu");

        // upload: the page asks, the user takes a photo
        youdu.startUploadFile("{\"svrType\":1,\"bucketId\":\"sales-desk\"}");
        // A dialog of upload sources appears first.
        run.await("the upload's sources", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Take pic") != null);
        AppRun.clickRow(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Take pic"));
        run.await("the camera", () -> !run.outside.isEmpty());
        java.io.File photo = new java.io.File(im.xinda.youdu.sdk.lib.utils.FileUtils.SYSTEM_ALBUM_PATH, ChatActivity.cameraName);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the latest camera intent after the photo file exists.
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, null);
        // Results return to the page as a javascript: URL loaded into the WebView; the upload
        // result must carry state 0.
        run.await("the upload's result to the page", () -> String.valueOf(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl()).startsWith("javascript:onUploadFileResult")
                && org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().contains("\"state\":0"));
        AppRun.Client dave = run.client("dave", "dave-pw");
        // Another member's client confirms the file is in the bucket, found by its name and by the
        // id CipherHttp.FileId derives from the photo's path.
        assertEquals(true, dave.post("/v3/api/ydnetdisk/session.file.search", JSONObject.parseObject(
                "{\"bucketId\":\"sales-desk\",\"fileName\":\"" + ChatActivity.cameraName + "\",\"fileId\":\"" + im.xinda.youdu.jgapi.CipherHttp.FileId(photo.getPath()) + "\"}"))
                .getBooleanValue("exist"));

        // download: a file another member put into the space; its state; open it
        byte[] plan = "Q2 plan: two new regions".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Another member uploads the file straight to the space.
        String guid = run.uploadToSpace("dave", "dave-pw", "sales-desk", "plan.txt", plan);
        String state = "{\"fileId\":[{\"FileId\":\"" + guid + "\",\"Name\":\"plan.txt\"}]}";
        // Asks for the file's state; the answer comes back as another javascript: URL.
        youdu.getFileState(state);
        run.await("not here yet", () -> String.valueOf(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl()).contains("onGetFileStateResult"));
        // Quotes appear escaped because the result JSON travels inside a JavaScript string; state
        // 0 comes before any download.
        assertTrue(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().contains("\\\"state\\\":0"));
        youdu.startDownloadFile("{\"svrType\":1,\"optType\":0,\"fileInfoList\":[{\"fileGuid\":\"" + guid + "\",\"fileName\":\"plan.txt\"}]}");
        // Each poll asks for the state again and runs the looper 200ms, until state 1.
        run.await("the file downloaded", () -> {
            youdu.getFileState(state);
            run.run(200);
            return org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().contains("\\\"state\\\":1");
        });
        // Opening the downloaded file leads to ChatFileActivity.
        youdu.openFile("{\"fileId\":\"" + guid + "\",\"fileName\":\"plan.txt\",\"fileSize\":" + plan.length + ",\"type\":1}");
        run.waitFor(ChatFileActivity.class);
    }
}
