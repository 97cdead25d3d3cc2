package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactApplicationContext;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.activities.AboutActivity;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.DownloadOrUpdateActivity;
import im.xinda.youdu.ui.activities.FeedBackActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.FontSettingActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.MessageAlertSettingActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.SessionSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.react.FeloSDK;
import im.xinda.youdu.ui.react.MyAppPackage;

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
        return settings(login(account));
    }

    /** logged in, the upgrade offered after login closed for now */
    private MainActivity login(String account) {
        MainActivity main = run.login(account, account + "-pw");
        run.await("the upgrade dialog", () -> AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.dialog_upgrade_close) != null);
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_upgrade_close));
        return main;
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

    @Test
    public void j65_alertSwitchesAreSavedSentToTheServerAndFollowedByTheNotifications() throws Exception {
        // J65 alert settings: Setting -> New msg notification: sound, vibration, content in notifications, night do-not-disturb
        settings("carol");
        MessageAlertSettingActivity alerts = open("New msg notification", MessageAlertSettingActivity.class);
        View root = alerts.getWindow().getDecorView();
        for (String option : new String[]{"Sound", "Vibration", "System notification content display", "Silent mode"}) {
            ((View) run.scrollTo(root, option).getParent()).findViewById(R.id.list_group_item_switch_imagebutton).performClick();
            run.run(300);
        }
        run.client("bob", "bob-pw").send("mobile-team", "Release notes are up");
        run.await("a notification", () -> notification("FeloNotificationService") != null);
        android.app.Notification shown = notification("FeloNotificationService");
        String text = shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
        assertFalse(text, text.contains("Release notes are up") || text.contains("Mobile team"));
        assertTrue(shown.getChannelId(), shown.getChannelId().endsWith(".silent.no_vibrate"));
        JSONObject mode = run.client("carol", "carol-pw").post("/v3/api/jgpush/pushmode/get.android", new JSONObject());
        assertFalse(mode.getBooleanValue("detail"));
        assertTrue(mode.getBooleanValue("sleep"));
    }

    @Test
    public void j66_theChatFontSizeAndTheLanguageChosenInTheSettingsAreFollowed() throws Exception {
        // J66 font and language: Setting -> Conversation -> Font size (the chat follows); Setting -> Language (the screens restart in it)
        settings("heidi");
        open("Conversation", SessionSettingActivity.class);
        FontSettingActivity font = open("Font size", FontSettingActivity.class);
        ((SeekBar) font.findViewById(R.id.seekBar)).setProgress(3);
        back(SessionSettingActivity.class);
        back(SettingActivity.class);
        back(MainActivity.class);
        View main = run.top().getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(main, "Conversation"));
        ChatActivity chat = open("Mobile team", ChatActivity.class);
        run.await("the history", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Build 2.6 is ready for testing") != null);
        assertEquals(UIModel.getFontSize(3), AppRun.viewWithText(chat.getWindow().getDecorView(), "Build 2.6 is ready for testing").getTextSize(), 0.01);
        back(MainActivity.class);
        chooseLanguage("Me", "Setting", "Language", "Traditional");
        run.await("the main screen again, in Chinese", () -> run.top() instanceof MainActivity
                && AppRun.viewWithText(run.top().getWindow().getDecorView(), "會話") != null);
        assertEquals("zh-hant", run.client("heidi", "heidi-pw").post("/v3/api/jginfo/usercfg.get", new JSONObject()).getString("language"));
        // and back to English
        chooseLanguage("我", "設置", "語言", "English");
        run.await("the main screen again, in English", () -> run.top() instanceof MainActivity
                && AppRun.viewWithText(run.top().getWindow().getDecorView(), "Conversation") != null);
    }

    @Test
    public void j69_feedbackWithAnImageAndTheLogsReachesTheDeskEmptyTextRefused() throws Exception {
        // J69 feedback: Me -> About (the React page, whose feedback button calls FeloSDK.sendFeedBack) -> feedback
        MainActivity main = login("frank");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        AppRun.click(run.scrollTo(root, "About"));
        reactPage(run.waitFor(FeloReactActivity.class)).sendFeedBack();
        FeedBackActivity feedback = run.waitFor(FeedBackActivity.class);
        View form = feedback.getWindow().getDecorView();
        submit(feedback);
        run.await("the empty text refused", () -> AppRun.viewWithText(form, "Please descript your problem") != null);
        AppRun.type(feedback.findViewById(R.id.feedback_edtx), "The drive tab stays empty after login");
        AppRun.click(run.scrollTo(form, "Attachment"));
        run.run(300);
        AppRun.clickListItem(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Picture"));
        run.run(300);
        java.io.File image = new java.io.File(feedback.getCacheDir(), "drive-tab.png");
        java.nio.file.Files.write(image.toPath(), new byte[2048]);
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        run.await("the image attached", () -> AppRun.viewWithText(form, "drive-tab.png") != null);
        submit(feedback);
        run.await("the feedback sent", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Feedback send success hint") != null);
        JSONObject sent = run.client("frank", "frank-pw").post("/v3/api/jgview/feedback/list", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals("The drive tab stays empty after login", sent.getString("content"));
        assertEquals("ydsg.zip", sent.getString("file"));
    }

    /** the submit button under the form's list */
    private void submit(FeedBackActivity feedback) {
        androidx.recyclerview.widget.RecyclerView list = feedback.findViewById(R.id.feedback_rv_file);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run.run(200);
        AppRun.click(feedback.findViewById(R.id.feedback_submit_btn));
    }

    /** the native module FeloSDK as the React page of activity has it (React Native's JS engine is not here) */
    private static FeloSDK reactPage(FeloReactActivity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        return (FeloSDK) new MyAppPackage().createNativeModules(context).get(0);
    }

    /** on the main screen: the tab me -> setting -> language -> the language picked and saved */
    private void chooseLanguage(String me, String setting, String language, String picked) {
        View main = run.waitFor(MainActivity.class).getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(main, me));
        AppRun.click(run.scrollTo(main, setting));
        run.waitFor(SettingActivity.class);
        RadioListActivity languages = open(language, RadioListActivity.class);
        AppRun.click(run.scrollTo(languages.getWindow().getDecorView(), picked));
        AppRun.click(languages.findViewById(R.id.toolbar_text_button));
    }

    /** the notification the app shows under tag, or null */
    private android.app.Notification notification(String tag) {
        android.app.NotificationManager nm = (android.app.NotificationManager) run.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if (tag.equals(n.getTag())) {
                return n.getNotification();
            }
        }
        return null;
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
        android.app.Notification shown = notification("FeloProgressNotification");
        return shown == null ? -1 : shown.extras.getInt(android.app.Notification.EXTRA_PROGRESS, -1);
    }
}
