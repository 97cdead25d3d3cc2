package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SessionMemberSelectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** J18 session list, J19 open a chat, J20 send text */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatTest {
    /**
     * JUnit makes a new instance for every test method, so each test has its own AppRun; stop()
     * runs after every test, failed ones too.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void j18_theSessionListShowsLastMessagesCountsPinAndMentions() throws Exception {
        // J18: the session list with last messages, unread counts, pinned first, an @-mention pushed by another user
        MainActivity main = run.login("heidi", "heidi-pw");
        View root = main.getWindow().getDecorView();
        // Waiting for this text means the list has loaded. A group row's last message is shown
        // with its sender's name in front.
        run.await("the session list", () -> AppRun.viewWithText(root, "Carol Chen: I will start on it this afternoon") != null);
        View team = AppRun.row(root, "Mobile team");
        // The "2" is searched only inside the Mobile team row, so an unread count elsewhere on the
        // screen cannot satisfy it.
        assertNotNull(AppRun.viewWithText(team, "2"));
        assertNotNull(AppRun.viewWithText(AppRun.row(root, "Grace Wu"), "Can you make the brochure cover blue?"));
        // pinned from the list's long-press menu: first in the list, and kept at the stand-in
        team.performLongClick();
        run.choose("Sticky session");
        run.await("Mobile team pinned first", () -> AppRun.texts(root).indexOf("Mobile team") < AppRun.texts(root).indexOf("Grace Wu"));
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        // The pin reaches the server after the menu closes, so this is polled. An AssertionError
        // from post counts as "not stored yet" and the wait goes on.
        run.await("the pin at the stand-in", () -> {
            try {
                return heidi.post("/v3/api/jginfo/get.common.cfg", JSON.parseObject(
                        "{\"key\":\"sticky_session:707070:10008\",\"version\":0}")).getString("value").contains("mobile-team");
            } catch (AssertionError notYet) {
                return false;
            }
        });
        // frank mentions heidi in Design review: it moves up (below the pinned one), its count and the @ mark show
        AppRun.Client frank = run.client("frank", "frank-pw");
        // atUser carries the mentioned user's id, 10008 (heidi, the same id as in the sticky key).
        // The text parts repeat the name only for display.
        AppRun.send(frank, "design-review", JSON.parseObject("{\"msgType\":10,\"text\":[{\"atList\":[\"@Heidi Xu\"]},"
                + "{\"txt\":\"@Heidi Xu \"},{\"txt\":\"the icons are ready\"}],\"atUser\":[10008]}"));
        // The row, its count and its position are checked in one poll, so the wait ends only when
        // all three hold at once.
        run.await("Design review moved up with 2 unread", () -> {
            View review = AppRun.row(root, "Design review");
            return review != null && AppRun.viewWithText(review, "2") != null
                    && AppRun.texts(root).indexOf("Design review") < AppRun.texts(root).indexOf("Grace Wu");
        });
        View review = AppRun.row(root, "Design review");
        // The row's texts are the failure message, so a failure shows what the row did show.
        assertNotNull(AppRun.texts(review).toString(), AppRun.viewWithText(review, "Frank Sun: @Heidi Xu the icons are ready"));
        assertEquals(View.VISIBLE, review.findViewById(R.id.at_imageview).getVisibility());
        // Even with the newest message, Design review stays below the pinned session.
        assertTrue(AppRun.texts(root).indexOf("Mobile team") < AppRun.texts(root).indexOf("Design review"));
    }

    @Test
    public void j19_aChatOpensWithItsHistoryOlderPagesOnScrollAndNewMessagesLive() throws Exception {
        // J19: tapping a session opens its chat; older pages load on scrolling up; other users' messages appear live, in order
        AppRun.Client frankPhone = run.client("frank", "frank-pw");
        // Thirty notes make the history longer than the first page, so scrolling up has an older
        // page to load. The mockups message is older than all of them.
        for (int i = 1; i <= 30; i++) {
            frankPhone.send("design-review", "Note " + i);
        }
        MainActivity main = run.login("frank", "frank-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, "Design review") != null);
        AppRun.click(AppRun.viewWithText(root, "Design review"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the last page", () -> AppRun.viewWithText(chatRoot, "Note 30") != null);
        RecyclerView messages = chat.findViewById(R.id.chat_recyclerview);
        // This is the item count of the first page, the baseline for spotting the older page.
        int lastPage = messages.getAdapter().getItemCount();
        // the user swipes up to the top of the page: the page before it is loaded
        messages.scrollBy(0, -100000);
        run.await("the older page", () -> messages.getAdapter().getItemCount() > lastPage);
        // The list scrolls again on each poll, because every page loaded moves the top further up.
        // The wait stops once the oldest message is bound.
        run.await("the first message", () -> {
            messages.scrollBy(0, -100000);
            return AppRun.viewWithText(chatRoot, "Mockups for the chat screen are in the drive") != null;
        });
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        heidi.send("design-review", "Looks good");
        // Back to the bottom, since RecyclerView binds views only for items on screen, and
        // viewWithText finds only bound views.
        messages.scrollBy(0, 100000);
        run.await("heidi's message in the open chat", () -> AppRun.viewWithText(chatRoot, "Looks good") != null);
        // back from the chat's details, two messages that arrive together show, in their order
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        run.waitFor(ChatDetailActivity.class);
        // Back returns to the same ChatActivity, so chatRoot is still the view to search.
        run.back(ChatActivity.class);
        heidi.send("design-review", "The colours are fixed");
        heidi.send("design-review", "The icons too");
        // The contains and >= 0 checks make a missing message fail the poll, rather than an index
        // of -1 passing the comparison.
        run.await("both in their order", () -> AppRun.texts(chatRoot).contains("The icons too")
                && AppRun.texts(chatRoot).indexOf("The colours are fixed") >= 0
                && AppRun.texts(chatRoot).indexOf("The colours are fixed") < AppRun.texts(chatRoot).indexOf("The icons too"));
    }

    @Test
    public void j20_textWithAnEmojiAMentionAndAReplyReachesTheOthersAndADraftShowsOnTheList() throws Exception {
        // J20: text typed with an emoji and an @mention, then a reply to a message, sent; a draft left shows on the list
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, "Mobile team") != null);
        AppRun.click(AppRun.viewWithText(root, "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the history", () -> AppRun.viewWithText(chatRoot, "I will start on it this afternoon") != null);
        EditText input = chat.findViewById(R.id.chat_edittext);
        // an emoji from the expression panel
        AppRun.click(chat.findViewById(R.id.chat_express_button));
        ViewPager panel = chat.findViewById(R.id.chat_express_pager);
        run.await("the expression panel", () -> panel.getVisibility() == View.VISIBLE && panel.getChildCount() > 0
                && ((ViewGroup) panel.getChildAt(0)).getChildCount() > 0);
        AppRun.tapRow(((ViewGroup) panel.getChildAt(0)).getChildAt(0));
        String emoji = input.getText().toString();
        // The emoji goes into the input as a "/:" code, not a glyph. It is kept to find the "em"
        // field of the sent message.
        assertTrue(emoji, emoji.startsWith("/:"));
        // an @mention: the "@" typed opens the member list
        input.getText().append(" thanks ");
        input.getText().append("@");
        run.waitFor(SessionMemberSelectorActivity.class);
        // run.top() is now the member selector, not the chat.
        run.await("the members", () -> AppRun.viewWithText(run.top().getWindow().getDecorView(), "Bob Li") != null);
        AppRun.click(AppRun.viewWithText(run.top().getWindow().getDecorView(), "Bob Li"));
        run.waitFor(ChatActivity.class);
        // The chosen name and a space follow the typed "@".
        assertEquals(emoji + " thanks @Bob Li ", input.getText().toString());
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        AppRun.Client bob = run.client("bob", "bob-pw");
        // Ids 1 and 2 are the session's seeded messages (see the empty-input test), so this
        // message is 3 and the reply is 4.
        run.await("the message at the stand-in", () -> AppRun.contents(bob, "mobile-team", 3).size() == 1);
        JSONObject sent = AppRun.contents(bob, "mobile-team", 3).get(0);
        // 10002 is Bob Li's id, sent apart from the text.
        assertEquals(sent.toString(), List.of(10002L), sent.getJSONArray("atUser").toJavaList(Long.class));
        assertTrue(sent.toString(), sent.getJSONArray("text").toString().contains("\"em\":\"" + emoji + "\""));
        assertTrue(sent.toString(), sent.getJSONArray("text").toString().contains("@Bob Li"));
        // a reply to carol's message from its menu
        AppRun.viewWithText(chatRoot, "I will start on it this afternoon").performLongClick();
        run.await("the message menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Reply") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Reply"));
        run.await("the quote over the input", () -> chat.findViewById(R.id.chat_reference_tv).getVisibility() == View.VISIBLE);
        AppRun.type(input, "Great, thanks");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        run.await("the reply at the stand-in", () -> AppRun.contents(bob, "mobile-team", 4).size() == 1);
        assertEquals(2, AppRun.contents(bob, "mobile-team", 4).get(0).getJSONObject("reference").getLongValue("msgId"));
        // a draft left in the input shows on the list
        AppRun.type(input, "Release notes follow");
        // Leaving with text in the input keeps it as a draft, which the list row shows after
        // "Draft".
        chat.onBackPressed();
        run.waitFor(MainActivity.class);
        run.await("the draft on the list", () -> AppRun.viewWithText(AppRun.row(root, "Mobile team"), "Draft Release notes follow") != null);
    }

    @Test
    public void j20_anEmptyInputSendsNothing() throws Exception {
        // J20's check: an empty or blank input is not sent
        MainActivity main = run.login("carol", "carol-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, "Mobile team") != null);
        AppRun.click(AppRun.viewWithText(root, "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        // Spaces only: blank rather than empty.
        AppRun.type(chat.findViewById(R.id.chat_edittext), "   ");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        // There is no event to wait for, so a fixed time lets any send go out. Nothing sent leaves
        // the two seeded messages.
        run.run(1000);
        assertEquals(2, AppRun.contents(run.client("bob", "bob-pw"), "mobile-team", 1).size());
        // A refused send leaves the input as typed.
        assertEquals("   ", ((EditText) chat.findViewById(R.id.chat_edittext)).getText().toString());
    }
}
