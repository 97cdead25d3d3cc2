/*
 * Tests AsyHeadLoader under Robolectric with a fake LoaderHelper whose getPath reports no file
 * until the test writes one, so each head first reaches its downloading state. Each test then
 * posts the NEW_USER_AVATAR_DOWNLAODED notification from a background thread and runs the main
 * looper by hand. A head showing that id should get its bitmap through a second path lookup, and a
 * head reused with a null id must not stop the loader from serving later heads. A loader cleared
 * from NotificationCenter must not reload at all.
 */
package im.xinda.youdu.sdk.loader;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Pair;

import im.xinda.youdu.sdk.lib.notification.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyHeadLoaderTest {

    // avatars are on disk only once "downloaded"; as HeadLoaderHelper, download() starts the download
    private final Map<String, String> paths = new ConcurrentHashMap<>();
    /**
     * Counts getPath calls per id, so a test can tell whether the notification caused a second
     * lookup.
     */
    private final Map<String, AtomicInteger> lookups = new ConcurrentHashMap<>();
    private AsyHeadLoader loader;
    private Application app;

    private final LoaderHelper helper = new LoaderHelper() {
        public Drawable defaultDrawable(int sizeType) { return null; }
        public boolean download(String id, int type) { return true; }
        public Pair<String, Boolean> getPath(String id, int type) {
            lookups.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
            // The path stays null until downloadingHead stores the written file, so the first load
            // finds nothing on disk.
            return new Pair<>(paths.get(id), false);
        }
    };

    /**
     * Fields are volatile because the loader sets them from its own threads while the test thread
     * polls them.
     */
    private static class Head implements Thumbnail {
        volatile String uri;
        volatile Bitmap bitmap;
        volatile boolean downloading;
        public String getUri() { return uri; }
        public void setUri(String uri) { this.uri = uri; }
        public void setDrawable(Drawable drawable) { }
        public void setBitmap(Bitmap bitmap, boolean isLarge) { this.bitmap = bitmap; }
        public void setSelect(boolean select) { }
        public void onDownloading() { downloading = true; }
    }

    @Before
    public void startSdk() {
        app = AppRun.startApp();
        loader = new AsyHeadLoader(1 << 20).setLoaderHelper(helper);
    }

    // runs the main looper until done, or for tries * 20 ms
    private static boolean await(BooleanSupplier done, int tries) throws InterruptedException {
        // Each try idles the main looper and then sleeps, so background work and main-thread
        // callbacks both move forward. The final check lets a caller see the outcome even after
        // running out of tries.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    // a head waiting for its avatar download, whose file then arrives
    private Head downloadingHead(String gid) throws Exception {
        Head head = new Head();
        loader.loadImage(head, gid, AsyHeadLoader.Type.Gid, false);
        // Waits up to 1000 tries for onDownloading before writing the file, so the file appears
        // only after the first lookup has missed.
        assertTrue(await(() -> head.downloading, 1000));
        File file = new File(app.getCacheDir(), gid + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // From now on getPath returns this file, so the next lookup for this id can decode a 40x40
        // bitmap.
        paths.put(gid, file.getPath());
        return head;
    }

    // AvatarModel posts it from its database thread
    private static void postFromBackground(String gid) throws InterruptedException {
        // join makes sure the post has happened before the test goes on.
        Thread thread = new Thread(() -> NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED", gid));
        thread.start();
        thread.join();
    }

    @Test
    public void downloadedAvatarNotificationShowsTheHead() throws Exception {
        Head head = downloadingHead("7");
        postFromBackground("7");
        // delivered on the main thread: nothing reloads until the main looper runs
        Thread.sleep(300);
        // After 300 ms without idling the main looper there is still only the first lookup.
        assertEquals(1, lookups.get("7").get());
        assertTrue(await(() -> head.bitmap != null, 1000));
        // The bitmap came from exactly one more lookup, triggered by the notification.
        assertEquals(2, lookups.get("7").get());
    }

    @Test
    public void aHeadReusedWithNoIdWhileItsAvatarDownloadsLeavesTheLoaderRunning() throws Exception {
        Head reused = downloadingHead("9");
        // Loading the same head with a null id is the case this test covers.
        loader.loadImage(reused, null, AsyHeadLoader.Type.Gid, false);    // its row now shows no one
        postFromBackground("9");
        // Always false, so this simply runs the main looper for 10 tries, about 200 ms, to deliver
        // the notification.
        await(() -> false, 10);
        // The test passes only if this new head still reaches its downloading state within
        // downloadingHead's wait.
        downloadingHead("10");
    }

    @Test
    public void clearedLoaderIgnoresTheNotification() throws Exception {
        Head head = downloadingHead("8");
        NotificationCenter.clearHandlers(loader);
        postFromBackground("8");
        // Posts once more from the test's own thread as well as from the background thread.
        NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED", "8");
        // Stops early if either a bitmap or a second lookup shows up; otherwise it waits about 25
        // tries, 500 ms.
        await(() -> head.bitmap != null || lookups.get("8").get() > 1, 25);
        assertNull(head.bitmap);
        assertEquals(1, lookups.get("8").get());
    }
}
