/*
 * Walks the settings screens the way a user would: each test logs in through the per-test AppRun
 * harness, taps rows by their visible text and checks what each screen shows. It also checks the
 * intents it opens, the dialogs and what the test server recorded. The helpers chain together:
 * settings(String) logs in and passes the main screen to settings(MainActivity), which opens Me
 * and then Setting. continueOnMobileData and installs() serve the download checks. run.outside
 * collects the intents the app sends out, so installs() and the image picker answer both read from
 * it.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.utils.CrashHandler;
import im.xinda.youdu.ui.activities.AboutActivity;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.DownloadOrUpdateActivity;
import im.xinda.youdu.ui.activities.FeedBackActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.WebActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings: SettingActivity (Me -> Setting) and the screens it opens: upgrade, about and help, feedback, account.
 * In name order: j67j68 logs in first in this JVM, the first login of the install, which the upgrade is offered to
 * (the app offers it once a day: its ACache lives on in the JVM).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own harness and its
     * own server port.
     */
    private final AppRun run = new AppRun();

    /**
     * Runs after every test, pass or fail, so the next test's harness does not meet this one's app
     * or server still running.
     */
    @After
    public void stop() {
        run.stop();
    }

    /** Me -> Setting */
    private SettingActivity settings(String account) {
        // Logs in first and then navigates, so every caller starts from a freshly shown main
        // screen.
        return settings(login(account));
    }

    private MainActivity login(String account) {
        // Every test account uses the same password rule: the account name with "-pw" appended, so
        // account "x" logs in with "x-pw".
        return run.login(account, account + "-pw");
    }

    private SettingActivity settings(MainActivity main) {
        // Both lookups below search the main screen's whole window, not one fragment.
        View root = main.getWindow().getDecorView();
        // The "Me" tab is tapped first; the Setting row exists only in that tab's list.
        AppRun.click(AppRun.viewWithText(root, "Me"));
        // The row is found by scrolling the mine list, because it may sit below the visible part
        // of the list.
        AppRun.click(run.scrollTo(root.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        // Returns the settings screen only once the harness reports it on top, so callers can open
        // its rows at once.
        return run.waitFor(SettingActivity.class);
    }

    @Test
    public void j70_theAccountHubShowsMyMobileAndOpensDevicesOfflinePasswordAndMobileBinding() throws Exception {
        // J70 account and security hub: Setting -> Account safety -> devices (J11), offline password (J13), mobile binding (J15)
        settings("alice");
        // run.open finds the row by its text, taps it and returns the screen of the given class
        // that it opens.
        AccountSafetyActivity hub = run.open("Account safety", AccountSafetyActivity.class);
        View root = hub.getWindow().getDecorView();
        // Both texts must be present before the sub-screens are opened, so the hub has finished
        // loading the account's data.
        run.await("my mobile and the entries", () -> AppRun.viewWithText(root, "13800000001") != null
                && AppRun.viewWithText(root, "Not setup") != null);
        // Each sub-screen is left with back before the next one opens, so the next row is looked
        // up on the hub and not on a sub-screen.
        run.open("Devices list", DevicesActivity.class);
        run.back(AccountSafetyActivity.class);
        run.open("Safety psw setting", OfflinePasswordSettingActivity.class);
        run.back(AccountSafetyActivity.class);
        // The mobile binding row has no fixed label: it shows the current number, so the row is
        // opened by that number.
        WebActivity binding = run.open("13800000001", WebActivity.class);
        assertTrue(binding.getIntent().getStringExtra("url"), binding.getIntent().getStringExtra("url")
                .startsWith("http://127.0.0.1:" + run.server.port() + "/v3/api/jgapp/openurl?redirect=http%3A%2F%2F127.0.0.1%3A" + run.server.port() + "%2Fweb%2Fmobile-bind"));
        // J15: the binding page binds a new number at the stand-in and tells the app (its JavaScript does not run here)
        run.await("the page", () -> org.robolectric.Shadows.shadowOf(AppRun.webView(binding.getWindow().getDecorView())).getLastLoadedUrl() != null);
        // The server records the new number first, and only then is the page's bridge told that
        // the bind finished with state 0. When the hub refreshes, the server already holds the
        // number.
        run.client("alice", "alice-pw").post("/web/mobile-bind", JSONObject.parseObject("{\"mobile\":\"13900000011\"}"));
        ((im.xinda.youdu.ui.web.YDWebImpl) org.robolectric.Shadows.shadowOf(AppRun.webView(binding.getWindow().getDecorView()))
                .getJavascriptInterface("youdu")).sendMobileBindState("{\"state\":0}");
        // Closing the binding page brings the hub back to the top, where the refreshed number is
        // expected.
        binding.finish();
        // The check needs both the hub on top and the new number shown, so a stale number still on
        // screen does not satisfy it.
        run.await("the new number", () -> run.top() == hub && AppRun.viewWithText(root, "13900000011") != null);
    }

    /**
     * Must run first in name order, so this login is the first of the install and the once-a-day
     * upgrade offer has not been spent yet.
     */
    @Test
    public void j67j68_theNewerVersionIsOfferedAfterLoginAndAboutShowsVersionHelpTermsAndDownloadsIt() {
        // J67 upgrade: the stand-in's newer version offered after login, downloaded with progress, its version on the update screen; J68 about and help
        run.server.publish(com.alibaba.fastjson.JSON.parseObject(
                "{\"verCode\": 270, \"verStr\": \"2024.1.7.0\", \"isForce\": false, \"upDesc\": \"Faster sync and a new drive\", \"apkSize\": 262144}"));
        // The app launches only after the newer version is published, so the version check after
        // login can already find it.
        run.launch();
        LoginActivity login = run.toLoginScreen();
        // The help link is checked on the login screen, before any account is logged in.
        AppRun.click(login.findViewById(R.id.login_help));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://imsuite.example/faq/index.html"));
        // Returns to the login screen, so the credentials are entered on the same screen.
        run.back(LoginActivity.class);
        run.submitLogin("bob", "bob-pw");
        // The upgrade dialog is awaited on the settings screen reached after login.
        settings(run.waitFor(MainActivity.class));
        run.await("the upgrade dialog", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Discover the new version") != null);
        // Accepts the upgrade, which starts the download and leads to the mobile data warning.
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_upgrade_button));
        continueOnMobileData();
        // installs() counts every install intent sent so far, so the first finished download makes
        // it exactly 1.
        run.await("the package downloaded from the stand-in and handed to the installer", () -> installs() == 1);
        AboutActivity about = run.open("About", AboutActivity.class);
        View root = about.getWindow().getDecorView();
        // The About screen must show three texts: the installed build, the help list and the newer
        // version offer.
        run.await("version, help list and the newer version", () -> AppRun.viewWithText(root, "build(2024.1.6.1)") != null
                && AppRun.viewWithText(root, "Getting started") != null && AppRun.viewWithText(root, "Discover the new version") != null);
        String help = run.open("Getting started", WebActivity.class).getIntent().getStringExtra("url");
        // The help page URL is the assertion message, so a failure prints the address that was
        // actually opened.
        assertTrue(help, help.startsWith("http://127.0.0.1/help/getting-started.html"));
        run.back(AboutActivity.class);
        // The terms and privacy links are opened by view id and checked only by their URL prefix.
        AppRun.click(about.findViewById(R.id.tv_term));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://chatapp.example/copyright/terms.html"));
        run.back(AboutActivity.class);
        AppRun.click(about.findViewById(R.id.tv_privacy));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://imsuite.example/copyright/ios_conceal.html"));
        run.back(AboutActivity.class);
        // The Check for updates screen is reached from About, while the earlier offer is still
        // known.
        DownloadOrUpdateActivity update = run.open("Check for updates", DownloadOrUpdateActivity.class);
        // All texts of the screen are joined into one string, and the newer version string is
        // looked for with its leading space.
        assertTrue(AppRun.texts(update.getWindow().getDecorView()).toString().contains(" 2024.1.7.0"));
        // A second download goes through the same mobile data warning.
        AppRun.click(update.findViewById(R.id.download_or_update_button));
        continueOnMobileData();
        // run.outside still holds the first install intent, so the second download brings the
        // count to 2, not back to 1.
        run.await("the package handed to the installer again", () -> installs() == 2);
    }

    /**
     * A crash report is kept while on mobile data, feedback is refused when empty, then sent with
     * an image and the zipped logs, and the kept report is resent on Wi-Fi after a new login.
     */
    @Test
    public void j69_feedbackWithAnImageAndTheZippedLogsReachesTheDeskEmptyTextRefusedASavedCrashReportResent() throws Exception {
        // J69 feedback: Me -> About (the React page, whose feedback button calls FeloSDK.sendFeedBack) -> feedback
        MainActivity main = login("frank");
        // the app crashed on mobile data: its CrashHandler wrote the crash log and kept the report for Wi-Fi (the harness
        // fails a run whose thread dies, so the handler's report is called as the dying thread would)
        java.lang.reflect.Method report = CrashHandler.class.getDeclaredMethod("report", Thread.class, Throwable.class);
        // report is not public, so it is fetched by getDeclaredMethod and made accessible before
        // it is called.
        report.setAccessible(true);
        // Called with the test's own thread, so the report is written and kept while the test goes
        // on running.
        report.invoke(CrashHandler.getInstance(), Thread.currentThread(), new IllegalStateException("the drive tab crashed"));
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        // Here the About row is searched for from the window root, not only inside the mine list.
        AppRun.click(run.scrollTo(root, "About"));
        // The page's feedback button is not pressed; its native call is made directly, which opens
        // the feedback form.
        AppRun.reactPage(run.waitFor(FeloReactActivity.class)).sendFeedBack();
        FeedBackActivity feedback = run.waitFor(FeedBackActivity.class);
        View form = feedback.getWindow().getDecorView();
        // The first submit has no text, so the form must refuse it.
        submit(feedback);
        run.await("the empty text refused", () -> AppRun.viewWithText(form, "Please descript your problem") != null);
        AppRun.type(feedback.findViewById(R.id.feedback_edtx), "The drive tab stays empty after login");
        AppRun.click(run.scrollTo(form, "Attachment"));
        // The pause lets the attachment chooser dialog show before its Picture entry is looked up.
        run.run(300);
        AppRun.clickListItem(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Picture"));
        // The pause lets the picker intent be sent, so it is the last entry of run.outside when it
        // is answered.
        run.run(300);
        // The file is written to the app's cache directory, and only its name is checked later.
        java.io.File image = new java.io.File(feedback.getCacheDir(), "drive-tab.png");
        java.nio.file.Files.write(image.toPath(), new byte[2048]);
        // Answers the newest outside intent, the picture picker, with RESULT_OK and the file's
        // URI, as a picker returning one image would.
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        // The attachment list shows the file by name once the app has taken the result.
        run.await("the image attached", () -> AppRun.viewWithText(form, "drive-tab.png") != null);
        submit(feedback);
        run.await("the feedback sent", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Feedback send success hint") != null);
        // A separate client reads back what the server got; index 0 is taken as the feedback just
        // sent.
        JSONObject sent = run.client("frank", "frank-pw").post("/v3/api/jgview/feedback/list", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals("The drive tab stays empty after login", sent.getString("content"));
        // The logs arrive as one zip, and its entries must include both the picked image and a
        // crash log.
        assertEquals("ydsg.zip", sent.getString("file"));
        // The regex must match a whole entry name, so "crash_1.log" passes while "old_crash_1.log"
        // does not.
        assertTrue(sent.toString(), sent.getJSONArray("entries").contains("drive-tab.png")
                && sent.getJSONArray("entries").stream().anyMatch(e -> e.toString().matches("crash_.*\\.log")));
        // on Wi-Fi, the next login resends the kept crash report
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) run.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Two backs leave the feedback and About screens so the main screen's Me tab is on top
        // again.
        run.back(FeloReactActivity.class);
        run.back(MainActivity.class);
        // root is still the main screen's window from before, so the mine list is found there
        // again.
        AppRun.click(run.scrollTo(root.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        run.waitFor(SettingActivity.class);
        // The Log out row is searched for in whatever screen is now on top, which is the settings
        // screen.
        AppRun.click(run.scrollTo(run.top().getWindow().getDecorView(), "Log out"));
        run.await("the logout question", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine") != null);
        // Confirms the logout, which returns the app to the login screen.
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        run.toLoginScreen();
        // This second login happens with Wi-Fi active, which is the condition for resending the
        // kept report.
        run.submitLogin("frank", "frank-pw");
        run.waitFor(MainActivity.class);
        AppRun.Client frank = run.client("frank", "frank-pw");
        // The list is polled until it is not empty, because the resend happens some time after
        // login.
        run.await("the crash report at the stand-in", () -> !frank.post("/v3/api/jgstatisc/crash.list", new JSONObject()).getJSONArray("list").isEmpty());
        JSONObject crash = frank.post("/v3/api/jgstatisc/crash.list", new JSONObject()).getJSONArray("list").getJSONObject(0);
        // The report must carry the exception message given to report above and a log file name
        // starting with crash_.
        assertTrue(crash.toString(), crash.getString("content").contains("the drive tab crashed") && crash.getString("file").startsWith("crash_"));
    }

    /** the submit button under the form's list */
    private void submit(FeedBackActivity feedback) {
        // The submit button sits under the file list, so the list is scrolled to its last item
        // first.
        androidx.recyclerview.widget.RecyclerView list = feedback.findViewById(R.id.feedback_rv_file);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Lets the scroll settle before the tap, so the button is laid out when it is clicked.
        run.run(200);
        AppRun.click(feedback.findViewById(R.id.feedback_submit_btn));
    }

    /** the phone is on mobile data: the app recommends Wi-Fi for the package, the user goes on */
    private void continueOnMobileData() {
        // Awaited because the warning dialog appears only after the download request has been
        // handled.
        run.await("the mobile data warning", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Continue download") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Continue download"));
    }

    /** the installs of an APK the app asked the system for */
    private long installs() {
        // Counts every install intent recorded since the test began, not only new ones, so each
        // download adds one to the total.
        return run.outside.stream().filter(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())).count();
    }
}
