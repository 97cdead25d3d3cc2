/*
 * Records one video at a time from the camera that the CameraManager supplies, writing each
 * recording to a new timestamped MP4 under FileUtils.SYSTEM_VIDEO_PATH. startRecord unlocks that
 * camera, configures a MediaRecorder (480p profile rates, 640x480, video bit rate capped at 1
 * MiB/s, 60 s limit) and starts it. Stopping, hitting a size or duration limit, and failing to
 * start all go through stopRecordAndLockCamera, which releases the recorder and locks the camera
 * again. The path field is shared, so the RecordListener callbacks report the file that was just
 * written, and mRecording blocks a second start until teardown clears it.
 */
package im.xinda.youdu.ui.widget;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import im.xinda.youdu.sdk.lib.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 系统视频录制功能
 */

public class SystemVideoRecorder implements MediaRecorder.OnErrorListener {

    Runnable updateView = () -> {
    };
    /**
     * Camera handed to the recorder; it is kept so that stopRecordAndLockCamera can lock it again
     * once recording ends.
     */
    private Camera camera;
    /**
     * Created lazily on the first start and set to null after release, so each recording after a
     * stop gets a fresh instance; the reset branch is taken only when an unreleased recorder
     * remains.
     */
    private MediaRecorder mediaRecorder;
    private final CameraManager cameraManager;
    private String path;
    /**
     * True only between a successful start() and the next teardown.
     */
    private boolean mRecording;
    /**
     * May be null; every callback site checks it first.
     */
    private RecordListener recorderListener;

    public interface RecordListener {

        void onCancel(String path);

        void onComplete(String path);

        void onMaxFileSizeReached(String path);

        void onReachMaxDuration(String path);

        void onEncounterError();

    }

    public SystemVideoRecorder(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressWarnings("WeakerAccess")
    public void setRecorderListener(RecordListener recorderListener) {
        this.recorderListener = recorderListener;
    }

    @SuppressWarnings("unused")
    public void startRecord() {
        // A repeat call while recording returns without touching the recorder or replacing path.
        if (mRecording) {
            return;
        }
        // The file name is chosen before setup; path keeps it after stopping, so stopRecord and
        // the limit callbacks can report it.
        path = newPath();
        try {
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setOnErrorListener(this);
            } else {
                mediaRecorder.reset();
            }
            camera = cameraManager.getCamera();
            // MediaRecorder can use the camera only after it is unlocked; stopRecordAndLockCamera
            // locks it again.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            //设置预览显示的界面
            mediaRecorder.setPreviewDisplay(cameraManager.getSurfaceHolder().getSurface());
            //设置录制视频源为相机，录制语音源为麦克风
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出文件格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Only this profile's bit rate and frame rate are used, because size and encoders are
            // set explicitly; MediaRecorder requires these setters after setOutputFormat and
            // before prepare.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            //设置图像编码尺寸
            mediaRecorder.setVideoSize(640, 480);
            //设置语音编码比特率和图像编码比特率
            mediaRecorder.setAudioEncodingBitRate(44100);
            // Caps the video bit rate at 1,048,576 bps: a profile rate of 2,000,000 becomes
            // 1,048,576, while 800,000 is kept.
            if (profile.videoBitRate > 1024 * 1024) {
                mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            } else {
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            }
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            //设置语音编码和图像编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            //指定视频录制生成的文件的路径
            mediaRecorder.setOutputFile(path);
            // Only tags the file with a 90-degree rotation for players; the frames are not
            // rotated.
            mediaRecorder.setOrientationHint(90);

            mediaRecorder.setMaxDuration(60000); // 1 minute
            // setup OnInfoListener
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                    case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                        // encounter an error
                        if (recorderListener != null)
                            recorderListener.onEncounterError();
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        // reach max duration
                        stopRecordAndLockCamera();
                        if (recorderListener != null)
                            recorderListener.onReachMaxDuration(path);
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        // reach max file size
                        stopRecordAndLockCamera();
                        if (recorderListener != null)
                            recorderListener.onMaxFileSizeReached(path);
                        break;
                }
            });

            //准备、开始
            mediaRecorder.prepare();
            // prepare must succeed before start; mRecording is set only after start returns, so
            // any step that throws leaves it false.
            mediaRecorder.start();

            mRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Every exception type gets the same handling: tear down the partly configured
            // recorder, relock the camera, and report an error without a path.
            handleStartFailure();
        } catch (IOException e) {
            e.printStackTrace();
            handleStartFailure();
        } catch (Exception e) {
            e.printStackTrace();
            handleStartFailure();
        }
    }

    private void handleStartFailure() {
        stopRecordAndLockCamera();
        if (recorderListener != null)
            recorderListener.onEncounterError();
    }

    private String newPath() {
        String _path = FileUtils.SYSTEM_VIDEO_PATH;
        File file = new File(_path);
        if (!FileUtils.isFileExists(_path)) {//创建一个目录
            file.mkdirs();//mkdir()创建此抽象路径名指定的目录 mkdirs 创建多层次路径
        }

        long timeStamp = System.currentTimeMillis();
        String fileName = timeStamp + ".mp4";
        return FileUtils.combineFilePath(_path, fileName);
    }

    /**
     * Each step tolerates having already run, so this can run after a limit event and again from
     * stopRecord.
     */
    private void stopRecordAndLockCamera() {
        if (mediaRecorder != null) {
            //停止录制
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                // stop() throws when nothing usable was recorded or start never ran; the exception
                // is ignored so that release() still runs.
                mediaRecorder.stop();
            } catch (Exception exception) {
                //do nothing
            }
            mediaRecorder.release();
            // Nulling the field makes the next startRecord build a new recorder.
            mediaRecorder = null;
        }

        // Lock camera for later use i.e taking it back from MediaRecorder.
        // MediaRecorder doesn't need it anymore and we will release it if the activity pauses.
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                //do nothing
            }
        }

        mRecording = false;
    }

    /**
     * success chooses between onComplete and onCancel; both receive the path of the last started
     * recording, even if a limit event has already stopped it.
     */
    public void stopRecord(boolean success) {
        stopRecordAndLockCamera();
        if (recorderListener != null) {
            if (!success) {
                recorderListener.onCancel(path);
            } else {
                recorderListener.onComplete(path);
            }
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {}

    public boolean isRecording() {
        return mRecording;
    }
}
