/*
 * Tests the search screen under Robolectric: each test logs in, opens SearchActivity from the
 * toolbar and types keywords into its field, then waits for result rows by title and opens them.
 * Incoming data comes from other accounts' clients posting to the server, so results are awaited
 * rather than read at once, and wait messages carry run.screen(). The file test also plants an old
 * temporary file and checks that clearing storage removes it.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.FileBrowserActivity;
import im.xinda.youdu.ui.activities.FileCacheClearActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SearchActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.UserActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SearchTest {
    /**
     * One AppRun per test instance, stopped after each test.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the search screen, from the session tab's toolbar */
    private SearchActivity search(MainActivity main) {
        // Calls the menu handler with the search item's id, as a tap on the toolbar's search
        // action would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.actionSearch));
        SearchActivity search = run.waitFor(SearchActivity.class);
        // Waits for the field itself, since type() takes views(...).get(0) and would fail on an
        // empty list.
        run.await("the search field", () -> !AppRun.views(search.getWindow().getDecorView(), R.id.search_src_text).isEmpty());
        return search;
    }

    private static void type(Activity search, String key) {
        AppRun.type(AppRun.views(search.getWindow().getDecorView(), R.id.search_src_text).get(0), key);
    }

    /** the result whose title is title, or null */
    private static View result(Activity search, String title) {
        for (View v : AppRun.views(search.getWindow().getDecorView(), R.id.search_item_title_textview)) {
            // contentEquals compares the shown CharSequence with the title by its characters, so a
            // spanned title still matches.
            if (title.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void j59_aKeywordFindsGroupsDepartmentsUsersAndMessagesAndTheIndexIsDownloaded() throws Exception {
        // J59: SearchActivity finds by a keyword; the index (the org database) came at login; results open their targets
        SearchActivity search = search(run.login("alice", "alice-pw"));
        View root = search.getWindow().getDecorView();
        type(search, "Mobile");
        // Mobile matches both the group Mobile team and the department Mobile, so both rows must
        // show.
        run.await("the group and the department " + run.screen(), () -> result(search, "Mobile team") != null
                && result(search, "Mobile") != null);

        // the org database, which the stand-in gave at login: users are found by account
        run.await("the org database", () -> YDApiClient.INSTANCE.getModelManager().getOrgModel().orgDbIsDownloaded());
        type(search, "heidi");
        run.await("heidi by her account " + run.screen(), () -> result(search, "Heidi Xu") != null
                && AppRun.viewWithText(root, "Account: heidi") != null);
        // No downloadBtn may be shown once the org database is there.
        assertTrue(AppRun.views(root, R.id.downloadBtn).isEmpty());

        // a message bob sends is found by its words and opens its chat
        run.client("bob", "bob-pw").send("10001-10002", "The quarterly report is ready");
        // One-slot array holding the time of the last typed search, so the lambda can update it.
        long[] typed = {0};
        run.await("bob's message " + run.screen(), () -> {
            if (AppRun.viewWithText(root, "The quarterly report is ready") != null) {
                return true;
            }
            // Retypes at most once per second: with typed[0] at 0 the first poll types at once,
            // and later polls retype only after 1000 ms, until the message has arrived and shows.
            if (System.currentTimeMillis() - typed[0] > 1000) {
                // the user searches again until the message has come
                type(search, "quarterly");
                typed[0] = System.currentTimeMillis();
            }
            return false;
        });
        // The message shows under History; its row is titled with the sender, Bob Li, and opens
        // that chat.
        assertNotNull(AppRun.viewWithText(root, "History"));
        AppRun.click(result(search, "Bob Li"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        run.await("the chat with the message " + run.screen(),
                () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "The quarterly report is ready") != null);
        chat.finish();
        // Finishing the chat returns to the same search screen, whose field is reused for the next
        // keyword.
        run.waitFor(SearchActivity.class);

        type(search, "Mobile");
        run.await("the department " + run.screen(), () -> result(search, "Mobile") != null);
        AppRun.click(result(search, "Mobile"));
        DeptActivity dept = run.waitFor(DeptActivity.class);
        run.await("its members " + run.screen(), () -> AppRun.viewWithText(dept.getWindow().getDecorView(), "Carol Chen") != null);
    }

    @Test
    public void j59_onlyContactsInTheirOwnSearchAndAnEmptyKeywordShowsNothing() throws Exception {
        // J59: the contacts icon searches contacts only and opens the card; an empty keyword shows no results
        SearchActivity search = search(run.login("bob", "bob-pw"));
        View root = search.getWindow().getDecorView();
        type(search, "Mobile");
        run.await("results " + run.screen(), () -> result(search, "Mobile team") != null);
        type(search, "");
        // Half a second for the cleared keyword to empty the list before checking.
        run.run(500);
        assertNull(result(search, "Mobile team"));
        assertNotNull("the type icons again", AppRun.viewWithText(root, "Search more content"));

        AppRun.click(AppRun.viewWithText(root, "Contact"));
        // Waits for a new activity on top first, so waitFor finds the contacts search and not the
        // screen it came from.
        run.await("the contacts search", () -> run.top() != search);
        SearchActivity contacts = run.waitFor(SearchActivity.class);
        run.await("its field", () -> !AppRun.views(contacts.getWindow().getDecorView(), R.id.search_src_text).isEmpty());
        type(contacts, "Grace");
        run.await("grace " + run.screen(), () -> result(contacts, "Grace Wu") != null);
        // The contacts search must not list groups, so Mobile team stays absent.
        assertNull(result(contacts, "Mobile team"));
        AppRun.click(result(contacts, "Grace Wu"));
        UserActivity card = run.waitFor(UserActivity.class);
        run.await("her card " + run.screen(), () -> AppRun.viewWithText(card.getWindow().getDecorView(), "grace@standin.example") != null);
    }

    @Test
    public void j60_aReceivedFileIsListedAndTheCacheIsCleared() throws Exception {
        // J60: MineFragment -> FileBrowserActivity lists a file bob sent with its size; SettingActivity -> FileCacheClearActivity clears old temporary files
        MainActivity main = run.login("carol", "carol-pw");
        // A file message body: msgType 3 with an id, a name and a size of 524288 bytes, which the
        // browser must show as 512KB (524288 / 1024).
        JSONObject file = new JSONObject();
        file.put("msgType", 3);
        file.put("id", "5d41402abc4b2a76b9719d911017c592");
        file.put("name", "Quarterly report.pdf");
        file.put("size", 524288);
        JSONObject req = new JSONObject();
        req.put("sessionId", run.client("bob", "bob-pw").openSingle(10003));
        // The content is the file JSON encoded as UTF-8 and then Base64; the request is sent
        // wrapped in an object under req.
        req.put("content", Base64.getEncoder().encodeToString(file.toJSONString().getBytes(StandardCharsets.UTF_8)));
        AppRun.Client bob = run.client("bob", "bob-pw");
        bob.post("/v3/api/jgmsg/client.message.send", JSON.parseObject("{\"req\":" + req + "}"));
        View root = main.getWindow().getDecorView();
        // Bob Li in carol's session list shows the message arrived before the file browser is
        // opened.
        run.await("bob's chat " + run.screen(), () -> AppRun.viewWithText(root, "Bob Li") != null);

        AppRun.click(AppRun.viewWithText(root, "Me"));
        AppRun.click(AppRun.viewWithText(root, "File"));
        FileBrowserActivity files = run.waitFor(FileBrowserActivity.class);
        run.await("the received file " + run.screen(), () -> AppRun.viewWithText(files.getWindow().getDecorView(), "Quarterly report") != null);
        // The file was never downloaded, so its row carries the Undownload label.
        assertNotNull(AppRun.viewWithText(files.getWindow().getDecorView(), "Undownload"));
        assertTrue(AppRun.texts(files.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("512KB · ")));
        files.finish();
        run.waitFor(MainActivity.class);

        // a temporary file left three days ago
        File old = new File(YDApiClient.INSTANCE.getModelManager().getFileDirectory(FileUtils.PathType.Tmp), "left-over.tmp");
        old.getParentFile().mkdirs();
        java.nio.file.Files.write(old.toPath(), new byte[3000]);
        // 3 * 24 * 3600 * 1000 = 259,200,000 ms, three days back; setLastModified must succeed or
        // the file would count as new.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        AppRun.click(AppRun.viewWithText(root.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        SettingActivity setting = run.waitFor(SettingActivity.class);
        AppRun.click(AppRun.viewWithText(setting.getWindow().getDecorView(), "Clear storage"));
        FileCacheClearActivity clear = run.waitFor(FileCacheClearActivity.class);
        // One 3000-byte file is deleted: 3000 / 1024 ≈ 2.93, shown as 2.9KB after the count 1.
        run.await("the clearing done " + run.screen(), () -> AppRun.viewWithText(clear.getWindow().getDecorView(), "Deleting temple files 1 2.9KB") != null);
        assertFalse(old.exists());
    }
}
