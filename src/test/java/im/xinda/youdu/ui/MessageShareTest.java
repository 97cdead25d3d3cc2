package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatRecordActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageShareTest {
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

    /** in the share screen: picks the session titled title and confirms */
    private void shareTo(String title) {
        // Waits for ShareActivity on each call, so shareTo can follow any action that opens the
        // share screen.
        ShareActivity share = run.waitFor(ShareActivity.class);
        View root = share.getWindow().getDecorView();
        run.await("the session " + title + " to share to", () -> AppRun.viewWithText(root, title) != null);
        AppRun.click(AppRun.viewWithText(root, title));
        // The choice has to be confirmed in a dialog through its R.string.determine button.
        run.answerDialog(share.getString(R.string.determine));
    }

    @Test
    public void j29_aMessageForwardedAloneAndAsAMergedRecordReachesAnotherSession() throws Exception {
        // J29: Repost one message, then two picked with More, to bob; the merged record opens in ChatRecordActivity
        ChatActivity chat = run.openChat("alice", "Mobile team");
        View root = chat.getWindow().getDecorView();
        run.longPressMenu(chat, "Build 2.6 is ready for testing", chat.getString(R.string.repost));
        shareTo("Bob Li");
        AppRun.Client bob = run.client("bob", "bob-pw");
        run.await("the forwarded message at bob's", () -> bob.texts("10001-10002", 2).contains("Build 2.6 is ready for testing"));

        // The More entry starts multi-select with the long-pressed message already picked. One
        // more click then makes two picks.
        run.longPressMenu(chat, "Build 2.6 is ready for testing", chat.getString(R.string.more));
        run.await("the multi-select", () -> chat.findViewById(R.id.chat_repost_button).isShown());
        AppRun.click(AppRun.viewWithText(root, "I will start on it this afternoon"));
        AppRun.click(chat.findViewById(R.id.chat_repost_button));
        shareTo("Bob Li");
        // Two entries came before in this session, so the merged record is the third: msgType 12
        // with a list of the two picked messages.
        run.await("the merged record at bob's", () -> AppRun.contents(bob, "10001-10002").size() == 3);
        JSONObject record = AppRun.contents(bob, "10001-10002").get(2);
        assertEquals(12, record.getIntValue("msgType"));
        assertEquals(2, record.getJSONArray("list").size());

        chat.finish();
        ChatActivity withBob = run.openChat(run.waitFor(MainActivity.class), "Bob Li");
        // The record's title in the chat is fs_chat_history formatted with the source session's
        // name.
        String title = chat.getString(R.string.fs_chat_history, "Mobile team");
        run.await("the record in the chat", () -> AppRun.viewWithText(withBob.getWindow().getDecorView(), title) != null);
        AppRun.click(AppRun.viewWithText(withBob.getWindow().getDecorView(), title));
        ChatRecordActivity record2 = run.waitFor(ChatRecordActivity.class);
        run.await("the record's messages", () -> {
            List<String> texts = AppRun.texts(record2.getWindow().getDecorView());
            return texts.contains("Build 2.6 is ready for testing") && texts.contains("I will start on it this afternoon");
        });
    }

    @Test
    public void j30_textAFileAndAPictureSharedFromAnotherAppAreSentToTheChosenSession() throws Exception {
        // J30: ACTION_SEND with text, then with a file stream, then a picture as a file:// link -> LoginActivity -> ShareActivity -> alice's chat
        run.login("bob", "bob-pw");
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Release notes: https://example.org/notes");
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
        run.app.startActivity(text.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        shareTo("Alice Wang");
        ChatActivity chat = run.waitFor(ChatActivity.class);
        run.await("the shared text in the chat", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Release notes: https://example.org/notes") != null);
        AppRun.Client alice = run.client("alice", "alice-pw");
        run.await("the text at alice's", () -> alice.texts("10001-10002", 2).contains("Release notes: https://example.org/notes"));

        File minutes = new File(run.app.getExternalFilesDir(null), "minutes.txt");
        Files.write(minutes.toPath(), "Minutes of the release meeting".getBytes(StandardCharsets.UTF_8));
        Intent file = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(minutes));
        run.app.startActivity(file.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        shareTo("Alice Wang");
        ChatActivity again = run.waitFor(ChatActivity.class);
        run.await("the shared file in the chat", () -> AppRun.viewWithText(again.getWindow().getDecorView(), "minutes.txt") != null);
        // After the text, the file is the third entry at the other account, and its name must
        // match.
        run.await("the file at alice's", () -> AppRun.contents(alice, "10001-10002").size() == 3);
        assertEquals("minutes.txt", AppRun.contents(alice, "10001-10002").get(2).getString("name"));

        AppRun.mountStorage();
        File photo = new File(run.app.getExternalFilesDir(null), "whiteboard.png");
        // A blank 64 by 48 ARGB bitmap, saved as PNG at quality 100, is enough for the app to send
        // it as an image, msgType 1.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picture = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        run.app.startActivity(picture.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        shareTo("Alice Wang");
        run.await("the picture at alice's", () -> AppRun.contents(alice, "10001-10002").size() == 4);
        assertEquals("sent as an image", 1, AppRun.contents(alice, "10001-10002").get(3).getIntValue("msgType"));

        // most apps share a content:// link with no file path behind it
        Pictures.file = photo;
        // The registered authority matches the host of the content Uri below.
        Robolectric.setupContentProvider(Pictures.class, "org.example.pictures");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.pictures/shared/7"));
        run.app.startActivity(shared.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        shareTo("Alice Wang");
        run.await("the provider's picture at alice's", () -> AppRun.contents(alice, "10001-10002").size() == 5);
        assertEquals("sent as an image", 1, AppRun.contents(alice, "10001-10002").get(4).getIntValue("msgType"));
    }

    /** another app's provider: a picture's name, size and content, no _data column */
    public static class Pictures extends ContentProvider {
        /**
         * Shared by every provider instance and set by the test. While it is null, query and
         * openFile throw NullPointerException.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the display name and size columns exist, so the app must take the name and size
            // from these. Any Uri gets the same single row.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any Uri and any mode get a read-only descriptor of the same file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the PNG type, matching the intent's type.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no Uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete reports zero rows removed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update reports zero rows changed.
            return 0;
        }
    }
}
