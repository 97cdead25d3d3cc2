package com.journeyapps.barcodescanner.camera;

/**
 * AvatarCameraCaptureActivity drives the camera of zxing-android-embedded's CameraPreview itself
 * (flash mode, takePicture). The served package keeps CameraInstance.getCameraManager() protected;
 * this class, in the package, hands it on.
 */
public final class CameraInstances {
    private CameraInstances() {
    }

    /**
     * In the package, this reaches the protected getter for callers outside it.
     */
    public static CameraManager getCameraManager(CameraInstance cameraInstance) {
        return cameraInstance.getCameraManager();
    }
}
