package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the login screen's jobs: SMS login, token login, server setting, logout and kick-out (issue 10) */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the login screen's SMS tab with the mobile typed: asks for a code */
    private LoginActivity smsTab(String mobile) {
        run.launch();
        LoginActivity login = run.toLoginScreen();
        AppRun.click(login.findViewById(R.id.login_switch_button));
        run.await("the SMS tab", () -> login.findViewById(R.id.app_login_mobile) != null);
        AppRun.type(login.findViewById(R.id.app_login_mobile), mobile);
        AppRun.click(login.findViewById(R.id.login_sms_code_second_button));
        return login;
    }

    @Test
    public void j05_aMobileInTwoEnterprisesLogsInByItsSmsCodeAfterPickingOne() {
        // J05: SMS tab -> enterprise picked -> code from the stand-in -> account password -> main screen; a wrong code refused
        LoginActivity login = smsTab("13800000007");
        View root = login.getWindow().getDecorView();
        run.await("the enterprises of the number", () -> AppRun.viewWithText(root, "Partner Works Ltd.") != null);
        AppRun.click(AppRun.viewWithText(root, "Stand-in Trading Co."));
        run.await("the code sent", () -> run.server.sms("13800000007") != null);
        AppRun.type(login.findViewById(R.id.app_login_sms_code), "000000");
        AppRun.click(login.findViewById(R.id.app_login_button));
        run.await("the refusal", () -> AppRun.dialog() != null);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("wrong verification code"));
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));

        AppRun.type(login.findViewById(R.id.app_login_sms_code), run.server.sms("13800000007"));
        AppRun.click(login.findViewById(R.id.app_login_button));
        VerifyPasswordActivity verify = run.waitFor(VerifyPasswordActivity.class);
        AppRun.type(verify.findViewById(R.id.verify_password), "grace-pw");
        AppRun.click(verify.findViewById(R.id.verify_button));
        MainActivity main = run.waitFor(MainActivity.class);
        run.await("grace's sessions", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Conversation") != null);
    }
}
