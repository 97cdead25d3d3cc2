package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.web.YDWebImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** the workbench tab, the web apps it opens and their JS bridge, the QR scanner */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the main screen's workbench tab, its app grid loaded */
    private MainActivity workbench(String account) {
        MainActivity main = run.login(account, account + "-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.workbench)));
        run.await("the app grid", () -> AppRun.viewWithText(root, "Expenses") != null);
        return main;
    }

    /** the system WebView inside a screen (X5's WebView falls back to it) */
    static WebView webView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** the last URL (or javascript: call) the screen's web view loaded */
    static String loaded(android.app.Activity screen) {
        return shadowOf(webView(screen.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** a long press on the item of from, moved onto the item of to and let go (ItemTouchHelper's drag) */
    private void drag(View from, View to) {
        View item = from;
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        View target = to;
        while (target.getParent() != item.getParent()) {
            target = (View) target.getParent();
        }
        ViewGroup grid = (ViewGroup) item.getParent();
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        float tx = target.getLeft() + target.getWidth() / 4f, ty = target.getTop() + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run.run(1000);
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            run.run(100);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
        run.run(500);
    }

    private static int indexOf(View root, String text) {
        return AppRun.texts(root).indexOf(text);
    }

    @Test
    public void j75_theWorkbenchShowsAppsBannerAndShortcutsWhichTheUserEditsAndReorders() throws Exception {
        // J75 workbench: app grid, banner, unread badge cleared by opening the app, shortcuts edited and reordered
        MainActivity main = workbench("alice");
        View root = main.getWindow().getDecorView();
        run.await("the banner", () -> AppRun.viewWithText(root, "Stand-in Trading: Q3 goals are on the wiki") != null);
        assertEquals("2", AppRun.texts(root).get(indexOf(root, "Expenses") + 1));

        AppRun.click(AppRun.viewWithText(root, "Expenses"));
        WebActivity web = run.waitFor(WebActivity.class);
        run.await("the app's page", () -> loaded(web) != null);
        assertTrue(loaded(web), loaded(web).startsWith("https://apps.standin.example/expense?user=alice"));
        web.onBackPressed();
        run.waitFor(MainActivity.class);
        run.await("the badge cleared", () -> !"2".equals(AppRun.texts(root).get(indexOf(root, "Expenses") + 1)));

        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.setting)));   // the grid's edit item
        run.run(500);
        AppRun.click(AppRun.viewWithText(root, "Votes"));                             // out of my shortcuts
        run.run(2500);                                                                // the grid settles
        drag(AppRun.viewWithText(root, "Leave requests"), AppRun.viewWithText(root, "Expenses"));
        main.onBackPressed();                                                         // leaves the edit mode
        run.await("the shortcuts saved", () -> {
            JSONObject saved = run.client("alice", "alice-pw").post("/v3/api/jginfo/get.common.cfg",
                    JSON.parseObject("{\"key\":\"shortcut_group:707070:10001\",\"version\":0}"));
            return JSON.parseArray(saved.getString("value")).toJSONString().matches(".*\"leave\".*\"expense\".*\"meet\".*")
                    && !saved.getString("value").contains("sysVote");
        });
        run.run(500);
        assertTrue(indexOf(root, "Leave requests") < indexOf(root, "Expenses"));
        assertNull(AppRun.viewWithText(root, "Votes"));
    }
}
