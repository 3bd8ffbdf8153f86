package io.anyline2.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.anyline2.image.ImageProvider;
import io.anyline2.util.LogUtil;

/**
 * Shows the preview of an {@link android.hardware.Camera} and is the frame source of the scan
 * view: every preview frame is turned upright (its luminance, rotated to the display) and
 * published through {@link #getImageProvider()}.
 * <p>
 * The preview is scaled to fill the view (center crop); {@link #layoutLeft}, {@link #layoutTop},
 * {@link #layoutRight} and {@link #layoutBottom} hold the scaled preview's bounds in this view's
 * coordinates, so frame point (x, y) is at (layoutLeft + x * scale, layoutTop + y * scale).
 * Children other than the preview surface (e.g. the scan view's web view) cover the whole view.
 */
@SuppressWarnings("deprecation")
public class CameraView extends ViewGroup implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CameraView.class.getSimpleName();

    public final CameraController cameraController = new CameraController();

    /** Bounds of the scaled preview in this view's coordinates. */
    public int layoutLeft, layoutTop, layoutRight, layoutBottom;

    private final ImageProvider imageProvider = ImageProvider.Factory.getInstance();
    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private CameraConfig preferredCameraConfig = new CameraConfig();

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    /** Preview size as the sensor delivers it, and the clockwise rotation that makes it upright. */
    private int previewWidth, previewHeight, frameRotation;
    private volatile int frameWidth, frameHeight;
    private int previewCropGravity;
    /** Zoom asked for and its maximum, in hundredths as the camera's zoom ratios. */
    private double zoom, maxZoom;
    private final ScaleGestureDetector scaleGestureDetector;

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                synchronized (CameraView.this) {
                    if (camera != null && camera.getParameters().isZoomSupported()) {
                        Camera.Parameters parameters = camera.getParameters();
                        zoom *= detector.getScaleFactor();
                        applyZoom(parameters);
                        camera.setParameters(parameters);
                    }
                }
                return true;
            }
        });
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    /** Upright frame width; 0 until the camera is open. */
    public int getFrameWidth() {
        return frameWidth;
    }

    /** Upright frame height; 0 until the camera is open. */
    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * View pixels per frame pixel of the center-crop fill; 1 while the frame or the view size is
     * not known yet.
     */
    public float getScale() {
        if (frameWidth == 0 || frameHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.max(getWidth() / (float) frameWidth, getHeight() / (float) frameHeight);
    }

    /** Width of the laid-out preview per frame pixel; 1 while the frame size is not known. */
    public float getScaleWidth() {
        return frameWidth == 0 ? 1f : (layoutRight - layoutLeft) / (float) frameWidth;
    }

    /**
     * Sets where the preview is cropped vertically when it is taller than the view: 0 centered,
     * 1 top aligned, 2 bottom aligned. A change lays the children out again at once.
     */
    public void setPreviewCropGravity(int gravity) {
        if (gravity == previewCropGravity) {
            return;
        }
        previewCropGravity = gravity;
        layoutChildren(getWidth(), getHeight());
        requestLayout();
    }

    public CameraConfig getPreferredCameraConfig() {
        return preferredCameraConfig;
    }

    /**
     * Stores the preferences used when the camera opens. When it is open already, a camera of
     * another lens facing is released and the preferred one opened as {@link
     * #openCameraInBackground()} does; otherwise the preferences are applied again (the preview
     * restarts).
     */
    public void setPreferredCameraConfig(CameraConfig config) {
        preferredCameraConfig = config;
        synchronized (this) {
            if (camera == null) {
                return;
            }
            if (cameraInfo.facing == config.getLensFacing()) {
                camera.stopPreview();
                applyConfig();
                post(this::requestLayout);
                return;
            }
        }
        releaseCamera();
        openCameraInBackground();
    }

    /**
     * Opens the camera that faces as the preferred config says (else a fallback facing, else
     * any), applies the preferred config and starts the preview. Meant for a worker thread.
     *
     * @return false when there is no camera or it cannot be opened
     */
    public boolean openCameraInBackground() {
        int id = findCameraId();
        if (id < 0) {
            LogUtil.e(TAG, "No camera found");
            return false;
        }
        Camera opened;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(id, info);
            opened = Camera.open(id);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Camera " + id + " could not be opened: " + e.getMessage());
            return false;
        }
        synchronized (this) {
            camera = opened;
            cameraInfo = info;
            opened.setPreviewCallback(this);
            applyConfig();
            if (surfaceHolder != null) {
                setPreviewDisplay(surfaceHolder);
            }
        }
        cameraController.setCamera(opened);
        post(this::requestLayout);
        return true;
    }

    private int findCameraId() {
        int count = Camera.getNumberOfCameras();
        List<Integer> facings = new ArrayList<>();
        facings.add(preferredCameraConfig.getLensFacing());
        facings.addAll(preferredCameraConfig.getFallbackLensFacings());
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int facing : facings) {
            for (int i = 0; i < count; i++) {
                try {
                    Camera.getCameraInfo(i, info);
                } catch (RuntimeException e) {
                    continue;
                }
                if (info.facing == facing) {
                    return i;
                }
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Sets the supported preview and picture sizes closest to the preferred ones, the preferred
     * zoom, the display orientation and the upright frame size, then starts the preview. Call with
     * the camera open and this locked.
     */
    private void applyConfig() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size preview = closest(parameters.getSupportedPreviewSizes(), preferredCameraConfig.getPreviewSize());
        if (preview != null) {
            parameters.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size picture = closest(parameters.getSupportedPictureSizes(), preferredCameraConfig.getHighResolutionPictureSize());
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        if (parameters.isZoomSupported()) {
            // A focal length asks for the zoom it has over the camera's own focal length.
            boolean focal = preferredCameraConfig.getFocalLength() > 0;
            double hundredths = focal ? 100 / parameters.getFocalLength() : 100;
            zoom = hundredths * (focal ? preferredCameraConfig.getFocalLength() : preferredCameraConfig.getZoomRatio());
            maxZoom = hundredths * (focal ? preferredCameraConfig.getMaxFocalLength() : preferredCameraConfig.getMaxZoomRatio());
            applyZoom(parameters);
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Camera parameters not accepted: " + e.getMessage());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;

        int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        frameRotation = front ? (cameraInfo.orientation + degrees) % 360
                : (cameraInfo.orientation - degrees + 360) % 360;
        // The front preview is mirrored on screen, which turns the rotation the other way.
        camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
        boolean swap = frameRotation % 180 != 0;
        frameWidth = swap ? previewHeight : previewWidth;
        frameHeight = swap ? previewWidth : previewHeight;
        camera.startPreview();
    }

    /** The size closest to the preferred one (least sum of width and height differences); null for none. */
    private static Camera.Size closest(List<Camera.Size> sizes, CameraSize preferred) {
        Camera.Size best = null;
        for (Camera.Size s : sizes == null ? new ArrayList<Camera.Size>() : sizes) {
            if (best == null || Math.abs(s.width - preferred.getWidth()) + Math.abs(s.height - preferred.getHeight())
                    < Math.abs(best.width - preferred.getWidth()) + Math.abs(best.height - preferred.getHeight())) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Keeps zoom between 1x and the camera's largest ratio (capped by maxZoom above 1x) and sets
     * the camera's zoom ratio nearest to it within that range. Call with zoom supported.
     */
    private void applyZoom(Camera.Parameters parameters) {
        List<Integer> ratios = parameters.getZoomRatios();
        double max = maxZoom > 100 ? Math.min(maxZoom, ratios.get(ratios.size() - 1)) : ratios.get(ratios.size() - 1);
        zoom = Math.max(100, Math.min(zoom, max));
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (ratios.get(i) <= max && Math.abs(ratios.get(i) - zoom) < Math.abs(ratios.get(best) - zoom)) {
                best = i;
            }
        }
        parameters.setZoom(best);
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "Preview display not set: " + e.getMessage());
        }
    }

    /** With the zoom gesture enabled, a pinch on the view zooms the camera. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean zoomed = preferredCameraConfig.getZoomGestureEnabled() && scaleGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event) || zoomed;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int w, h, rotation;
        synchronized (this) {
            w = previewWidth;
            h = previewHeight;
            rotation = frameRotation;
        }
        if (data == null || w == 0 || data.length < w * h) {
            return;
        }
        byte[] lum = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte v = data[y * w + x];
                switch (rotation) {
                    case 90: lum[x * h + (h - 1 - y)] = v; break;
                    case 180: lum[(h - 1 - y) * w + (w - 1 - x)] = v; break;
                    case 270: lum[(w - 1 - x) * h + y] = v; break;
                    default: lum[y * w + x] = v;
                }
            }
        }
        boolean swap = rotation % 180 != 0;
        imageProvider.publish(lum, swap ? h : w, swap ? w : h);
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview size does not follow the surface: the surface is laid out to fit the preview.
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        computePreviewBounds(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean preview = child == surfaceView;
            child.measure(MeasureSpec.makeMeasureSpec(preview ? layoutRight - layoutLeft : w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(preview ? layoutBottom - layoutTop : h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(r - l, b - t);
    }

    private void layoutChildren(int w, int h) {
        computePreviewBounds(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == surfaceView) {
                child.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    /** Sets layoutLeft/Top/Right/Bottom: the preview scaled to fill w x h, cropped per gravity. */
    private void computePreviewBounds(int w, int h) {
        if (frameWidth == 0 || frameHeight == 0) {
            layoutLeft = 0;
            layoutTop = 0;
            layoutRight = w;
            layoutBottom = h;
            return;
        }
        float scale = Math.max(w / (float) frameWidth, h / (float) frameHeight);
        int sw = Math.round(frameWidth * scale);
        int sh = Math.round(frameHeight * scale);
        layoutLeft = (w - sw) / 2;
        layoutTop = previewCropGravity == 1 ? 0 : previewCropGravity == 2 ? h - sh : (h - sh) / 2;
        layoutRight = layoutLeft + sw;
        layoutBottom = layoutTop + sh;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseCamera();
    }

    private void releaseCamera() {
        Camera released;
        synchronized (this) {
            released = camera;
            camera = null;
        }
        if (released != null) {
            cameraController.setCamera(null);
            released.setPreviewCallback(null);
            released.stopPreview();
            released.release();
        }
    }
}
