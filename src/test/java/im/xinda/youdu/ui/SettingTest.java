package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.AboutActivity;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.DownloadOrUpdateActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the settings: SettingActivity (Me -> Setting) and the screens it opens */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** Me -> Setting */
    private SettingActivity settings(String account) {
        return settings(run.login(account, account + "-pw"));
    }

    private SettingActivity settings(MainActivity main) {
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        AppRun.click(run.scrollTo(root, "Setting"));
        return run.waitFor(SettingActivity.class);
    }

    /** taps the row showing text on the screen on top and waits for the screen it opens */
    private <T extends android.app.Activity> T open(String text, Class<T> screen) {
        AppRun.click(run.scrollTo(run.top().getWindow().getDecorView(), text));
        return run.waitFor(screen);
    }

    private void back(Class<? extends android.app.Activity> to) {
        run.top().finish();
        run.waitFor(to);
    }

    @Test
    public void j70_theAccountHubShowsMyMobileAndOpensDevicesOfflinePasswordAndMobileBinding() {
        // J70 account and security hub: Setting -> Account safety -> devices (J11), offline password (J13), mobile binding (J15)
        settings("alice");
        AccountSafetyActivity hub = open("Account safety", AccountSafetyActivity.class);
        View root = hub.getWindow().getDecorView();
        run.await("my mobile and the entries", () -> AppRun.viewWithText(root, "13800000001") != null
                && AppRun.viewWithText(root, "Not setup") != null);
        open("Devices list", DevicesActivity.class);
        back(AccountSafetyActivity.class);
        open("Safety psw setting", OfflinePasswordSettingActivity.class);
        back(AccountSafetyActivity.class);
        WebActivity binding = open("13800000001", WebActivity.class);
        assertTrue(binding.getIntent().getStringExtra("url"), binding.getIntent().getStringExtra("url")
                .startsWith("http://127.0.0.1:" + run.server.port() + "/v3/api/jgapp/openurl?redirect=http%3A%2F%2F127.0.0.1%2Fmobile%2Fbind"));
    }

    @Test
    public void j67j68_theNewerVersionIsOfferedAfterLoginAndAboutShowsVersionHelpTermsAndDownloadsIt() {
        // J67 upgrade: the stand-in's newer version offered after login, downloaded with progress; J68 about and help
        run.launch();
        LoginActivity login = run.toLoginScreen();
        AppRun.click(login.findViewById(R.id.login_help));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://imsuite.example/faq/index.html"));
        back(LoginActivity.class);
        run.submitLogin("bob", "bob-pw");
        settings(run.waitFor(MainActivity.class));
        run.await("the upgrade dialog", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Discover the new version") != null);
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_upgrade_button));
        continueOnMobileData();
        run.await("the package downloaded from the stand-in and handed to the installer", () -> installs() == 1);
        AboutActivity about = open("About", AboutActivity.class);
        View root = about.getWindow().getDecorView();
        run.await("version, help list and the newer version", () -> AppRun.viewWithText(root, "build(2.6.0)") != null
                && AppRun.viewWithText(root, "Getting started") != null && AppRun.viewWithText(root, "Discover the new version") != null);
        String help = open("Getting started", WebActivity.class).getIntent().getStringExtra("url");
        assertTrue(help, help.startsWith("http://127.0.0.1/help/getting-started.html"));
        back(AboutActivity.class);
        AppRun.click(about.findViewById(R.id.tv_term));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://chatapp.example/copyright/terms.html"));
        back(AboutActivity.class);
        AppRun.click(about.findViewById(R.id.tv_privacy));
        assertTrue(run.waitFor(WebActivity.class).getIntent().getStringExtra("url").startsWith("https://imsuite.example/copyright/ios_conceal.html"));
        back(AboutActivity.class);
        DownloadOrUpdateActivity update = open("Check for updates", DownloadOrUpdateActivity.class);
        AppRun.click(update.findViewById(R.id.download_or_update_button));
        continueOnMobileData();
        run.await("the download's progress", () -> progress() > 0);
        run.await("the package handed to the installer again", () -> installs() == 2);
    }

    /** the phone is on mobile data: the app recommends Wi-Fi for the package, the user goes on */
    private void continueOnMobileData() {
        run.await("the mobile data warning", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Continue download") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Continue download"));
    }

    /** the installs of an APK the app asked the system for */
    private long installs() {
        return run.outside.stream().filter(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())).count();
    }

    /** the progress the download notification showed last, -1 without one */
    private int progress() {
        android.app.NotificationManager nm = (android.app.NotificationManager) run.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if ("FeloProgressNotification".equals(n.getTag())) {
                return n.getNotification().extras.getInt(android.app.Notification.EXTRA_PROGRESS, -1);
            }
        }
        return -1;
    }
}
