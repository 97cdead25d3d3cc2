/*
 * Exercises message actions in chats: recall by the sender and by an admin, refusal past the
 * server's time limit, no recall offered to a plain member, local delete and history clear, read
 * receipts, and reactions with their notification. Each test opens a chat through run.openChat as
 * one account and acts through its UI. AppRun.Client sessions of other accounts act from the other
 * side and read what the server holds. Checks poll with run.await before they assert.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;


import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ReceiptStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    /**
     * Each test method gets a new instance and so its own AppRun.
     */
    private final AppRun run = new AppRun();

    /**
     * Stops whatever run started after every test, pass or fail.
     */
    @After
    public void stop() {
        run.stop();
    }

    /** types and sends text in the chat, waits until it shows */
    private void send(ChatActivity chat, String text) {
        // Waits until the text appears in the window, so later steps can find the message view. If
        // the same text is already shown elsewhere in the window, the wait ends at once.
        AppRun.type(chat.findViewById(R.id.chat_edittext), text);
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        run.await("the sent " + text, () -> AppRun.viewWithText(chat.getWindow().getDecorView(), text) != null);
    }

    @Test
    public void j28_aRecalledMessageShowsTheNoticeOnBothSides() throws Exception {
        // J28: long-press a message I sent -> Recall (its notice offers to re-edit it); the other side's recall shows too
        ChatActivity chat = run.openChat("alice", "Mobile team");
        View root = chat.getWindow().getDecorView();
        send(chat, "Wrong chat, sorry");
        AppRun.Client bob = run.client("bob", "bob-pw");
        // send returns the new message's id, which the revoke request below needs.
        long bobs = bob.send("mobile-team", "Ignore this one");
        run.await("bob's message", () -> AppRun.viewWithText(root, "Ignore this one") != null);
        // The revoke request wraps sessionId and msgId inside "req". The app shows the other
        // side's recall as fs_recalled_a_msg formatted with the sender's display name.
        bob.post("/v3/api/jgmsg/client.message.revoke", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"msgId\":" + bobs + "}}"));
        run.await("bob's recall", () -> AppRun.viewWithText(root, chat.getString(R.string.fs_recalled_a_msg, "Bob Li")) != null);

        run.longPressMenu(chat, "Wrong chat, sorry", chat.getString(R.string.recall));
        // The own-recall notice is fs_recalled_a_msg with R.string.you, one space, then
        // re_edit_msg. The whole string has to match one view.
        String notice = chat.getString(R.string.fs_recalled_a_msg, chat.getString(R.string.you)) + " " + chat.getString(R.string.re_edit_msg);
        run.await("my recall", () -> AppRun.viewWithText(root, "Wrong chat, sorry") == null && AppRun.viewWithText(root, notice) != null);
        // At the server, the session's third entry (index 2) now carries msgType 20.
        assertEquals(20, AppRun.contents(bob, "mobile-team").get(2).getIntValue("msgType"));
        TextView tip = (TextView) AppRun.viewWithText(root, notice);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        run.await("the recalled text back in the input", () -> "Wrong chat, sorry".equals(((TextView) chat.findViewById(R.id.chat_edittext)).getText().toString()));
    }

    @Test
    public void j28_aRecallPastTheTimeLimitIsRefused() throws Exception {
        // J28, the mistake: a message of an hour and a half ago can't be recalled any more (the server's limit)
        ChatActivity chat = run.openChat("frank", "Grace Wu");
        // This message is older than the server allows for a recall, so the refusal shows
        // fs_error_code with "1011".
        run.longPressMenu(chat, "The notes are on the drive", chat.getString(R.string.recall));
        run.await("the refusal", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), chat.getString(R.string.fs_error_code, "1011")) != null);
        // The other account still reads the text first in that session, so a refused recall
        // changes nothing at the server.
        assertEquals("The notes are on the drive", run.client("grace", "grace-pw").texts("10006-10007", 2).get(0));
    }

    @Test
    public void j28_aPlainMemberIsOfferedNoRecallOfAnotherMembersFile() throws Exception {
        // J28, the rule: carol, neither its initiator nor an admin of Mobile team, may delete bob's file there but not recall it
        AppRun.Client bob = run.client("bob", "bob-pw");
        // upload returns the file id. The size 15 is the byte length of "Build 2.6 specs".
        String fileId = AppRun.upload(bob, "file", "specs.txt", "Build 2.6 specs".getBytes());
        AppRun.send(bob, "mobile-team", JSON.parseObject("{\"msgType\":3,\"id\":\"" + fileId + "\",\"name\":\"specs.txt\",\"size\":15}"));
        ChatActivity chat = run.openChat("carol", "Mobile team");
        run.await("bob's file", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "specs.txt") != null);
        // performLongClick returns true only if a listener handled the long-press, and that is
        // asserted.
        assertTrue(AppRun.views(chat.getWindow().getDecorView(), R.id.chat_file_ll).get(0).performLongClick());
        // The menu is detected by its delete item, so the missing recall item is checked only
        // after the menu is fully shown.
        run.await("the menu", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), chat.getString(R.string.yddelete)) != null);
        assertNull(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), chat.getString(R.string.recall)));
    }

    @Test
    public void j28_anAdminRecallsAnotherMembersMessage() throws Exception {
        // J28, an admin: grace, an admin of Sales desk but not its initiator, recalls erin's message (the recall of others, once the enterprise allows it)
        ChatActivity chat = run.openChat("grace", "Sales desk");
        // The enterprise's admin recall setting arrives asynchronously, so the long-press waits
        // for it. Otherwise the menu could lack Recall.
        run.await("the enterprise's admin recall setting", () -> YDApiClient.INSTANCE.getModelManager().getSettingModel().enableAdminRevokeMsg());
        AppRun.Client erin = run.client("erin", "erin-pw");
        long erins = erin.send("sales-desk", "Spring prices are 20% off");
        run.longPressMenu(chat, "Spring prices are 20% off", chat.getString(R.string.recall));
        // Message ids in this session count from 1, so id n is read at index n-1. A recall turns
        // that entry's msgType into 20.
        run.await("the recall at the stand-in", () -> AppRun.contents(erin, "sales-desk").get((int) erins - 1).getIntValue("msgType") == 20);
        run.await("the message gone from the chat", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Spring prices are 20% off") == null);
    }

    @Test
    public void j31_aDeletedMessageAndAClearedHistoryStayGoneOnThisPhoneOnly() throws Exception {
        // J31: delete one message from its menu; clear the history from ChatDetailActivity; reopened, the chat agrees
        ChatActivity chat = run.openChat("carol", "Mobile team");
        View root = chat.getWindow().getDecorView();
        run.longPressMenu(chat, "Build 2.6 is ready for testing", chat.getString(R.string.yddelete));
        run.await("the message gone", () -> AppRun.viewWithText(root, "Build 2.6 is ready for testing") == null);
        // Finishing the chat and reopening it from MainActivity makes the history reload rather
        // than reuse the open view.
        chat.finish();
        ChatActivity again = run.openChat(run.waitFor(MainActivity.class), "Mobile team");
        View root2 = again.getWindow().getDecorView();
        run.await("the rest of the history", () -> AppRun.viewWithText(root2, "I will start on it this afternoon") != null);
        assertNull(AppRun.viewWithText(root2, "Build 2.6 is ready for testing"));

        // The system_more menu id opens ChatDetailActivity for this session.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity detail = run.waitFor(ChatDetailActivity.class);
        String clear = detail.getString(R.string.clear_all_msgs_in_session_locally);
        RecyclerView rows = detail.findViewById(R.id.setting_recyclerview);
        // The clear row sits near the end of the list, so each poll scrolls to the last position
        // before looking for it.
        run.await("the clear row", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return AppRun.viewWithText(detail.getWindow().getDecorView(), clear) != null;
        });
        AppRun.click(AppRun.viewWithText(detail.getWindow().getDecorView(), clear));
        // Confirms the dialog through its button labelled with the same text as the row.
        run.answerDialog(clear);
        detail.finish();
        // The check runs only once the chat is back on top, so it sees the chat after the clear.
        run.await("the chat emptied", () -> run.top() == again
                && AppRun.viewWithText(root2, "I will start on it this afternoon") == null);
        again.finish();
        ChatActivity third = run.openChat(run.waitFor(MainActivity.class), "Mobile team");
        // Gives the reopened chat 1000 of run's time, so any late reload of the history would show
        // before its absence is asserted.
        run.run(1000);
        assertNull(AppRun.viewWithText(third.getWindow().getDecorView(), "I will start on it this afternoon"));
        // The other account still reads two texts from the server, so the delete and the clear
        // stay local to this phone.
        assertEquals(2, run.client("bob", "bob-pw").texts("mobile-team", 1).size());
    }

    @Test
    public void j32_aReceiptMessageShowsWhoHasReadIt() throws Exception {
        // J32: More -> Receipt msg, send; after bob reads it, ReceiptStatusActivity lists him as read, the others unread
        ChatActivity chat = run.openChat("heidi", "Mobile team");
        View root = chat.getWindow().getDecorView();
        AppRun.click(chat.findViewById(R.id.chat_more_button));
        run.await("the more panel", () -> AppRun.viewWithText(root, chat.getString(R.string.receipt_msg)) != null);
        View label = AppRun.viewWithText(root, chat.getString(R.string.receipt_msg));
        // The label's parent item holds the clickable more_item_img icon, which switches the next
        // send to a receipt message.
        AppRun.click(((View) label.getParent()).findViewById(R.id.more_item_img));
        send(chat, "Please confirm you got the new build");
        AppRun.Client bob = run.client("bob", "bob-pw");
        run.await("the receipt message at the stand-in", () -> bob.texts("mobile-team", 3).size() == 1);
        // The receipt message is id 3 in this session. receipt.mset marks it read from the other
        // account's side.
        bob.post("/v3/api/jgmsg/receipt.mset", JSON.parseObject("{\"sessionId\":\"mobile-team\",\"msgIds\":[3]}"));
        // Exactly one receipt mark shows once the read state reaches the chat.
        run.await("the receipt mark of the read message", () -> AppRun.views(root, R.id.icReceipt).size() == 1);
        AppRun.click(AppRun.views(root, R.id.icReceipt).get(0));
        ReceiptStatusActivity status = run.waitFor(ReceiptStatusActivity.class);
        View list = status.getWindow().getDecorView();
        // The status lists one reader and two unread members.
        run.await("bob among the readers", () -> AppRun.viewWithText(list, status.getString(R.string.act_read) + " (1)") != null
                && AppRun.viewWithText(list, "Bob Li") != null);
        assertNotNull(AppRun.viewWithText(list, status.getString(R.string.act_unread) + " (2)"));
    }

    @Test
    public void j33_aReactionRunsUpToTheReactionHostAndOneFromAnotherUserIsNotified() throws Exception {
        // J33: long-press -> the thumbs-up of the menu shows under the message and goes to the reaction host (a
        // fixed address: stops there);
        // carol's reaction to my message comes over the push and NotificationService shows it
        ChatActivity chat = run.openChat("bob", "Mobile team");
        send(chat, "Demo at three in room 5");
        View message = AppRun.viewWithText(chat.getWindow().getDecorView(), "Demo at three in room 5");
        message.performLongClick();
        run.await("the emoji of the menu", () -> AppRun.dialog() != null
                && !AppRun.views(AppRun.dialog().getWindow().getDecorView(), R.id.ivThumbsUp).isEmpty());
        // Picks the thumbs-up view of the long-press menu. The reaction then shows as one
        // likeItemView under the message.
        AppRun.click(AppRun.views(AppRun.dialog().getWindow().getDecorView(), R.id.ivThumbsUp).get(0));
        run.await("my reaction shown under the message", () -> AppRun.views(chat.getWindow().getDecorView(), R.id.likeItemView).size() == 1);

        AppRun.Client carol = run.client("carol", "carol-pw");
        // The message is id 3 in the session, the target of the other account's reaction.
        run.await("bob's message at the stand-in", () -> carol.texts("mobile-team", 3).size() == 1);
        carol.post("/v4/reaction/send", JSON.parseObject("{\"sessId\":\"mobile-team\",\"msgId\":3,\"content\":\"\uD83D\uDC4D\"}"));
        NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every notification posted so far for the reacting user's name followed by the
        // reaction, read from EXTRA_TEXT.
        run.await("the reaction's notification", () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                ("Carol Chen: \uD83D\uDC4D").equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }
}
