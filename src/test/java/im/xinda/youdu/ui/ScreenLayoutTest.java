/*
 * Drives the app from launch through login, the main tabs, a popup menu, the session creator, a
 * chat and settings, checking each screen's controls along the way. Every step goes through touch,
 * which finds the view the window would give a touch at the target's centre and asserts it is the
 * target or tied to it. It then sends a down and an up and runs the app for 500 ms. The AppRun
 * field is shared by all helpers; the test launches it and stop ends it.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The way in from the start on a phone of 360 by 740 dp, laid out and drawn as the phone does it: each control
 * a screen shows outside its lists is on the screen and not 0 px, and each step is a touch at the middle of
 * the control, which the window hands to the view under it (a control covered or off the screen misses it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenLayoutTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own runner.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        // @After runs even when an assertion fails, so the launched app never outlives the test.
        run.stop();
    }

    @Test
    public void theScreensWithinThreeTouchesOfTheStartShowTheirControlsWhereATouchReachesThem() {
        run.launch();
        LoginActivity login = run.toLoginScreen();
        // checkControls runs only once the button exists, so it never sees a half-built form.
        run.await("the login form", () -> login.findViewById(R.id.app_login_button) != null);
        checkControls(login);
        touch(login, R.id.app_login_user);
        AppRun.type(login.findViewById(R.id.app_login_user), "alice");
        touch(login, R.id.app_login_password);
        AppRun.type(login.findViewById(R.id.app_login_password), "alice-pw");
        touch(login, R.id.app_login_button);

        MainActivity main = run.waitFor(MainActivity.class);
        // Gives first-start dialogs time to appear before AppRun.dialog is read.
        run.run(500);
        Dialog tips = AppRun.dialog();
        // When no caller ID dialog is up, the block is skipped and the session list is awaited
        // directly.
        if (tips != null && tips.findViewById(R.id.dialog_phone_identify_close_imageview) != null) {
            // the first start after the install offers caller ID, then the new version's notes
            run.run(300);
            touch(tips, R.id.dialog_phone_identify_close_imageview);
            // Closing the first dialog brings up the next one, which touch(Dialog, int) checks
            // before tapping; assertNull proves none is left.
            touch(AppRun.dialog(), R.id.dialog_upgrade_button);
            assertNull(AppRun.dialog());
        }
        run.await("the session list", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Mobile team") != null);
        ViewPager pages = main.findViewById(R.id.main_viewpager);
        ViewGroup tabs = main.findViewById(R.id.main_tabbar);
        // The walk goes from last tab to first, so each touch moves away from the current page;
        // the page index must equal the tab index, e.g. touching child 2 leaves page 2 current.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
            touch(main, tabs.getChildAt(i));
            assertEquals(i, pages.getCurrentItem());
            checkControls(main);
        }

        touch(main, R.id.actionMore);
        List<View> windows = AppRun.windows();
        // The popup is taken as the newest window, the last in the list; its root view stands in
        // for a window in both checkControls and touch.
        View menu = windows.get(windows.size() - 1);
        checkControls(menu);
        touch(menu, AppRun.viewWithText(menu, "Start conversation"));
        checkControls(run.waitFor(SessionCreatorActivity.class));
        run.back(MainActivity.class);

        touch(main, run.awaitRow(main.findViewById(R.id.main_viewpager), "Mobile team"));
        ChatActivity chat = run.waitFor(ChatActivity.class);
        checkControls(chat);
        touch(chat, R.id.chat_more_button);
        // isShown is true only when the grid and all its ancestors are visible, so the next
        // checkControls covers the panel.
        run.await("the more panel", () -> chat.findViewById(R.id.chat_more_grid).isShown());
        checkControls(chat);
        run.back(MainActivity.class);

        touch(main, tabs.getChildAt(tabs.getChildCount() - 1));
        touch(main, AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        checkControls(run.waitFor(SettingActivity.class));
    }

    private void touch(Activity screen, int id) {
        touch(screen.getWindow().getDecorView(), screen.findViewById(id));
    }

    /** the dialog's controls checked, then a touch on its control id */
    private void touch(Dialog dialog, int id) {
        checkControls(dialog.getWindow().getDecorView());
        touch(dialog.getWindow().getDecorView(), dialog.findViewById(id));
    }

    private void touch(Activity screen, View view) {
        touch(screen.getWindow().getDecorView(), view);
    }

    /** a finger down and up at the middle of view, through the window (of a screen or a dialog) that shows it */
    private void touch(View window, View view) {
        // A view at 40,600 sized 280 by 48 is touched at 40+140, 600+24 = 180,624.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Right and bottom edges are excluded, matching the bounds test in taker.
        assertTrue(view + " is off the screen at " + x + "," + y, x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight());
        View taker = taker(window, (int) x, (int) y);
        // The taker may be the view, a clickable child inside it, or a clickable parent such as a
        // row around a text; any other view is on top of it.
        assertTrue(view + " is covered at " + x + "," + y + " by " + taker, taker != null && (within(view, taker) || within(taker, view)));
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, and the up comes 50 ms later, well under the long-press
        // timeout.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets click handlers and any new screen run before the next step.
        run.run(500);
    }

    /** the view that takes a touch at x, y of the window: the top one there that takes clicks, as the window hands it down */
    private static View taker(View view, int x, int y) {
        // Views that are not visible, and everything under them, never take a touch.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        // Later children draw on top, so they are tried first and the first hit wins; a plain view
        // starts at -1 and skips the loop.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = taker(((ViewGroup) view).getChildAt(i), x, y);
            if (found != null) {
                return found;
            }
        }
        // Returning null passes the touch back up, so the parent can take it.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    /** inner is outer or under it */
    private static boolean within(View inner, View outer) {
        // The walk ends at the root, whose parent is not a View.
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == outer) {
                return true;
            }
        }
        return false;
    }

    /** each control the screen shows, outside lists and pages that scroll, is on the screen and not 0 px */
    private static void checkControls(Activity screen) {
        checkControls(screen.getWindow().getDecorView());
    }

    private static void checkControls(View window) {
        checkControls(window, window);
    }

    private static void checkControls(View view, View window) {
        // Children of lists, scroll views and pagers may sit off-screen until scrolled, so those
        // subtrees are skipped.
        if (view.getVisibility() != View.VISIBLE || view instanceof android.widget.AdapterView
                || view instanceof androidx.recyclerview.widget.RecyclerView || view instanceof android.widget.ScrollView
                || view instanceof ViewPager) {
            return;
        }
        // Only clickable views and text views with text are checked; empty texts and plain layouts
        // may be 0 px.
        if (view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String name = view + " " + (view instanceof TextView ? ((TextView) view).getText() : "");
            assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            // Here the whole rectangle must fit, so its right edge may equal the window's width.
            assertTrue(name + " is off the screen", at[0] >= 0 && at[1] >= 0
                    && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkControls(((ViewGroup) view).getChildAt(i), window);
            }
        }
    }
}
