package im.xinda.youdu;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, not a test (build-tools/start.sh runs it): the app under Robolectric against the
 * server stand-in, from the launcher through the welcome page's server setting to the login screen;
 * with an account (system properties start.account, start.password) it logs in there and opens the
 * main screen. Each screen is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Run as a test only so that Robolectric sets up the app; nothing is asserted.
     */
    @Test
    public void start() {
        AppRun run = new AppRun();
        System.out.println("server stand-in on 127.0.0.1:" + run.server.port() + " (buin " + run.server.buin() + ")");
        run.launch();
        // Lets the launcher's queued work run before the top screen is read.
        run.run(500);
        print(run.top());
        run.toLoginScreen();
        System.out.println("  (the welcome page's JS is not here: its server setting and 'native login' were done through FeloSDK)");
        run.run(500);
        print(run.top());
        // Without start.account the run ends at the login screen; the password defaults to empty.
        String account = System.getProperty("start.account", "");
        if (account.isEmpty()) {
            return;
        }
        run.submitLogin(account, System.getProperty("start.password", ""));
        // Either outcome ends the wait: the main screen on success, or a dialog, which the login
        // screen shows on failure.
        run.await("the main screen, or the login's failure", () -> run.top() instanceof MainActivity || AppRun.dialog() != null);
        // Still on the login screen means a dialog ended the wait, and its texts hold the reason.
        if (run.top() instanceof LoginActivity) {
            System.out.println("login failed: " + AppRun.texts(AppRun.dialog().getWindow().getDecorView()));
            return;
        }
        MainActivity main = (MainActivity) run.top();
        run.run(3000);
        System.out.println("MainActivity");
        System.out.println("  tabs: " + AppRun.texts(main.findViewById(R.id.main_tabbar)));
        List<String> sessions = new ArrayList<>();
        for (TextView title : AppRun.<TextView>views(main.getWindow().getDecorView(), R.id.session_name)) {
            sessions.add(title.getText().toString());
        }
        System.out.println("  sessions: " + sessions);
        run.stop();
    }

    /**
     * A dialog has its own window, outside the activity's decor view, so its texts are printed
     * separately.
     */
    private static void print(Activity activity) {
        System.out.println(activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        System.out.println("  " + AppRun.texts(root));
        if (AppRun.dialog() != null) {
            System.out.println("  dialog: " + AppRun.texts(AppRun.dialog().getWindow().getDecorView()));
        }
    }
}
