/*
 * Drives the app's account-security screens end to end under Robolectric. Each test logs a user in
 * through AppRun, walks the screens by finding views by their shown text and clicking them, and
 * checks both the UI and what a second AppRun.Client sees on the server. The helpers tap,
 * viewStarting and switchOf wait with run.await until the text shows before touching it, since
 * screens fill asynchronously. settings and accountSafety chain these helpers into the Me tab
 * navigation. The shared AppRun is stopped after each test, and every test logs in anew.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.service.KeepAliveService;
import im.xinda.youdu.sdk.service.YouduService;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.ClientManagerActivity;
import im.xinda.youdu.ui.activities.CreatePswActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.EnterPswActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ModifyPasswordActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.activities.WipeDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** the account's security jobs, from the main screen: devices, wipe, other clients, app lock, password */
@RunWith(RobolectricTestRunner.class)
public class AccountSafetyTest {
    /**
     * JUnit builds a new instance for each test method, so the helpers and the test always share
     * this one run.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** taps the first view showing text on the activity's screen, once it shows */
    private void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // The click happens only after the await sees the view, because the screen may still be
        // filling and viewWithText returns null until the text appears.
        run.await("'" + text + "' on " + activity.getClass().getSimpleName(), () -> AppRun.viewWithText(root, text) != null);
        AppRun.click(AppRun.viewWithText(root, text));
    }

    /** the first view under root whose text starts with prefix, once it shows */
    private TextView viewStarting(View root, String prefix) {
        // The one-element array lets the lambda hand the found view out, since a lambda cannot
        // assign a local variable.
        TextView[] found = new TextView[1];
        run.await("a text starting with " + prefix, () -> {
            // Every poll scans all shown texts, and the first one starting with the prefix is
            // looked up again to get its view.
            for (String text : AppRun.texts(root)) {
                if (text.startsWith(prefix)) {
                    found[0] = AppRun.viewWithText(root, text);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** the switch of the list row showing text */
    private View switchOf(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        run.await("'" + text + "' on " + activity.getClass().getSimpleName(), () -> AppRun.viewWithText(root, text) != null);
        // The switch is searched under the label's parent, so the label must sit directly in the
        // row layout that holds the switch.
        return ((View) AppRun.viewWithText(root, text).getParent()).findViewById(R.id.list_group_item_switch_imagebutton);
    }

    /** Me tab -> Setting */
    private SettingActivity settings(MainActivity main) {
        View mine = main.findViewById(R.id.fragment_mine_recyclerview);
        // "Me" is tapped only when the Me list is missing or not shown.
        if (mine == null || !mine.isShown()) {
            tap(main, "Me");
        }
        // The list is fetched again inside the lambda, because it may be created only after the
        // tap.
        run.await("the me tab", () -> main.findViewById(R.id.fragment_mine_recyclerview) != null
                && AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting") != null);
        AppRun.click(AppRun.viewWithText(main.findViewById(R.id.fragment_mine_recyclerview), "Setting"));
        return run.waitFor(SettingActivity.class);
    }

    /** Me tab -> Setting -> Account safety */
    private AccountSafetyActivity accountSafety(MainActivity main) {
        tap(settings(main), "Account safety");
        return run.waitFor(AccountSafetyActivity.class);
    }

    /** the devices the user logged in from, as the stand-in lists them to another of his clients */
    private static JSONArray devices(AppRun.Client client) throws Exception {
        // The other client asks the server for the user's login devices; each returned item
        // carries the deviceName, deviceId and flag fields the tests read.
        return client.post("/v3/api/jginfo/login.devicelist", new JSONObject()).getJSONArray("items");
    }

    private static JSONObject device(AppRun.Client client, String name) throws Exception {
        // This is a linear search by deviceName that returns null when no device matches, so a
        // caller reading fields from the result would then throw.
        for (Object item : devices(client)) {
            if (((JSONObject) item).getString("deviceName").equals(name)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    @Test
    public void j11_theDevicesListShowsTheLoginDevicesAndWipesALostOne() throws Exception {
        // J11: Account safety -> Devices list: this phone and the user's PC; wiping the PC reaches device.setwipe
        AppRun.Client pc = run.client("dave", "dave-pw");
        // The PC client is created before the phone logs in, so the device list already holds it
        // when the screen opens.
        MainActivity main = run.login("dave", "dave-pw");
        tap(accountSafety(main), "Devices list");
        DevicesActivity list = run.waitFor(DevicesActivity.class);
        // A device row's text begins with the device name and a line break, so matching "PC\n"
        // picks the PC row and not one whose name merely starts with PC.
        TextView pcRow = viewStarting(list.getWindow().getDecorView(), "PC\n");
        ListView rows = list.findViewById(R.id.devices_listview);
        // The row's position is passed so that the list's item-click listener runs as it would for
        // a real tap.
        rows.performItemClick(pcRow, rows.getPositionForView(pcRow), 0);
        run.await("the confirmation", () -> AppRun.dialog() != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        View root = list.getWindow().getDecorView();
        run.await("the wipe shown", () -> AppRun.texts(root).toString().contains("PC - wipe ordered"));
        // The phone's own row is still listed, marked as this device.
        assertTrue(AppRun.texts(root).toString(), AppRun.texts(root).toString().contains("(this device)"));
        JSONObject wiped = device(pc, "PC");
        // Flag 1 is what the server shows once the wipe is ordered; j10 waits for 2 after the
        // phone reports the wipe.
        assertEquals(1, wiped.getIntValue("flag"));
        JSONArray wipes = pc.post("/v3/api/jginfo/device.wipelist", JSONObject.parseObject("{\"deviceId\":\"" + wiped.getString("deviceId") + "\"}")).getJSONArray("items");
        assertEquals(10004L, wipes.getJSONObject(0).getLongValue("gid"));
    }

    @Test
    public void j10_aWipeOrderedForThisPhoneWipesItsDataAndReturnsToLogin() throws Exception {
        // J10: the user's PC orders the wipe of this phone; back in the app it wipes its data, reports it, and logs in anew
        MainActivity main = run.login("erin", "erin-pw");
        AppRun.Client pc = run.client("erin", "erin-pw");
        // The PC finds the phone by the device name it has under Robolectric.
        JSONObject phone = device(pc, "ROBOLECTRIC-ROBOLECTRIC");
        pc.post("/v3/api/jginfo/device.setwipe", JSONObject.parseObject("{\"deviceId\":\"" + phone.getString("deviceId") + "\"}"));
        // These are the account's message database and a received file; both must be gone after
        // the wipe.
        File messages = new File(FileUtils.DB_PATH, "/buin_707070_user_10005/message.Db");
        File received = new File(FileUtils.FILE_ROOT + "/707070_10005", "minutes.txt");
        assertTrue(messages.exists());
        // mkdirs returns false when the directory already exists, so this assertion also requires
        // that the folder did not exist before.
        assertTrue(received.getParentFile().mkdirs() && received.createNewFile());
        // WipeDataActivity opens only after the app comes back to the front.
        run.leaveAndComeBack();
        run.waitFor(WipeDataActivity.class);
        run.waitFor(FeloReactActivity.class);
        // After the wipe the app is no longer authed, and it shows FeloReactActivity instead of
        // the main screen.
        assertFalse(YDLoginModel.isAuthed());
        assertFalse(messages.exists());
        assertFalse(received.exists());
        // The report reaches the server asynchronously, so the flag is polled until it turns 2.
        run.await("the wipe reported", () -> device(pc, "ROBOLECTRIC-ROBOLECTRIC").getIntValue("flag") == 2);
    }

    @Test
    public void j12_aSecondClientShowsInTheBannerAndIsKickedOutFromThePhone() throws Exception {
        // J12: the PC online -> session list banner; a Mac logs in -> the banner follows -> client manager: the phone-notification
        // switch reaches the stand-in, the Mac's row kicks it out (the list goes), then the PC's button; the banner goes
        AppRun.Client pc = run.client("frank", "frank-pw");
        MainActivity main = run.login("frank", "frank-pw");
        // The PC logged in before the phone, so the banner shows once the session list has loaded.
        run.await("the PC in the banner", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Windows online") != null);
        // The Mac is given explicit device fields so the server lists it as a separate client with
        // its own name.
        AppRun.Client mac = new AppRun.Client(run.server, "frank", "frank-pw",
                JSONObject.parseObject("{\"deviceId\":\"frank-mac\",\"deviceType\":5,\"deviceName\":\"MacBook\"}"));
        tap(main, "Account logined in multiple clients");
        ClientManagerActivity clients = run.waitFor(ClientManagerActivity.class);
        View root = clients.getWindow().getDecorView();
        run.await("both clients", () -> AppRun.viewWithText(root, "Mac online") != null && AppRun.viewWithText(root, "Windows online") != null);
        // The switch's state is read back through the PC's msgalways.get, which must turn off.
        AppRun.click(clients.findViewById(R.id.multi_client_mute_mobile_image_view));
        run.await("the switch at the stand-in", () -> !pc.post("/v3/api/jgpush/pushmode/msgalways.get", new JSONObject()).getBooleanValue("on"));
        AppRun.click(AppRun.viewWithText(root, "Mac online"));
        // Tapping the Mac's row removes it, while the Windows row stays.
        run.await("the Mac's row gone", () -> AppRun.viewWithText(root, "Mac online") == null && AppRun.viewWithText(root, "Windows online") != null);
        // The kicked Mac's later requests fail.
        assertThrows(Exception.class, () -> mac.post("/v3/api/jgpush/logindevices.list", new JSONObject()));
        // The single-client kick button then logs out the PC, after which the client manager
        // closes.
        AppRun.click(clients.findViewById(R.id.single_client_kick_out_text_view));
        run.await("the client manager closed", () -> clients.isFinishing() || clients.isDestroyed());
        assertThrows(Exception.class, () -> pc.post("/v3/api/jgpush/logindevices.list", new JSONObject()));
        // The banner goes once no desktop client is online.
        run.await("the banner gone", () -> AppRun.texts(main.getWindow().getDecorView()).stream().noneMatch(t -> t.startsWith("Windows online")));
    }

    /** CreatePswActivity: types psw and confirms */
    private void enter(CreatePswActivity create, String psw) {
        // Each call types one entry and confirms it; setting a code takes two calls with the same
        // value.
        AppRun.type(create.findViewById(R.id.create_psw_et), psw);
        AppRun.click(create.findViewById(R.id.create_psw_button));
    }

    @Test
    public void j13_theAppLockIsSetAskedForOfflineChangedAndCleared() throws Exception {
        // J13: Account safety -> safety password: set (a mismatched repeat refused), changed; the app back
        // without its server asks for it (a wrong one refused); cleared
        MainActivity main = run.login("grace", "grace-pw");
        AccountSafetyActivity safety = accountSafety(main);
        tap(safety, "Safety psw setting");
        OfflinePasswordSettingActivity setting = run.waitFor(OfflinePasswordSettingActivity.class);
        AppRun.click(switchOf(setting, "Safety psw"));
        CreatePswActivity create = run.waitFor(CreatePswActivity.class);
        enter(create, "2468");
        // A repeat that differs from the first entry is refused with a message.
        enter(create, "2469");
        run.await("the mismatch refused", () -> AppRun.viewWithText(create.getWindow().getDecorView(), "New psws is different") != null);
        // After the refusal, the code is entered twice again.
        enter(create, "2468");
        enter(create, "2468");
        run.waitFor(OfflinePasswordSettingActivity.class);
        tap(setting, "Modify safety psw");
        CreatePswActivity change = run.waitFor(CreatePswActivity.class);
        // Changing the code asks for the current one first, then the new one twice.
        enter(change, "2468");
        enter(change, "1357");
        enter(change, "1357");
        run.waitFor(OfflinePasswordSettingActivity.class);
        // Each finish exposes the screen beneath, so the stack unwinds to MainActivity before the
        // server stops.
        setting.finish();
        run.waitFor(AccountSafetyActivity.class).finish();
        run.waitFor(SettingActivity.class).finish();
        run.waitFor(MainActivity.class);

        // With the server stopped, coming back to the app opens EnterPswActivity.
        run.server.stop();
        run.leaveAndComeBack();
        EnterPswActivity lock = run.waitFor(EnterPswActivity.class);
        // The old code, already replaced, is refused.
        AppRun.type(lock.findViewById(R.id.enter_psw_et), "2468");
        AppRun.click(lock.findViewById(R.id.enter_psw_button));
        run.await("the wrong one refused", () -> AppRun.viewWithText(lock.getWindow().getDecorView(),
                "Wrong psw please enter again or contact admin") != null);
        AppRun.type(lock.findViewById(R.id.enter_psw_et), "1357");
        AppRun.click(lock.findViewById(R.id.enter_psw_button));
        run.waitFor(MainActivity.class);

        tap(accountSafety(main), "Safety psw setting");
        OfflinePasswordSettingActivity again = run.waitFor(OfflinePasswordSettingActivity.class);
        AppRun.click(switchOf(again, "Safety psw"));
        run.await("the clearing asked", () -> AppRun.dialog() != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Determine"));
        // Turning the switch off and confirming leaves the stored offline password empty.
        run.await("the app lock cleared", () -> im.xinda.youdu.sdk.impl.YDApiClient.INSTANCE.getModelManager()
                .getCollectionModel().getOfflinePassword().isEmpty());
    }

    @Test
    public void j14_thePasswordChangedOnThePhoneLogsInAndTheOldOneNoLonger() throws Exception {
        // J14: Setting -> Modify psw -> authinfo.update (a wrong old password refused); the new one logs in, the old one not
        MainActivity main = run.login("heidi", "heidi-pw");
        tap(settings(main), "Modify psw");
        ModifyPasswordActivity modify = run.waitFor(ModifyPasswordActivity.class);
        View root = modify.getWindow().getDecorView();
        // The fields come back in layout order: old password, new password, repeat.
        java.util.List<android.widget.EditText> fields = editTexts(root);
        AppRun.type(fields.get(0), "not-heidi-pw");
        AppRun.type(fields.get(1), "heidi-new-pw");
        AppRun.type(fields.get(2), "heidi-new-pw");
        AppRun.click(modify.findViewById(R.id.modify_button));
        run.await("the refusal", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(),
                "Wrong psw please enter again or contact admin") != null);
        // The refusal dialog's dialog_one button closes it.
        AppRun.click(AppRun.dialog().findViewById(R.id.dialog_one));
        // Only the old-password field is retyped; the two new fields keep their text.
        AppRun.type(fields.get(0), "heidi-pw");
        AppRun.click(modify.findViewById(R.id.modify_button));
        // The change reaches the server asynchronously, so a login with the new password is
        // retried until it stops throwing.
        run.await("the new password at the stand-in", () -> {
            try {
                run.client("heidi", "heidi-new-pw");
                return true;
            } catch (AssertionError refused) {
                return false;
            }
        });
        // run.client signals a refused login with AssertionError, so the old password must now
        // fail.
        assertThrows(AssertionError.class, () -> run.client("heidi", "heidi-pw"));
    }

    @Test
    public void j14_aPasswordChangeForcedByTheServerOpensItsWebPage() {
        // J14: the server's change-password switch on for judy: after login the app opens the page app.url.get gives
        run.login("judy", "judy-pw");
        WebActivity web = run.waitFor(WebActivity.class);
        String url = web.getIntent().getStringExtra("url");
        // The page address points at the local server's password-change path and carries a token.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + run.server.port() + "/web/password-change?token="));
    }

    private static java.util.List<android.widget.EditText> editTexts(View root) {
        // The walk is depth-first in child order, which matches the order in which the form lays
        // out its fields.
        java.util.List<android.widget.EditText> found = new java.util.ArrayList<>();
        if (root instanceof android.widget.EditText) {
            found.add((android.widget.EditText) root);
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(editTexts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void j17_theKeepAliveAlarmStartsKeepAliveServiceWhichSetsTheNext() {
        // J17: the main screen starts YouduService, which sets the keep-alive alarm; the alarm starts
        // KeepAliveService, which ticks the core and sets the next one
        run.login("alice", "alice-pw");
        // YouduService, started by the main screen, is run so that it sets the first keep-alive
        // alarm.
        run.runStartedService(YouduService.class);
        AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent that starts KeepAliveService.
        Intent tick = shadowOf(first.operation).getSavedIntent();
        assertEquals(KeepAliveService.class.getName(), tick.getComponent().getClassName());
        // The clock moves one second forward so that the next alarm falls after the first.
        run.run(1000);
        // KeepAliveService is started by hand with the alarm's intent, as the alarm would start
        // it.
        Robolectric.buildService(KeepAliveService.class, tick).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(next.triggerAtTime > first.triggerAtTime);
        // The tick leaves the user logged in.
        assertTrue(YDLoginModel.isAuthed());
    }
}
