/*
 * Tests the Me tab end to end under Robolectric: each test logs one user into a fresh AppRun,
 * walks the real screens with clicks, typed text and fake menu items, then checks both what the
 * app shows and what another account's client reads back from the server. The Drive test wires
 * React Native's native module by hand and reads the collaborator event from the log. The avatar
 * test answers the album request itself with a generated image. Shared helpers open Setting, pick
 * a language and measure the head bitmap, and test order is fixed by name.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactApplicationContext;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.activities.AvatarEditActivity;
import im.xinda.youdu.ui.activities.AvatarPreviewActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.FontSettingActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.MessageAlertSettingActivity;
import im.xinda.youdu.ui.activities.ProfileActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SessionSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.SignatureModifyActivity;
import im.xinda.youdu.ui.activities.SingleModifyActivity;
import im.xinda.youdu.ui.fragment.DriveFragment;
import im.xinda.youdu.ui.react.FeloSDK;
import im.xinda.youdu.ui.react.MyAppPackage;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The Me tab: drive, my profile and avatar, and my alert, font and language settings.
 * In name order: j62 logs in first in this JVM, so the V4 address it sets is the one YDURL's JWT url takes.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    /**
     * One AppRun per test instance; stop() tears it down after each test, so every test starts
     * from a new login.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** Me -> Setting */
    private SettingActivity settings(String account) {
        // Passwords follow the pattern account + "-pw", as every login in this file does.
        View root = run.login(account, account + "-pw").getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        // scrollTo is used because Setting may lie below the visible part of the Me list.
        AppRun.click(run.scrollTo(root.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        return run.waitFor(SettingActivity.class);
    }

    @Test
    public void j62_theDrivePageGetsTheStandInsTokensAndItsCollaboratorsFromTheSelector() throws Exception {
        // J62 drive: the Drive tab's React page (its drive bundle and JS are not here) calls FeloSDK for tokens and the member chooser
        YDLoginModel.getInstance().setServerAddress(felo(), felo(), felo(), felo(), felo()); // the run's V4 address: the stand-in
        MainActivity main = run.login("heidi", "heidi-pw");
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), "Drive"));
        // Gives the Drive fragment half a second of run time to build its React view before the
        // fragment list is searched.
        run.run(500);
        // findFirst().get() throws if no DriveFragment is attached, which fails the test at this
        // step.
        View drive = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DriveFragment).findFirst().get().getView();
        assertTrue(drive instanceof com.facebook.react.ReactRootView && drive.isShown());
        // A ReactApplicationContext is built around main and resumed with it, so the module has a
        // current activity to start screens from.
        ReactApplicationContext page = new ReactApplicationContext(main);
        page.onHostResume(main);
        // Takes the first native module MyAppPackage creates and casts it to FeloSDK, so the order
        // of that list matters here.
        FeloSDK feloSdk = (FeloSDK) new MyAppPackage().createNativeModules(page).get(0);
        // The callbacks write into a two-slot array because a lambda can't assign local variables;
        // slot 0 gets the identify token, slot 1 the JWT.
        String[] tokens = new String[2];
        feloSdk.getIdentifyToken(args -> tokens[0] = (String) args[0]);
        feloSdk.getJWTToken(args -> tokens[1] = (String) args[0]);
        run.await("the tokens", () -> tokens[0] != null && tokens[1] != null);
        assertTrue(tokens[0], tokens[0].startsWith("identify-"));
        assertTrue(tokens[1], tokens[1].startsWith("jwt-"));
        // Two picks are preselected: a user (type 1) by pid and a session (type 2) with its name;
        // the assertion later expects both pids in the event.
        feloSdk.openMemberChooser("[{\"type\":1,\"pid\":\"707070_10002\"},{\"type\":2,\"pid\":\"mobile-team\",\"session_name\":\"Mobile team\"}]");
        SessionCreatorActivity chooser = run.waitFor(SessionCreatorActivity.class);
        AppRun.click(chooser.findViewById(R.id.session_creator_button));
        // The result Intent is read from the chooser's shadow right after its button sets it.
        android.content.Intent chosen = org.robolectric.Shadows.shadowOf(chooser).getResultIntent();
        run.waitFor(MainActivity.class);
        // React Native's instance hands the result to its modules; the page's module makes the event for the JS
        org.robolectric.shadows.ShadowLog.clear();
        try {
            // Passes FeloSDK's own request code with RESULT_OK, the pair a finished member chooser
            // reports.
            page.onActivityResult(main, FeloSDK.REQUEST_CODE_OPEN_USER_AND_SESSION, android.app.Activity.RESULT_OK, chosen);
        } catch (RuntimeException jsNotHere) {
            System.out.println("React Native's JS not here: " + jsNotHere);
        }
        // get() fails the test if no log line mentions DriveCollaborator.
        String event = org.robolectric.shadows.ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains("DriveCollaborator")).findFirst().get();
        assertTrue(event, event.contains("\"pid\":\"707070_10002\"") && event.contains("\"pid\":\"mobile-team\""));
    }

    /** the stand-in's address as the V4 api (and the other Felo hosts) */
    private String felo() {
        // Plain http on loopback, at the port the run's server listens on.
        return "http://127.0.0.1:" + run.server.port();
    }

    @Test
    public void j63_myNameLandlineAndSignatureEditedFromMyProfileReachTheOthers() throws Exception {
        // J63 edit profile: Me -> profile -> name and landline (SingleModifyActivity), signature (SignatureModifyActivity)
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        // Waits for alice's name on her card because the Me tab fills it in after loading.
        run.await("my card", () -> AppRun.viewWithText(root, "Alice Wang") != null);
        AppRun.click(AppRun.viewWithText(root, "Alice Wang"));
        ProfileActivity profile = run.waitFor(ProfileActivity.class);
        View profileRoot = profile.getWindow().getDecorView();
        AppRun.click(run.scrollTo(profileRoot, "Alice Wang"));
        SingleModifyActivity name = run.waitFor(SingleModifyActivity.class);
        // Typing only spaces checks that a blank name is refused: after the save item and 300 ms
        // of run time the editor must still be on top.
        AppRun.type(name.findViewById(R.id.single_modify_et), "  ");
        // Item id 1 is the save action as these tests trigger it; the same id saves the landline
        // and the signature below.
        name.onOptionsItemSelected(new RoboMenuItem(1));
        run.run(300);
        assertEquals("an empty name is refused", name, run.top());
        AppRun.type(name.findViewById(R.id.single_modify_et), "Alice Wang-Li");
        name.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ProfileActivity.class);
        run.await("the new name in my profile", () -> AppRun.viewWithText(profileRoot, "Alice Wang-Li") != null);
        AppRun.click(run.scrollTo(profileRoot, "Phone"));
        SingleModifyActivity landline = run.waitFor(SingleModifyActivity.class);
        AppRun.type(landline.findViewById(R.id.single_modify_et), "010-88886666");
        landline.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ProfileActivity.class);
        run.await("the new landline in my profile", () -> AppRun.viewWithText(profileRoot, "010-88886666") != null);
        AppRun.click(run.scrollTo(profileRoot, "Signature"));
        SignatureModifyActivity signature = run.waitFor(SignatureModifyActivity.class);
        AppRun.type(signature.findViewById(R.id.signature_modify_et), "Shipping 2.6 this week");
        signature.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ProfileActivity.class);
        run.await("the signature in my profile", () -> AppRun.viewWithText(profileRoot, "Shipping 2.6 this week") != null);
        profile.finish();
        run.waitFor(MainActivity.class);
        run.await("the new name and signature on my card", () -> AppRun.viewWithText(root, "Alice Wang-Li") != null
                && AppRun.viewWithText(root, "Shipping 2.6 this week") != null);
        AppRun.Client bob = run.client("bob", "bob-pw");
        // Bob's client reads gid 10001 from the server, so the asserted chsName and phone show the
        // edits reached other users, not only alice's own screens.
        assertEquals("Alice Wang-Li", bob.post("/v3/api/jgorg/userinfo.list", JSON.parseObject("{\"gids\":[10001]}"))
                .getJSONObject("userInfoListAck").getJSONArray("user").getJSONObject(0).getString("chsName"));
        assertEquals("010-88886666", bob.post("/v3/api/jgorg/userinfo.list", JSON.parseObject("{\"gids\":[10001]}"))
                .getJSONObject("userInfoListAck").getJSONArray("user").getJSONObject(0).getString("phone"));
        // The signature is read from a separate list, asked for by gid at version 0, and the first
        // item's value must be the new text.
        assertEquals("Shipping 2.6 this week", bob.post("/v3/api/jginfo/sign.list", JSON.parseObject("{\"gidList\":[{\"gid\":10001,\"version\":0}]}"))
                .getJSONArray("itemList").getJSONObject(0).getString("value"));
    }

    @Test
    public void j64_anAvatarPickedFromTheAlbumIsCroppedUploadedAndShownToOthers() throws Exception {
        // J64 avatar: Me -> profile -> head -> album -> crop (AvatarEditActivity) -> preview -> upload
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage, where the app keeps its files
        MainActivity main = run.login("carol", "carol-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        run.await("my card", () -> AppRun.viewWithText(root, "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(root, "Carol Chen"));
        ProfileActivity profile = run.waitFor(ProfileActivity.class);
        // Waits until a bitmap head is shown so defaultHead holds a real width rather than -1.
        run.await("my head, the default one", () -> headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview) > 0);
        int defaultHead = headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview);
        AppRun.click(run.scrollTo(profile.getWindow().getDecorView(), "Head"));
        run.await("the avatar choices", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Select from album") != null);
        // Picking the album option starts an outside request, which the test answers itself below.
        AppRun.clickListItem(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Select from album"));
        run.run(300);
        // Writes a 200 by 200 ARGB PNG at full quality into the cache directory; it is the photo
        // handed back to the app.
        java.io.File photo = new java.io.File(profile.getCacheDir(), "carol.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The latest entry in run.outside is the album request just made; it is answered with
        // RESULT_OK and the PNG's file URI, as a gallery app would.
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        AvatarEditActivity crop = run.waitFor(AvatarEditActivity.class);
        // The crop button is clicked only once the image view has a drawable, so cropping never
        // runs on an empty picture.
        run.await("the photo in the crop window", () -> ((android.widget.ImageView) crop.findViewById(R.id.ivPicture)).getDrawable() != null);
        AppRun.click(crop.findViewById(R.id.cropImage));
        AvatarPreviewActivity preview = run.waitFor(AvatarPreviewActivity.class);
        AppRun.click(preview.findViewById(R.id.confirm));
        run.waitFor(ProfileActivity.class);
        AppRun.Client bob = run.client("bob", "bob-pw");    // what another user's app asks for the heads it shows
        // Bob asks for the avatar file id of gid 10003; a non-null fileId shows the upload reached
        // the server.
        String fileId = bob.post("/v3/api/jgfile/avatar.fileid.list", JSON.parseObject("{\"gids\":[10003]}"))
                .getJSONArray("list").getJSONObject(0).getString("fileId");
        assertNotNull(fileId);
        // Any width other than defaultHead, in both the profile row and the card, means the
        // uploaded picture replaced the default one.
        run.await("the new head in my profile and on my card", () -> headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview) != defaultHead
                && headWidth(root, R.id.profile_head_view) != defaultHead);
    }

    @Test
    public void j65_alertSwitchesAreSavedSentToTheServerAndFollowedByTheNotifications() throws Exception {
        // J65 alert settings: Setting -> New msg notification: sound, vibration, content in notifications, night do-not-disturb
        settings("carol");
        MessageAlertSettingActivity alerts = run.open("New msg notification", MessageAlertSettingActivity.class);
        View root = alerts.getWindow().getDecorView();
        // Each switch is clicked once through its label's parent row; after the four flips the
        // checks below expect sound, vibration and content display off and silent mode on.
        for (String option : new String[]{"Sound", "Vibration", "System notification content display", "Silent mode"}) {
            ((View) run.scrollTo(root, option).getParent()).findViewById(R.id.list_group_item_switch_imagebutton).performClick();
            // Each click gets 300 ms of run time before the next one.
            run.run(300);
        }
        run.client("bob", "bob-pw").send("mobile-team", "Release notes are up");
        // Bob's message must raise a notification; with content display off, neither the message
        // text nor the chat name may appear in its title or text.
        run.await("a notification", () -> run.notification("FeloNotificationService") != null);
        android.app.Notification shown = run.notification("FeloNotificationService");
        String text = shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
        assertFalse(text, text.contains("Release notes are up") || text.contains("Mobile team"));
        // The channel id must end in .silent.no_vibrate, matching sound and vibration turned off.
        assertTrue(shown.getChannelId(), shown.getChannelId().endsWith(".silent.no_vibrate"));
        // Carol's push mode as the server holds it: detail false follows the content switch, sleep
        // true follows silent mode.
        JSONObject mode = run.client("carol", "carol-pw").post("/v3/api/jgpush/pushmode/get.android", new JSONObject());
        assertFalse(mode.getBooleanValue("detail"));
        assertTrue(mode.getBooleanValue("sleep"));
    }

    @Test
    public void j66_theChatFontSizeAndTheLanguageChosenInTheSettingsAreFollowed() throws Exception {
        // J66 font and language: Setting -> Conversation -> Font size (the chat follows); Setting -> Language (the screens restart in it)
        settings("heidi");
        run.open("Conversation", SessionSettingActivity.class);
        FontSettingActivity font = run.open("Font size", FontSettingActivity.class);
        ((SeekBar) font.findViewById(R.id.seekBar)).setProgress(3);
        // Backs out screen by screen to the main activity so the Conversation tab can be reached.
        run.back(SessionSettingActivity.class);
        run.back(SettingActivity.class);
        run.back(MainActivity.class);
        View main = run.top().getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(main, "Conversation"));
        ChatActivity chat = run.open("Mobile team", ChatActivity.class);
        // The test sends nothing here, so the message must come from the chat history the server
        // already holds.
        run.await("the history", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Build 2.6 is ready for testing") != null);
        assertEquals(UIModel.getFontSize(3), AppRun.viewWithText(chat.getWindow().getDecorView(), "Build 2.6 is ready for testing").getTextSize(), 0.01);
        run.back(MainActivity.class);
        // Switching to Traditional restarts the screens, so the next wait accepts any MainActivity
        // on top that shows 會話.
        chooseLanguage("Me", "Setting", "Language", "Traditional");
        run.await("the main screen again, in Chinese", () -> run.top() instanceof MainActivity
                && AppRun.viewWithText(run.top().getWindow().getDecorView(), "會話") != null);
        // The choice also reaches the server as zh-hant in heidi's user config.
        assertEquals("zh-hant", run.client("heidi", "heidi-pw").post("/v3/api/jginfo/usercfg.get", new JSONObject()).getString("language"));
        // and back to English
        chooseLanguage("我", "設置", "語言", "English");
        run.await("the main screen again, in English", () -> run.top() instanceof MainActivity
                && AppRun.viewWithText(run.top().getWindow().getDecorView(), "Conversation") != null);
    }

    /** on the main screen: the tab me -> setting -> language -> the language picked and saved */
    private void chooseLanguage(String me, String setting, String language, String picked) {
        // Waits for a MainActivity because a language change may have replaced the earlier one.
        View main = run.waitFor(MainActivity.class).getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(main, me));
        AppRun.click(run.scrollTo(main.findViewById(R.id.fragment_mine_recyclerview), setting));
        run.waitFor(SettingActivity.class);
        RadioListActivity languages = run.open(language, RadioListActivity.class);
        AppRun.click(run.scrollTo(languages.getWindow().getDecorView(), picked));
        AppRun.click(languages.findViewById(R.id.toolbar_text_button));
    }

    /** the width of the picture the head view with id under root shows, -1 without one */
    private static int headWidth(View root, int id) {
        // Returns the first view with the id whose drawable is a BitmapDrawable holding a bitmap;
        // other drawables are skipped, so a head drawn without a bitmap gives -1.
        for (View view : AppRun.views(root, id)) {
            android.graphics.drawable.Drawable head = ((android.widget.ImageView) view).getDrawable();
            if (head instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) head).getBitmap() != null) {
                return ((android.graphics.drawable.BitmapDrawable) head).getBitmap().getWidth();
            }
        }
        return -1;
    }
}
