package im.xinda.youdu.ui;

import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatProbe {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void probe() throws Exception {
        run.server.verbose(true);
        MainActivity main = run.login("heidi", "heidi-pw");
        View root = main.getWindow().getDecorView();
        run.await("the session list", () -> AppRun.viewWithText(root, "Conversation") != null);
        run.run(3000);
        System.out.println("PROBE " + AppRun.texts(root));
    }
}
