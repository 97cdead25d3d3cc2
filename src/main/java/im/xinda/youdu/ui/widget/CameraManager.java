/*
 * Drives a legacy android.hardware.Camera preview onto a SurfaceHolder. The surface callbacks
 * record whether a surface exists, and startPreview opens the camera only when one does; it then
 * rotates the display, applies parameters and registers a preview callback. stopPreview releases
 * the camera, and switchCamera stops it and starts it again with another id, so an id chosen while
 * no surface exists takes effect at the next surfaceCreated. Flash toggling edits the params
 * object read during startPreview and is applied only while a camera is open.
 */
package im.xinda.youdu.ui.widget;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Pair;
import android.view.SurfaceHolder;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.io.IOException;
import java.util.List;

public class CameraManager implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private Camera camera;
    /**
     * Camera id used by startPreview; the back-facing value 0 is opened with the no-argument
     * Camera.open().
     */
    protected int cameraId = 0;
    protected boolean surfaceCreated;
    private SurfaceHolder surfaceHolder;
    private Camera.Parameters params;
    private final Pair<Integer, Integer> mFrameRate = new Pair<>(15, 25);

    public CameraManager() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        surfaceCreated = true;
        // The preview starts as soon as the surface exists; before that, startPreview returns
        // early.
        startPreview();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceHolder = surfaceHolder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing both fields makes later startPreview calls return without opening the camera
        // until a new surface is created.
        this.surfaceHolder = null;
        surfaceCreated = false;
    }

    @SuppressWarnings("unchecked")
    public void stopPreview() {
        if (null != camera) {
            try {
                // The preview is stopped and the callback cleared before release; the field is
                // nulled even if a step throws, so the next startPreview opens a fresh camera.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
            }
            camera = null;
        }
    }

    @SuppressWarnings("unchecked")
    public void startPreview() {
        if (surfaceHolder == null || !surfaceCreated) {
            return;
        }
        try {
            // Camera.open() without an id opens the first back-facing camera; any other id is
            // opened directly.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open();
            } else {
                camera = Camera.open(cameraId);
            }
            // Rotates the displayed preview 90 degrees clockwise.
            camera.setDisplayOrientation(90);
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Logger.error(e);
            }
            // params is read before prepareCameraParaments edits it, and setParameters applies
            // those edits before setPreviewCallback sizes its buffer from them.
            params = camera.getParameters();
            prepareCameraParaments();
            camera.setParameters(params);
            this.setPreviewCallback();

            camera.startPreview();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected void setPreviewCallback() {
        Camera.Size previewSize = params.getPreviewSize();
        if (previewSize != null) {
            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), pixelFormat);
            // E.g. 640×480 in NV21 at 12 bits per pixel: 640 × 480 × 12 / 8 = 460800 bytes, one
            // full frame.
            int bufSize = previewSize.width * previewSize.height * pixelFormat.bitsPerPixel
                    / 8;
            try {
                // A single buffer is queued; if allocating it runs out of memory, no preview
                // callback is registered.
                camera.addCallbackBuffer(new byte[bufSize]);
                camera.setPreviewCallbackWithBuffer(this);
            } catch (OutOfMemoryError ignore) {
            }
        } else {
            // Without a preview size, the buffer-less callback is used instead.
            camera.setPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
    }

    /**
     * 设置相机参数
     */
    @SuppressWarnings("unchecked")
    private void prepareCameraParaments() {
        if (null == params) {
            return;
        }
        try {
            // Preview size, frame rate and picture settings go into param, a separate Parameters
            // object read from the camera; focus, white balance and the keys below go into params,
            // the object startPreview applies.
            Camera.Parameters param = this.camera.getParameters();
            int width = 0;
            int height = 0;
            List<Camera.Size> previewSupportSize = param.getSupportedPreviewSizes();
            // A size is picked only when more than one is listed: the first with non-negative
            // dimensions; otherwise width and height stay 0.
            if (previewSupportSize.size() > 1) {
                for (Camera.Size current : previewSupportSize) {
                    if (current.width >= 0 && current.height >= 0) {
                        width = current.width;
                        height = current.height;
                        break;
                    }
                }
            }
            param.setPreviewSize(width, height);
            param.setPreviewFrameRate(3);
            param.setPictureFormat(ImageFormat.JPEG);
            param.set("jpeg-quality", 85);
            param.setPictureSize(width, height);

            String mode = this.getAutoFocusMode();
            if (!StringUtils.isEmptyOrNull(mode)) {
                params.setFocusMode(mode);
            }
            if (isSupported(params.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            if ("true".equals(params.get("video-stabilization-supported"))) {
                params.set("video-stabilization", "true");
            }
            // cam_mode is set on every model except the three listed.
            if (!DeviceUtils.isDevice("GT-N7100", "GT-I9308", "GT-I9300")) {
                params.set("cam_mode", 1);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean isSupported(List<String> modes, String flashMode) {
        return modes != null && modes.contains(flashMode);
    }

    @SuppressWarnings("unchecked")
    private String getAutoFocusMode() {
        // Preference order is continuous-picture on models matching the listed name patterns, then
        // continuous-video, then auto; the result is null when none is supported or params has not
        // been read yet.
        if (null != params) {
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959")
                    || Build.MODEL.endsWith("MEIZU MX3")) {
                if (isSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }
            }
            if (isSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            if (isSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        return null;
    }

    public Camera getCamera() {
        return camera;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public void stop() {
        stopPreview();
    }

    @SuppressWarnings("unchecked")
    public String getFlashMode() {
        // Reports the mode held in params, as last read in startPreview or set by setFlashMode,
        // not a new read from the camera.
        if (null != params) {
            return params.getFlashMode();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean toggleFlashMode() {
        if (null != params) {
            try {
                String fMode = this.getFlashMode();
                // No mode or off switches to torch; any other mode switches to off.
                if (StringUtils.isEmptyOrNull(fMode) || "off".equals(fMode)) {
                    this.setFlashMode("torch");
                } else {
                    this.setFlashMode("off");
                }
                // True means no exception escaped; the result of setFlashMode is not checked.
                return true;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean setFlashMode(String flashMode) {
        try {
            if (null == params || null == camera) {
                return false;
            }
            // Only torch and off are applied; any other value changes nothing yet still returns
            // true.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)
                    || Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                params.setFlashMode(flashMode);
                camera.setParameters(params);
            }
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public void switchCamera(int i) {
        // Ids other than back and front are ignored; a valid id restarts the camera, and if no
        // surface exists only the id is stored.
        if (i == Camera.CameraInfo.CAMERA_FACING_BACK || i == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraId = i;
            stop();
            startPreview();
        }
    }

    @SuppressWarnings("unchecked")
    public void switchCamera() {
        // Toggles between the two; any id other than back switches to back.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }
}
