package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void j19j20OpenAChatAndSendText() throws Exception {
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, "Mobile team") != null);
        AppRun.click(AppRun.viewWithText(root, "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the history", () -> AppRun.viewWithText(chatRoot, "Build 2.6 is ready for testing") != null);
        AppRun.type(chat.findViewById(R.id.chat_edittext), "Tested, ship it");
        AppRun.click(chat.findViewById(R.id.chat_send_button));
        AppRun.Client bob = run.client("bob", "bob-pw");
        run.await("the message at the stand-in", () -> bob.texts("mobile-team", 1).contains("Tested, ship it"));
        bob.send("mobile-team", "Great");
        run.await("bob's reply in the chat", () -> AppRun.viewWithText(chatRoot, "Great") != null);
    }
}
