/*
 * Records a short camera video, then shows a still frame of the clip and returns the file path to
 * the calling screen. One CameraManager serves as the surface holder's callback and is shared with
 * a SystemVideoRecorder, whose listener callbacks store the file path in videoPath and switch to
 * the finished screen. The isFinishFilm flag separates the recording screen from the finished
 * screen; it decides what the retry/back button does and whether onResume reattaches the preview.
 * While recording, a 100 ms loop on the main executor writes the remaining time into the title.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.CameraManager;
import im.xinda.youdu.ui.widget.SystemVideoRecorder;

public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener, SystemVideoRecorder.RecordListener {

    private SystemVideoRecorder recorder;

    private CameraManager cameraManager;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private ImageView switchCamera;//前后摄像头切换
    private ImageView flashMode;   //手电筒

    private ImageView ivRecord;
    private TextView tvRetryOrBack;
    private TextView tvConfirm;
    private ImageView videoIcon;
    private ImageView videoImg;
    /**
     * True after showFinishDialog until the user retakes or an error occurs; onClick and onResume
     * both branch on it.
     */
    private boolean isFinishFilm;
    private TextView tvTitle;
    /**
     * Holds the remaining milliseconds while the countdown runs; setLightAndCamera resets it to
     * 60000 each time recording starts.
     */
    private long maxDuration = 60 * 1000;//最长录制时间,默认一分钟

    /**
     * Starts at 0, so the first camera switch always passes the one-second check in onClick.
     */
    private long lastSwitchTime = 0;//上一次切换摄像头时间

    /**
     * Used only for the three-second minimum check before a stop is accepted.
     */
    private long startRecordTime = 0;


    /**
     * Set from the recorder callbacks, cleared to null on error, then read by the preview frame,
     * the player link and the returned result.
     */
    private String videoPath;

    @Override
    public int getContentViewId() {
        //保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keep-screen-on flag is added here so the display stays lit for the whole capture
        // session.
        return R.layout.video_capture;
    }

    @Override
    public void findViewsId() {
        // 状态栏
        UiUtils.INSTANCE.setStatusBarColorIfSupported(getWindow(), 0xFF000000, true);//设置状态栏颜色

        surfaceView = (SurfaceView) findViewById(R.id.video_preview);
        switchCamera = (ImageView) findViewById(R.id.switchCamera);
        flashMode = (ImageView) findViewById(R.id.flashMode);
        ivRecord = (ImageView) findViewById(R.id.ivRecord);
        tvRetryOrBack = (TextView) findViewById(R.id.tvRetryOrBack);
        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        tvRetryOrBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        switchCamera.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        videoIcon = (ImageView) findViewById(R.id.video_icon);
        videoImg = (ImageView) findViewById(R.id.video_img);

        videoIcon.setVisibility(View.GONE);
        // Reads videoPath when tapped, not when bound, so it opens whichever clip was saved last.
        videoIcon.setOnClickListener(view -> ActivityDispatcher.gotoVideoPlayer(VideoCaptureActivity.this, videoPath));
        videoImg.setVisibility(View.GONE);
    }

    @Override
    public void loadDataAndBindListeners() {
        surfaceHolder = surfaceView.getHolder();
        initMediaRecorder();
        ivRecord.setOnClickListener(this);
        flashMode.setOnClickListener(this);
    }

    /**
     * 初始化相机和录制器
     */
    private void initMediaRecorder() {
        cameraManager = new CameraManager();
        // Adding the manager as the holder callback starts the preview; onPause removes it and
        // onResume adds it back.
        surfaceHolder.addCallback(cameraManager);
        recorder = new SystemVideoRecorder(cameraManager);
        recorder.setRecorderListener(this);
    }

    @Override
    public void onEncounterError() {
        // Only the path, the record icon and the flag are reset; the visibility of the other views
        // is left unchanged.
        videoPath = null;
        ivRecord.setImageResource(R.drawable.a1000_013_001);
        isFinishFilm = false;
    }

    @Override
    public void onReachMaxDuration(String path) {
        videoPath = path;
        ivRecord.setImageResource(R.drawable.a1000_013_001);
        showFinishDialog();
    }

    @Override
    public void onComplete(String path) {
        videoPath = path;
        ivRecord.setImageResource(R.drawable.a1000_013_001);
        showFinishDialog();
    }

    @Override
    public void onMaxFileSizeReached(String path) {
        videoPath = path;
        ivRecord.setImageResource(R.drawable.a1000_013_001);
        showFinishDialog();
    }

    @Override
    public void onCancel(String path) {
        videoPath = path;
        ivRecord.setImageResource(R.drawable.a1000_013_001);
        // The clip's file is removed here; videoPath is still set to it.
        FileUtils.deleteFile(videoPath);
    }

    /**
     * 展示录制结束界面
     */
    void showFinishDialog() {
        tvRetryOrBack.setText(getString(R.string.take_again));
        tvConfirm.setVisibility(View.VISIBLE);
        // Stopping the camera freezes the preview, so the retry branch of onClick must restart it.
        cameraManager.stop();
        isFinishFilm = true;
        ivRecord.setVisibility(View.GONE);
        videoIcon.setVisibility(View.VISIBLE);
        videoImg.setVisibility(View.VISIBLE);
        setPreView();
    }

    private void setPreView() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Decoding a frame runs on the global executor, and only the bitmap assignment is
                // posted back to the main thread, where views may be changed.
                final Bitmap bitmap = ImagePresenter.getVideoFrame(VideoCaptureActivity.this.videoPath);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        videoImg.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }


    /**
     * 返回视频地址并结束
     */
    private void captureThumbnailAndBack(final String path) {
        // Only the path is returned, under the "videoPath" extra with RESULT_OK; no thumbnail is
        // made here.
        Intent data = new Intent();
        data.putExtra("videoPath", path);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public boolean handleIntent(Intent data) {
        return false;
    }

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.ivRecord) {
            // Each tap toggles the state: a first tap starts recording, and a later tap stops it
            // only once at least three seconds have passed.
            if (!recorder.isRecording()) {
                tvRetryOrBack.setText(getString(R.string.cancel));
                startRecordTime = System.currentTimeMillis();
                recorder.startRecord();
                ivRecord.setImageResource(R.drawable.a1000_013_002);
            } else {
                long duration = System.currentTimeMillis() - startRecordTime;
                // For example, a tap at 2500 ms shows the hint and returns before
                // setLightAndCamera, so recording goes on and the controls stay unchanged.
                if (duration < 3 * 1000) {
                    showHint(getString(R.string.record_time_too_short), false);
                    return;
                } else {
                    recorder.stopRecord(true);
                    ivRecord.setImageResource(R.drawable.a1000_013_001);
                }

            }
            // Runs after start or stop, so it reads the recorder's new state to decide between
            // hiding the controls and showing them.
            setLightAndCamera();
        } else if (id == R.id.tvRetryOrBack) {
            tvRetryOrBack.setText(getString(R.string.goback));
            // The file at the current videoPath is deleted before any branch, so a retake or
            // cancel never keeps the old clip.
            FileUtils.deleteFile(videoPath);
            if (isFinishFilm) {
                isFinishFilm = false;
                ivRecord.setImageResource(R.drawable.a1000_013_001);
                ivRecord.setVisibility(View.VISIBLE);
                tvConfirm.setVisibility(View.GONE);
                // The camera was stopped in showFinishDialog, so the callback is attached again
                // and the preview restarted for a new take.
                surfaceHolder.addCallback(cameraManager);
                cameraManager.startPreview();
                videoIcon.setVisibility(View.GONE);
                videoImg.setVisibility(View.GONE);
            } else {
                if (recorder.isRecording()) {
                    // Passing false stops recording without going to the finished screen; the
                    // button text was already set to go back.
                    recorder.stopRecord(false);
                } else {
                    finish();
                }
            }
            setLightAndCamera();
        } else if (id == R.id.tvConfirm) {
            // Disabled first so a second tap cannot deliver the result twice before the activity
            // finishes.
            tvConfirm.setEnabled(false);
            captureThumbnailAndBack(videoPath);
        } else if (id == R.id.flashMode) {
            cameraManager.toggleFlashMode();
            // The icon follows the mode the manager reports after the toggle, not the mode that
            // was requested.
            resetFlashModeIcon(cameraManager.getFlashMode());
        } else if (id == R.id.switchCamera) {
            // Taps less than one second after the last switch are ignored, which keeps quick
            // repeated taps from switching the camera over and over.
            if ((System.currentTimeMillis() - lastSwitchTime) >= 1 * 1000) {
                lastSwitchTime = System.currentTimeMillis();
                cameraManager.switchCamera();
            }
        }

    }

    /**
     * 设置灯及摄像头切换
     */
    private void setLightAndCamera() {
        // While recording, the camera switch and flash buttons fade out and the countdown title
        // appears.
        if (recorder.isRecording()) {
            AnimationFactory.setAlphaOut(switchCamera, 200);
            AnimationFactory.setAlphaOut(flashMode, 200);
            tvTitle.setVisibility(View.VISIBLE);
            maxDuration = 60 * 1000;
            countDown(System.currentTimeMillis());
        } else {
            // On the finished screen the camera controls stay hidden; they reappear only on the
            // recording screen.
            if (!isFinishFilm) {
                AnimationFactory.setAlphaIn(switchCamera, 200, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set only after the fade-in ends.
                        switchCamera.setVisibility(View.VISIBLE);
                    }
                });
                AnimationFactory.setAlphaIn(flashMode, 200, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashMode.setVisibility(View.VISIBLE);
                    }
                });

            }
            tvTitle.setVisibility(View.GONE);
        }
    }

    /**
     * 倒计时
     */
    private void countDown(final long startAt) {
        // The loop ends on the first tick after recording stops; it only updates text and never
        // stops the recorder itself.
        if (!recorder.isRecording()) {
            return;
        }
        TaskManager.getMainExecutor().postDelayed(new Task() {

            @Override
            public void run() {
                // The value is shown before the subtraction, so the text lags by one tick: the
                // first tick shows 60000 ms, then about 100 ms is taken off, leaving 59900.
                tvTitle.setText(TimeUtils.getTimeStr(maxDuration));
                maxDuration = maxDuration - (System.currentTimeMillis() - startAt);
                if (maxDuration < 0) {
                    // Clamped so the title never shows a negative time.
                    maxDuration = 0;
                }
                countDown(System.currentTimeMillis());
            }
        }, 100);
    }

    /**
     * 重置手电筒icon
     */
    private void resetFlashModeIcon(String currentFlashMode) {
        // Torch mode gets one icon; any other mode, including null, gets the other.
        if (Parameters.FLASH_MODE_TORCH.equals(currentFlashMode)) {
            flashMode.setImageResource(R.drawable.a1000_005);
        } else {
            flashMode.setImageResource(R.drawable.a1000_007);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On the finished screen the preview stays detached, so the still frame remains in place
        // after a return.
        if (!isFinishFilm) {
            surfaceHolder.addCallback(cameraManager);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recorder.isRecording()) {
            // Leaving the screen mid-recording stops without keeping the clip and restores the
            // back text and the controls.
            recorder.stopRecord(false);
            tvRetryOrBack.setText(getString(R.string.goback));
            setLightAndCamera();
        }
        cameraManager.stop();
        // The camera is stopped and detached on every pause; onResume reattaches it unless the
        // finished screen is showing.
        surfaceHolder.removeCallback(cameraManager);
    }

}
