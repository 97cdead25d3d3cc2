/*
 * Robolectric tests that drive the chat screen through its media flows on a 360×800 dp screen:
 * sending pictures, files, voice, video, locations and stickers, and opening received images and
 * files. Each test logs a user in through one shared AppRun, taps views by id or text, and waits
 * on conditions. It then checks what other accounts, opened as AppRun clients, receive and can
 * download. Intents the app sends outside itself collect in run.outside; the newest is answered to
 * stand for the system picker or share sheet. Storage is mounted before each test and the run is
 * stopped after it.
 */
package im.xinda.youdu.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatFileActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ManageStickerActivity;
import im.xinda.youdu.ui.activities.MapLocationActivity;
import im.xinda.youdu.ui.activities.MapViewActivity;
import im.xinda.youdu.ui.adapter.ExpressionCustomAdapter;
import im.xinda.youdu.ui.widget.StickerView;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.activities.VideoCaptureActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

/** J21 images, J22 files, J23 voice, J24 video, J25 location, J26 stickers, J27 received images and files */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatMediaTest {
    /**
     * JUnit makes a new instance of the class for every test method, so each test gets its own
     * AppRun; stop() ends it after each one.
     */
    private final AppRun run = new AppRun();

    /**
     * Runs before every test, so the storage paths used by picture() and the document writes
     * resolve to a mounted directory.
     */
    @Before
    public void phone() {
        // the phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs after every test, even a failing one, so no run carries over into the next test.
     */
    @After
    public void stop() {
        run.stop();
    }

    /** the user opens the chat of the session titled title from the session list */
    private ChatActivity openChat(String account, String title) {
        // Logs in with the password built as the account name plus "-pw", the same form the tests
        // use for every client.
        MainActivity main = run.login(account, account + "-pw");
        View root = main.getWindow().getDecorView();
        // The session row may appear only after the list loads, so the click waits until a view
        // with the title's text exists.
        run.await("the session list", () -> AppRun.viewWithText(root, title) != null);
        AppRun.click(AppRun.viewWithText(root, title));
        // Returns the opened ChatActivity instance, which the callers keep using for ids and the
        // decor view.
        return run.waitFor(ChatActivity.class);
    }

    /** the user taps the item of the chat's "more" panel */
    private void more(ChatActivity chat, String item) {
        // Opens the panel; the grid is only searched once it is visible, because its items are not
        // reachable before that.
        AppRun.click(chat.findViewById(R.id.chat_more_button));
        run.await("the more panel", () -> chat.findViewById(R.id.chat_more_grid).getVisibility() == View.VISIBLE);
        View title = AppRun.viewWithText(chat.findViewById(R.id.chat_more_grid), item);
        // The label is looked up by text, but the click goes to the image view in the label's
        // parent, the item's tappable cell.
        AppRun.click(((View) title.getParent()).findViewById(R.id.more_item_img));
    }

    /** a picture in the phone's storage */
    private static File picture(String name, int color) throws Exception {
        // The file sits in a "Pictures" folder of shared storage; mkdirs is needed because the
        // folder may not exist yet, and its result is not checked.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        // The 64×48 size matches the width and height that the hand-built image messages below
        // declare for such pictures.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the try block closes
            // the stream before the file is read back.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The picked file is a PNG, yet the checks below expect a non-original, re-encoded upload.
     */
    @Test
    public void j21_aPictureFromTheAlbumIsSentAndDownloadable() throws Exception {
        // J21: MoreView's picture item opens the picker (Matisse stand-in, the system picker); the picked picture is sent
        ChatActivity chat = openChat("alice", "Mobile team");
        more(chat, "Picture");
        // The picker is an intent sent outside the app; it is the last entry of run.outside,
        // because newer intents are appended.
        run.await("the system picker", () -> !run.outside.isEmpty());
        Intent picker = run.outside.get(run.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = picture("whiteboard.png", Color.BLUE);
        // Answers the picker as the system would, with RESULT_OK and the picture's file URI as the
        // data.
        run.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRun.Client bob = run.client("bob", "bob-pw");
        run.await("the image message at the stand-in", () -> AppRun.contents(bob, "mobile-team", 3).size() == 1);
        // The image's fields sit in the message's "text" array, first element, under "img".
        JSONObject img = AppRun.contents(bob, "mobile-team", 3).get(0).getJSONArray("text").getJSONObject(0).getJSONObject("img");
        assertEquals("whiteboard.png", img.getString("name"));
        // not the original size: a reduced JPEG of it
        assertEquals(false, img.getBooleanValue("isOrig"));
        byte[] uploaded = AppRun.download(bob, "image", img.getString("id"));
        // The uploaded bytes start with 0xFF 0xD8 instead of the PNG written above, which shows
        // the app sent its own encoding and not the picked file.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        // the image message in the chat
        run.await("the image in the chat", () -> !AppRun.views(chat.getWindow().getDecorView(), R.id.img).isEmpty());
    }

    /**
     * The file goes through SDCardActivity's "Sd card" entry, which hands off to an outside
     * document picker.
     */
    @Test
    public void j22_aFileFromTheSdCardReachesTheOtherUser() throws Exception {
        // J22: MoreView's file item, SDCardActivity, the system's document picker; the file is sent, the other user downloads it
        ChatActivity chat = openChat("frank", "Design review");
        more(chat, "File");
        SDCardActivity files = run.waitFor(SDCardActivity.class);
        run.await("the storage list", () -> AppRun.viewWithText(files.getWindow().getDecorView(), "Sd card") != null);
        AppRun.click(AppRun.viewWithText(files.getWindow().getDecorView(), "Sd card"));
        run.await("the document picker", () -> !run.outside.isEmpty());
        // The file is written only after the picker intent is out; the app reads it once the
        // answer arrives.
        File spec = new File(Environment.getExternalStorageDirectory(), "Documents/spec.txt");
        spec.getParentFile().mkdirs();
        java.nio.file.Files.write(spec.toPath(), "chat screen spec v2".getBytes());
        run.answer(run.outside.get(run.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(spec)));
        // The chat must be in front again before the upload is checked.
        run.waitFor(ChatActivity.class);
        AppRun.Client heidi = run.client("heidi", "heidi-pw");
        run.await("the file message at the stand-in", () -> AppRun.contents(heidi, "design-review", 2).size() == 1);
        JSONObject content = AppRun.contents(heidi, "design-review", 2).get(0);
        assertEquals("spec.txt", content.getString("name"));
        // The downloaded bytes must equal the written text exactly, so the file travels unchanged.
        assertEquals("chat screen spec v2", new String(AppRun.download(heidi, "file", content.getString("id"))));
        run.await("the file message in the chat", () -> AppRun.viewWithText(chat.getWindow().getDecorView(), "spec.txt") != null);
        // The size label comes from the text's length: "chat screen spec v2" is 19 bytes, shown as
        // "19B".
        assertNotNull("its size", AppRun.viewWithText(chat.getWindow().getDecorView(), "19B"));
    }

    /**
     * The other user sends both messages before the receiving account logs in, so they are already
     * there when the chat opens.
     */
    @Test
    public void j27_aReceivedImageIsShownSavedAndSharedAndAReceivedFileDownloadedAndOpened() throws Exception {
        // J27: another user's image opens in ChatPhotoFragment (saved, shared); another user's file in ChatFileActivity (downloaded, opened)
        AppRun.Client grace = run.client("grace", "grace-pw");
        File poster = picture("poster.png", Color.RED);
        byte[] posterBytes = java.nio.file.Files.readAllBytes(poster.toPath());
        // The poster is uploaded as "original.image", and its message declares isOrig true and a
        // size equal to the read bytes.
        String imageId = AppRun.upload(grace, "original.image", "poster.png", posterBytes);
        AppRun.send(grace, "10007-10008", JSONObject.parseObject("{\"msgType\":1,\"text\":[{\"img\":{\"id\":\"" + imageId
                + "\",\"name\":\"poster.png\",\"width\":64,\"height\":48,\"size\":" + posterBytes.length + ",\"isGif\":0,\"isOrig\":true}}]}"));
        // The declared size of 27 in the message below is the length of "Spring brochure, blue
        // cover".
        String fileId = AppRun.upload(grace, "file", "brochure.txt", "Spring brochure, blue cover".getBytes());
        AppRun.send(grace, "10007-10008", JSONObject.parseObject("{\"msgType\":3,\"id\":\"" + fileId
                + "\",\"name\":\"brochure.txt\",\"size\":27}"));
        // the phone has another app that takes shared images
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.ShareActivity";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), gallery);
        ChatActivity chat = openChat("heidi", "Grace Wu");
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the image and the file in the chat", () -> !AppRun.views(chatRoot, R.id.img).isEmpty()
                && AppRun.viewWithText(chatRoot, "brochure.txt") != null);
        // the image: shown full size, saved to the album, shared
        AppRun.click(AppRun.views(chatRoot, R.id.img).get(0));
        // Tapping the image opens the full-size view inside the chat window, so the pager and
        // photo image view are searched in the chat's own decor view.
        run.await("the image full size", () -> !AppRun.views(chatRoot, R.id.chat_viewpager).isEmpty()
                && !AppRun.views(chatRoot, R.id.fragment_photo_chat_imageview).isEmpty());
        AppRun.click(chat.findViewById(R.id.chat_fragment_more));
        ChatPhotoPreviewActivity images = run.waitFor(ChatPhotoPreviewActivity.class);
        View imagesRoot = images.getWindow().getDecorView();
        // The options item is dispatched straight to the activity, with the item taken from the
        // shadow's options menu.
        images.onOptionsItemSelected(shadowOf(images).getOptionsMenu().findItem(R.id.perview_selected));
        run.await("the chat's images", () -> !AppRun.views(imagesRoot, R.id.album_gridview_item_img).isEmpty());
        AppRun.click(AppRun.views(imagesRoot, R.id.album_gridview_item_img).get(0));
        AppRun.click(images.findViewById(R.id.album_preview_save));
        File album = new File(FileUtils.SAVE_ALBUM);
        // list() is null while the album folder does not exist, so that is checked first; a count
        // of exactly one needs an empty album before the save.
        run.await("the image saved to the album", () -> album.list() != null && album.list().length == 1
                && AppRun.viewWithText(imagesRoot, "Save successful") != null);
        // The saved file must equal the uploaded poster byte for byte, so the album gets the
        // original image and not a reduced copy.
        assertArrayEquals(posterBytes, java.nio.file.Files.readAllBytes(album.listFiles()[0].toPath()));
        // The same menu item is dispatched again before the first grid image is opened for
        // sharing.
        images.onOptionsItemSelected(shadowOf(images).getOptionsMenu().findItem(R.id.perview_selected));
        AppRun.click(AppRun.views(imagesRoot, R.id.album_gridview_item_img).get(0));
        AppRun.click(images.findViewById(R.id.album_preview_share));
        run.await("the share sheet", () -> !run.outside.isEmpty());
        // The share leaves the app as an ACTION_SEND intent, the newest entry in run.outside.
        assertEquals(Intent.ACTION_SEND, run.outside.get(run.outside.size() - 1).getAction());
        images.finish();
        run.waitFor(ChatActivity.class);
        // After the preview screen is finished, a back key goes to the chat itself before the file
        // row is tapped.
        chat.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // the file: downloaded from the stand-in and opened in another app
        AppRun.click(AppRun.viewWithText(chatRoot, "brochure.txt"));
        // Tapping the file row starts ChatFileActivity, which first offers "Download" and then
        // "Open" once the file is local.
        ChatFileActivity file = run.waitFor(ChatFileActivity.class);
        View fileRoot = file.getWindow().getDecorView();
        run.await("the download button", () -> AppRun.viewWithText(fileRoot, "Download") != null);
        AppRun.click(AppRun.viewWithText(fileRoot, "Download"));
        run.await("the file downloaded", () -> AppRun.viewWithText(fileRoot, "Open") != null);
        // opening goes to X5's file reader (QbSdk.openFileReader), a host not here: it stops there
        AppRun.click(AppRun.viewWithText(fileRoot, "Open"));
        // No assertion follows the "Open" tap; the 500 ms run only lets the tap's work run.
        run.run(500);
    }

    /** a finger on view: down, held for ms, lifted */
    private void hold(View view, long ms) {
        // Both events use the same down time, so the view takes them as one gesture; the up
        // event's own time is read after run(ms), which sets the hold length.
        long down = android.os.SystemClock.uptimeMillis();
        // The touch lands at (5, 5) in the view's own coordinates, inside the button, with no meta
        // state.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        run.run(ms);
        long up = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Every media source reports a 2000 ms duration for this test, so the voice message can be
     * played back.
     */
    @Test
    public void j23_aVoiceMessageIsRecordedSentAndPlayedOnTheSpeakerOrTheEarpiece() throws Exception {
        // J23: hold to talk (VoiceDialog, MediaRecorder), the voice message sent; played on the speaker, then on the earpiece
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ChatActivity chat = openChat("heidi", "Grace Wu");
        View chatRoot = chat.getWindow().getDecorView();
        AppRun.click(chat.findViewById(R.id.chat_voice_button));
        View talk = chat.findViewById(R.id.chat_voice_press_button);
        run.await("the hold-to-talk button", () -> talk.getVisibility() == View.VISIBLE);
        // A 3000 ms hold is well over the one-second minimum tested below, so the recording is
        // sent.
        hold(talk, 3000);
        AppRun.Client grace = run.client("grace", "grace-pw");
        run.await("the voice message at the stand-in", () -> AppRun.contents(grace, "10007-10008", 2).size() == 1);
        JSONObject voice = AppRun.contents(grace, "10007-10008", 2).get(0);
        assertEquals(4, voice.getIntValue("msgType"));
        // The message is printed on failure; a 3000 ms hold must give a time of at least 1.
        assertTrue(voice.toString(), voice.getIntValue("time") >= 1);
        // The download only has to succeed; its bytes are not compared.
        AppRun.download(grace, "audio", voice.getString("id"));
        // played on the speaker (the default), then, chosen from the message's menu, on the earpiece
        run.await("the voice message in the chat", () -> !AppRun.views(chatRoot, R.id.chat_voice_rl).isEmpty());
        android.media.AudioManager audio = (android.media.AudioManager) chat.getSystemService(android.content.Context.AUDIO_SERVICE);
        AppRun.click(AppRun.views(chatRoot, R.id.chat_voice_rl).get(0));
        // The first tap plays through the speaker, seen as the speakerphone being on.
        run.await("playing on the speaker", () -> audio.isSpeakerphoneOn());
        AppRun.views(chatRoot, R.id.chat_voice_rl).get(0).performLongClick();
        run.await("the message menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Play with earpices") != null);
        // The menu text "Play with earpices" is matched exactly as the app shows it.
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Play with earpices"));
        AppRun.click(AppRun.views(chatRoot, R.id.chat_voice_rl).get(0));
        // Earpiece playback means the speakerphone is off and the audio mode is
        // MODE_IN_COMMUNICATION.
        run.await("playing on the earpiece", () -> !audio.isSpeakerphoneOn() && audio.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * A 100 ms hold is under the one-second minimum, so the notice must appear and nothing may be
     * sent.
     */
    @Test
    public void j23_aVoiceHeldTooShortlyIsNotSent() throws Exception {
        // the media area's check: a recording under a second is refused as too short
        ChatActivity chat = openChat("grace", "Design review");
        AppRun.click(chat.findViewById(R.id.chat_voice_button));
        View talk = chat.findViewById(R.id.chat_voice_press_button);
        run.await("the hold-to-talk button", () -> talk.getVisibility() == View.VISIBLE);
        hold(talk, 100);
        run.await("the too-short notice", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Speech too short") != null);
        // The extra 1500 ms gives a late send time to happen before the count is checked.
        run.run(1500);
        // The count read through another account stays at one after the short recording.
        assertEquals(1, AppRun.contents(run.client("frank", "frank-pw"), "design-review", 1).size());
    }

    /** a private field of the app's object, as the phone's hardware sees its parts (the recorder's output) */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, not its superclasses, and throws
        // NoSuchFieldException if the name is absent there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // Needed to read a private field; without it, get throws IllegalAccessException.
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The camera and recording profile are registered first, because the shadows report no camera
     * and no profile until told.
     */
    @Test
    public void j24_aRecordedVideoIsSentAndPlayedFromTheMessage() throws Exception {
        // J24: MoreView's camera item, "Video": VideoCaptureActivity records (Camera, MediaRecorder), the video sent; VideoViewActivity plays it
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is declared back-facing, and the 480p profile below is registered for that same
        // camera id.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(60, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1, CamcorderProfile.QUALITY_480P));
        ChatActivity chat = openChat("dave", "Sales desk");
        more(chat, "Camera");
        run.await("the camera menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Video") != null);
        AppRun.chooseInList(AppRun.dialog().getWindow().getDecorView(), "Video");
        VideoCaptureActivity capture = run.waitFor(VideoCaptureActivity.class);
        // the display gives the preview its surface
        SurfaceView preview = capture.findViewById(R.id.video_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // The shadow SurfaceView never makes a surface itself, so each registered callback is
            // told the preview surface was created.
            callback.surfaceCreated(preview.getHolder());
        }
        AppRun.click(capture.findViewById(R.id.ivRecord));
        // Reads the recorder object held by the capture screen, then the MediaRecorder inside it,
        // to check its state and output path.
        MediaRecorder recorder = (MediaRecorder) field(field(capture, "recorder"), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // the camera's encoder writes the file, a 4 s clip whose first frame is green
        File clip = new File(shadowOf(recorder).getOutputPath());
        // The shadow recorder writes no file, so the test writes the clip at the recorder's output
        // path; these bytes are compared after download and in the player.
        java.nio.file.Files.write(clip.toPath(), "ftypmp42 a short clip of the whiteboard".getBytes());
        // The duration of 4000 matches the 4 s run below, the video's time of 4 and the "00:04"
        // label at the end.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // Registers a green frame at time 0 for the clip's path, so a thumbnail can be read from
        // it.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, frame);
        // Lets 4000 ms pass while recording before the second tap on the record button stops it.
        run.run(4000);
        AppRun.click(capture.findViewById(R.id.ivRecord));
        run.await("the confirm button", () -> capture.findViewById(R.id.tvConfirm).getVisibility() == View.VISIBLE);
        AppRun.click(capture.findViewById(R.id.tvConfirm));
        run.waitFor(ChatActivity.class);
        AppRun.Client erin = run.client("erin", "erin-pw");
        run.await("the video message at the stand-in", () -> AppRun.contents(erin, "sales-desk", 3).size() == 1);
        JSONObject video = AppRun.contents(erin, "sales-desk", 3).get(0);
        // The video message carries msgType 13 and a time of 4, from the 4000 ms duration above.
        assertEquals(13, video.getIntValue("msgType"));
        assertEquals(4, video.getIntValue("time"));
        assertEquals("ftypmp42 a short clip of the whiteboard", new String(AppRun.download(erin, "video", video.getString("id"))));
        // played from the message
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the video message in the chat", () -> !AppRun.views(chatRoot, R.id.video_img).isEmpty());
        AppRun.click(AppRun.views(chatRoot, R.id.video_img).get(0));
        VideoViewActivity player = run.waitFor(VideoViewActivity.class);
        VideoView videoView = player.findViewById(R.id.videoView);
        run.await("the video given to the player", () -> shadowOf(videoView).getVideoURIString() != null);
        // The player receives a local path whose file holds the same bytes the recorder wrote.
        assertEquals("ftypmp42 a short clip of the whiteboard", new String(java.nio.file.Files.readAllBytes(new File(shadowOf(videoView).getVideoURIString()).toPath())));
        // From here, media sources report a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer engine = new MediaPlayer();
        engine.setDataSource(shadowOf(videoView).getVideoURIString());
        engine.prepare();
        // The shadow VideoView never prepares by itself, so a prepared MediaPlayer is passed to
        // the app's listener, which then starts playback.
        shadowOf(videoView).getOnPreparedListener().onPrepared(engine);
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // A 4000 ms duration is shown as "00:04".
        run.await("the duration shown", () -> AppRun.viewWithText(player.getWindow().getDecorView(), "00:04") != null);
    }

    @Test
    public void j25_aLocationMessageIsShownAndOpensTheMapAndSharingRunsUpToTheMap() throws Exception {
        // J25: a received location message shows in the chat and opens MapViewActivity; MoreView's location item opens MapLocationActivity
        AppRun.Client dave = run.client("dave", "dave-pw");
        // The map picture is uploaded as a plain file, and the location message points to it by
        // fileId.
        File map = picture("map.png", Color.LTGRAY);
        String mapId = AppRun.upload(dave, "file", "map.png", java.nio.file.Files.readAllBytes(map.toPath()));
        AppRun.send(dave, "sales-desk", JSONObject.parseObject("{\"msgType\":26,\"fileId\":\"" + mapId
                + "\",\"title\":\"Harbour Cafe\",\"address\":\"12 Quay Street\",\"location\":{\"lat\":22.54,\"lng\":114.05,\"zoom\":16}}"));
        ChatActivity chat = openChat("erin", "Sales desk");
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the location in the chat", () -> AppRun.viewWithText(chatRoot, "Harbour Cafe") != null
                && AppRun.viewWithText(chatRoot, "12 Quay Street") != null);
        // the map's picture, downloaded from the stand-in
        run.await("the map picture", () -> ((android.widget.ImageView) AppRun.views(chatRoot, R.id.img).get(0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        AppRun.click(AppRun.views(chatRoot, R.id.location_rl).get(0));
        // Only the title and address are checked on the opened screen; the map itself is not.
        Activity place = run.waitFor(MapViewActivity.class);
        View placeRoot = place.getWindow().getDecorView();
        assertNotNull(AppRun.viewWithText(placeRoot, "Harbour Cafe"));
        assertNotNull(AppRun.viewWithText(placeRoot, "12 Quay Street"));
        // the map itself is AMap's (native): it stops there
        place.finish();
        run.waitFor(ChatActivity.class);
        more(chat, "Location");
        MapLocationActivity share = run.waitFor(MapLocationActivity.class);
        // AMap's location service finds no position here: the screen says so and nothing can be sent (the send takes AMap's map snapshot)
        run.await("the location failure", () -> AppRun.viewWithText(share.getWindow().getDecorView(), share.getString(R.string.location_search_fail_tip1)) != null);
        // With no position found, the screen must not allow a send.
        assertTrue(!share.canSend());
    }

    /** the grid of the chat's expression panel whose adapter is of the type, once the pager shows its page */
    private android.widget.GridView panelPage(ChatActivity chat, int page, Class<?> adapter) {
        // The page is set on every poll until a grid of the given adapter type with at least one
        // child appears.
        androidx.viewpager.widget.ViewPager panel = chat.findViewById(R.id.chat_express_pager);
        // A one-element array lets the lambda store the grid, since a lambda cannot assign a local
        // variable.
        android.widget.GridView[] found = new android.widget.GridView[1];
        run.await("page " + page + " of the expression panel", () -> {
            // the user swipes to the page
            panel.setCurrentItem(page, false);
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                // The grid must also have children, because a page can be attached before its
                // cells are laid out; if several match, the last one wins.
                if (child instanceof android.widget.GridView && adapter.isInstance(((android.widget.GridView) child).getAdapter())
                        && ((android.widget.GridView) child).getChildCount() > 0) {
                    found[0] = (android.widget.GridView) child;
                }
            }
            return found[0] != null;
        });
        // Never null on return: await only ends once found[0] is set.
        return found[0];
    }

    @Test
    public void j26_aStickerAddedFromAMessageIsSentAndStickersAreManaged() throws Exception {
        // J26: "add to stickers" from an image's menu, the sticker sent from the panel (StickerView); ManageStickerActivity adds, reorders, removes
        AppRun.Client bob = run.client("bob", "bob-pw");
        File badge = picture("badge.png", Color.GREEN);
        String imageId = AppRun.upload(bob, "original.image", "badge.png", java.nio.file.Files.readAllBytes(badge.toPath()));
        // The image declares isOrig true and the file's length as its size; the 64×48 picture
        // matches the declared width and height.
        AppRun.send(bob, "mobile-team", JSONObject.parseObject("{\"msgType\":1,\"text\":[{\"img\":{\"id\":\"" + imageId
                + "\",\"name\":\"badge.png\",\"width\":64,\"height\":48,\"size\":" + badge.length() + ",\"isGif\":0,\"isOrig\":true}}]}"));
        ChatActivity chat = openChat("carol", "Mobile team");
        View chatRoot = chat.getWindow().getDecorView();
        run.await("the image shown in the chat", () -> !AppRun.views(chatRoot, R.id.img).isEmpty()
                && ((android.widget.ImageView) AppRun.views(chatRoot, R.id.img).get(0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        AppRun.views(chatRoot, R.id.img).get(0).performLongClick();
        run.await("the message menu", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Add to stickers") != null);
        AppRun.click(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Add to stickers"));
        // the sticker on the panel's sticker page, after the 5 pages of emoji; sent with a tap
        AppRun.click(chat.findViewById(R.id.chat_express_button));
        // Pages 0 to 4 hold emoji, so stickers are on page 5; two cells means the manage cell plus
        // the one added sticker.
        run.await("the sticker", () -> panelPage(chat, 5, ExpressionCustomAdapter.class).getChildCount() == 2);
        // Cell 1 is the sticker; cell 0 opens sticker management.
        AppRun.tapRow(panelPage(chat, 5, ExpressionCustomAdapter.class).getChildAt(1));
        run.await("the sticker at the stand-in", () -> AppRun.contents(bob, "mobile-team", 4).size() == 1);
        JSONObject sticker = AppRun.contents(bob, "mobile-team", 4).get(0).getJSONArray("text").getJSONObject(0).getJSONObject("img");
        // The sent image must be flagged isSticker; the JSON is printed on failure.
        assertTrue(sticker.toString(), sticker.getBooleanValue("isSticker"));
        AppRun.download(bob, "image", sticker.getString("id"));
        // the panel's first cell manages the stickers: one added from the album, moved to the front, the other removed
        AppRun.tapRow(panelPage(chat, 5, ExpressionCustomAdapter.class).getChildAt(0));
        ManageStickerActivity manage = run.waitFor(ManageStickerActivity.class);
        View manageRoot = manage.getWindow().getDecorView();
        run.await("one sticker", () -> AppRun.views(manageRoot, R.id.manage_sticker_main).size() == 1);
        // Each sticker view's tag is its String id; it is saved so the order can be checked after
        // moving and removing.
        String first = (String) AppRun.views(manageRoot, R.id.manage_sticker_main).get(0).getTag();
        AppRun.click(manage.findViewById(R.id.manage_sticker_add_button));
        run.await("the picker", () -> !run.outside.isEmpty());
        // The picker is answered with a fresh yellow picture, which becomes the second sticker.
        run.answer(run.outside.get(run.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("star.png", Color.YELLOW))));
        run.await("two stickers", () -> AppRun.views(manageRoot, R.id.manage_sticker_main).size() == 2);
        String added = (String) AppRun.views(manageRoot, R.id.manage_sticker_main).get(1).getTag();
        AppRun.click(AppRun.views(manageRoot, R.id.manage_sticker_main).get(1));
        // Selects the added sticker, then moves it to the front.
        AppRun.click(manage.findViewById(R.id.manage_sticker_front_button));
        run.await("the added one first", () -> added.equals(AppRun.views(manageRoot, R.id.manage_sticker_main).get(0).getTag()));
        // After the move, index 1 holds the first sticker, which is selected and deleted.
        AppRun.click(AppRun.views(manageRoot, R.id.manage_sticker_main).get(1));
        AppRun.click(manage.findViewById(R.id.manage_sticker_delete_button));
        run.await("the other removed", () -> AppRun.views(manageRoot, R.id.manage_sticker_main).size() == 1
                && added.equals(AppRun.views(manageRoot, R.id.manage_sticker_main).get(0).getTag()));
        // The two ids differ, so the checks above really tell the stickers apart.
        assertTrue(!first.equals(added));
        manage.finish();
        run.waitFor(ChatActivity.class);
        // Back in the chat, the panel shows the manage cell and one sticker, and that sticker's
        // file id is the added one.
        run.await("the panel's stickers", () -> panelPage(chat, 5, ExpressionCustomAdapter.class).getChildCount() == 2
                && added.equals(((StickerView) panelPage(chat, 5, ExpressionCustomAdapter.class).getChildAt(1)).getFileId()));
    }
}
