/*
 * Wraps one engine scan plugin for a scan view: it builds the cutout from the camera and view
 * sizes, makes the cutout's frame rect the engine's region of interest, and feeds camera frames
 * either to the engine or, for native barcode scanning, to a single worker thread running the
 * barcode detector. start and stop flip one atomic flag, which also gates the delayed engine
 * start, the stop callback and native results, and both report frame subscription and cutout
 * visibility through the UI change listener. Results from both paths go through onResult. Overlay
 * and feedback-element views are built and moved on the main thread through a main-looper handler,
 * while listener, cutout and overlays are volatile because frame callbacks and the native worker
 * read them.
 */
package io.anyline2.viewplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import io.anyline.plugin.config.BarcodeFormat;
import io.anyline.plugin.config.UIFeedbackElementConfig;
import io.anyline.plugin.config.ViewPluginConfig;
import io.anyline2.Event;
import io.anyline2.ScanResult;
import io.anyline2.camera.CameraView;
import io.anyline2.core.AnylineException;
import io.anyline2.core.BarcodeDetector;
import io.anyline2.core.ROI;
import io.anyline2.image.AnylineImage;
import io.anyline2.image.ImageProvider;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.model.ALRect;
import io.anyline2.plugin.ScanPlugin;
import io.anyline2.sdk.ScanViewConfigHolder;
import io.anyline2.sdk.extension.ViewPluginConfigExtensionKt;
import io.anyline2.util.LogUtil;
import io.anyline2.view.AnylineOverlayView;
import io.anyline2.view.CutoutRect;
import io.anyline2.view.UIChangeListener;
import io.anyline2.viewplugin.ar.BarcodeOverlayListener;
import io.anyline2.viewplugin.ar.BarcodeOverlays;
import io.anyline2.viewplugin.ar.uiFeedback.UIFeedbackOverlayViewElementEventContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scanning plugin on a ScanView: it owns the engine plugin ({@link #scanPlugin}), its cutout,
 * its frame subscription, its barcode overlays and its UI feedback elements, and reports to the
 * ScanView through the {@link UIChangeListener}.
 */
public class ScanViewPlugin extends ViewPluginBase {

    private static final String TAG = "ScanViewPlugin";

    public final ScanPlugin scanPlugin;
    public final ViewPluginConfig scanViewPluginConfig;
    /** Receives each result, after the plugin's own uses of it (blink, barcode overlays). */
    public Event<ScanResult> resultReceived;

    /**
     * Carries the delayed engine start and all view work to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by start when a start delay is set and removed by stop; it starts the engine only if
     * the plugin is still started when the delay ends.
     */
    private final Runnable delayedScanStart;
    /**
     * True from start until stop; compareAndSet in start and getAndSet in stop let each transition
     * happen once, even with callers on several threads.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set while a frame is queued for or inside the native detector; frames arriving meanwhile are
     * released unprocessed, so the worker holds at most one frame.
     */
    private final AtomicBoolean nativeBarcodeBusy = new AtomicBoolean();
    /** Views of the UI feedback elements; touched on the main thread only. */
    private final List<TextView> feedbackElementViews = new ArrayList<>();
    /**
     * Every reader copies this into a local before the null check, so a dispose on another thread
     * cannot null it between check and use.
     */
    private volatile UIChangeListener listener;
    private volatile CutoutRect cutoutRect;
    private volatile BarcodeOverlays barcodeOverlays;
    private BarcodeOverlayListener barcodeOverlayListener;
    /**
     * Non-null while subscribed to frames for the engine; subscribeToImageProvider ignores calls
     * while it is set.
     */
    private ImageProvider.ImageListener imageListener;
    private ImageProvider.ImageListener nativeBarcodeListener;
    /**
     * Made on the first native subscription and reused by later ones; dispose shuts it down, after
     * which execute throws and the listener releases the frame itself.
     */
    private ExecutorService nativeBarcodeExecutor;

    public ScanViewPlugin(ScanViewConfigHolder configHolder, AssetContext assetContext) throws AnylineException {
        this(requireViewPluginConfig(configHolder), assetContext);
    }

    public ScanViewPlugin(ViewPluginConfig viewPluginConfig, AssetContext assetContext) throws AnylineException {
        scanViewPluginConfig = viewPluginConfig;
        scanPlugin = new ScanPlugin(viewPluginConfig.getPluginConfig(), assetContext);
        delayedScanStart = () -> {
            if (started.get()) scanPlugin.start();
        };
        scanPlugin.resultReceived = this::onResult;
        scanPlugin.visualFeedbackReceived = this::onVisualFeedback;
        // Scan info reaches the listener only when it has a brightness key; optInt yields 0 if
        // that value is not a number.
        scanPlugin.scanInfoReceived = info -> {
            UIChangeListener l = listener;
            if (l != null && info.has("brightness")) l.onBrightnessUpdate(info.optInt("brightness"));
        };
        // the engine plugin stops itself on a result when cancelOnResult is set
        scanPlugin.onStopReceived = ignored -> {
            // The check skips a repeated scanPlugin.stop when the plugin is already stopped.
            if (started.get()) stop();
        };
    }

    private static ViewPluginConfig requireViewPluginConfig(ScanViewConfigHolder configHolder) {
        ViewPluginConfig config = configHolder.scanViewConfig().getViewPluginConfig();
        if (config == null) throw new IllegalArgumentException("the config has no viewPluginConfig");
        return config;
    }

    public String id() {
        return scanViewPluginConfig.getPluginConfig().getId();
    }

    /** The cutout, or null until it could be computed (frame and view sizes known). */
    public CutoutRect getCutoutRect() {
        return cutoutRect;
    }

    public boolean isStarted() {
        return started.get();
    }

    @Override
    public List<ScanViewPlugin> children() {
        // The plugin is its own only child, so callers that walk children, such as saving the
        // scanning state, see this plugin.
        return Collections.singletonList(this);
    }

    @Override
    public List<ScanViewPlugin> getActiveScanViewPlugin() {
        return children();
    }

    @Override
    public void setUIChangeListener(UIChangeListener listener) {
        this.listener = listener;
        // Setting the listener can finish the barcode overlays when an overlay listener was set
        // before it.
        setupBarcodeOverlays();
    }

    /**
     * Computes the cutout for the given sizes and makes its frame rect the region of interest. The
     * listener hears of it only when the cutout really changed.
     */
    public synchronized void calcCutOutAndImageCropBounds(Context context, int frameWidth, int frameHeight, int viewWidth, int viewHeight, float scale) {
        // A fresh CutoutRect is built on every call; synchronized keeps two callers, such as the
        // subscribe calls and frame callbacks, from replacing the cutout and region of interest at
        // once.
        CutoutRect next = new CutoutRect(context, ViewPluginConfigExtensionKt.getCutoutConfigOrDefault(scanViewPluginConfig));
        next.calcCutOutAndImageCropBounds(frameWidth, frameHeight, viewWidth, viewHeight, scale);
        CutoutRect current = cutoutRect;
        // A null rectOnSurface means a size or the scale was still 0; equal rects mean no change,
        // so a later frame with the same sizes touches neither the engine nor the listener.
        if (next.rectOnSurface == null || (current != null
                && next.rectOnVisibleView.equals(current.rectOnVisibleView)
                && next.rectOnSurface.equals(current.rectOnSurface))) {
            return;
        }
        cutoutRect = next;
        Rect roi = next.rectOnSurface;
        // The frame rect, already clamped to the frame, becomes the engine's region of interest.
        scanPlugin.setRegionOfInterest(new ALRect(roi.left, roi.top, roi.right, roi.bottom));
        UIChangeListener l = listener;
        if (l != null) l.onCutoutChanged(Collections.singletonList(new Pair<>(this, next)));
        // Moves any feedback elements under the new cutout; posted because this method is also
        // reached from frame callbacks.
        mainHandler.post(this::placeFeedbackElements);
    }

    /**
     * Starts the plugin: the listener subscribes it to frames and shows its cutout; the engine
     * starts after the configured start delay.
     */
    @Override
    public void start() {
        // Only the first of repeated or concurrent start calls goes on.
        if (!started.compareAndSet(false, true)) return;
        UIChangeListener l = listener;
        if (l != null) {
            // Order: the plugin is subscribed to frames, its cutout is shown, then the listener
            // hears of the start delay.
            l.onScanViewPluginStart(this);
            l.onCutoutVisibility(this, true);
            l.delayScanTime(this);
        }
        double delay = scanViewPluginConfig.getPluginConfig().getStartScanDelay();
        if (delay > 0) {
            // postDelayed reads the delay as milliseconds and the long cast drops any fraction,
            // e.g. 1500.9 waits 1500 ms.
            mainHandler.postDelayed(delayedScanStart, (long) delay);
        } else {
            scanPlugin.start();
        }
        BarcodeOverlays overlays = barcodeOverlays;
        if (overlays != null) overlays.start();
        showFeedbackElements();
    }

    @Override
    public void stop() {
        // Removes a pending delayed start first, so the engine cannot start after this stop.
        mainHandler.removeCallbacks(delayedScanStart);
        boolean wasStarted = started.getAndSet(false);
        // The engine is stopped even when this plugin was not started; the listener, overlays and
        // views change only for a real started-to-stopped transition.
        scanPlugin.stop();
        if (!wasStarted) return;
        UIChangeListener l = listener;
        if (l != null) {
            l.onCutoutVisibility(this, false);
            l.onScanViewPluginStop(this);
        }
        BarcodeOverlays overlays = barcodeOverlays;
        if (overlays != null) overlays.stop();
        // Posted because feedback element views are touched on the main thread only.
        mainHandler.post(this::removeFeedbackElements);
    }

    @Override
    public void dispose() {
        // stop runs first so the listener still hears the stop before it is dropped below.
        stop();
        // shutdownNow interrupts a running decode; frames offered later are rejected and released
        // in the listener's catch.
        if (nativeBarcodeExecutor != null) nativeBarcodeExecutor.shutdownNow();
        scanPlugin.dispose();
        // With the listener gone, later engine callbacks and element taps do nothing.
        listener = null;
    }

    /** Computes the cutout when the camera's sizes are known, then feeds its frames to the engine. */
    public void subscribeToImageProvider(CameraView cameraView) {
        if (cameraView == null || imageListener != null) return;
        // If the sizes are not known yet, each frame retries the cutout until it can be computed.
        updateCutout(cameraView);
        imageListener = image -> {
            if (cutoutRect == null) updateCutout(cameraView);
            try {
                scanPlugin.processImage(image);
            } catch (AnylineException e) {
                // A failing frame is only logged; the next frame is processed as usual.
                LogUtil.e(TAG, e.reason());
            }
        };
        cameraView.getImageProvider().subscribe(imageListener);
    }

    @Override
    public void unsubscribeFromImageProvider(CameraView cameraView) {
        if (cameraView != null && imageListener != null) {
            cameraView.getImageProvider().unsubscribe(imageListener);
        }
        // Cleared in every case, so a later subscribe is accepted.
        imageListener = null;
    }

    /**
     * Decodes barcodes of the given formats (all when empty) inside the cutout with the native
     * detector instead of the engine, one frame at a time on a worker thread; frames arriving
     * while it is busy are dropped.
     */
    public void subscribeToNativeBarcodeProvider(CameraView cameraView, List<BarcodeFormat> formats) {
        if (cameraView == null || nativeBarcodeListener != null) return;
        updateCutout(cameraView);
        List<String> formatNames = new ArrayList<>();
        // Null formats give the same empty name list as an empty formats list.
        if (formats != null) {
            for (BarcodeFormat format : formats) formatNames.add(format.name());
        }
        if (nativeBarcodeExecutor == null) nativeBarcodeExecutor = Executors.newSingleThreadExecutor();
        // The listener captures this executor, not the field.
        ExecutorService executor = nativeBarcodeExecutor;
        nativeBarcodeListener = image -> {
            if (cutoutRect == null) updateCutout(cameraView);
            // Also drops frames during the start delay, because this checks the engine's started
            // state, not this plugin's.
            if (!scanPlugin.isStarted() || !nativeBarcodeBusy.compareAndSet(false, true)) {
                image.release();
                return;
            }
            try {
                // From here the worker owns the image: finally releases it and clears the busy
                // flag even when detection throws.
                executor.execute(() -> {
                    try {
                        detectBarcodes(image, formatNames);
                    } finally {
                        image.release();
                        nativeBarcodeBusy.set(false);
                    }
                });
            } catch (RejectedExecutionException e) {
                image.release();
                nativeBarcodeBusy.set(false);
            }
        };
        cameraView.getImageProvider().subscribe(nativeBarcodeListener);
    }

    @Override
    public void unsubscribeFromNativeBarcodeProvider(CameraView cameraView) {
        if (cameraView != null && nativeBarcodeListener != null) {
            cameraView.getImageProvider().unsubscribe(nativeBarcodeListener);
        }
        // Cleared in every case, so a later native subscribe is accepted.
        nativeBarcodeListener = null;
    }

    /**
     * Shows the listener's views over each barcode in sight (results posted to it on the main
     * thread) while the plugin runs; null removes the overlays.
     */
    public void setBarcodeOverlayListener(BarcodeOverlayListener overlayListener) {
        BarcodeOverlays overlays = barcodeOverlays;
        // The old overlays stop and are dropped so that new ones are built for the new listener.
        if (overlays != null) overlays.stop();
        barcodeOverlays = null;
        barcodeOverlayListener = overlayListener;
        setupBarcodeOverlays();
    }

    /** Builds the overlays once both the overlay listener and the UI listener are known. */
    private void setupBarcodeOverlays() {
        UIChangeListener l = listener;
        // Returns while either listener is missing or overlays already exist, so repeated calls
        // build them at most once.
        if (barcodeOverlayListener == null || l == null || barcodeOverlays != null) return;
        // Enabling first lets getOverlaysView return the view.
        l.enableOverlaysView(true);
        AnylineOverlayView overlaysView = l.getOverlaysView();
        // Overlays stay unbuilt while the view is null, and a later call tries again.
        if (overlaysView == null) return;
        BarcodeOverlays overlays = new BarcodeOverlays(
                new BarcodeOverlays.DrawMode.DrawView(overlaysView.getContext(), overlaysView, barcodeOverlayListener));
        // A plugin that is already running starts the new overlays right away.
        if (started.get()) overlays.start();
        barcodeOverlays = overlays;
    }

    private void updateCutout(CameraView cameraView) {
        calcCutOutAndImageCropBounds(cameraView.getContext(), cameraView.getFrameWidth(), cameraView.getFrameHeight(),
                cameraView.getWidth(), cameraView.getHeight(), cameraView.getScale());
    }

    private void onResult(ScanResult result) {
        // Reached from engine callbacks and from the native worker; the blink comes first, the
        // overlays get the result on the main thread, then resultReceived.
        UIChangeListener l = listener;
        if (l != null) l.onBlinkAnimation();
        BarcodeOverlays overlays = barcodeOverlays;
        if (overlays != null) mainHandler.post(() -> overlays.postResult(result));
        Event<ScanResult> event = resultReceived;
        if (event != null) event.eventReceived(result);
    }

    private void onVisualFeedback(JSONObject info) {
        UIChangeListener l = listener;
        JSONArray outline = info.optJSONArray("outline");
        // Feedback without an outline array is ignored; optInt turns any non-numeric entry into 0.
        if (l == null || outline == null) return;
        ArrayList<Integer> values = new ArrayList<>(outline.length());
        for (int i = 0; i < outline.length(); i++) values.add(outline.optInt(i));
        l.drawVisualFeedback(this, values);
    }

    /** Runs the native detector on one frame and delivers what it finds like an engine result. */
    private void detectBarcodes(AnylineImage image, List<String> formatNames) {
        CutoutRect cutout = cutoutRect;
        // The crop starts as the whole image and is cut to the cutout's frame rect, e.g. a
        // 1280x720 image and rect (100, 50, 1400, 600) give crop (100, 50, 1280, 600), ROI x 100,
        // y 50, width 1180, height 550; no overlap skips the frame.
        Rect crop = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (cutout != null && !crop.intersect(cutout.rectOnSurface)) return;
        // Without a cutout the ROI is null and the whole image is searched.
        ROI roi = cutout == null ? null : new ROI(crop.left, crop.top, crop.width(), crop.height());
        try {
            JSONArray barcodes = BarcodeDetector.detect(image.getBuffer(), image.getWidth(), image.getHeight(), roi, formatNames);
            // No barcodes means no result and no stop.
            if (barcodes.length() == 0) return;
            JSONObject json = new JSONObject()
                    .put("pluginID", id())
                    .put("barcodeResult", new JSONObject().put("barcodes", barcodes));
            // The result image is a copy of the cropped area, not the whole frame.
            ScanResult result = new ScanResult(cropImage(image, crop), json.toString());
            // Checked after decoding, because the plugin or engine may have stopped while the
            // worker ran; such results are dropped.
            if (!started.get() || !scanPlugin.isStarted()) return;
            Boolean cancelOnResult = scanViewPluginConfig.getPluginConfig().getCancelOnResult();
            // Stops before delivering, as the engine path does when cancelOnResult is set.
            if (cancelOnResult != null && cancelOnResult) stop();
            onResult(result);
        } catch (JSONException | AnylineException | RuntimeException e) {
            LogUtil.e(TAG, "native barcode detection: " + e.getMessage());
        }
    }

    /** Copies the crop's luminance out of the frame. */
    private static AnylineImage cropImage(AnylineImage image, Rect crop) {
        byte[] source = image.getBuffer();
        // Reads one byte per pixel with rows image width apart, e.g. crop (100, 50) to (1280, 600)
        // in a 1280-wide image copies 550 rows of 1180 bytes, the first starting at 50 * 1280 +
        // 100 = 64100.
        byte[] target = new byte[crop.width() * crop.height()];
        for (int row = 0; row < crop.height(); row++) {
            System.arraycopy(source, (crop.top + row) * image.getWidth() + crop.left, target, row * crop.width(), crop.width());
        }
        return new AnylineImage(target, crop.width(), crop.height());
    }

    /** Adds one tappable text per configured UI feedback element to the overlays view. */
    private void showFeedbackElements() {
        List<UIFeedbackElementConfig> elements = scanViewPluginConfig.getUiFeedbackElements();
        UIChangeListener l = listener;
        // No configured elements or no listener means no views.
        if (elements.isEmpty() || l == null) return;
        l.enableOverlaysView(true);
        AnylineOverlayView overlaysView = l.getOverlaysView();
        if (overlaysView == null) return;
        mainHandler.post(() -> {
            // Clears earlier views first so that repeated starts do not stack duplicates, and
            // gives up if the plugin stopped before this ran.
            removeFeedbackElements();
            if (!started.get()) return;
            for (UIFeedbackElementConfig element : elements) {
                TextView view = new TextView(overlaysView.getContext());
                view.setText(element.getText());
                view.setTextColor(Color.WHITE);
                view.setOnClickListener(v -> {
                    // The listener is read at tap time, so taps after dispose do nothing.
                    UIChangeListener current = listener;
                    if (current != null) {
                        current.onUIFeedbackElementClicked(new Pair<>(this,
                                new UIFeedbackOverlayViewElementEventContent(element.getId(), element.getText())));
                    }
                });
                overlaysView.addView(view);
                feedbackElementViews.add(view);
            }
            // Places the new views at once when a cutout is already known; a later cutout change
            // posts this again.
            placeFeedbackElements();
        });
    }

    /** Stacks the UI feedback elements just below the cutout (main thread). */
    private void placeFeedbackElements() {
        CutoutRect cutout = cutoutRect;
        if (cutout == null) return;
        float y = cutout.rectOnVisibleView.bottom;
        // Each view is measured without constraints and stacked downward from the cutout's bottom
        // at its left edge, e.g. bottom 600 and two views 40 high give y 600 and 640.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (TextView view : feedbackElementViews) {
            view.measure(unspecified, unspecified);
            view.setX(cutout.rectOnVisibleView.left);
            view.setY(y);
            y += view.getMeasuredHeight();
        }
    }

    private void removeFeedbackElements() {
        // Runs on the main thread; views that already lost their parent are skipped, and the list
        // is cleared in all cases.
        for (TextView view : feedbackElementViews) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        }
        feedbackElementViews.clear();
    }
}
