/*
 * Full-screen player for a chat video, either at a local path from the launching intent or
 * downloaded by file id, with a progress ring, a preview image and a seek bar. A video whose file
 * is an encryption file is first decrypted on a background thread into a per-account cache folder,
 * which onDestroy deletes. Once the VideoView is prepared, a 50 ms main-thread loop copies the
 * player's position into the seek bar and time labels until playback stops or the screen exits. A
 * long press offers repost, favourite and save-to-gallery, and notification handlers react to
 * download progress, download completion, message recall and favourite results.
 */
package im.xinda.youdu.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.model.YDAttachmentModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.SectorProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own MediaPlayer and SeekBar listener, so initVideoView and loadDataAndBindListeners
 * must run before any of those callbacks fire.
 */
public class VideoViewActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so it is shared by every instance; true ends the updateProgress loop, and onDestroy
     * and onCompletion set it back to true.
     */
    public static boolean isStop = true;
    private FrameLayout flMain;
    /**
     * Player handed over in onPrepared; stays null until then, which is why the progress loop and
     * user seeks check it.
     */
    private MediaPlayer mp;
    private VideoView videoView;
    SeekBar seekBar;
    TextView tvCurPos, tvDuration;
    private ImageView ivPlayStop;
    EarphonePluginReceiver earphonePluginReceiver;
    boolean iSeekbarTouch;
    /**
     * Set by a tap on the main frame and by onDestroy so the progress loop stops even while isStop
     * is false.
     */
    private boolean isExit;
    RelativeLayout rlProgress;
    private LinearLayout llBottom;
    private SectorProgressView progressChart;
    long duration = 0;
    private String videoPath;
    private String fileId;
    private String fileName;
    private String sessionId;
    private long msgId;
    private boolean message;
    ImageView videoImg;
    /**
     * When true, the screen closes as soon as playback completes instead of rewinding.
     */
    private boolean finishImmediately;
    /**
     * Guards against starting a second decryption while one is still running.
     */
    private boolean showing;
    /**
     * Output of decryption; when set, saving to the gallery uses this copy instead of videoPath.
     */
    private String decryptionPath;

    /**
     * Missing extras leave nulls, msgId 0, message true and finishImmediately false.
     */
    @Override
    public boolean handleIntent(Intent data) {
        sessionId = data.getStringExtra("sessionId");
        msgId = data.getLongExtra("msgId", 0);
        fileId = data.getStringExtra("fileId");
        fileName = data.getStringExtra("fileName");
        videoPath = data.getStringExtra("videoPath");
        message = data.getBooleanExtra("message", true);
        finishImmediately = data.getBooleanExtra("finishImmediately", false);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_video_view;
    }

    @Override
    public void findViewsId() {
        UiUtils.INSTANCE.setStatusBarColorIfSupported(getWindow(), Color.BLACK, true);
        videoView = findViewById(R.id.videoView);
        tvCurPos = findViewById(R.id.tvCurPos);
        tvDuration = findViewById(R.id.tvDuration);
        seekBar = findViewById(R.id.sbPlayCtrl);
        ivPlayStop = findViewById(R.id.ivPlay);
        flMain = findViewById(R.id.flMain);
        rlProgress = findViewById(R.id.rlProgress);
        llBottom = findViewById(R.id.ll_bottom);
        videoImg = findViewById(R.id.video_img);
        progressChart = rlProgress.findViewById(R.id.progressChart);
        progressChart.setBorderColor(Color.rgb(0xe6, 0xff, 0xff));
        progressChart.setProgressBarColor(Color.argb(0xe6, 0xff, 0xff, 0xff));
        progressChart.setBorder(Utils.dip2px(this, 1.5f));
        progressChart.setProgressBarWidth(Utils.dip2px(this, 3.0f));
        progressChart.setTextColor(Color.WHITE);
    }

    /**
     * Registers the headset receiver, which onDestroy unregisters, then wires taps: the play
     * button toggles, a tap on the frame closes, and a long press opens the options list.
     */
    @Override
    public void loadDataAndBindListeners() {
        earphonePluginReceiver = new EarphonePluginReceiver();
        IntentFilter iFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(earphonePluginReceiver, iFilter);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        ivPlayStop.setOnClickListener(view -> {
            if (videoView.isPlaying())
                pause();
            else
                resume();
        });
        flMain.setOnClickListener(v -> {
            isExit = true;
            finish();
        });
        flMain.setOnLongClickListener(v -> {
            promptSaveAlbum(videoPath);
            return true;
        });
        // With no local path the video is fetched by fileId, and playback starts later from
        // updateForDownloadVideo.
        if (StringUtils.isEmptyOrNull(videoPath)) {
            downloadVideo();
        } else {
            initVideo(videoPath);
        }
    }

    /**
     * Starts the download, then looks up the attachment off the main thread and posts UI changes
     * back to the main executor.
     */
    private void downloadVideo() {
        AttachmentDownloader.downloadVideo(fileId, fileName);
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                String path = YDApiClient.INSTANCE.getModelManager().getAttachmentModel()
                        .requestFile(fileId).getFilePath();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        // The progress ring appears at 0 only while the file is not yet usable on
                        // disk, so an already-present file shows no ring.
                        if (!FileUtils.pathIsOK(path)) {
                            rlProgress.setVisibility(View.VISIBLE);
                            progressChart.setVisibility(View.VISIBLE);
                            progressChart.setPercent(0);
                        }
                    }
                });
                // Preview path is resolved on the worker thread; decoding it and showing it happen
                // on the main thread.
                String imagePreviewPath = YDApiClient.INSTANCE.getModelManager().getAttachmentModel().getVideoPreviewPath(fileId, true);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        Bitmap bitmap = ImagePresenter.getVideoPreview(imagePreviewPath);
                        videoImg.setImageBitmap(bitmap);
                        videoImg.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Ignores completions for other files; a missing-on-server or failed state shows a hint and
     * leaves the player idle, any other state plays the downloaded path.
     */
    @NotificationHandler(name = "ON_VIDEO_DOWNLOADED")
    public void updateForDownloadVideo(final String fileid, Attachment attachment) {
        if (!attachment.getFileId().equals(fileId)) return;
        progressChart.setVisibility(View.GONE);
        if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            showHint(getString(R.string.server_not_exists), false);
        } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
            showHint(getString(R.string.video_download_failed), false);
        } else {
            videoPath = attachment.getFilePath();
            initVideo(videoPath);
        }
    }

    /**
     * Progress events for other file ids are ignored.
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(final String fileid, int progress) {
        if (fileid.equals(fileId)) {
            rlProgress.setVisibility(View.VISIBLE);
            progressChart.setVisibility(View.VISIBLE);
            progressChart.setPercent(progress);
        }
    }

    /**
     * The isPlaying check keeps repeated calls, such as headset unplug followed by a noisy
     * broadcast, from touching the view twice.
     */
    private void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            ivPlayStop.setImageResource(R.drawable.a12000_009);
        }
    }

    private void resume() {
        if (!videoView.isPlaying()) {
            videoView.start();
            ivPlayStop.setImageResource(R.drawable.a12000_010);
            // After completion the loop has stopped, so resuming must restart it; otherwise the
            // loop is already running and a second one is not started.
            if (isStop) {
                isStop = false;
                updateProgress();
            }
        }
    }

    /**
     * Listeners are attached here, so onPrepared, and with it startVideo, fires only after this
     * runs; the progress ring fades out and the control bar fades in over 300 ms.
     */
    private void initVideoView(String videoPath) {
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.requestFocus();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        AnimationFactory.setAlphaOut(rlProgress, 300);
        progressChart.setVisibility(View.GONE);
        AnimationFactory.setAlphaIn(llBottom, 300, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llBottom.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns at once if the activity is finishing, so a late download or decryption result does
     * not start playback.
     */
    private void initVideo(final String videoPath) {
        if (isFinishing()) return;
        // A repeated call while decrypting, or a path whose file does not exist, is dropped
        // silently.
        if (FileUtils.isEncryptionFile(videoPath)) {
            if (showing)
                return;
            File file = new File(videoPath);
            if (!file.exists())
                return;
            showing = true;
            showLoadingDialog(getString(R.string.decrypting_video));
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() {
                    // Every decryption writes to the same file name in the same folder, so a new
                    // one replaces the previous copy.
                    String cachePath = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video";
                    decryptionPath = FileUtils.decryptFile(videoPath, cachePath, "video_view.mp4");
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() {
                            showing = false;
                            dismissLoadingDialog();
                            initVideoView(decryptionPath);
                        }
                    });
                }
            });
        } else {
            initVideoView(videoPath);
        }
    }

    ;

    /**
     * Deletes the whole decrypted-video folder, so any copy made by this screen is removed when it
     * goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        isStop = true;
        FileUtils.deleteDirectory(new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video"));
        unregisterReceiver(earphonePluginReceiver);
    }

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void initSecondaryIfOvermuch() {
        overridePendingTransition(R.anim.alpha_in, R.anim.none_animation);
    }

    /**
     * Called only from onPrepared; clears isStop and starts the progress loop.
     */
    private void startVideo() {
        videoView.start();
        isStop = false;
        ivPlayStop.setImageResource(R.drawable.a12000_010);
        updateProgress();
    }

    /**
     * Each pass reschedules itself 50 ms later and checks the flags again, so setting isStop or
     * isExit ends the chain after at most one more pass.
     */
    private void updateProgress() {
        if (isStop || isExit)
            return;
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                if (!isExit && mp != null) {
                    try {
                        seekBar.setProgress(mp.getCurrentPosition());
                        seekBar.setMax(mp.getDuration());
                        tvCurPos.setText(TimeUtils.getTimeStr((long) mp.getCurrentPosition()));
                        tvDuration.setText(TimeUtils.getTimeStr((long) mp.getDuration()));
                    } catch (IllegalStateException ie) {

                    }
                }
                updateProgress();
            }
        }, 50);
    }

    /**
     * Rewinds to the start so the next resume plays from 0.
     */
    private void resetVideo() {
        if (videoView != null) {
            videoView.seekTo(0);
            seekBar.setProgress(0);
        }
    }

    /**
     * Fills both time labels from the prepared player, then starts playback straight away.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        this.mp = mp;
        duration = mp.getDuration();
        seekBar.setProgress(mp.getDuration());
        tvCurPos.setText(TimeUtils.getTimeStr((long) mp.getCurrentPosition()));
        tvDuration.setText(TimeUtils.getTimeStr((long) mp.getDuration()));
        startVideo();
    }

    /**
     * Rewinds and sets isStop so the progress loop ends; resume restarts it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.mp = mp;
        ivPlayStop.setImageResource(R.drawable.a12000_009);
        resetVideo();
        isStop = true;
        if (finishImmediately)
            finish();
    }

    /**
     * Returning false reports the error as not handled, so the framework's default error handling
     * applies.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * The headset state extra is 0 for unplugged, which pauses, and 1 for plugged, which resumes;
     * the default -1 and any other value do nothing.
     */
    private class EarphonePluginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        pause();
                        break;
                    case 1:
                        resume();
                        break;
                }
            }

            // Sent when audio is about to be routed to the speaker, so playback pauses.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    ;

    /**
     * Only drags by the user seek; updates coming from the progress loop have fromUser false and
     * are skipped, and nothing happens before onPrepared.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && videoView != null && mp != null) {
            videoView.seekTo(progress);
            tvCurPos.setText(TimeUtils.getTimeStr((long) mp.getCurrentPosition()));
            tvDuration.setText(TimeUtils.getTimeStr((long) mp.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        iSeekbarTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        iSeekbarTouch = false;
    }

    /**
     * Items depend on context: repost needs a message with a session id, favourite additionally
     * needs msgId above 0, and save needs the setting to allow file saving, so the list can be
     * empty.
     */
    private void promptSaveAlbum(final String videoPath) {
        List<String> list = new ArrayList<>();
        if (message && sessionId != null) {
            list.add(getString(R.string.repost));
            if (msgId > 0)
                list.add(getString(R.string.favorit));
        }
        if (YDApiClient.INSTANCE.getModelManager().getSettingModel().enableFileSave()) {
            list.add(getString(R.string.save_to_gallery));
        }
        ListDialog dialog = new ListDialog(this, list);
        // Items are matched by their label text, so each label has to stay distinct.
        dialog.setOnItemClickListener(s -> {
            if (s.equals(getString(R.string.save_to_gallery))) {
                addVideoToAlbum(videoPath);
            } else if (s.equals(getString(R.string.favorit))) {
                YDApiClient.INSTANCE.getModelManager().getCollectionModel()
                        .addCollectForMsg(sessionId, msgId);
            } else if (s.equals(getString(R.string.repost))) {
                ActivityDispatcher.gotoShare(VideoViewActivity.this, sessionId,
                        msgId, 7);
            }
        });
        dialog.show();
    }

    /**
     * Prefers the decrypted copy when one exists; the success hint is shown from the save
     * callback.
     */
    private void addVideoToAlbum(final String videoPath) {
        if (videoPath == null) return;
        YDAttachmentModel attachmentModel =
                YDApiClient.INSTANCE.getModelManager().getAttachmentModel();
        attachmentModel.saveVideoToAlbum(decryptionPath != null ? decryptionPath : videoPath,
                bool -> showHint(getString(R.string.save_successful), true));
    }

    /**
     * Only reacts when the recall succeeded (rc 0) and names the exact session and message this
     * screen was opened for; screens opened without both ids ignore it.
     */
    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer rc, MessageInfo message) {
        if (rc != 0) return;
        if (message == null) return;
        // Playback is paused while the dialog is up, and confirming closes the screen.
        if (StringUtils.isEmptyOrNull(sessionId) || msgId <= 0) return;
        if (!message.getSessionId().equals(sessionId)) return;
        if (message.getMsgId() == msgId) {
            showConfirmDialog(getString(R.string.msg_recalled), result -> {
                if (result.equals(getString(R.string.determine)))
                    finish();
            }, getString(R.string.determine));
            videoView.pause();
        }
    }

    //收藏消息的结果．
    @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
    private void onAddFavMsgResult(int result, int vcookie) {
        // 1 and 4 show positive hints, 0 appends vcookie as an error code, 2 and 3 report a
        // missing session or message; other codes show nothing.
        switch (result) {
            case 1:
                showHint(getString(R.string.add_to_favourites_success), true);
                break;
            case 0:
                showHint(getString(R.string.add_to_favourites_failed)
                        + "，" + getString(R.string.fs_error_code,
                        String.valueOf(vcookie)), false);
                break;
            case 2:
                showHint(getString(R.string.add_favourite_failed_session_not_exists), false);
                break;
            case 3:
                showHint(getString(R.string.add_favourite_failed_msg_not_exists), false);
                break;
            case 4:
                showHint(getString(R.string.already_in_favorites), true);
                break;
        }
    }

    /**
     * Every close path goes through here, so the fade-out transition applies each time.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none_animation, R.anim.alpha_out);
    }

}
