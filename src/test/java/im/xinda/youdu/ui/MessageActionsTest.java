package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** logs in, opens the session titled title from the session list */
    private ChatActivity openChat(String account, String title) {
        MainActivity main = run.login(account, account + "-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, title) != null);
        AppRun.click(AppRun.viewWithText(root, title));
        return run.waitFor(ChatActivity.class);
    }

    /** types and sends text in the chat, waits until it shows */
    private void send(ChatActivity chat, String text) {
        AppRun.type(chat.findViewById(R.id.chat_edittext), text);
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        run.await("the sent " + text, () -> AppRun.viewWithText(chat.getWindow().getDecorView(), text) != null);
    }

    /** long-presses the message showing text and picks item of its menu */
    private void menu(ChatActivity chat, String text, String item) {
        View message = AppRun.viewWithText(chat.getWindow().getDecorView(), text);
        assertTrue(message.performLongClick());
        Dialog sheet = AppRun.dialog();
        assertNotNull("the message's menu", sheet);
        run.await("the menu item " + item, () -> AppRun.viewWithText(sheet.getWindow().getDecorView(), item) != null);
        AppRun.click(AppRun.viewWithText(sheet.getWindow().getDecorView(), item));
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /** the session's messages at the stand-in, as another member lists them */
    private static JSONArray messages(AppRun.Client client, String sessionId) throws Exception {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("from", 1);
        req.put("to", Long.MAX_VALUE);
        return client.post("/v3/api/jgmsg/client.message.list", JSON.parseObject("{\"req\":" + req + "}")).getJSONArray("msgList");
    }

    private static int msgType(JSONObject message) {
        return JSON.parseObject(new String(Base64.getDecoder().decode(message.getString("content")), StandardCharsets.UTF_8))
                .getIntValue("msgType");
    }

    @Test
    public void j28_aRecalledMessageShowsTheNoticeOnBothSidesAndALateRecallIsRefused() throws Exception {
        // J28: long-press a message I sent -> Recall; the other side's recall shows too; past the time limit refused
        ChatActivity chat = openChat("alice", "Mobile team");
        View root = chat.getWindow().getDecorView();
        send(chat, "Wrong chat, sorry");
        AppRun.Client bob = run.client("bob", "bob-pw");
        long bobs = bob.send("mobile-team", "Ignore this one");
        run.await("bob's message", () -> AppRun.viewWithText(root, "Ignore this one") != null);
        bob.post("/v3/api/jgmsg/client.message.revoke", JSON.parseObject("{\"req\":{\"sessionId\":\"mobile-team\",\"msgId\":" + bobs + "}}"));
        run.await("bob's recall", () -> AppRun.viewWithText(root, chat.getString(R.string.fs_recalled_a_msg, "Bob Li")) != null);

        menu(chat, "Wrong chat, sorry", chat.getString(R.string.recall));
        run.await("my recall", () -> AppRun.viewWithText(root, "Wrong chat, sorry") == null
                && AppRun.viewWithText(root, chat.getString(R.string.fs_recalled_a_msg, chat.getString(R.string.you))) != null);
        assertEquals(20, msgType(messages(bob, "mobile-team").getJSONObject(2)));

    }

    @Test
    public void j28_aRecallPastTheTimeLimitIsRefused() throws Exception {
        // J28, the mistake: a message of an hour and a half ago can't be recalled any more (the server's limit)
        ChatActivity chat = openChat("frank", "Grace Wu");
        run.await("the old message", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "The notes are on the drive") != null);
        menu(chat, "The notes are on the drive", chat.getString(R.string.recall));
        run.await("the refusal", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), chat.getString(R.string.fs_error_code, "1011")) != null);
        assertEquals("The notes are on the drive", run.client("grace", "grace-pw").texts("10006-10007", 2).get(0));
    }
}
