/*
 * Robolectric tests that drive the whole app through AppRun for notifications and launcher badges,
 * the org-list watermark and screenshot alert, the statistics relay, and caller identification.
 * Each test logs in or launches, acts through views and through broadcasts the system would send,
 * then waits for observable results. It reads the notifications posted to NotificationManager, the
 * badge broadcasts recorded by the shadow application, overlay windows, and server state read back
 * through a second client. A test ContentProvider registered under the media store authority
 * supplies images for the screenshot watcher. The device manufacturer is set before AppRun is
 * built, because the badge mechanism is chosen once.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.service.ScreenShotService;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.PhoneIdentifyActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.widget.YDRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** notifications and launcher badges, watermarks and the screenshot warning, usage statistics */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AppNotificationTest {
    /** the phone is a Samsung, whose launcher takes the badge count by broadcast (NotificationService decides once, when first used) */
    private final Void samsung = samsung();
    /**
     * Declared after the manufacturer field: instance initializers run in source order, so
     * ShadowBuild already reports the manufacturer when AppRun is created and NotificationService
     * makes its one-time choice.
     */
    private final AppRun run = new AppRun().processIsThisRun();

    /**
     * Returns Void only so it can initialise a field and therefore run before the AppRun field.
     */
    private static Void samsung() {
        ShadowBuild.setManufacturer("samsung");
        return null;
    }

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        run.stop();
    }

    private List<Notification> notifications() {
        // Every notification currently posted through the shadowed NotificationManager.
        return shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** the counts the app sent to a Samsung launcher (its badge broadcast), oldest first */
    private List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        // Every broadcast the app sent is recorded; only badge updates are kept, in send order, so
        // the last element is the badge currently shown.
        for (Intent sent : shadowOf(run.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                // -1 marks a badge broadcast that carries no count extra.
                counts.add(sent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    /** the unread counts the main screen's tabs show (conversations, workbench), added up */
    private static int tabCounts(MainActivity main) {
        return counts(main.findViewById(R.id.main_tabbar));
    }

    private static int counts(View tabs) {
        int sum = 0;
        for (String text : AppRun.texts(tabs)) {
            // Only all-digit texts count, so tab titles and a capped "99+" add nothing; for
            // example, the texts "Conversation", "3", "Workbench", "2" sum to 5.
            sum += text.matches("\\d+") ? Integer.parseInt(text) : 0;
        }
        return sum;
    }

    @Test
    public void j78_aMessageInTheBackgroundIsNotifiedAndCountedOnTheBadge() throws Exception {
        // J78: a message pushed while the app is in the background: NotificationService's notification (none for a muted session), the launcher badge (the unread total), the tap opens the chat
        AppRun.Client other = run.client("alice", "alice-pw");              // alice's other device mutes the team
        // The same account's other client mutes pushes for the sessions in ssnList, here only the
        // team group.
        other.post("/v3/api/jgpush/pushmode/set.android", JSON.parseObject("{\"detail\":true,\"sleep\":false,\"ssnList\":[\"mobile-team\"]}"));
        // That client signs out before the app logs in with the same account.
        other.post("/v3/api/jgcore/logout", new JSONObject());
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        // Unread counts come with the session list, so the badge checks wait until the list is
        // shown.
        run.await("the sessions", () -> AppRun.viewWithText(root, "Mobile team") != null);
        // the workbench's app notices come after the sessions, and count once the app list is there: the work tab and the badge show them
        View workTab = ((ViewGroup) main.findViewById(R.id.main_tabbar)).getChildAt(MainActivity.INDICATOR.INDICATOR_WORK.ordinal());
        // Waits until app notices show on the work tab and the latest badge equals the sum of all
        // tab badges; the message lists every badge sent, to help diagnose a timeout.
        run.await("the badge at the tabs' unread total, app notices included " + badges(),
                () -> UIModel.countAppNotice() > 0 && counts(workTab) == UIModel.countAppNotice()
                        && !badges().isEmpty() && badges().get(badges().size() - 1) == tabCounts(main));
        // Lets late badge updates settle, so before holds the steady count.
        run.run(1000);
        // 0 when no badge was ever sent.
        int before = badges().isEmpty() ? 0 : badges().get(badges().size() - 1);
        run.toBackground();
        AppRun.Client bob = run.client("bob", "bob-pw");
        // One message goes to the muted group and one to the single chat; both add unread counts,
        // but only the second should post a notification.
        bob.send("mobile-team", "Standup moved to 10:30");
        bob.send("10001-10002", "Are you coming?");
        run.await("the notification", () -> !notifications().isEmpty());
        // The badge must rise above the steady count, so the muted group's message still counts as
        // unread even without a notification.
        run.await("the badge counts the new messages " + badges(), () -> !badges().isEmpty() && badges().get(badges().size() - 1) > before);
        // A single notification shows that the muted group posted none.
        assertEquals("only the session that isn't muted", 1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Bob Li", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you coming?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping sends the notification's intent, which must lead to the chat.
        run.tap(shown);
        ChatActivity chat = run.waitFor(ChatActivity.class);
        run.await("bob's message", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Are you coming?") != null);
        // the chat read while it is shown: the badge comes down with the tabs' total
        run.await("the badge down to the tabs' total", () -> tabCounts(main) < before && badges().get(badges().size() - 1) == tabCounts(main));
        assertEquals(chat, run.top());
        chat.finish();
        // After the chat closes, the same MainActivity instance must be found again, so the tap
        // did not start a second main screen.
        assertEquals("the tap reached the running main screen", main, run.waitFor(MainActivity.class));
    }

    /** the phone's media store (MediaStore's images), as the system camera/screenshot tool fills it */
    public static class Gallery extends ContentProvider {
        /**
         * Rows of display name, relative path and date added, shared by every instance of the
         * provider.
         */
        static final List<Object[]> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection; each stored row has three values, so a
            // projection of any other length makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Newest first: the last image inserted becomes the first row.
            for (int i = images.size() - 1; i >= 0; i--) {
                cursor.addRow(images.get(i));
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the same three columns, in the order that query's rows assume.
            images.add(new Object[]{values.getAsString(MediaStore.Images.Media.DISPLAY_NAME),
                    values.getAsString(MediaStore.Images.Media.RELATIVE_PATH), values.getAsLong(MediaStore.Images.Media.DATE_ADDED)});
            // The new row's uri ends with its 1-based position; for example, the second insert
            // ends in /2.
            Uri added = Uri.withAppendedPath(uri, "" + images.size());
            // Notifying on the new uri lets content observers, such as the screenshot watcher,
            // react to the insert.
            getContext().getContentResolver().notifyChange(added, null);
            return added;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Neither delete nor update changes anything; both report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** the phone takes a screenshot: the image added to the media store */
    private void screenshot(String name) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        // DATE_ADDED is in seconds, as the media store keeps it.
        image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // Goes through the content resolver, so the provider's insert and its change notification
        // run as they would for a real capture.
        run.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    private static YDRecyclerView list(View view) {
        // Depth-first search that returns the first shown YDRecyclerView, skipping lists on hidden
        // tabs.
        if (view instanceof YDRecyclerView && view.isShown()) {
            return (YDRecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                YDRecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String waterMark(YDRecyclerView list) throws Exception {
        // The watermark text is a private field, so it is read by reflection.
        java.lang.reflect.Field text = YDRecyclerView.class.getDeclaredField("waterMarkText");
        text.setAccessible(true);
        return (String) text.get(list);
    }

    @Test
    public void j79_theContactsCarryTheWatermarkAndAScreenshotIsWarnedOnce() throws Exception {
        // J79: the enterprise's watermark setting (ent.common.cfg) puts the user's account and name over the org list; a screenshot taken in the app warns once
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity main = run.login("carol", "carol-pw");
        // The watcher runs as a started service and is destroyed by hand at the end of the test.
        ScreenShotService watcher = run.runStartedService(ScreenShotService.class);
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Contact"));
        run.await("the org tree", () -> AppRun.viewWithText(root, "Engineering") != null);
        YDRecyclerView org = list(root);
        // The watermark shows the account and the display name on two lines.
        assertEquals("the account and name over the list", "carol\nCarol Chen", waterMark(org));
        screenshot("Screenshot_20261211-080000.png");
        // The dialog can only come from the inserted screenshot.
        run.await("the warning", () -> AppRun.dialog() != null);
        assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("Screenshot alert"));
        AppRun.dialog().dismiss();
        screenshot("Screenshot_20261211-080100.png");
        // Gives the watcher two seconds to react to the second screenshot; no dialog may appear.
        run.run(2000);
        assertNull("warned once only", AppRun.dialog());
        // Stops the watcher started above.
        watcher.onDestroy();
    }

    @Test
    public void j80_theUsersStatisticsReachTheStatisticsServiceAfterLogin() throws Exception {
        // J80: the statistics the server hands the client (push "statis") are relayed by AppModel / UpgradeHttpManager.setDataToServer to jgstatisc/version.check
        run.login("dave", "dave-pw");
        AppRun.Client dave = run.client("dave", "dave-pw");
        // The relay happens some time after login, so the statistics list is polled until it holds
        // an entry.
        run.await("dave's statistics at the statistics service", () -> !dave.post("/v3/api/jgstatisc/statis.list", new JSONObject()).getJSONArray("list").isEmpty());
        // Each list entry is itself a JSON string, parsed again for its fields.
        JSONObject relayed = JSON.parseObject(dave.post("/v3/api/jgstatisc/statis.list", new JSONObject()).getJSONArray("list").getString(0));
        assertEquals(10004L, relayed.getLongValue("gid"));
        // Exactly one login is recorded for the account.
        assertEquals(1, relayed.getIntValue("logins"));
    }

    /**
     * a fresh install (no version recorded by an earlier start in this JVM) logs in; the main screen's new-version tips offer
     * caller ID, the user goes to its setting and turns it on
     */
    private void turnCallerIdOnFromTheTips(String account) {
        // Clearing the recorded version makes the start look like a fresh install, so
        // MainActivity's new-version tips appear.
        ACache.get(YDApiClient.INSTANCE.getContext()).put("app:version", (String) null);
        run.launch();
        run.toLoginScreen();
        run.submitLogin(account, account + "-pw");
        run.waitFor(MainActivity.class);
        // The tips' button leads to the caller-ID setting screen.
        run.answerDialog("Goto setting");
        View setting = run.waitFor(PhoneIdentifyActivity.class).getWindow().getDecorView();
        // Switch rows appear once the screen has loaded; the first one turns caller ID on.
        run.await("the caller-ID switch", () -> !AppRun.views(setting, R.id.list_group_item_switch_imagebutton).isEmpty());
        AppRun.click(AppRun.views(setting, R.id.list_group_item_switch_imagebutton).get(0));
    }

    /** the phone's call state changes: the system's PHONE_STATE broadcast, with the caller's number while it rings */
    private void callState(String state, String number) {
        // The same broadcast the system sends; the number extra is null for the idle state.
        run.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** the windows drawn over other apps */
    private static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View window : AppRun.windows()) {
            // Keeps only overlay-type windows, the kind the caller card uses to draw over other
            // apps.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    @Test
    public void j17_callerIdTurnedOnOffersTheAutoStartGuide() {
        // J17: on a phone that lets the app draw over other apps, caller ID comes on at once from the tips; its tip opens the keep-alive guide
        ShadowSettings.setCanDrawOverlays(true);
        turnCallerIdOnFromTheTips("heidi");
        run.answerDialog("View guide");
        String guide = run.waitFor(WebActivity.class).getIntent().getStringExtra("url");
        // Only the guide address's prefix is checked.
        assertTrue(guide, guide.startsWith("https://imsuite.example/android_power/index.html"));
    }

    @Test
    public void j58_aColleaguesCallShowsHisNameAndDepartmentOverTheCall() {
        // J58: tips -> caller ID setting -> phone permissions (granted) -> the system's page to draw over other apps -> on;
        // dave's mobile rings: his name and department in a window at the saved height and a notification; an unknown number: nothing
        turnCallerIdOnFromTheTips("erin");
        run.answerDialog("Goto setting");
        // Intents the app sends outside itself are recorded in run.outside.
        run.await("the system's page for drawing over other apps", () -> !run.outside.isEmpty());
        Intent overlayPage = run.outside.get(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayPage.getAction());
        // The permission is granted before the system page returns, yet the result code is
        // CANCELED, so the app has to check the permission itself rather than trust the result.
        ShadowSettings.setCanDrawOverlays(true);
        run.answer(overlayPage, Activity.RESULT_CANCELED, null);
        run.await("caller ID on", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Caller identification is open") != null);
        // Closes the confirmation, then goes back to the main screen.
        AppRun.click(AppRun.dialog().findViewById(R.id.close_imageview));
        run.back(MainActivity.class);

        // A colleague's mobile rings: exactly one overlay with name and department, plus a
        // notification carrying the same two texts.
        callState(TelephonyManager.EXTRA_STATE_RINGING, "13800000004");
        run.await("dave's card over the call", () -> overlays().size() == 1 && AppRun.viewWithText(overlays().get(0), "Dave Zhao") != null);
        View card = overlays().get(0);
        assertEquals(Arrays.asList("Dave Zhao", "Sales"), AppRun.texts(card));
        // The first card opens at y 0.
        assertEquals(0, ((WindowManager.LayoutParams) card.getLayoutParams()).y);
        run.await("the notification", () -> notifications().stream().anyMatch(n -> "Dave Zhao".equals(n.extras.getString(Notification.EXTRA_TITLE))
                && "Sales".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // the user drags the card lower; it comes there at the next call
        long now = SystemClock.uptimeMillis();
        // Down, move and up, all at y 400: the card is dropped there and its position is kept for
        // the next call.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 400, 0));
        }
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle state removes the card.
        run.await("the card gone when the call ends", () -> overlays().isEmpty());

        // Two ringing broadcasts in a row: an unmatched number first, then the colleague's number
        // written with a country prefix, spaces and dashes, which must still match.
        callState(TelephonyManager.EXTRA_STATE_RINGING, "80000006");  // nobody's: not frank's 13800000006
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+86 138-0000-0004");  // dave, calling while it rings
        // the numbers are looked up in turn: dave's card comes after the unknown number's lookup, which shows none
        run.await("dave's card again", () -> !overlays().isEmpty() && AppRun.viewWithText(overlays().get(0), "Dave Zhao") != null);
        assertEquals(1, overlays().size());
        // The new card opens at the y of 400 saved by the drag.
        assertEquals(400, ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).y);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        run.await("the card gone", () -> overlays().isEmpty());
    }
}
