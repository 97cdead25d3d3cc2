/*
 * Drives the app under Robolectric from launch to the main screen, and checks that a wrong
 * password leaves the user on the login screen. Each test gets its own AppRun from the field, and
 * stop() ends it after every test. The first test sets the server setting before launching. It
 * then passes the terms dialog, logs in and taps through the main tabs. Finally it relaunches the
 * app to see that it returns to the main screen.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01 app start, J02 splash and terms, J04 account login, J09 main screen: the program's start */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppRun run = new AppRun();

    /**
     * Runs after each test, pass or fail, so the AppRun and its server do not carry over into the
     * next test.
     */
    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void startsFromTheLauncherThroughTermsAndLoginToTheSessionList() {
        // the server setting that an earlier run of the app saved (the terms come from the server)
        YouduSDK.setServerSetting("127.0.0.1", "", String.valueOf(run.server.buin()), String.valueOf(run.server.port()));
        run.launch();
        run.await("the terms dialog", () -> AppRun.dialog() != null);
        Dialog terms = AppRun.dialog();
        // The exact terms text must appear somewhere in the dialog's view tree, or the assertion
        // fails with null.
        assertNotNull(AppRun.viewWithText(terms.getWindow().getDecorView(), "Service terms and privacy policy of the stand-in: messages and files stay on this server."));
        // The dialog_one button has to be clicked before toLoginScreen, since the dialog is still
        // in front until then.
        AppRun.click(terms.findViewById(R.id.dialog_one));
        run.toLoginScreen();
        run.submitLogin("alice", "alice-pw");
        MainActivity main = run.waitFor(MainActivity.class);
        run.await("the session list", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Mobile team") != null);
        // Conversation is tapped last, so the screen ends on the session list; the 300 ms run
        // after each tap gives each tab time to build.
        for (String tab : new String[]{"Contact", "Workbench", "Meeting", "Drive", "Me", "Conversation"}) {
            AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), tab));
            run.run(300);
        }
        // a second start of the logged-in app goes straight to the main screen
        run.launch();
        // There is no condition to await here, so 1500 ms of looper time is given before top() is
        // read.
        run.run(1500);
        assertTrue(run.top() instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheFailureOnTheLoginScreen() {
        run.launch();
        LoginActivity login = run.toLoginScreen();
        run.submitLogin("alice", "not-her-password");
        // The wait ends on either a dialog or the screen changing, so a login that wrongly
        // succeeds fails at the next assertion instead of timing out.
        run.await("the failure message", () -> AppRun.dialog() != null || run.top() != login);
        assertEquals(login, run.top());
        // texts collects every string in the dialog; the list is also the assertion message, so a
        // failure prints what was shown.
        java.util.List<String> shown = AppRun.texts(AppRun.dialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("wrong account or password"));
    }
}
