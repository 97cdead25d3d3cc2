/*
 * Tests the workbench tab, the web apps it opens, the JavaScript bridge those pages call, and the
 * QR scanner reached through a launcher shortcut. The helpers cover the shared steps. workbench
 * logs in and opens the tab, loaded reads the web view's last URL, and drag and tapLink fake
 * touches. page runs bridge calls on a separate looper thread, and scanner with cameraSees opens
 * the scanner and feeds it QR frames built in NV21. Results are checked on screen and also through
 * AppRun clients that post to the server directly. The bridge handler is static, so its thread is
 * shared by every test in the class.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.web.YDWebImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** the workbench tab, the web apps it opens and their JS bridge, the QR scanner */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchTest {
    private final AppRun run = new AppRun().processIsThisRun();

    @After
    public void stop() {
        run.stop();
    }

    /** the main screen's workbench tab, its app grid loaded */
    private MainActivity workbench(String account) {
        // The password is the account plus "-pw", so workbench("alice") logs in with alice-pw.
        MainActivity main = run.login(account, account + "-pw");
        View root = main.getWindow().getDecorView();
        // The tab is found through its string resource rather than a fixed text.
        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.workbench)));
        // The presence of "Expenses" is taken as the sign that the grid has loaded.
        run.await("the app grid", () -> AppRun.viewWithText(root, "Expenses") != null);
        return main;
    }

    /** the last URL (or javascript: call) the screen's web view loaded */
    static String loaded(android.app.Activity screen) {
        // Returns null until the view has loaded something, which is why callers first await
        // loaded(...) != null; after a bridge call, the page's callback shows up here as a
        // javascript: URL.
        return shadowOf(AppRun.webView(screen.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** a long press on the item of from, moved onto the item of to and let go (ItemTouchHelper's drag) */
    private void drag(View from, View to) {
        View item = from;
        // Climbs from the label to the RecyclerView's direct child, since the drag acts on whole
        // grid items, not on their labels.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        View target = to;
        // Climbs from the target's label until it is a sibling of the dragged item, that is, a
        // child of the same grid.
        while (target.getParent() != item.getParent()) {
            target = (View) target.getParent();
        }
        ViewGroup grid = (ViewGroup) item.getParent();
        // The drag starts at the item's centre and ends a quarter of the way in from the target's
        // left edge, at half its height; for example, a target with left 200 and width 100 gives
        // tx = 225.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        float tx = target.getLeft() + target.getWidth() / 4f, ty = target.getTop() + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Every event reuses downTime down, so the grid sees one continuous gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for 1000 ms of looper time is the long press that starts the drag.
        run.run(1000);
        // Ten moves, 100 ms apart, with step i at i/10 of the way; with x = 50 and tx = 225, step
        // 4 is at 50 + 175 * 4 / 10 = 120.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            run.run(100);
        }
        // The finger is released at the drop point, and 500 ms lets the grid settle after the
        // drop.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
        run.run(500);
    }

    private static int indexOf(View root, String text) {
        // Index into the flattened text list; callers add 1 to read the text right after a label,
        // which is the app's unread badge.
        return AppRun.texts(root).indexOf(text);
    }

    @Test
    public void j75_theWorkbenchShowsAppsBannerAndShortcutsWhichTheUserEditsAndReorders() throws Exception {
        // J75 workbench: app grid, banner, unread badge cleared by opening the app, shortcuts edited and reordered
        MainActivity main = workbench("alice");
        View root = main.getWindow().getDecorView();
        run.await("the banner", () -> AppRun.viewWithText(root, "Stand-in Trading: Q3 goals are on the wiki") != null);
        // The text right after "Expenses" is its badge, expected to read "2" before the app is
        // opened.
        assertEquals("2", AppRun.texts(root).get(indexOf(root, "Expenses") + 1));

        AppRun.click(AppRun.viewWithText(root, "Expenses"));
        WebActivity web = run.waitFor(WebActivity.class);
        run.await("the app's page", () -> loaded(web) != null);
        assertTrue(loaded(web), loaded(web).startsWith("https://apps.standin.example/expense"));
        web.onBackPressed();
        run.waitFor(MainActivity.class);
        // The check only requires the badge to stop reading "2", so either a hidden badge or a
        // different text passes.
        run.await("the badge cleared", () -> !"2".equals(AppRun.texts(root).get(indexOf(root, "Expenses") + 1)));

        AppRun.click(AppRun.viewWithText(root, main.getString(R.string.setting)));   // the grid's edit item
        run.run(500);
        AppRun.click(AppRun.viewWithText(root, "Votes"));                             // out of my shortcuts
        run.run(2500);                                                                // the grid settles
        drag(AppRun.viewWithText(root, "Leave requests"), AppRun.viewWithText(root, "Expenses"));
        main.onBackPressed();                                                         // leaves the edit mode
        // A separate client logs in as alice so the saved shortcuts can be read straight from the
        // server.
        AppRun.Client alice = run.client("alice", "alice-pw");
        run.await("the shortcuts saved", () -> {
            JSONObject saved;
            try {
                saved = alice.post("/v3/api/jginfo/get.common.cfg", JSON.parseObject("{\"key\":\"shortcut_group:707070:10001\",\"version\":0}"));
            } catch (AssertionError notYet) {
                return false;
            }
            // The saved value is a JSON array that must list leave, then expense, then meet, and
            // must no longer contain sysVote; this reflects both the drag and the removal of
            // Votes.
            return JSON.parseArray(saved.getString("value")).toJSONString().matches(".*\"leave\".*\"expense\".*\"meet\".*")
                    && !saved.getString("value").contains("sysVote");
        });
        run.run(500);
        // After saving, the screen order matches the server order, with Leave requests before
        // Expenses.
        assertTrue(indexOf(root, "Leave requests") < indexOf(root, "Expenses"));
        assertNull(AppRun.viewWithText(root, "Votes"));
    }

    /** WebView's JavaBridge thread (a looper thread), on which the page's calls of youdu.* run */
    private static android.os.Handler bridge;

    /** the page's JS calls youdu.* */
    private void page(Runnable call) throws Exception {
        // The thread is created on the first call only and never quit, so later calls and later
        // tests post to the same looper.
        if (bridge == null) {
            android.os.HandlerThread thread = new android.os.HandlerThread("JavaBridge");
            thread.start();
            bridge = new android.os.Handler(thread.getLooper());
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The call runs on the bridge thread, like a JS call from the page, not on the test's main
        // looper.
        bridge.post(() -> {
            call.run();
            done.countDown();
        });
        // The wait is capped at 10 seconds; await's result is not checked, so the test moves on
        // whether or not the call finished.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void j76_aWebAppOpensAtItsUrlAndItsPageUsesTheBridgeAndLinksInMessagesOpen() throws Exception {
        // J76 H5 apps and JS bridge: app.url.get's URL, tokens, chooser, upload, Wi-Fi, dialogs; links and youdu:// in a message
        MainActivity main = workbench("carol");
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), "Leave requests"));
        WebActivity web = run.waitFor(WebActivity.class);
        run.await("the app's page", () -> loaded(web) != null);
        assertTrue(loaded(web), loaded(web).startsWith("https://apps.standin.example/leave"));
        // The object the web view registered under the name "youdu" is cast to YDWebImpl, so the
        // test can call its bridge methods directly, as the page would.
        YDWebImpl youdu = (YDWebImpl) shadowOf(AppRun.webView(web.getWindow().getDecorView())).getJavascriptInterface("youdu");

        page(youdu::getIdentifyToken);
        // The token comes back as a JSON string passed to the page's onGetIdentifyToken callback.
        run.await("the token on the page", () -> loaded(web).startsWith("javascript:onGetIdentifyToken('{\"token\":\""));

        page(() -> youdu.openUserChooser(5, "[]"));
        DeptActivity chooser = run.waitFor(DeptActivity.class);
        run.await("the departments", () -> AppRun.viewWithText(chooser.getWindow().getDecorView(), "Engineering") != null);
        View row = AppRun.viewWithText(chooser.getWindow().getDecorView(), "Engineering");
        // Climbs from the "Engineering" label to its row, so the row's own department checkbox is
        // the one clicked.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        AppRun.click(AppRun.views(row, R.id.department_checkbox).get(0));          // the whole department
        run.await("its people", () -> AppRun.viewWithText(chooser.getWindow().getDecorView(), "Frank Sun") != null);
        chooser.onOptionsItemSelected(new RoboMenuItem(1));                          // Determine
        run.await("the people on the page", () -> loaded(web).startsWith("javascript:onUserChooserResult("));
        // The result passed to the page must contain both frank's and alice's accounts.
        assertTrue(loaded(web), loaded(web).contains("\"account\":\"frank\"") && loaded(web).contains("\"account\":\"alice\""));

        // A real 40x30 PNG is written to the app's files directory, so the upload has a readable
        // image.
        java.io.File photo = new java.io.File(web.getFilesDir(), "receipt.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        page(() -> youdu.uploadImageByYD(photo.getPath(), false));
        run.await("the upload's result on the page", () -> loaded(web).startsWith("javascript:onYDUploadResult("));
        // The regex keeps the last single-quoted argument of the callback; for example,
        // "javascript:onYDUploadResult(0, 'f1')" gives f1.
        String fileId = loaded(web).replaceAll(".*, '(.*)'\\)$", "$1");
        // bob, a different user, asks the server whether the file exists, so the check does not
        // depend on carol's session.
        assertTrue(loaded(web), run.client("bob", "bob-pw").post("/v3/api/jgfile/search.image",
                JSON.parseObject("{\"fileId\":\"" + fileId + "\"}")).getBooleanValue("exist"));

        page(youdu::getWiFiBSSID);
        run.await("the Wi-Fi on the page", () -> loaded(web).startsWith("javascript:onGetWiFiBSSID("));
        page(() -> youdu.showAlertDialog("Leave request sent"));
        run.await("the page's alert", () -> AppRun.dialog() != null
                && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Leave request sent") != null);
        // The alert is dismissed before closeWindow, so it does not linger over the page as it
        // closes.
        AppRun.dialog().dismiss();
        page(youdu::closeWindow);
        run.waitFor(MainActivity.class);

        // links in a message: a web link opens in the app's browser, youdu://open_mobile asks for the phone number
        AppRun.Client bob = run.client("bob", "bob-pw");
        String single = bob.openSingle(10003);
        bob.send(single, "Form: https://apps.standin.example/leave/form");
        bob.send(single, "youdu://open_mobile");
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), main.getString(R.string.conversation)));
        run.await("bob's chat", () -> AppRun.viewWithText(main.getWindow().getDecorView(), "Bob Li") != null);
        AppRun.click(AppRun.viewWithText(main.getWindow().getDecorView(), "Bob Li"));
        android.app.Activity chat = run.waitFor(im.xinda.youdu.ui.activities.ChatActivity.class);
        run.await("the link", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "Form: https://apps.standin.example/leave/form") != null);
        tapLink(AppRun.viewWithText(chat.getWindow().getDecorView(), "Form: https://apps.standin.example/leave/form"));
        WebActivity linked = run.waitFor(WebActivity.class);
        run.await("the linked page", () -> loaded(linked) != null);
        assertTrue(loaded(linked), loaded(linked).startsWith("https://apps.standin.example/leave/form"));
        linked.onBackPressed();
        run.waitFor(im.xinda.youdu.ui.activities.ChatActivity.class);
        tapLink(AppRun.viewWithText(chat.getWindow().getDecorView(), "youdu://open_mobile"));
        run.await("the phone number asked", () -> AppRun.dialog() != null && AppRun.viewWithText(
                AppRun.dialog().getWindow().getDecorView(), main.getString(R.string.leave_contact_to_us)) != null);
    }

    /** a tap on the link in text (LinkMovementMethod hands it to the span) */
    private void tapLink(android.widget.TextView text) {
        // All TouchableSpans in the text are collected but only the first is clicked, so each
        // message checked must hold exactly the link under test.
        im.xinda.youdu.sdk.utils.TouchableSpan[] spans = ((android.text.Spanned) text.getText()).getSpans(0,
                text.getText().length(), im.xinda.youdu.sdk.utils.TouchableSpan.class);
        // onClick is called directly on the span, in place of a touch routed through the movement
        // method.
        spans[0].onClick(text);
        run.run(300);
    }

    /** the phone's camera, pointed at a QR code of content: preview frames (NV21, the code's black on white) till the scanner leaves */
    private void cameraSees(String content) throws Exception {
        // By default, feeding frames stops once the scanner is no longer on top or is finishing.
        android.app.Activity capture = run.top();
        cameraSees(content, () -> run.top() != capture || capture.isFinishing());
    }

    /** the camera's preview frames of a QR code of content, till done holds */
    private void cameraSees(String content, AppRun.Check done) throws Exception {
        android.app.Activity capture = run.top();
        com.journeyapps.barcodescanner.BarcodeView preview = ((com.journeyapps.barcodescanner.DecoratedBarcodeView)
                capture.findViewById(R.id.capture_barcode_view)).getBarcodeView();
        // CameraPreview keeps its TextureView in a private field named textureView, which is read
        // here by reflection.
        java.lang.reflect.Field tf = com.journeyapps.barcodescanner.CameraPreview.class.getDeclaredField("textureView");
        tf.setAccessible(true);
        run.await("the camera's view", () -> tf.get(preview) != null && ((View) tf.get(preview)).getWidth() > 0);
        android.view.TextureView texture = (android.view.TextureView) tf.get(preview);
        // A SurfaceTexture is attached and the listener is told it is available, so the preview
        // can go on under Robolectric.
        android.graphics.SurfaceTexture st = new android.graphics.SurfaceTexture(0);
        texture.setSurfaceTexture(st);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(st, texture.getWidth(), texture.getHeight());
        android.hardware.Camera[] camera = new android.hardware.Camera[1];
        // Digs the camera out through the cameraManager and camera fields, and waits until its
        // shadow reports that the preview is running.
        run.await("the camera's preview", () -> {
            Object instance = ((com.journeyapps.barcodescanner.DecoratedBarcodeView) AppRun.views(capture.getWindow().getDecorView(),
                    R.id.capture_barcode_view).get(0)).getBarcodeView().getCameraInstance();
            if (instance == null) {
                return false;
            }
            java.lang.reflect.Field f = instance.getClass().getDeclaredField("cameraManager");
            f.setAccessible(true);
            Object manager = f.get(instance);
            java.lang.reflect.Field c = manager.getClass().getDeclaredField("camera");
            c.setAccessible(true);
            camera[0] = (android.hardware.Camera) c.get(manager);
            return camera[0] != null && shadowOf(camera[0]).isPreviewing();
        });
        run.run(500);
        // The frame is sized from the preview: at 640x480, the code is 240x240 and the frame is
        // 640 * 480 * 3 / 2 = 460800 bytes.
        android.hardware.Camera.Size size = camera[0].getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(content,
                com.google.zxing.BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The luma plane is filled white, and the chroma bytes from width * height onward are set
        // to 128, which means no colour.
        java.util.Arrays.fill(frame, (byte) 0xff);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules are set to luma 0 and centred; at 640x480 with a 240 code, rows
                    // start at (480 - 240) / 2 = 120 and columns at (640 - 240) / 2 = 200.
                    frame[(y + (size.height - code.getHeight()) / 2) * size.width + x + (size.width - code.getWidth()) / 2] = 0;
                }
            }
        }
        // At most 20 frames are fed, 300 ms apart, stopping as soon as done holds.
        for (int i = 0; i < 20 && !done.holds(); i++) {
            shadowOf(camera[0]).invokePreviewCallback(frame);
            run.run(300);
        }
    }

    /** the launcher's "Scan it" shortcut of the app (ShortcutPresenter), tapped: the QR scanner with the phone's back camera */
    private android.app.Activity scanner() {
        // Registers camera 0 as a back-facing camera, so the scanner has a camera to open.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // Only the dynamic shortcut with id scan_qrcode is launched, with NEW_TASK because it is
        // started from the application context.
        for (android.content.pm.ShortcutInfo shortcut : run.app.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals("scan_qrcode")) {
                run.app.startActivity(new android.content.Intent(shortcut.getIntent()).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        return run.waitFor(im.xinda.youdu.ui.activities.CaptureQrcodeActivity.class);
    }

    @Test
    public void j77_scannedCodesConfirmALoginImportAServerOpenALinkOrShowTheirText() throws Exception {
        // J77 scan QR: the camera's frame decoded (zxing) -> text shown, link opened, PC login confirmed, server setting imported
        run.login("heidi", "heidi-pw");
        scanner();
        // A code holding plain text should open QrcodeDisplayActivity showing that text.
        cameraSees("Meeting room 3 is on the second floor");
        android.app.Activity text = run.waitFor(im.xinda.youdu.ui.activities.QrcodeDisplayActivity.class);
        assertNotNull(AppRun.viewWithText(text.getWindow().getDecorView(), "Meeting room 3 is on the second floor"));

        scanner();
        cameraSees("https://apps.standin.example/leave");
        WebActivity web = run.waitFor(WebActivity.class);
        run.await("the page", () -> loaded(web) != null && loaded(web).startsWith("https://apps.standin.example/leave"));

        scanner();
        cameraSees("https://im.standin.example/qrlogin?uuid=pc-4f1c9a&ctype=1");   // the PC client's login page
        android.app.Activity confirm = run.waitFor(im.xinda.youdu.ui.activities.ConfirmLoginActivity.class);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        // Right after the scan, and before confirming, the server reports the PC code as scanned.
        assertEquals("scanned", heidi.post("/v3/api/jginfo/qrcode.state", JSON.parseObject("{\"uuid\":\"pc-4f1c9a\"}")).getString("state"));
        AppRun.click(confirm.findViewById(R.id.confirm_login_button));
        // Tapping the confirm button should move the server's state for the code to confirmed.
        run.await("the PC logged in", () -> "confirmed".equals(heidi.post("/v3/api/jginfo/qrcode.state",
                JSON.parseObject("{\"uuid\":\"pc-4f1c9a\"}")).getString("state")));
        run.await("the confirm screen closed", () -> confirm.isFinishing() || confirm.isDestroyed());

        scanner();
        JSONObject setting = JSON.parseObject("{\"buin\":808080,\"host\":\"im.other-company.example\",\"port\":7080,\"org\":\"Other Co.\"}");
        cameraSees("youdu_server://" + java.util.Base64.getEncoder().encodeToString(setting.toJSONString().getBytes()));
        run.waitFor(im.xinda.youdu.ui.activities.FeloReactActivity.class);                // logged out: the welcome page
        im.xinda.youdu.sdk.item.ServerInfo imported = im.xinda.youdu.sdk.model.YDLoginModel.getInstance().getServerSetting();
        // The imported host, port and buin are joined into a single string, so one assertion
        // checks all three.
        assertEquals("im.other-company.example:7080 808080", imported.server + ":" + imported.port + " " + imported.buin);
    }

    @Test
    public void j77_anExpiredLoginCodeIsRefused() throws Exception {
        // J77, the mistake: a login QR code the server no longer knows (expired) is refused, the scanner goes on; one used meanwhile is refused at the confirmation
        run.login("grace", "grace-pw");
        android.app.Activity capture = scanner();
        // This done check stops as soon as the invalid-code message appears, since here the
        // scanner stays open.
        cameraSees("https://im.standin.example/qrlogin?uuid=pc-0000&ctype=1", () -> AppRun.viewWithText(
                capture.getWindow().getDecorView(), capture.getString(R.string.act_qrcode_invalid)) != null);
        assertNotNull(AppRun.viewWithText(capture.getWindow().getDecorView(), capture.getString(R.string.act_qrcode_invalid)));
        // The scanner must still be on top, meaning the refused code did not open any other
        // screen.
        assertTrue(run.top() == capture);

        // Goes back to the main screen before the scanner is opened again.
        run.back(MainActivity.class);
        scanner();
        cameraSees("https://im.standin.example/qrlogin?uuid=pc-4f1c9a&ctype=1");
        android.app.Activity confirm = run.waitFor(im.xinda.youdu.ui.activities.ConfirmLoginActivity.class);
        // grace's other device answers the code first
        run.client("grace", "grace-pw").post("/v3/api/jginfo/qrcode.confirm", JSON.parseObject("{\"req\":{\"uuid\":\"pc-4f1c9a\",\"type\":1,\"action\":0}}"));
        AppRun.click(confirm.findViewById(R.id.confirm_login_button));
        // The confirm screen shows the invalid-code message for a code that has already been
        // answered.
        run.await("the refusal", () -> AppRun.viewWithText(confirm.getWindow().getDecorView(), confirm.getString(R.string.act_qrcode_invalid)) != null);
    }
}
