package io.anyline2.camera;

import android.hardware.Camera;

import io.anyline2.util.LogUtil;

/**
 * Controls the camera that a {@link CameraView} has opened: tells a listener when it is open and
 * switches its torch.
 */
@SuppressWarnings("deprecation")
public class CameraController {

    private static final String TAG = CameraController.class.getSimpleName();

    /** Called once the camera is open. */
    public interface CameraControllerListener {
        void onCameraOpened();
    }

    private Camera camera;
    private CameraControllerListener listener;

    /**
     * Sets the listener; when the camera is already open it is called at once.
     */
    public void setCameraControllerListener(CameraControllerListener listener) {
        boolean open;
        synchronized (this) {
            this.listener = listener;
            open = camera != null;
        }
        if (open && listener != null) {
            listener.onCameraOpened();
        }
    }

    /** Called by the camera view once the camera is open (camera) or released (null). */
    void setCamera(Camera camera) {
        CameraControllerListener l;
        synchronized (this) {
            this.camera = camera;
            l = listener;
        }
        if (camera != null && l != null) {
            l.onCameraOpened();
        }
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * Switches the torch on or off; does nothing while no camera is open or when the camera
     * refuses the flash mode.
     */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Torch could not be switched: " + e.getMessage());
        }
    }

    public synchronized boolean isTorchOn() {
        return camera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }
}
