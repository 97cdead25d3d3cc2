/*
 * Lets the user photograph a new avatar and crop it before sending the cropped bitmap to the
 * preview screen. The isPreview flag switches the screen between two modes, and initView applies
 * each one. In camera mode the live preview runs with the flash and switch controls. In picture
 * mode the captured shot is shown in a zoomable crop view and the camera is paused. A capture
 * writes the JPEG bytes to a temp file on the global executor, then showPicture runs on the main
 * executor to load, rotate and display it. The back key and the cancel button first leave picture
 * mode, and only finish the activity from camera mode.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.journeyapps.barcodescanner.camera.CameraInstances;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarCameraCaptureActivity extends BaseActivity implements View.OnClickListener {

    public final static String TAG = AvatarCameraCaptureActivity.class.getName();

    private CameraPreview cameraView;

    private PhotoView photoView;

    private CropOverlayView overLay;

    private ImageView ivTakePicture;

    private TextView tvCancel;

    private RelativeLayout cameraContainer;

    private TextView cropImage;

    private TextView tvTitle;

    private ImageView ivFlashMode;

    private ImageView ivSwitchCamera;

    private RelativeLayout ivPictureLL;

    /**
     * The current flash choice, one of the FLASH_MODE_* values once initFlash has applied it; it
     * stays null until the camera has opened at least once.
     */
    private String flashMode;

    /**
     * The parameters read from the open camera on the most recent successful initFlash call.
     */
    private Camera.Parameters parameters;

    private Drawable mDrawable;

    /**
     * The requested camera id, toggled between 0 and 1. With 0 the flash button is shown and
     * pictures are rotated by 90; with 1 the flash is hidden and pictures are rotated by 270.
     */
    private int cameraPosition = 0;

    /**
     * True while a captured picture is shown for cropping, false while the live camera preview is
     * shown.
     */
    private boolean isPreview = false;

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_camera_capture;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        UiUtils.INSTANCE.setStatusBarColorIfSupported(getWindow(), Color.BLACK, true);

        tvTitle = findViewById(R.id.tvTitle);
        ivTakePicture = findViewById(R.id.ivTakePicture);
        cameraView = findViewById(R.id.cameraView);
        photoView = findViewById(R.id.ivPicture);
        cameraContainer =  findViewById(R.id.cameraContainer);
        cropImage = findViewById(R.id.cropImage);
        overLay = findViewById(R.id.overLay);
        tvCancel = findViewById(R.id.tvCancle);
        ivFlashMode = findViewById(R.id.flashMode);
        ivSwitchCamera = findViewById(R.id.switchCamera);
        ivPictureLL = findViewById(R.id.ivPictureLL);

        ivTakePicture.setOnClickListener(this);
        cropImage.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        ivFlashMode.setOnClickListener(this);
        ivSwitchCamera.setOnClickListener(this);

        // The PhotoView reads the crop frame from the overlay through this callback.
        photoView.setImageBoundsListener(() -> overLay.getImageBounds());
    }

    @Override
    public void loadDataAndBindListeners() {
        // Starts the preview; the camera may not be open yet when initFlash runs next, which is
        // why initFlash retries.
        cameraView.resume();

        // Forces auto flash at start-up instead of keeping whatever mode the camera reports.
        initFlash(FLASH_MODE_AUTO);

        if (Camera.getNumberOfCameras() > 1) {
            ivSwitchCamera.setVisibility(View.VISIBLE);
        }

    }

    /**
     * With an argument the first value becomes the mode; with none the camera's current mode is
     * read. It returns quietly if the activity is finishing or has no camera instance, and
     * reschedules itself every 500 ms while the camera is still closed.
     */
    private void initFlash(String ... flashMode) {
        if (isFinishing()) return;

        if (cameraView.getCameraInstance() == null) return;

        // camera not opened yet, try again shortly
        if (CameraInstances.getCameraManager(cameraView.getCameraInstance()).getCamera() == null) {
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    initFlash(flashMode);
                }
            }, 500);
            return;
        }

        parameters = CameraInstances.getCameraManager(cameraView.getCameraInstance()).getCamera().getParameters();

        // An explicit choice wins, so initFlash("off") sets off, while initFlash() adopts the
        // camera's own setting.
        if (flashMode != null && flashMode.length > 0) {
            this.flashMode = flashMode[0];

        } else {
            this.flashMode = parameters.getFlashMode();
        }

        switch (this.flashMode) {
            case FLASH_MODE_AUTO:
                ivFlashMode.setImageResource(R.drawable.a1000_006);
                break;
            case FLASH_MODE_OFF:
                ivFlashMode.setImageResource(R.drawable.a1000_007);
                break;
            case FLASH_MODE_ON:
                ivFlashMode.setImageResource(R.drawable.a1000_005);
                break;
            default:
                // Any value other than the three known ones falls back to auto, so the icon and
                // the camera stay in step.
                this.flashMode = FLASH_MODE_AUTO;
                ivFlashMode.setImageResource(R.drawable.a1000_006);
        }

        // Parameters are read fresh on each call and written back, so the camera and the icon both
        // reflect this.flashMode.
        parameters.setFlashMode(this.flashMode);
        CameraInstances.getCameraManager(cameraView.getCameraInstance()).getCamera().setParameters(parameters);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the camera paused while a captured picture is being cropped.
        if (!isPreview) cameraView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        cameraView.pause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first returns from picture mode to the camera; only in camera mode does it
            // close the screen.
            if (goBackIfNeeded()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview screen returns OK after a successful upload, so this capture screen closes
        // along with it.
        if (requestCode == AvatarPreviewActivity.REQUEST_CODE_AVATAR_PREVIEW && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * These strings match the Camera.Parameters FLASH_MODE_* values, so they can be passed
     * straight to setFlashMode.
     */
    final static String FLASH_MODE_AUTO = "auto";
    final static String FLASH_MODE_ON = "on";
    final static String FLASH_MODE_OFF = "off";


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivTakePicture) {
            // Taps are ignored until the camera is actually open.
            if (cameraView.getCameraInstance() == null
                    || CameraInstances.getCameraManager(cameraView.getCameraInstance()).getCamera() == null) return;
            // Blocks further taps during the capture; initView enables the button again only when
            // returning to camera mode.
            ivTakePicture.setEnabled(false);

            // Only the JPEG callback is supplied. Its bytes go to the global executor so the file
            // write happens off the callback thread.
            CameraInstances.getCameraManager(cameraView.getCameraInstance()).getCamera().takePicture(null, null,
                    (data, camera) -> TaskManager.getGlobalExecutor().post(new Task() {
                        @Override
                        public void run() {
                            // The temp file name is computed from the picture bytes.
                            String name = CipherHttp.FileIdFromBinary(data);
                            String dir = YDApiClient.INSTANCE.getModelManager().getFileDirectory(FileUtils.PathType.Tmp);
                            FileUtils.mkdirs(dir);
                            final String filePath = FileUtils.combineFilePath(dir, name);
                            FileOutputStream fos = null;
                            // An IOException here is only printed; control still continues to
                            // showPicture with the same path.
                            try {
                                fos = new FileOutputStream(filePath);
                                fos.write(data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Switches back to the main executor because showPicture changes
                            // views.
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                public void run() {
                                    showPicture(filePath);
                                }
                            });
                        }
                    }));
        } else if (id == R.id.cropImage) {
            // Takes the area inside the crop frame; a successful upload comes back through
            // onActivityResult.
            Bitmap bitmap = photoView.getCroppedImage();
            photoView.destroyDrawingCache();

            ActivityDispatcher.gotoAvatarPreview(this, bitmap);
        } else if (id == R.id.tvCancle) {
            // In picture mode cancel returns to the camera; otherwise it closes the activity.
            if (!goBackIfNeeded()) finish();

        } else if (id == R.id.flashMode) {
            // The flash mode is unset until initFlash has first succeeded, so there is nothing to
            // cycle yet.
            if (flashMode == null) return;
            // Cycles auto to off to on and back to auto; for example, a tap while on sets auto.
            switch (flashMode) {
                case FLASH_MODE_AUTO:
                    flashMode = FLASH_MODE_OFF;
                    break;
                case FLASH_MODE_ON:
                    flashMode = FLASH_MODE_AUTO;
                    break;
                case FLASH_MODE_OFF:
                    flashMode = FLASH_MODE_ON;
                    break;
            }

            initFlash(flashMode);

        } else if (id == R.id.switchCamera) {
            // The preview is paused before the requested camera id changes, and resumed afterwards
            // so the other camera opens.
            cameraView.pause();
            CameraSettings settings = cameraView.getCameraSettings();
            cameraPosition = cameraPosition == 0 ? 1 : 0;
            settings.setRequestedCameraId(cameraPosition);
            cameraView.setCameraSettings(settings);
            cameraView.resume();

            // For camera 0 the stored flash mode is re-applied to the reopened camera, with
            // initFlash retrying until it is open.
            if (cameraPosition != 0) {
                ivFlashMode.setVisibility(View.GONE);
            } else {
                ivFlashMode.setVisibility(View.VISIBLE);
                initFlash(flashMode);
            }
        }
    }

    /**
     * Sets every control's visibility from isPreview and cameraPosition, and pauses or resumes the
     * camera to match; it is called each time isPreview changes.
     */
    private void initView() {
        ivTakePicture.setEnabled(!isPreview);

        ivPictureLL.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        cropImage.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        tvTitle.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        cameraContainer.setVisibility(isPreview ? View.GONE : View.VISIBLE);

        ivTakePicture.setVisibility(isPreview ? View.GONE : View.VISIBLE);
        ivFlashMode.setVisibility(isPreview || cameraPosition != 0 ? View.GONE : View.VISIBLE);
        ivSwitchCamera.setVisibility(isPreview ? View.GONE : View.VISIBLE);
        tvCancel.setText(getString(isPreview ? R.string.goback : R.string.cancel));

        if (isPreview) {
            cameraView.pause();
        } else {
            cameraView.resume();
            // Re-applies flash to a resumed camera 0, defaulting to auto when no mode has been set
            // yet.
            if (cameraPosition == 0) initFlash(flashMode != null ? flashMode : FLASH_MODE_AUTO);
        }
    }

    /**
     * Enters picture mode first, which pauses the camera, then decodes the saved file and rotates
     * it to match the camera used.
     */
    private void showPicture(String filePath) {
        isPreview = true;

        initView();

        Bitmap bitmap = ImagePresenter.getBitmap(this, Uri.fromFile(new File(filePath)));

        // back camera pictures are rotated by 90 degrees, front camera by 270
        Bitmap changedBitmap;
        if (cameraPosition == 0) {
            changedBitmap = ImagePresenter.changeBitmap(bitmap, 90);
        } else {
            changedBitmap = ImagePresenter.changeBitmap(bitmap, 270);
        }

        mDrawable = new BitmapDrawable(getResources(), changedBitmap);

        // The fit scale becomes the minimum, with 2x and 3x as the medium and maximum; a fit of
        // 0.5 gives 1.0 and 1.5, and the view starts at 0.5.
        float minScale = photoView.setMinimumScaleToFit((BitmapDrawable) mDrawable);
        photoView.setMediumScale(minScale * 2);
        photoView.setMaximumScale(minScale * 3);
        photoView.setScale(minScale);

        photoView.setImageBitmap(changedBitmap);
    }

    /**
     * Returns true when it consumed the action by switching from picture mode back to the camera.
     */
    private boolean goBackIfNeeded() {
        if (isPreview) {
            isPreview = false;

            initView();
            return true;
        }

        return false;
    }

}
