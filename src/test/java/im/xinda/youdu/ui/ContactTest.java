/*
 * Drives the contacts screens of a logged-in app against the test server in `run.server`, checking
 * what they show and what reaches the server. The private helpers build on each other: `contacts`
 * opens the Contact tab, `mobile` goes from there into the Mobile department, `card` opens a
 * user's card from any list, and `settings` opens the card's settings page. `switchOf` and `after`
 * read state out of the view tree. `kept` and the other `client` calls read the result back from
 * the server with a second login of the same user, so each check covers both the screen and the
 * server's data.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.DeptPreviewActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.activities.UserSettingActivity;
import im.xinda.youdu.ui.widget.SwitchView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The `h800dp` qualifier gives the screen enough height for the rows the tests look up by text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own `AppRun`, and `stop`
     * below closes it after every test, including failing ones.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the contacts tab, its org tree shown */
    private View contacts(MainActivity main) {
        // The decor view is returned rather than a fragment's view, so later lookups also find
        // rows that the org tab adds after it loads.
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Contact"));
        // "Engineering" is the first department the org tree shows, so its presence marks the tree
        // as loaded before any click is made.
        run.await("the org tree", () -> AppRun.viewWithText(root, "Engineering") != null);
        return root;
    }

    /** the org tab: Engineering opened in place, Mobile drilled into */
    private DeptActivity mobile(MainActivity main) {
        // Engineering opens in place in the same window, so the same `root` is searched for its
        // members and for the Mobile row; only Mobile starts a new `DeptActivity`.
        View root = contacts(main);
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        // The wait needs both Frank Sun and the Mobile row, so the click on Mobile cannot come
        // before the expanded list is drawn.
        run.await("Engineering's members and Mobile " + run.screen(), () -> AppRun.viewWithText(root, "Frank Sun") != null
                && AppRun.viewWithText(root, "Mobile") != null);
        AppRun.click(AppRun.viewWithText(root, "Mobile"));
        DeptActivity dept = run.waitFor(DeptActivity.class);
        run.await("Mobile's members " + run.screen(), () -> AppRun.viewWithText(dept.getWindow().getDecorView(), "Heidi Xu") != null);
        return dept;
    }

    /** the card of a user of a department shown */
    private UserActivity card(android.app.Activity list, String name, String email) {
        // `list` can be `MainActivity`, `DeptActivity` or any other activity whose window shows
        // the name.
        AppRun.click(AppRun.viewWithText(list.getWindow().getDecorView(), name));
        UserActivity card = run.waitFor(UserActivity.class);
        // Waiting for the e-mail address, not the name, makes sure the card's details have loaded,
        // because the name alone may appear before them.
        run.await(name + "'s card " + run.screen(), () -> AppRun.viewWithText(card.getWindow().getDecorView(), email) != null);
        return card;
    }

    /** the on/off switch of the row showing label */
    private static SwitchView switchOf(View root, String label) {
        // Walks up from the label's view until an ancestor holds a switch, which is the row. For
        // example, a label `TextView` inside a row layout that also holds the switch is found
        // after one step up.
        View row = AppRun.viewWithText(root, label);
        while (row != null && AppRun.views(row, R.id.list_group_item_switch_imagebutton).isEmpty()) {
            row = (View) row.getParent();
        }
        // Returns null when no ancestor with a switch was found, and callers such as the wait in
        // j54 rely on that null while the page is still loading.
        return row == null ? null : (SwitchView) AppRun.views(row, R.id.list_group_item_switch_imagebutton).get(0);
    }

    /** the settings page of a card, from its toolbar */
    private UserSettingActivity settings(UserActivity card) {
        // The toolbar's more item is sent straight to `onOptionsItemSelected` instead of being
        // tapped on screen.
        card.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        return run.waitFor(UserSettingActivity.class);
    }

    /** the text shown right after a text (the first entry of a section) */
    private static String after(View root, String text) {
        // `indexOf` takes the first match, so a label that appears twice is read at its first
        // place.
        List<String> texts = AppRun.texts(root);
        int at = texts.indexOf(text);
        // For example, with texts `[Common contacts, Heidi Xu, Common groups]`, `after(root,
        // "Common contacts")` gives "Heidi Xu". A text that is missing, or that comes last, gives
        // "", which no wait in j54 accepts.
        return at < 0 || at + 1 >= texts.size() ? "" : texts.get(at + 1);
    }

    /** the ids a user keeps in a list of the stand-in (freqcontact.list "gids", freqdept.list "depts", ...) */
    private static List<Object> kept(AppRun.Client user, String path, String key) throws Exception {
        // The list endpoints are posted an empty JSON body, and the named array comes back without
        // its elements being converted, so callers compare them with `Integer` or `String` values.
        return user.post(path, new JSONObject()).getJSONArray(key);
    }

    @Test
    public void j51_theOrgTreeOfTheStandInOpensDownToADepartment() throws Exception {
        // J51: ContactFragment -> OrgFragment shows the stand-in's org; a department opened in place, another drilled into (DeptActivity)
        DeptActivity dept = mobile(run.login("alice", "alice-pw"));
        View root = dept.getWindow().getDecorView();
        // The action bar title shows that the drill-down landed on Mobile and not on Engineering.
        assertEquals("Mobile", dept.getSupportActionBar().getTitle().toString());
        assertNotNull(AppRun.viewWithText(root, "Bob Li"));
        assertNotNull(AppRun.viewWithText(root, "Android developer"));
        assertNotNull(AppRun.viewWithText(root, "Carol Chen"));
        // Frank Sun is listed under Engineering in `mobile`, so his absence here shows that
        // `DeptActivity` lists only Mobile's own members.
        assertNull("only Mobile's members", AppRun.viewWithText(root, "Frank Sun"));
    }

    @Test
    public void j52_aRelatedEnterpriseShowsItsDepartmentsAndUsers() throws Exception {
        // J52: the RCA section of the org tab lists the stand-in's related enterprise; expanded, its departments and users;
        // a chat with its user from his card, both ways (his side's message handed on by his server)
        MainActivity main = run.login("alice", "alice-pw");
        // The related enterprise has its own section on the same contacts tab, so it is looked for
        // in the root that `contacts` returns.
        View root = contacts(main);
        run.await("the related enterprise " + run.screen(), () -> AppRun.viewWithText(root, "Partner Logistics Ltd.") != null);
        AppRun.click(AppRun.viewWithText(root, "Partner Logistics Ltd."));
        run.await("its department " + run.screen(), () -> AppRun.viewWithText(root, "Dispatch") != null);
        AppRun.click(AppRun.viewWithText(root, "Dispatch"));
        run.await("its user " + run.screen(), () -> AppRun.viewWithText(root, "Ivan Ma") != null);
        assertNotNull(AppRun.viewWithText(root, "Dispatcher"));

        // `card` is given `main` because the enterprise's users are listed inside `MainActivity`'s
        // window, not in a separate activity.
        AppRun.click(AppRun.viewWithText(card(main, "Ivan Ma", "ivan@partner.example").getWindow().getDecorView(), "Send message"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // The session id sent to the chat must be the one the server is asked about below, or the
        // message and read checks would look at another session.
        assertEquals("10001-2000000001", chat.getIntent().getStringExtra("sessionId"));
        AppRun.type(chat.findViewById(R.id.chat_edittext), "When does the truck leave?");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        AppRun.Client pc = run.client("alice", "alice-pw");
        // The second login reads the session at the server, so the check covers delivery to the
        // server and not just the text shown in the chat.
        run.await("the message at the stand-in", () -> pc.texts("10001-2000000001", 1).equals(List.of("When does the truck leave?")));
        // The reply is pushed from the enterprise's side through the server, which is the other
        // half of the chat "both ways".
        run.server.rcaSend(2000000001L, "10001-2000000001", AppRun.Client.text("At five"));
        run.await("his reply " + run.screen(), () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "At five") != null);
        // After one text sent and one reply received, the read marker reaching 2 shows the app
        // marked the incoming reply as read at the server.
        run.await("read at the stand-in", () -> pc.post("/v3/api/jgmsg/client.session.info.list", JSON.parseObject(
                "{\"req\":{\"sessionIds\":[\"10001-2000000001\"]}}")).getJSONArray("sessList").getJSONObject(0).getLongValue("lastReadMsgId") == 2);
    }

    @Test
    public void j53_aColleaguesCardAndItsActions() throws Exception {
        // J53: UserActivity of a colleague: name, department, job, mobile, e-mail; call, SMS, e-mail, contacts, department, head, message
        DeptActivity dept = mobile(run.login("carol", "carol-pw"));
        UserActivity card = card(dept, "Bob Li", "bob@standin.example");
        View root = card.getWindow().getDecorView();
        // Each value is checked on its own so that a failure names the missing text and lists what
        // the card does show.
        for (String shown : new String[]{"Bob Li", "13800000002", "Engineering/Mobile", "Android developer"}) {
            assertNotNull(shown + " in " + AppRun.texts(root), AppRun.viewWithText(root, shown));
        }
        // Each tap on the mobile number opens a chooser dialog, and the 300 ms wait lets it appear
        // before `chooseInList` reads `AppRun.dialog()`.
        AppRun.click(AppRun.viewWithText(root, "13800000002"));
        run.run(300);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Call");
        AppRun.click(AppRun.viewWithText(root, "13800000002"));
        run.run(300);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Send msgs");
        AppRun.click(AppRun.viewWithText(root, "13800000002"));
        run.run(300);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Save contact");
        run.run(300);
        // "Save contact" opens a second dialog, so this extra choice is what leads to the insert
        // intent.
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Create new contact");
        AppRun.click(AppRun.viewWithText(root, "bob@standin.example"));
        run.run(300);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Send email");
        run.run(300);
        // Four choices led out of the app (call, SMS, new contact, e-mail), so `run.outside` has
        // four intents, checked in the order they were chosen.
        assertEquals(4, run.outside.size());
        assertEquals(Intent.ACTION_DIAL, run.outside.get(0).getAction());
        assertEquals("tel:13800000002", run.outside.get(0).getDataString());
        assertEquals("smsto:13800000002", run.outside.get(1).getDataString());
        assertEquals(Intent.ACTION_INSERT, run.outside.get(2).getAction());
        assertEquals("13800000002", run.outside.get(2).getStringExtra("phone"));
        assertEquals("mailto:bob@standin.example", run.outside.get(3).getDataString());
        // an empty landline offers nothing to do
        AppRun.click(AppRun.viewWithText(root, "Not filled"));
        run.run(300);
        // The count stays at 4: tapping the "Not filled" landline adds no intent.
        assertEquals(4, run.outside.size());

        // the large head, then the department
        AppRun.click(card.findViewById(R.id.profile_head_view));
        // The head preview is a fragment of the card, so the wait checks that it is attached
        // before it reads its image view, which would be null otherwise.
        run.await("the head preview", () -> card.getFragment() != null && card.getFragment().isAdded()
                && card.getFragment().getView().findViewById(R.id.fragment_head_img).getVisibility() == View.VISIBLE);
        // Back is sent to the card's `onKeyDown` so that the preview fragment closes and the card
        // stays open for the next taps.
        card.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        run.run(500);
        AppRun.click(AppRun.viewWithText(root, "Engineering/Mobile"));
        DeptPreviewActivity preview = run.waitFor(DeptPreviewActivity.class);
        run.await("the department's members " + run.screen(), () -> AppRun.viewWithText(preview.getWindow().getDecorView(), "Heidi Xu") != null);
        preview.finish();

        // a message to him opens the chat of the two, at the stand-in too
        run.waitFor(UserActivity.class);
        // This `root` still belongs to the card, which `run.waitFor(UserActivity.class)` above
        // found again after the preview was finished.
        AppRun.click(AppRun.viewWithText(root, "Send message"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // The session must already exist at the server for Bob's own login, so the chat is checked
        // from the other user's side as well.
        assertEquals("10002-10003", chat.getIntent().getStringExtra("sessionId"));
        JSONObject info = run.client("bob", "bob-pw").post("/v3/api/jgmsg/client.session.info.list",
                JSON.parseObject("{\"req\":{\"sessionIds\":[\"10002-10003\"]}}"));
        assertEquals(1, info.getJSONArray("sessList").size());
    }

    @Test
    public void j54_starredUserDepartmentAndGroupAreListedThenUnstarred() throws Exception {
        // J54: a user starred in UserSettingActivity, a department from its long-press menu, a group saved in ChatDetailActivity: FavoriteFragment lists them
        MainActivity main = run.login("alice", "alice-pw");
        // This second login of Alice reads her lists from the server, separately from what the app
        // caches.
        AppRun.Client other = run.client("alice", "alice-pw");
        UserSettingActivity settings = settings(card(mobile(main), "Heidi Xu", "heidi@standin.example"));
        AppRun.click(switchOf(settings.getWindow().getDecorView(), "Common contacts"));
        // The switch only sends a request, so the test waits for the server's list to contain the
        // id before it leaves the page.
        run.await("heidi starred at the stand-in", () -> kept(other, "/v3/api/jginfo/freqcontact.list", "gids").contains(10008));
        settings.finish();
        // The card and the department page are finished in order, so that `main`'s root is the
        // screen on view again before the long press.
        run.waitFor(UserActivity.class).finish();
        run.waitFor(DeptActivity.class).finish();
        run.waitFor(MainActivity.class);

        View root = main.getWindow().getDecorView();
        // The first `department_ll` row is the department that the wait below expects in the list
        // of common departments.
        AppRun.views(root, R.id.department_ll).get(0).performLongClick();
        run.run(300);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Add to common department");
        run.await("engineering kept at the stand-in", () -> kept(other, "/v3/api/jginfo/freqdept.list", "depts").contains(1));

        AppRun.click(AppRun.viewWithText(root, "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity detail = run.waitFor(ChatDetailActivity.class);
        run.await("the group's settings " + run.screen(), () -> switchOf(detail.getWindow().getDecorView(), "Common groups") != null);
        AppRun.click(switchOf(detail.getWindow().getDecorView(), "Common groups"));
        // Group ids are strings at the server, so the saved group is matched by its session id,
        // not by a number.
        run.await("the group saved at the stand-in", () -> kept(other, "/v3/api/jginfo/favosession.list", "ssnes").contains("mobile-team"));
        detail.finish();
        run.waitFor(ChatActivity.class).finish();
        run.waitFor(MainActivity.class);

        AppRun.click(AppRun.viewWithText(root, "Favorit"));
        // Each section of the favorites page is tapped once to open it, so that its first entry is
        // shown right after its heading, which `after` needs.
        for (String section : new String[]{"Common contacts", "Common groups", "Common department"}) {
            AppRun.click(AppRun.viewWithText(root, section));
            run.run(300);
        }
        // All three pairs are checked in one wait, because the sections may load in any order.
        run.await("the starred ones " + run.screen(), () -> after(root, "Common contacts").equals("Heidi Xu")
                && after(root, "Common groups").equals("Mobile team") && after(root, "Common department").equals("Engineering"));

        // unstarred from her card again, she leaves the list
        AppRun.click(AppRun.viewWithText(root, "Heidi Xu"));
        UserActivity card = run.waitFor(UserActivity.class);
        UserSettingActivity again = settings(card);
        // The switch must still be on when the card is opened again, which shows that the star was
        // loaded back and not only kept on screen.
        assertTrue(switchOf(again.getWindow().getDecorView(), "Common contacts").isOpened());
        AppRun.click(switchOf(again.getWindow().getDecorView(), "Common contacts"));
        run.await("heidi unstarred at the stand-in", () -> !kept(other, "/v3/api/jginfo/freqcontact.list", "gids").contains(10008));
        again.finish();
        run.waitFor(UserActivity.class).finish();
        run.waitFor(MainActivity.class);
        // The list must refresh by itself once the app is back on `MainActivity`; the test does
        // not reopen the favorites tab.
        run.await("heidi gone from the list " + run.screen(), () -> AppRun.viewWithText(root, "Heidi Xu") == null);
    }

    @Test
    public void j55_statusFollowsTheOtherUsersLoginAndTheOnlineNotice() throws Exception {
        // J55: status in the org tab and on the card follows frank's login and logout at the stand-in; "notify me when online"
        MainActivity main = run.login("alice", "alice-pw");
        View root = contacts(main);
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        // Frank has no session when the test starts, so the org tab first shows him as offline.
        run.await("frank offline " + run.screen(), () -> AppRun.viewWithText(root, "Frank Sun") != null
                && AppRun.texts(root).contains("[State offline]"));
        // Creating a client logs Frank in at the server, which must turn his status online in the
        // already open org tab.
        AppRun.Client frank = run.client("frank", "frank-pw");
        run.await("frank online in the org " + run.screen(), () -> !AppRun.texts(root).contains("[State offline]"));
        // Logging out through the server API, not through the app, must bring the offline status
        // back.
        frank.post("/v3/api/jgcore/logout", new JSONObject());
        run.await("frank offline again " + run.screen(), () -> AppRun.texts(root).contains("[State offline]"));

        UserActivity card = card(main, "Frank Sun", "frank@standin.example");
        View croot = card.getWindow().getDecorView();
        // The card shows "State offline" without the brackets used in the org list, so the two are
        // matched as different texts.
        run.await("offline on his card " + run.screen(), () -> AppRun.viewWithText(croot, "State offline") != null);
        UserSettingActivity settings = settings(card);
        AppRun.click(switchOf(settings.getWindow().getDecorView(), "Online notice"));
        AppRun.Client other = run.client("alice", "alice-pw");
        // The watch list comes back under `rsp`, unlike the lists read by `kept`, so it is read
        // here with its own path.
        run.await("frank watched at the stand-in", () -> other.post("/v3/api/jginfo/watch.user.get", new JSONObject())
                .getJSONObject("rsp").getJSONArray("gids").contains(10006));
        settings.finish();
        run.waitFor(UserActivity.class);

        // The second login of Frank is what the watch should react to, both in the status on his
        // card and in a notice.
        run.client("frank", "frank-pw");
        run.await("online on his card " + run.screen(), () -> AppRun.viewWithText(croot, "State offline") == null);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is found by its text naming Frank Sun, among all notifications posted by the
        // app.
        run.await("the online notice", () -> Shadows.shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Frank Sun")));
    }

    @Test
    public void j56_selectorsReturnTheirChoiceToTheCaller() throws Exception {
        // J56: SessionCreatorActivity with DeptActivity's selector, AllSessionsActivity, FeloSDK.openUserChooser
        MainActivity main = run.login("alice", "alice-pw");
        // The more menu is opened through `onMenuItemSelected` with the options panel feature, and
        // its popup is then searched across all windows.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Start conversation"));
        SessionCreatorActivity creator = run.waitFor(SessionCreatorActivity.class);
        View root = creator.getWindow().getDecorView();
        run.await("the org to choose from " + run.screen(), () -> AppRun.viewWithText(root, "Engineering") != null);
        AppRun.click(AppRun.viewWithText(root, "Engineering"));
        run.await("engineering " + run.screen(), () -> AppRun.viewWithText(root, "Frank Sun") != null);
        // Frank is chosen in the expanded Engineering list, and Carol in Mobile after drilling in,
        // so the selection spans two screens.
        AppRun.click(AppRun.viewWithText(root, "Frank Sun"));
        AppRun.click(AppRun.viewWithText(root, "Mobile"));
        DeptActivity mobile = run.waitFor(DeptActivity.class);
        run.await("mobile " + run.screen(), () -> AppRun.viewWithText(mobile.getWindow().getDecorView(), "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(mobile.getWindow().getDecorView(), "Carol Chen"));
        // The confirm item is sent as `RoboMenuItem(1)`; the created group's chat then opens.
        mobile.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        String group = chat.getIntent().getStringExtra("sessionId");
        AppRun.Client frank = run.client("frank", "frank-pw");
        com.alibaba.fastjson.JSONObject info = frank.post("/v3/api/jgmsg/client.session.info.list",
                com.alibaba.fastjson.JSON.parseObject("{\"req\":{\"sessionIds\":[\"" + group + "\"]}}"));
        // Members are compared as sets, so the order the server returns them in does not matter.
        assertEquals(java.util.Set.of(10001L, 10003L, 10006L), new java.util.HashSet<>(info.getJSONArray("sessList")
                .getJSONObject(0).getJSONObject("commSession").getJSONArray("member").toJavaList(Long.class)));
        chat.finish();

        // an existing group picked in AllSessionsActivity opens
        run.waitFor(MainActivity.class);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Start conversation"));
        SessionCreatorActivity again = run.waitFor(SessionCreatorActivity.class);
        // The "All groups" entry of the creator opens `AllSessionsActivity`, and picking an
        // existing group there opens its chat instead of creating one.
        AppRun.click(AppRun.viewWithText(again.getWindow().getDecorView(), "All groups"));
        im.xinda.youdu.ui.activities.AllSessionsActivity all = run.waitFor(im.xinda.youdu.ui.activities.AllSessionsActivity.class);
        run.await("the groups " + run.screen(), () -> AppRun.viewWithText(all.getWindow().getDecorView(), "Mobile team") != null);
        AppRun.click(AppRun.viewWithText(all.getWindow().getDecorView(), "Mobile team"));
        ChatActivity team = run.waitFor(ChatActivity.class);
        assertEquals("mobile-team", team.getIntent().getStringExtra("sessionId"));
        team.finish();

        // a React Native page asks for users (FeloSDK.openUserChooser, as its JS would); the choice goes back to its callback
        run.waitFor(MainActivity.class);
        // A bare `ReactApplicationContext` resumed with `main` lets the native module start
        // activities without a running JS engine.
        com.facebook.react.bridge.ReactApplicationContext page = new com.facebook.react.bridge.ReactApplicationContext(main);
        page.onHostResume(main);
        // `FeloSDK` is taken from the package's module list, so the test uses the same module a
        // page would use.
        im.xinda.youdu.ui.react.FeloSDK sdk = (im.xinda.youdu.ui.react.FeloSDK) new im.xinda.youdu.ui.react.MyAppPackage().createNativeModules(page).get(0);
        // The callback only records its first argument, and the assertion at the end reads that
        // value.
        java.util.List<Object> answered = new java.util.ArrayList<>();
        sdk.openUserChooser(args -> answered.add(args[0]));
        DeptActivity chooser = run.waitFor(DeptActivity.class);
        View croot = chooser.getWindow().getDecorView();
        run.await("the org " + run.screen(), () -> AppRun.viewWithText(croot, "Sales") != null);
        AppRun.click(AppRun.viewWithText(croot, "Sales"));
        run.await("sales " + run.screen(), () -> AppRun.viewWithText(croot, "Grace Wu") != null);
        AppRun.click(AppRun.viewWithText(croot, "Grace Wu"));
        chooser.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        // The chooser's result is read from its shadow, because no caller activity receives it in
        // this test.
        android.content.Intent choice = org.robolectric.Shadows.shadowOf(chooser).getResultIntent();
        assertEquals(java.util.List.of(10007L), choice.getSerializableExtra("SELECTED_GIDS"));
        run.waitFor(MainActivity.class);
        // React Native's host (absent here) hands the result on to the activity listener of the module
        java.lang.reflect.Field listener = im.xinda.youdu.ui.react.FeloSDK.class.getDeclaredField("activityEventListener");
        listener.setAccessible(true);
        ((com.facebook.react.bridge.ActivityEventListener) listener.get(sdk)).onActivityResult(main,
                im.xinda.youdu.ui.activities.FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER, android.app.Activity.RESULT_OK, choice);
        // The callback runs after `onActivityResult`, so the test waits for it before reading its
        // value.
        run.await("the page's callback", () -> !answered.isEmpty());
        // The chosen gid list `[10007]` reaches the page as one string, not as a list of numbers.
        assertEquals("[10007]", answered.get(0));
    }
}
