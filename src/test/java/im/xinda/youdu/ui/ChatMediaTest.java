package im.xinda.youdu.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SDCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J21 images, J22 files, J23 voice, J24 video, J25 location, J26 stickers, J27 received images and files */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatMediaTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the user opens the chat of the session titled title from the session list */
    private ChatActivity openChat(String account, String title) {
        MainActivity main = run.login(account, account + "-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, title) != null);
        AppRun.click(AppRun.viewWithText(root, title));
        return run.waitFor(ChatActivity.class);
    }

    /** the user taps the item of the chat's "more" panel */
    private void more(ChatActivity chat, String item) {
        AppRun.click(chat.findViewById(R.id.chat_more_button));
        run.await("the more panel", () -> chat.findViewById(R.id.chat_more_grid).getVisibility() == View.VISIBLE);
        View title = AppRun.viewWithText(chat.findViewById(R.id.chat_more_grid), item);
        AppRun.click(((View) title.getParent()).findViewById(R.id.more_item_img));
    }

    /** a picture in the phone's storage */
    private static File picture(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void j21_aPictureFromTheAlbumIsSentAndDownloadable() throws Exception {
        // J21: MoreView's picture item opens the picker (Matisse stand-in, the system picker); the picked picture is sent
        ChatActivity chat = openChat("alice", "Mobile team");
        more(chat, "Picture");
        run.await("the system picker", () -> !run.outside.isEmpty());
        Intent picker = run.outside.get(run.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = picture("whiteboard.png", Color.BLUE);
        run.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRun.Client bob = run.client("bob", "bob-pw");
        run.await("the image message at the stand-in", () -> AppRun.contents(bob, "mobile-team", 3).size() == 1);
        JSONObject img = AppRun.contents(bob, "mobile-team", 3).get(0).getJSONArray("text").getJSONObject(0).getJSONObject("img");
        assertEquals("whiteboard.png", img.getString("name"));
        byte[] uploaded = AppRun.download(bob, "image", img.getString("id"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), uploaded);
        // the image message in the chat
        run.await("the image in the chat", () -> !AppRun.views(chat.getWindow().getDecorView(), R.id.img).isEmpty());
    }

    @Test
    public void j22_aFileFromTheSdCardReachesTheOtherUser() throws Exception {
        // J22: MoreView's file item, SDCardActivity, the system's document picker; the file is sent, the other user downloads it
        ChatActivity chat = openChat("frank", "Design review");
        more(chat, "File");
        SDCardActivity files = run.waitFor(SDCardActivity.class);
        run.await("the storage list", () -> AppRun.viewWithText(files.getWindow().getDecorView(), "Sd card") != null);
        AppRun.click(AppRun.viewWithText(files.getWindow().getDecorView(), "Sd card"));
        run.await("the document picker", () -> !run.outside.isEmpty());
        File spec = new File(Environment.getExternalStorageDirectory(), "Documents/spec.txt");
        spec.getParentFile().mkdirs();
        java.nio.file.Files.write(spec.toPath(), "chat screen spec v2".getBytes());
        run.answer(run.outside.get(run.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(spec)));
        run.waitFor(ChatActivity.class);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        run.await("the file message at the stand-in", () -> AppRun.contents(heidi, "design-review", 2).size() == 1);
        JSONObject content = AppRun.contents(heidi, "design-review", 2).get(0);
        assertEquals("spec.txt", content.getString("name"));
        assertEquals("chat screen spec v2", new String(AppRun.download(heidi, "file", content.getString("id"))));
        run.await("the file message in the chat", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "spec.txt") != null);
    }
}
