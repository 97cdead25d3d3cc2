/*
 * Drives the whole app under Robolectric through an AppRun, which launches it against a local test
 * server, waits on conditions, and reads and taps views, to check the login paths end to end. The
 * server doubles as a second client and as a witness: the tests read from it the SMS codes it
 * sent, mint login keys for tokens, list login devices and look up stored push tokens. Each test
 * builds its state from a launch or a login of its own. Private helpers prepare the SMS tab with a
 * code requested and the hex login token that several tests share.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.PushModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.LaunchActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ServerQrcodeActivity;
import im.xinda.youdu.ui.activities.ServerSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.react.FeloSDK;
import im.xinda.youdu.ui.react.MyAppPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** the login screen's jobs: SMS login, token login, server setting, logout and kick-out */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own AppRun, and
     * stop() after each test runs whatever that test's outcome.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the login screen's SMS tab with the mobile typed: asks for a code */
    private LoginActivity smsTab(String mobile) {
        // Returns right after the code request without waiting on it; callers wait for the
        // enterprise list or for the code at the server themselves. The mobile field is awaited
        // because the SMS tab's views may not exist just after the switch click.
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
        // The list of the number's enterprises must show before one of them is picked.
        run.await("the enterprises of the number", () -> AppRun.viewWithText(root, "Partner Works Ltd.") != null);
        AppRun.click(AppRun.viewWithText(root, "Stand-in Trading Co."));
        // The code is read back from the server only once it reports one for this mobile, so the
        // later retype has a value.
        run.await("the code sent", () -> run.server.sms("13800000007") != null);
        // Six zeros act as a code the server rejects, which must raise the refusal dialog;
        // dismissing it through dialog_one frees the same fields for the retry.
        AppRun.type(login.findViewById(R.id.app_login_sms_code), "000000");
        AppRun.click(login.findViewById(R.id.app_login_button));
        run.await("the refusal", () -> AppRun.dialog() != null);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("wrong verification code"));
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));

        // The retry uses the code the server actually sent; even then this login still asks for
        // the account password before the main screen.
        AppRun.type(login.findViewById(R.id.app_login_sms_code), run.server.sms("13800000007"));
        AppRun.click(login.findViewById(R.id.app_login_button));
        VerifyPasswordActivity verify = run.waitFor(VerifyPasswordActivity.class);
        AppRun.type(verify.findViewById(R.id.verify_password), "grace-pw");
        AppRun.click(verify.findViewById(R.id.verify_button));
        MainActivity main = run.waitFor(MainActivity.class);
        run.await("grace's sessions", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Conversation") != null);
    }

    @Test
    public void j05_theNextStartOpensTheLoginScreenOnTheSmsTabLastChosen() {
        // J05: the tab chosen on the login screen is the one it opens on at the next start
        run.launch();
        LoginActivity login = run.toLoginScreen();
        AppRun.click(login.findViewById(R.id.login_switch_button));
        run.await("the SMS tab", () -> login.findViewById(R.id.app_login_mobile) != null);
        // A second launch must build a new LoginActivity; the await rejects the old instance so
        // the check reads the tab the new screen opened on.
        run.launch();
        LoginActivity next = run.toLoginScreen();
        run.await("the SMS tab at the next start", () -> next != login && next.findViewById(R.id.app_login_mobile) != null);
    }

    @Test
    public void j05_anAccountUnderSmsProtectionLogsInWithTheCodeSentToItsMobile() {
        // J05: the SMS second factor of an account login: the code page, a wrong code refused, the code the stand-in sent, the main screen
        run.launch();
        run.toLoginScreen();
        // An account under SMS protection gets the code page instead of the main screen, and its
        // code goes to the mobile bound to the account.
        run.submitLogin("ivan", "ivan-pw");
        CodeReceiverActivity codePage = run.waitFor(CodeReceiverActivity.class);
        run.await("the code sent to ivan's mobile", () -> run.server.sms("13800000009") != null);
        // The code page must show the last four digits of the mobile the code went to.
        assertTrue(AppRun.texts(codePage.getWindow().getDecorView()).toString().contains("0009"));
        AppRun.type(codePage.findViewById(R.id.code_edittext), "000000");
        AppRun.click(codePage.findViewById(R.id.code_submit));
        run.await("the refusal", () -> AppRun.dialog() != null);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("wrong verification code"));
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));
        AppRun.type(codePage.findViewById(R.id.code_edittext), run.server.sms("13800000009"));
        AppRun.click(codePage.findViewById(R.id.code_submit));
        run.waitFor(MainActivity.class);
    }

    /** the hex token of a reverse login: {buin, dnshost, dnsport, loginkey} of a key another client of the user got */
    private String loginToken(String account) throws Exception {
        // Serializes the JSON and hex-encodes its UTF-8 bytes, two lowercase digits per byte, so a
        // brace becomes 7b and the token is twice as long as the JSON. The login key comes from a
        // separate API client logged in with the account name plus -pw, so the account must exist
        // on the test server with that password.
        JSONObject token = new JSONObject();
        token.put("buin", run.server.buin());
        token.put("dnshost", "127.0.0.1");
        token.put("dnsport", run.server.port());
        token.put("loginkey", run.client(account, account + "-pw").post("/v3/api/jginfo/loginkey.gen", new JSONObject()).getString("loginKey"));
        StringBuilder hex = new StringBuilder();
        for (byte b : token.toJSONString().getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void j06_aDeepLinkWithALoginTokenLogsInToItsServer() throws Exception {
        // J06: youdu://login/<hex token> opened by another app -> server setting saved -> reverse login -> main screen
        run.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("youdu://login/" + loginToken("heidi")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The view intent is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK; the app then saves the token's server and logs in with no login
        // screen step.
        MainActivity main = run.waitFor(MainActivity.class);
        run.await("heidi's sessions", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Mobile team") != null);
        // The saved server setting keeps the port as a string, so the token's port is compared in
        // text form.
        assertEquals(String.valueOf(run.server.port()), YDLoginModel.getInstance().getServerSetting().port);
    }

    @Test
    public void j06_aTokenThatIsNotHexShowsAnErrorAndKeepsTheLogin() throws Exception {
        MainActivity main = run.login("bob", "bob-pw");
        // A token that isn't hex must be refused with a toast while the existing session stays as
        // it was.
        run.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("youdu://login/not-a-token"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run.await("the link's answer", () -> "Wrong login info".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The very same MainActivity instance must still be in front, so the bad link opened no
        // new main screen.
        assertEquals(main, run.waitFor(MainActivity.class));
        assertTrue(YDLoginModel.isAuthed());
    }

    @Test
    public void j03j06_theWelcomePageSetsItsServersAndLogsInWithAToken() throws Exception {
        // J03: the React Native welcome page and the FeloSDK calls it makes; J06: FeloSDK.loginWithToken
        run.launch();
        // Each poll dismisses a dialog shown over the launch screen through dialog_one, so it
        // can't block the way to the React Native welcome page.
        run.await("the welcome page", () -> {
            if (AppRun.dialog() != null && run.top() instanceof LaunchActivity) {
                AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));
            }
            return run.top() instanceof FeloReactActivity;
        });
        FeloReactActivity welcome = (FeloReactActivity) run.top();
        assertEquals(FeloReactActivity.SIGNUP, welcome.getBundleType());
        assertTrue(welcome.getIntent().getStringExtra(FeloReactActivity.EVENT_DATA).contains("WelcomePage"));
        // the module the page's JS gets: from the packages of the app's React Native host
        Method packagesOfHost = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packagesOfHost.setAccessible(true);
        FeloSDK page = null;
        for (Object reactPackage : (List<?>) packagesOfHost.invoke(((ReactApplication) run.app).getReactNativeHost())) {
            if (reactPackage instanceof MyAppPackage) {
                for (NativeModule module : ((MyAppPackage) reactPackage).createNativeModules(new ReactApplicationContext(welcome))) {
                    if (module.getName().equals("FeloSDK")) {
                        page = (FeloSDK) module;
                    }
                }
            }
        }
        // Null here means no MyAppPackage offered a module with that name.
        assertNotNull(page);
        // Callback results land here in arrival order: the first two calls are awaited together,
        // then each later call before the next, giving index 0 language, 1 build version, 2 the
        // set acknowledgement, 3 the server map and 4 the login result.
        List<String> answers = new ArrayList<>();
        page.getLanguage(args -> answers.add(String.valueOf(args[0])));
        page.getBuildVersion(args -> answers.add(String.valueOf(args[0])));
        run.await("the language and the build version", () -> answers.size() == 2);
        JSONObject felo = new JSONObject();
        // All five host keys point at the local server, so reading the addresses back must give
        // the same map.
        for (String host : new String[]{"api.felo.me", "console.felo.me", "open.felo.me", "dns.felo.me", "felo.me"}) {
            felo.put(host, "http://127.0.0.1:" + run.server.port());
        }
        page.setFeloServerAddress(felo.toJSONString(), args -> answers.add("set"));
        run.await("the build version and the servers set", () -> answers.size() == 3);
        page.getFeloServerAddress(args -> answers.add(String.valueOf(args[0])));
        run.await("the servers", () -> answers.size() == 4);
        assertTrue(answers.toString(), answers.get(0).contains("\"language\""));
        assertTrue(answers.toString(), answers.get(1).contains("\"build\":\"2024.1.6.1\""));
        // Comparing parsed objects rather than strings keeps key order out of the check.
        assertEquals(felo, JSON.parseObject(answers.get(3)));
        // setBuin and setServerSetting take no callback and are checked right after the call, so
        // they must update the saved server setting before returning.
        page.setBuin(String.valueOf(run.server.buin()));
        assertEquals(String.valueOf(run.server.buin()), YDLoginModel.getInstance().getServerSetting().buin);
        page.setServerSetting("127.0.0.1", "", String.valueOf(run.server.buin()), String.valueOf(run.server.port()));
        assertEquals("127.0.0.1", YDLoginModel.getInstance().getServerSetting().server);

        // The token login must end on the main screen with the account's sessions shown, and its
        // callback must report FeloSDK.LOGIN_SUCCESS as the fifth answer.
        page.loginWithToken(loginToken("carol"), false, args -> answers.add(String.valueOf(args[0])));
        MainActivity main = run.waitFor(MainActivity.class);
        run.await("carol's sessions", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Mobile team") != null);
        assertEquals(String.valueOf(FeloSDK.LOGIN_SUCCESS), answers.get(4));
    }

    @Test
    public void j07_theServerSettingIsSavedSharedAsAQrCodeAndFoundByTheEnterpriseName() throws Exception {
        // J07: login screen -> server setting (an empty address refused; a wrong buin used by the next login),
        // its QR code, the enterprise found by name -> the next login goes through
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run.launch();
        LoginActivity login = run.toLoginScreen();
        AppRun.type(login.findViewById(R.id.app_login_password), "");
        AppRun.click(login.findViewById(R.id.login_server_button));
        ServerSettingActivity setting = run.waitFor(ServerSettingActivity.class);
        // The setting page must open prefilled with the port currently in use.
        assertEquals(String.valueOf(run.server.port()), ((EditText) setting.findViewById(R.id.server_setting_port_et)).getText().toString());
        // An empty address must be refused in place with a message, without leaving the page.
        AppRun.type(setting.findViewById(R.id.server_setting_address_et), "");
        AppRun.click(setting.findViewById(R.id.server_setting_save_button));
        run.await("the refusal", () -> AppRun.viewWithText(setting.getWindow().getDecorView(), "Server not exists") != null);
        AppRun.type(setting.findViewById(R.id.server_setting_address_et), "127.0.0.1");
        // The server knows no enterprise 808080, so the next login must fail with a dialog naming
        // it, which shows that the saved setting is the one the login uses.
        AppRun.type(setting.findViewById(R.id.server_setting_buin_et), "808080");
        AppRun.click(setting.findViewById(R.id.server_setting_save_button));
        // the login screen anew, whose next login goes with the new setting
        run.await("the login screen anew", () -> run.top() instanceof LoginActivity && run.top() != login);
        run.submitLogin("dave", "dave-pw");
        run.await("the next login's failure", () -> AppRun.dialog() != null);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("unknown enterprise 808080"));
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));

        // From here run.top() stands for the login screen, because the old reference no longer
        // points at the screen in front.
        AppRun.type(run.top().findViewById(R.id.app_login_password), "");
        AppRun.click(run.top().findViewById(R.id.login_server_button));
        ServerSettingActivity again = run.waitFor(ServerSettingActivity.class);
        // Selecting menu item 2 on the setting page must open the QR page.
        again.onOptionsItemSelected(new RoboMenuItem(2));
        ServerQrcodeActivity qr = run.waitFor(ServerQrcodeActivity.class);
        // The QR bitmap is copied into ARGB pixels row by row with a stride equal to its width,
        // then binarized and decoded with ZXing's multi-format reader.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_imageview)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(text, text.startsWith("youdu_server://"));
        // After the prefix comes standard Base64 of a UTF-8 JSON object with buin, host and port,
        // which must match the setting just saved, including the buin the server rejected.
        JSONObject shared = JSON.parseObject(new String(Base64.getDecoder().decode(text.substring("youdu_server://".length())), StandardCharsets.UTF_8));
        assertEquals(808080, shared.getIntValue("buin"));
        assertEquals("127.0.0.1", shared.getString("host"));
        assertEquals(run.server.port(), shared.getIntValue("port"));
        // Finishing the QR page brings back the setting page that the next line waits for.
        qr.finish();

        // Selecting menu item 1 on the setting page must open the enterprise search.
        run.waitFor(ServerSettingActivity.class).onOptionsItemSelected(new RoboMenuItem(1));
        EnterpriseServerInfoSearchActivity search = run.waitFor(EnterpriseServerInfoSearchActivity.class);
        EditText name = search.findViewById(R.id.enterprise_server_search_et);
        AppRun.type(name, "trading");
        // Calling onEditorAction with the search action plays the keyboard's search key, which
        // starts the query by name.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.await("the enterprise found", () -> AppRun.viewWithText(search.getWindow().getDecorView(), "Stand-in Trading Co.") != null);
        // Picking the found enterprise must save its buin, 707070, and reopen the login screen,
        // after which the same account logs in.
        AppRun.click(AppRun.viewWithText(search.getWindow().getDecorView(), "Stand-in Trading Co."));
        run.await("the login screen anew", () -> run.top() instanceof LoginActivity);
        assertEquals("707070", YDLoginModel.getInstance().getServerSetting().buin);
        run.submitLogin("dave", "dave-pw");
        run.waitFor(MainActivity.class);
    }

    @Test
    public void j08_logoutEndsTheSessionAndASecondPhoneKicksTheFirstOut() throws Exception {
        // J08: Me -> Setting -> logout -> welcome page, the next start not logged in; the same account on a
        // second phone: the stand-in ends this one's session -> kick-out dialog -> welcome page
        MainActivity main = run.login("frank", "frank-pw");
        // Logout goes through the Me tab and its Setting row, then Log out, which has to be
        // scrolled into view in the settings before it can be clicked.
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), "Me"));
        run.await("the me tab", () -> AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting") != null);
        AppRun.click(AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        SettingActivity setting = run.waitFor(SettingActivity.class);
        run.await("the settings", () -> run.scrollTo(setting.getWindow().getDecorView(), "Log out") != null);
        AppRun.click(run.scrollTo(setting.getWindow().getDecorView(), "Log out"));
        run.await("the confirmation", () -> AppRun.dialog() != null);
        // Confirming with Determine must end on the welcome page.
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        run.waitFor(FeloReactActivity.class);
        AppRun.Client pc = run.client("frank", "frank-pw");
        // A device list of one means only the client just logged in is left, so the logout ended
        // the phone's session at the server.
        run.await("the session ended at the stand-in", () -> pc.post("/v3/api/jgpush/logindevices.list", new JSONObject()).getJSONArray("devices").size() == 1);
        // A fresh start after logout must find no session and allow a normal login again.
        run.launch();
        run.toLoginScreen();
        assertFalse(YDLoginModel.isAuthed());
        run.submitLogin("frank", "frank-pw");
        run.waitFor(MainActivity.class);
        // The same account signing in as another phone must make the server end this session; the
        // app must show a kick-out dialog naming OTHER-PHONE, then return to the welcome page
        // unauthed.
        run.phone("frank", "frank-pw");
        run.await("the kick-out", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(),
                "Your account has logged in on another device (OTHER-PHONE)") != null);
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));
        run.waitFor(FeloReactActivity.class);
        assertFalse(YDLoginModel.isAuthed());
    }

    @Test
    public void j16_thePushTokenOfThePhoneReachesTheServerAtLogin() {
        // J16: the makers' push services and FCM answer "not supported" here (the app logs it and goes on);
        // where a token exists (one FCM gave before), the login sends it to apntoken.set
        ACache.get(YDApiClient.INSTANCE.getContext()).put(PushModel.FCM_PUSH_TOKEN_KEY, "fcm-token-of-this-phone");
        run.login("bob", "bob-pw");
        // The test waits for the token instead of checking at once, since it may reach the server
        // after the main screen appears; the record under 10002 must hold both the token and the
        // Google app id.
        run.await("the token at the stand-in", () -> run.server.pushToken(10002) != null);
        assertEquals("fcm-token-of-this-phone", run.server.pushToken(10002).getString("token"));
        assertEquals(PushModel.GOOGLE_APP_ID, run.server.pushToken(10002).getString("appId"));
    }
}
