/*
 * Hosts a camera preview and stacks the scanning UI on top of it: a flash button, a watermark, a
 * white blink flash, an overlay layer, and either a web-based or a native visual feedback layer.
 * The constructor opens the camera. The init overloads turn a JSON configuration into a config
 * holder and a view plugin. That plugin is installed once the camera open has completed, and it
 * reports back through a UI change listener whose callbacks redraw cutouts, feedback and
 * brightness-driven flash state on the UI thread. Callers must install a plugin through init or
 * setScanViewPlugin before start and stop, which throw otherwise. Configuration changes reported
 * by the holder rebuild the plugin while carrying over the previous plugin's state.
 */
package io.anyline2.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.anyline.plugin.config.BarcodeFormat;
import io.anyline.plugin.config.CameraConfig;
import io.anyline.plugin.config.FlashConfig;
import io.anyline.plugin.config.ScanFeedbackConfig;
import io.anyline.plugin.config.ScanViewInitializationParameters;
import io.anyline2.AssetUtil;
import io.anyline2.Event;
import io.anyline2.camera.CameraSize;
import io.anyline2.camera.CameraView;
import io.anyline2.core.LicenseCheck;
import io.anyline2.core.ScanController;
import io.anyline2.core.TrainerUtil;
import io.anyline2.di.context.ContextProvider;
import io.anyline2.di.reporting.NetworkInterfaceProvider;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.model.ALPoint;
import io.anyline2.model.ALRect;
import io.anyline2.modules.LicenseExpirationHelper;
import io.anyline2.reporting.NetworkImplementation;
import io.anyline2.sdk.ScanViewConfigHolder;
import io.anyline2.sdk.extension.CameraConfigExtensionKt;
import io.anyline2.sdk.extension.CutoutConfigExtensionKt;
import io.anyline2.sdk.extension.ScanFeedbackConfigExtensionKt;
import io.anyline2.sdk.extension.ScanViewInitializationParametersExtensionKt;
import io.anyline2.sdk.extension.ViewPluginConfigExtensionKt;
import io.anyline2.util.LogUtil;
import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ViewPluginBase;
import io.anyline2.viewplugin.ViewPluginComposite;
import io.anyline2.viewplugin.ar.uiFeedback.UIFeedbackOverlayViewElementEventContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanView extends ViewGroup {

    /**
     * Current plugin tree. It is replaced by setScanViewPlugin or applyPlugin, and the previous
     * one is stopped and disposed first.
     */
    private ViewPluginBase viewPlugin;
    private CameraView cameraView;
    private FlashView flashView;
    /**
     * Only one of webView and feedbackView is created by setupFeedbackOnReady: the native feedback
     * view for the ANIMATED_RECT style, otherwise the web view.
     */
    private AnylineWebView webView;
    private AnylineOverlayView overlaysView;
    private AnylineFeedbackView feedbackView;
    /**
     * White full-size view added as the first child, so later children are drawn above it;
     * blinkPlaceholder makes it visible briefly.
     */
    private final View blinkView;

    /**
     * Makes the feedback animation loop: each time it ends, it is restarted 100 ms later with no
     * start delay.
     */
    final Animator.AnimatorListener restartAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            postDelayed(() -> {
                animator.setStartDelay(0);
                animator.start();
            }, 100);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Listener told about the on-screen cutout rectangles; it is notified only when at least one
     * plugin has a cutout.
     */
    public Event<List<Pair<ScanViewPlugin, Rect>>> onCutoutChanged = null;
    public Event<Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent>> onUIFeedbackOverlayViewClickedEvent = null;
    /**
     * Makes the license expiration dialog appear at most once per ScanView; start clears it the
     * first time the dialog is shown.
     */
    private boolean licensePopupPending = true;

    /**
     * Serialises starting the plugin in startPlugin.
     */
    protected final Object lock = new Object();

    /**
     * Set only by init(AssetContext, int); it is passed to every single ScanViewPlugin built in
     * applyConfig and stays null otherwise.
     */
    private AssetContext assetContext = null;
    private BrightnessHelper brightnessHelper;
    final Animator.AnimatorListener idleAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    private FeedbackDrawer feedbackDrawer;
    private FeedbackAnimator feedbackAnimator;
    private ValueAnimator blinkAnimator;

    /**
     * Set from the "nativeBarcodeScanningFormats" option in applyConfig and read when a barcode
     * plugin starts.
     */
    private boolean nativeBarcodeEnabled = false;
    private List<BarcodeFormat> nativeBarcodeFormats = null;

    private ScanViewConfigHolder scanViewConfigHolder;
    /**
     * Called by the config holder when its configuration changes. It captures the running plugin's
     * state before applyConfig replaces the plugin, and applyPlugin restores that state into the
     * new one.
     */
    private final ScanViewConfigHolder.ScanViewConfigHolderChangeListener configChangeListener = (newScanViewConfig, newInitialisationParameters) ->
    {
        if (scanViewConfigHolder != null) {
            ScanViewStateHolder currentState = ScanViewStateHolder.saveState(viewPlugin);
            applyConfig(newScanViewConfig, newInitialisationParameters, currentState);
        }
    };
    private final AttributeSet attributeSet;

    /**
     * Callbacks a plugin uses to drive this view. Most of them post their work to the view's
     * message queue so that view changes run on the UI thread. delayScanTime and the plugin start
     * and stop callbacks run on the caller's thread.
     */
    private final UIChangeListener uiChangeListener = new UIChangeListener() {
        @Override
        public void enableOverlaysView(boolean enable) {
            ScanView.this.setOverlaysEnabled(enable);
        }

        @Override
        public AnylineOverlayView getOverlaysView() {
            return overlaysView;
        }

        @Override
        public void delayScanTime(ScanViewPlugin plugin) {
            ScanView.this.delayScanPlugin(plugin);
        }

        @Override
        public void drawVisualFeedback(ScanViewPlugin plugin, ArrayList<Integer> outlineList) {
            ScanView.this.post(() -> ScanView.this.drawFeedback(plugin, outlineList));
        }

        @Override
        public void onCutoutChanged(List<Pair<ScanViewPlugin, CutoutRect>> cutoutList) {
            ScanView.this.post(() -> {
                ScanView.this.updateCutouts(cutoutList);
            });
        }

        @Override
        public void onBlinkAnimation() {
            ScanView.this.post(ScanView.this::blinkPlaceholder);
        }

        @Override
        public void onCutoutVisibility(ScanViewPlugin plugin, boolean isVisible) {
            ScanView.this.post(() -> ScanView.this.updateCutoutView(plugin, isVisible));
        }

        @Override
        public void onBrightnessUpdate(int brightness) {
            ScanView.this.post(() -> ScanView.this.updateBrightness(brightness));
        }

        @Override
        public void onScanViewPluginStart(ScanViewPlugin plugin) {
            // A barcode plugin reads from the native barcode provider only when the last applied
            // config listed native formats; every other case subscribes to camera frames.
            if (plugin.scanPlugin.getType() == ScanController.PluginType.BARCODE &&
                    nativeBarcodeEnabled) {
                plugin.subscribeToNativeBarcodeProvider(getCameraView(), nativeBarcodeFormats);
            } else {
                plugin.subscribeToImageProvider(getCameraView());
            }
        }

        @Override
        public void onScanViewPluginStop(ScanViewPlugin plugin) {
            // Unsubscribes from both sources, because which one was used depends on
            // nativeBarcodeEnabled at start time.
            plugin.unsubscribeFromImageProvider(getCameraView());
            plugin.unsubscribeFromNativeBarcodeProvider(getCameraView());
        }

        @Override
        public void onUIFeedbackElementClicked(Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent> clickedElement) {
            ScanView.this.post(() -> {
                ScanView.this.onUIFeedbackOverlayViewClicked(clickedElement);
            });
        }
    };

    private void updateBrightness(int brightness) {
        if (brightnessHelper != null) {
            brightnessHelper.updateBrightness(brightness);
        }
    }

    /**
     * Refreshes the watermark, then shows or hides this plugin's cutout. The web view handles both
     * cases by plugin id, while the native feedback view reacts only to hiding, by clearing all
     * its cutouts.
     */
    private void updateCutoutView(ScanViewPlugin plugin, boolean isVisible) {
        updateWatermark(plugin);
        if (webView != null) {
            webView.updateCutouts(plugin.id(), isVisible);
        } else if (feedbackView != null) {
            if (!isVisible) {
                feedbackView.clearCutouts();
            }
        }
    }

    private void delayScanPlugin(ScanViewPlugin plugin) {
        double startDelay = plugin.scanViewPluginConfig.getPluginConfig().getStartScanDelay();
        // A start delay of NaN or 0 means no delay; only the web view can show a delay.
        if (Double.isNaN(startDelay) || startDelay == 0) {
            return;
        }

        if (webView != null) {
            webView.setScanDelayTime(startDelay, plugin.id());
        }
    }

    private void onUIFeedbackOverlayViewClicked(Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent> clickedElement) {
        if (onUIFeedbackOverlayViewClickedEvent != null) {
            onUIFeedbackOverlayViewClickedEvent.eventReceived(clickedElement);
        }
    }

    /**
     * Handles an outline found by a plugin, given as a flat list of integers. With the
     * ANIMATED_RECT style, the animated drawer is removed once a result arrives. With RECT or
     * CONTOUR_RECT, the outline is converted to points and drawn by the web view. That path also
     * needs a cutout and an explicit scan feedback config.
     */
    private void drawFeedback(ScanViewPlugin plugin, ArrayList<Integer> outlineList) {

        ScanFeedbackConfig.Style visualFeedbackConfig = ScanFeedbackConfigExtensionKt.getScanFeedbackStyle(ViewPluginConfigExtensionKt.getScanFeedbackConfigOrDefault(plugin.scanViewPluginConfig));
        if (visualFeedbackConfig == ScanFeedbackConfig.Style.ANIMATED_RECT &&
                feedbackView != null) {

            if (feedbackView.getCutoutList().contains(feedbackDrawer)) {
                feedbackView.clearCutouts();
            }
        } else if ((visualFeedbackConfig == ScanFeedbackConfig.Style.RECT ||
                visualFeedbackConfig == ScanFeedbackConfig.Style.CONTOUR_RECT) &&
                plugin.getCutoutRect() != null &&
                plugin.scanViewPluginConfig.getScanFeedbackConfig() != null) {

            List<ALPoint> outline = ScanViewUtil.objectToOutline(outlineList);

            String scanViewPluginId = plugin.id();
            // Outlines that arrive after the plugin has stopped, or while no web view is set up,
            // are dropped.
            if (plugin.isStarted() && webView != null) {
                ArrayList<PointF> outlineResized = new ArrayList<>();
                for (ALPoint point : outline) {
                    outlineResized.add(new PointF(point.x, point.y));
                }

                // The web view maps frame coordinates to the screen using the camera scale width,
                // the global scale value and the cutout's crop offsets.
                webView.drawFeedback(outlineResized,
                        null,
                        getCameraView().getScaleWidth(),
                        ViewPluginConfigExtensionKt.getScaleValue(),
                        scanViewPluginId,
                        plugin.getCutoutRect().getCutoutCropOffsetOnViewX(),
                        plugin.getCutoutRect().getCutoutCropOffsetOnViewY(),
                        ScanFeedbackConfigExtensionKt.getScanFeedbackStyle(ViewPluginConfigExtensionKt.getScanFeedbackConfigOrDefault(plugin.scanViewPluginConfig)),
                        plugin.getCutoutRect().rectOnVisibleView);
            }

        }
    }

    /**
     * Recomputes a plugin's cutout and image crop bounds from the camera frame size, the view size
     * and the camera scale. It returns without changes while any of these sizes is 0, which
     * happens before the camera or the layout is ready. It then sets the preview crop gravity from
     * the cutout alignment; TOP_HALF and BOTTOM_HALF crop the preview from the center.
     */
    public void updateCutoutView(ScanViewPlugin plugin) {
        if (this.getCameraView().getFrameHeight() == 0) {
            return;
        }
        if (plugin == null) {
            return;
        }
        CameraView cv = this.getCameraView();
        int w = cv.getWidth();
        int h = cv.getHeight();

        if (w == 0 || h == 0) {
            return;
        }

        if (cv.getFrameWidth() == 0 || cv.getFrameHeight() == 0) {
            return;
        }

        plugin.calcCutOutAndImageCropBounds(this.getContext(),
                cv.getFrameWidth(), cv.getFrameHeight(), w, h, cv.getScale());

        if (plugin.getCutoutRect() != null) {
            // crop gravity of the preview: 0 = center, 1 = top, 2 = bottom
            switch (CutoutConfigExtensionKt.alignment(plugin.getCutoutRect().getCutoutConfig())) {
                case TOP:
                    cv.setPreviewCropGravity(1);
                    break;

                case TOP_HALF:
                case CENTER:
                case BOTTOM_HALF:
                    cv.setPreviewCropGravity(0);
                    break;

                case BOTTOM:
                    cv.setPreviewCropGravity(2);
                    break;
            }
        }
    }

    /**
     * Forwards auto-flash brightness thresholds. It needs brightnessHelper, which the constructor
     * creates except in edit mode.
     */
    protected void setLevelsForAutoFlash(int low, int high, int lowAL, int highAL) {
        brightnessHelper.setLevelsForAutoFlash(low, high, lowAL, highAL);
    }

    protected void setCountsForAutoFlash(int lowC, int highC, int lowALC,
                                         int highALC) {
        brightnessHelper.setCountsForAutoFlash(lowC, highC, lowALC, highALC);
    }

    /**
     * Completes when openCamera returns. applyConfig defers installing the plugin until then, and
     * start refreshes web cutouts only once it is done.
     */
    private ListenableFuture<?> cameraOpenFuture;

    protected void setupCameraController(Context context) {
        // Whenever the camera controller signals through this listener, the flash view, if any, is
        // given the controller so it can switch the torch.
        cameraView.cameraController.setCameraControllerListener(() -> {
            if (flashView != null) {
                flashView.setCameraController(cameraView.cameraController);
            }
        });
    }

    protected void setupBrightnessHelper() {
        // Maps brightness feedback to the flash: too bright turns it off and too dark turns it on,
        // both only in auto mode. Other feedback values, or the lack of a flash view, change
        // nothing.
        brightnessHelper = new BrightnessHelper(brightnessFeedback -> {
            if (flashView == null) return;
            switch (brightnessFeedback) {
                case TOO_BRIGHT:
                    flashView.setFlashOnIfAuto(false);
                    break;
                case TOO_DARK:
                    flashView.setFlashOnIfAuto(true);
                    break;
            }
        });
    }

    /**
     * Returns the first WaterMarkView child of this view, or null if there is none.
     */
    private WaterMarkView getWaterMarkView() {
        ViewGroup viewGroup = getContainerView();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof WaterMarkView) {
                return (WaterMarkView) viewGroup.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Creates the overlay view lazily on the first enable and keeps it when disabled. In the
     * posted step, any existing overlay child is removed before re-adding, so enabling twice never
     * adds it twice. The camera frame size is copied in so overlays can map frame coordinates.
     */
    private void setOverlaysEnabled(boolean enable) {
        if (overlaysView == null && enable) {
            overlaysView = new AnylineOverlayView(getContext());
        }

        post(() -> {
            ViewGroup containerView = getContainerView();
            for (int i = 0; i < containerView.getChildCount(); i++) {
                if (containerView.getChildAt(i) instanceof AnylineOverlayView) {
                    containerView.removeView(containerView.getChildAt(i));
                    break;
                }
            }

            if (enable) {
                containerView.addView(overlaysView);
                containerView.bringChildToFront(overlaysView);

                CameraView cv = getCameraView();
                if (cv != null) {
                    overlaysView.setFrameWidth(cv.getFrameWidth());
                    overlaysView.setFrameHeight(cv.getFrameHeight());
                }
            }
        });
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Scaling by 100/100 keeps the full size, so both offsets are 0. For a 1080x1920 view the
        // rect is (0, 0, 1080, 1920).
        int scaledWidth = width * 100 / 100;
        int scaledHeight = height * 100 / 100;

        int offsetX = (width - scaledWidth) / 2;
        int offsetY = (height - scaledHeight) / 2;

        Rect rect = new Rect(offsetX, offsetY, (width - offsetX), (height - offsetY));
        blinkView.layout(rect.left, rect.top, rect.right, rect.bottom);

        if (cameraView != null) {
            cameraView.layout(rect.left, rect.top, rect.right, rect.bottom);

            if (overlaysView != null) {
                // The overlay receives the camera's own layout bounds, which CameraView keeps in
                // its layout fields, as opposed to this view's bounds.
                overlaysView.setCameraViewRect(new ALRect(cameraView.layoutLeft, cameraView.layoutTop, cameraView.layoutRight, cameraView.layoutBottom));
            }
        }

        if (overlaysView != null) {
            overlaysView.setMarginLeft(rect.left);
            overlaysView.setMarginTop(rect.top);
            // The overlay and flash views always span the whole view at (0, 0); the blink, camera
            // and watermark views use the computed rect.
            overlaysView.layout(0, 0, width, height);
        }

        if (flashView != null) {
            flashView.layout(0, 0, width, height);
        }

        WaterMarkView watermarkView = getWaterMarkView();
        if (watermarkView != null) {
            watermarkView.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the plugin when the view leaves the window: it unsubscribes from both frame
        // sources, stops and disposes.
        if (viewPlugin != null) {
            viewPlugin.unsubscribeFromImageProvider(getCameraView());
            viewPlugin.unsubscribeFromNativeBarcodeProvider(getCameraView());
            viewPlugin.stop();
            viewPlugin.dispose();
        }
        super.onDetachedFromWindow();
    }

    private void initWebView(Context context) {
        // An existing web view is reused; only the cutouts of all child plugins are pushed to it
        // again.
        if (webView != null) {
            ArrayList<Pair<ScanViewPlugin, CutoutRect>> cutoutList = new ArrayList<>();
            for (ScanViewPlugin scanViewPlugin : viewPlugin.children()) {
                cutoutList.add(new Pair<>(scanViewPlugin, scanViewPlugin.getCutoutRect()));
            }
            updateCutouts(cutoutList);
            return;
        }
        // The callback given to the web view refreshes the cutouts of the currently active
        // plugins.
        webView = new AnylineWebView(context, () -> {
            ArrayList<Pair<ScanViewPlugin, CutoutRect>> cutoutList = new ArrayList<>();
            for (ScanViewPlugin scanViewPlugin : viewPlugin.getActiveScanViewPlugin()) {
                cutoutList.add(new Pair<>(scanViewPlugin, scanViewPlugin.getCutoutRect()));
            }
            updateCutouts(cutoutList);
        });
        // A transparent background keeps the camera preview visible beneath the web content.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Posted so the camera view's size is read on a later UI-thread turn. The web view is
        // added as a child of the camera view and sized to it.
        post(() -> {
            ViewGroup parent = getCameraView();
            int w = parent.getWidth();
            int h = parent.getHeight();

            if (webView != null) {
                webView.layout(0, 0, w, h);
                webView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
                parent.addView(webView);
            }

        });
    }

    private void initFeedbackView() {
        // When reused, the feedback view gets its existing drawer back and the cutouts of all
        // child plugins are refreshed.
        if (feedbackView != null) {
            feedbackView.clearCutouts();
            feedbackView.addCutout(feedbackDrawer);
            ArrayList<Pair<ScanViewPlugin, CutoutRect>> cutoutList = new ArrayList<>();
            for (ScanViewPlugin scanViewPlugin : viewPlugin.children()) {
                cutoutList.add(new Pair<>(scanViewPlugin, scanViewPlugin.getCutoutRect()));
            }
            updateCutouts(cutoutList);
        } else {
            feedbackView = new AnylineFeedbackView(getContext(), attributeSet);
        }

        // The drawer uses the cutout config of the first active plugin, with the default config
        // when none is set.
        feedbackDrawer = new FeedbackDrawer(feedbackView, feedbackAnimator, ViewPluginConfigExtensionKt.getCutoutConfigOrDefault(viewPlugin.getFirstActiveScanViewPlugin().scanViewPluginConfig));
        feedbackAnimator = new FeedbackAnimator(feedbackView);
        // The restart listener keeps the feedback animation looping, with a 100 ms pause between
        // runs.
        feedbackAnimator.getAnimator().addListener(restartAnimatorListener);

        blinkAnimator = createBlinkAnimator(feedbackView);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.addListener(idleAnimatorListener);


        // Layout is posted so it runs after the current UI-thread work, when this view has bounds.
        post(this::layoutFeedbackView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured with this view's own specs, matching onLayout, which gives them
        // full size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (cameraView != null) {
            cameraView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (flashView != null) {
            flashView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (overlaysView != null) {
            overlaysView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        WaterMarkView watermarkView = getWaterMarkView();
        if (watermarkView != null) {
            watermarkView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Runs only when the license requires a watermark and the plugin has a cutout on the surface.
     * Each call removes any old watermark and adds a new one.
     */
    private void updateWatermark(ScanViewPlugin plugin) {
        if (LicenseCheck.getInstance().showWatermark()) {
            CutoutRect cutoutRect = plugin.getCutoutRect();
            if (cutoutRect == null || cutoutRect.rectOnSurface == null) return;

            ViewGroup containerView = getContainerView();
            boolean singleCutout = viewPlugin.children().size() == 1;

            WaterMarkView watermarkView = getWaterMarkView();
            if (watermarkView != null) {
                containerView.removeView(watermarkView);
            }

            watermarkView = new WaterMarkView(getContext());
            containerView.addView(watermarkView);


            // With one cutout the watermark follows it. The visible rect is shrunk horizontally
            // and grown vertically by the stroke width. For example, a 100..900 by 500..800 rect
            // with stroke 2 becomes 102..898 by 498..802. With several cutouts it sits in the
            // flash config's corner, bottom right by default.
            if (singleCutout) {
                RectF rectOnSurface = new RectF(cutoutRect.rectOnVisibleView);
                int strokeWidth = CutoutConfigExtensionKt.strokeWidth(ViewPluginConfigExtensionKt.getCutoutConfigOrDefault(plugin.scanViewPluginConfig));
                rectOnSurface.inset(strokeWidth, -strokeWidth);
                watermarkView.alignToRect(rectOnSurface);
            } else {
                FlashConfig.Alignment alignment = FlashConfig.Alignment.BOTTOM_RIGHT;
                if (scanViewConfigHolder.scanViewConfig().getFlashConfig() != null) {
                    alignment = scanViewConfigHolder.scanViewConfig().getFlashConfig().getAlignment();
                }
                watermarkView.setAlignment(alignment);
            }
        }
    }

    // briefly shows the blink view
    private void blinkPlaceholder() {
        blinkView.setVisibility(View.VISIBLE);
        //hide the view again after 30 milliseconds
        blinkView.postDelayed(() -> blinkView.setVisibility(View.INVISIBLE), 30);
    }

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * All shorter constructors end here. Only the blink view is created in the layout editor's
     * edit mode; the camera view, camera controller hookup and brightness helper are skipped
     * there.
     */
    public ScanView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Registers this context globally for code that fetches it through ContextProvider.
        ContextProvider.setInstance(context);
        ListeningExecutorService executorService =
                MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        this.attributeSet = attrs;

        blinkView = new View(getContext());
        blinkView.setVisibility(View.INVISIBLE);
        blinkView.setBackgroundColor(Color.WHITE);
        getContainerView().addView(blinkView);

        if(isInEditMode()){
            return;
        }

        cameraView = new CameraView(context, attrs, defStyle);
        getContainerView().addView(cameraView);
        setupCameraController(context);
        setupBrightnessHelper();

        // Opens the camera on a pool thread, and the constructor then blocks until that finishes.
        // A failure inside openCamera becomes a RuntimeException. On interruption the interrupt
        // flag is restored before rethrowing.
        cameraOpenFuture = executorService.submit(this::openCamera);

        try {
            cameraOpenFuture.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Every child view is added to this view itself.
     */
    public ViewGroup getContainerView() {
        return this;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public FlashView getFlashView() {
        return flashView;
    }

    public ScanViewConfigHolder getScanViewConfigHolder() {
        return scanViewConfigHolder;
    }

    /**
     * Stores the holder and copies its camera preferences into the camera view's preferred camera
     * config, replacing earlier values. It then adds, updates or removes the flash view to match
     * the flash mode.
     */
    public void setScanViewConfig(@NonNull final ScanViewConfigHolder scanViewConfig) {
        scanViewConfigHolder = scanViewConfig;

        CameraConfig newConfig = scanViewConfig.getCameraConfigOrDefault();
        io.anyline2.camera.CameraConfig c = getCameraView().getPreferredCameraConfig();
        c.setPreviewSize(new CameraSize(CameraConfigExtensionKt.preferredPreviewWidth(newConfig), CameraConfigExtensionKt.preferredPreviewHeight(newConfig)));
        c.setHighResolutionPictureSize(new CameraSize(CameraConfigExtensionKt.preferredPictureWidth(newConfig), CameraConfigExtensionKt.preferredPictureHeight(newConfig)));
        c.setZoomGestureEnabled(CameraConfigExtensionKt.isZoomGestureEnabled(newConfig));
        c.setZoomRatio(CameraConfigExtensionKt.zoomRatio(newConfig));
        c.setMaxZoomRatio(CameraConfigExtensionKt.maxZoomRatio(newConfig));
        c.setFocalLength(CameraConfigExtensionKt.focalLength(newConfig));
        c.setMaxFocalLength(CameraConfigExtensionKt.maxFocalLength(newConfig));
        c.setLensFacing(CameraConfigExtensionKt.defaultLensFacing(newConfig));
        c.setFallbackLensFacings(CameraConfigExtensionKt.fallbackLensFacings(newConfig));
        getCameraView().setPreferredCameraConfig(c);

        FlashConfig flashConfig = scanViewConfigHolder.getFlashConfigOrDefault();
        if (flashConfig.getMode() != FlashConfig.Mode.NONE) {
            // The flash view is created only once; later configs only switch its auto mode. It is
            // brought to the front and raised in Z so it sits above the other children.
            if (flashView == null) {
                flashView = new FlashView(this.getContext(), flashConfig);
                flashView.setVisibility(View.VISIBLE);
                getContainerView().addView(flashView);
                getContainerView().bringChildToFront(flashView);
                flashView.setTranslationZ(3.0f);
                flashView.setCameraController(getCameraView().cameraController);
            }
            flashView.setAutoModeEnabled(flashConfig.getMode() == FlashConfig.Mode.AUTO);
        } else if (flashView != null) {
            getContainerView().removeView(flashView);
            flashView = null;
        }
    }

    public ViewPluginBase getScanViewPlugin() {
        return viewPlugin;
    }

    /**
     * Installs a plugin directly, without restoring state. The previous plugin is unsubscribed,
     * stopped and disposed first. The feedback layer is built only the first time, when neither
     * the web nor the feedback view exists; later plugins reuse it.
     */
    public void setScanViewPlugin(ViewPluginBase plugin) {
        if (viewPlugin != null) {
            viewPlugin.unsubscribeFromImageProvider(getCameraView());
            viewPlugin.unsubscribeFromNativeBarcodeProvider(getCameraView());
            viewPlugin.stop();
            viewPlugin.dispose();
        }

        this.viewPlugin = plugin;
        plugin.setUIChangeListener(uiChangeListener);
        ScanViewPlugin scanViewPlugin = plugin.getFirstActiveScanViewPlugin();
        if (scanViewPlugin != null && scanViewPlugin.scanViewPluginConfig != null) {
            if (webView == null &&
                    feedbackView == null) {
                setupFeedbackOnReady();
            }
        }
    }

    /**
     * Builds the feedback layer on a later UI-thread turn. Nothing happens if the camera
     * controller is still null at that point.
     */
    private void setupFeedbackOnReady() {
        // wait for the camera view to be setup
        post(() -> {
            if (getCameraView().cameraController != null) {
                //make sure all plugins have calculated their cutout before adding the feedback view
                for (ScanViewPlugin scanViewPlugin : viewPlugin.children()) {
                    if (scanViewPlugin.getCutoutRect() == null) {
                        updateCutoutView(scanViewPlugin);
                    }
                }
                // The first active plugin's feedback style decides the layer: ANIMATED_RECT gets
                // the native feedback view and every other style gets the web view.
                if (ScanFeedbackConfigExtensionKt.getScanFeedbackStyle(ViewPluginConfigExtensionKt.getScanFeedbackConfigOrDefault(viewPlugin.getFirstActiveScanViewPlugin().scanViewPluginConfig)) ==
                        ScanFeedbackConfig.Style.ANIMATED_RECT) {
                    initFeedbackView();
                } else {
                    initWebView(getContext());
                }
            }
        });
    }

    /**
     * Needs brightnessHelper, which is absent in edit mode.
     */
    public BrightnessHelper.BrightnessFeedback getBrightnessFeedBack() {
        return brightnessHelper.getBrightnessFeedback();
    }

    /**
     * Restarts the visual feedback, or re-sends the cutouts to the web view once the camera has
     * opened, then starts the plugin. It throws if no plugin is installed.
     */
    public void start() {
        if (feedbackView != null) {
            restartFeedback();
        } else if (webView != null) {
            if (viewPlugin != null && cameraOpenFuture != null && cameraOpenFuture.isDone()) {
                ArrayList<Pair<ScanViewPlugin, CutoutRect>> cutoutList = new ArrayList<>();
                for (ScanViewPlugin scanViewPlugin : viewPlugin.children()) {
                    cutoutList.add(new Pair<>(scanViewPlugin, scanViewPlugin.getCutoutRect()));
                }
                updateCutouts(cutoutList);
            }
        }


        if (viewPlugin != null) {
            // When the license asks for a popup, the first call starts the plugin only from the
            // dialog's button callback. Later calls start it right away.
            if (LicenseCheck.getInstance().showPopup() && licensePopupPending) {
                licensePopupPending = false;
                LicenseExpirationHelper.showExpirationDialog(getContext(), (dialog, which) -> startPlugin());
            } else {
                startPlugin();
            }
        } else {
            throw new RuntimeException("Plugin was not initialized");
        }
    }

    /**
     * Stops the plugin and brightness monitoring, keeping the plugin installed for a later start.
     * It throws if no plugin is installed.
     */
    public void stop() {
        if (viewPlugin != null) {
            viewPlugin.stop();
            if (brightnessHelper != null) {
                brightnessHelper.stopMonitoring();
            }
        } else {
            throw new RuntimeException("Plugin was not initialized");
        }
    }

    /**
     * Loads the project configuration of the given asset context and initializes the scan view
     * with its view configuration.
     *
     * @param assetContext       the asset context of the project
     * @param timeoutDurationSec timeout duration in seconds, 5 if not positive
     */
    public void init(AssetContext assetContext, int timeoutDurationSec) throws InterruptedException, TimeoutException, ExecutionException {
        this.assetContext = assetContext;

        // A non-positive timeout falls back to 5 seconds. For example, 0 or -3 become 5, while 10
        // stays 10.
        int verifiedTimeoutDuration = timeoutDurationSec <= 0 ? 5 : timeoutDurationSec;
        // Runs on a separate single thread. A malformed or missing project config or view config is
        // logged and rethrown, so it reaches the caller as an ExecutionException.
        Runnable runnable = () -> {
            NetworkImplementation networkImplementation = NetworkInterfaceProvider.INSTANCE.provideNetworkInterface();
            // The asset context is serialised to JSON, parsed back into a trainer context and used
            // to fetch the project config through the network interface.
            String projectConfig = TrainerUtil.getProjectConfig(TrainerUtil.parseContext(assetContext.toJSONObject().toString()), networkImplementation);
            try {
                JSONObject projectConfigJson = new JSONObject(projectConfig);

                // The view config is stored as a JSON string inside the project config and is
                // parsed a second time here.
                String viewConfig = projectConfigJson.optString("viewConfig");
                JSONObject config = new JSONObject(viewConfig);
                init(config);
            } catch (JSONException e) {
                LogUtil.printStackTrace(e);
                throw new RuntimeException(e);
            }

        };

        // A new single-thread executor is used for each call and shut down in finally. On timeout
        // the task is cancelled with interruption and the TimeoutException reaches the caller.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<?> future = executorService.submit(runnable);

        try {
            future.get(verifiedTimeoutDuration, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Uses the default initialization parameters.
     */
    public void init(@NonNull String pathToJsonFile) {
        init(pathToJsonFile, ScanViewInitializationParametersExtensionKt.provideDefaultScanViewInitializationParameters());
    }

    /**
     * Initializes the scan view with a JSON configuration file from the assets.
     *
     * @param filePathJson                     The file path of the configuration
     * @param scanViewInitializationParameters The initialization parameters
     */
    public void init(@NonNull String filePathJson, @NonNull final ScanViewInitializationParameters scanViewInitializationParameters) {
        // A RuntimeException is logged and rethrown unchanged. An IOException from reading the
        // asset is wrapped, and any other exception is logged and wrapped.
        try {
            JSONObject json = AssetUtil.getAnylineAssetsJson(getContext(), filePathJson);
            init(json, scanViewInitializationParameters);
        } catch (RuntimeException e){
            LogUtil.e(ScanView.class.getName(), "Invalid JSON File: " + e.getMessage());
            throw e;
        } catch (IOException e){
            throw new RuntimeException(e);
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the scan view with the given configuration and the default initialization parameters.
     *
     * @param jsonObject The scan view configuration
     */
    public void init(@NonNull final JSONObject jsonObject) {
        init(jsonObject, ScanViewInitializationParametersExtensionKt.provideDefaultScanViewInitializationParameters());
    }

    /**
     * A first initialization has no earlier plugin state to restore, so null is passed.
     */
    public void init(@NonNull JSONObject jsonObject, @NonNull final ScanViewInitializationParameters scanViewInitializationParameters) {
        applyConfig(jsonObject, scanViewInitializationParameters, null);
    }

    @Deprecated
    public void setScanConfig(String filePathJson) {
        // Failures from init are wrapped in one more RuntimeException.
        try {
            init(filePathJson);
        } catch (RuntimeException runtimeException){
            throw new RuntimeException(runtimeException);
        }
    }

    @Deprecated
    public void setScanConfig(JSONObject jsonObject) {
        // Unlike the String overload, failures are only logged here and the caller gets no
        // exception.
        try {
            init(jsonObject);
        } catch (Exception e){
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Turns JSON into a config holder, applies the camera and flash settings immediately, and
     * builds a composite plugin when a composite config is present, otherwise a single plugin. The
     * plugin itself is installed only after the camera open completes. The holder receives
     * configChangeListener, so later config changes come back here with saved state.
     */
    private void applyConfig(@NonNull JSONObject jsonObject, @NonNull final ScanViewInitializationParameters scanViewInitializationParameters, ScanViewStateHolder stateHolder) {
        try {
            ScanViewConfigHolder newScanViewConfigHolder = ScanViewConfigHolder.fromJsonObject(jsonObject, scanViewInitializationParameters, configChangeListener);
            setScanViewConfig(newScanViewConfigHolder);


            ViewPluginBase base;
            if (newScanViewConfigHolder.scanViewConfig().getViewPluginCompositeConfig() != null) {
                base = new ViewPluginComposite(newScanViewConfigHolder);
            } else {
                base = new ScanViewPlugin(newScanViewConfigHolder, assetContext);
            }

            // The optional "options.nativeBarcodeScanningFormats" array switches barcode plugins
            // to the native barcode provider. Each entry must be a BarcodeFormat constant name.
            // Otherwise valueOf throws and applyConfig ends with a RuntimeException after the new
            // config holder has already been applied. A config without the array switches back
            // to the camera frames.
            JSONObject options = jsonObject.optJSONObject("options");
            if (options == null || options.optJSONArray("nativeBarcodeScanningFormats") == null) {
                nativeBarcodeEnabled = false;
                nativeBarcodeFormats = null;
            }
            if (options != null) {
                JSONArray barcodeFormatsJson = options.optJSONArray("nativeBarcodeScanningFormats");
                if (barcodeFormatsJson != null) {
                    List<BarcodeFormat> barcodeFormatList = new ArrayList<>();
                    for (int i = 0; i < barcodeFormatsJson.length(); i++) {
                        barcodeFormatList.add(BarcodeFormat.valueOf(barcodeFormatsJson.getString(i)));
                    }

                    nativeBarcodeEnabled = true;
                    nativeBarcodeFormats = barcodeFormatList;
                }
            }

            // whenAllComplete runs applyPlugin whether the camera open succeeded or failed. With
            // the direct executor it runs on the completing thread, or right away on this thread
            // if the open is already done.
            Futures.whenAllComplete(cameraOpenFuture)
                    .run(() -> applyPlugin(base, stateHolder), MoreExecutors.directExecutor());
        } catch (RuntimeException e){
            // Parsing failures in the holder or the barcode formats are logged and wrapped.
            LogUtil.e(ScanView.class.getName(), "Invalid JSON File: " + e.getMessage());
            throw new RuntimeException(e);
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the current plugin, which is unsubscribed, stopped and disposed, and wires the new
     * one to the UI listener. The feedback layer is built only if none exists yet. State saved
     * from the previous plugin is then restored into the new one.
     */
    private void applyPlugin(ViewPluginBase plugin, ScanViewStateHolder stateHolder) {
        if (this.viewPlugin != null) {
            this.viewPlugin.unsubscribeFromImageProvider(getCameraView());
            this.viewPlugin.unsubscribeFromNativeBarcodeProvider(getCameraView());
            this.viewPlugin.stop();
            this.viewPlugin.dispose();
        }

        this.viewPlugin = plugin;
        plugin.setUIChangeListener(uiChangeListener);
        ScanViewPlugin scanViewPlugin = plugin.getFirstActiveScanViewPlugin();
        if (scanViewPlugin != null && scanViewPlugin.scanViewPluginConfig != null) {
            if (this.webView == null && this.feedbackView == null) {
                setupFeedbackOnReady();
            }
        }

        if (stateHolder != null) {
            stateHolder.restoreState(this, plugin);
        }
    }

    /**
     * Recomputes each plugin's cutout and watermark, then re-inits the web view with the whole
     * plugin tree. It reports the visible rects carried in the pairs, skipping null cutouts, and
     * notifies onCutoutChanged only when at least one rect is collected.
     */
    private void updateCutouts(List<Pair<ScanViewPlugin, CutoutRect>> cutoutList) {
        ArrayList<Pair<ScanViewPlugin, Rect>> cutouts = new ArrayList<>();
        for (Pair<ScanViewPlugin, CutoutRect> cutout : cutoutList) {
            //Update cutout and watermark
            updateCutoutView(cutout.first);
            updateWatermark(cutout.first);

            if (cutout.second != null) {
                cutouts.add(new Pair<>(cutout.first, cutout.second.rectOnVisibleView));
            }
        }

        if (webView != null) {
            webView.initConfig(viewPlugin);
        }

        if (cutouts.isEmpty() || onCutoutChanged == null) {
            return;
        }

        onCutoutChanged.eventReceived(cutouts);
    }

    /**
     * Brightness monitoring starts before the plugin, so auto flash can react from the first
     * frames. A RuntimeException from the plugin's start is wrapped.
     */
    private void startPlugin() {
        if (brightnessHelper != null) {
            brightnessHelper.startMonitoring(getContext());
        }
        synchronized (lock) {
            if (viewPlugin != null) {
                try {
                    viewPlugin.start();
                } catch (RuntimeException e){
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Runs on a pool thread from the constructor; its result completes cameraOpenFuture.
     */
    private boolean openCamera() {
        return getCameraView().openCameraInBackground();
    }

    /**
     * Sizes the native feedback view to the full container, using the same 100/100 scaling as
     * onLayout. It passes the camera frame size and scale so the drawer can map frame coordinates,
     * and restarts the feedback animation.
     */
    private void layoutFeedbackView() {
        ViewGroup containerView = getContainerView();
        int l = containerView.getLeft();
        int t = containerView.getTop();
        int r = containerView.getRight();
        int b = containerView.getBottom();

        int width = r - l;
        int height = b - t;

        int scaledWidth = width * 100 / 100;
        int scaledHeight = height * 100 / 100;

        int offsetX = (width - scaledWidth) / 2;
        int offsetY = (height - scaledHeight) / 2;

        Rect rect = new Rect(offsetX, offsetY, (width - offsetX), (height - offsetY));

        if (feedbackView != null) {
            feedbackView.layout(rect.left, rect.top, rect.right, rect.bottom);
            feedbackView.setLayoutParams(new ViewGroup.LayoutParams(rect.right - rect.left, rect.bottom - rect.top));

            feedbackView.clearCutouts();
            CameraView cv = getCameraView();
            if (cv != null) {
                feedbackView.frameWidth = cv.getFrameWidth();
                feedbackView.frameHeight = cv.getFrameHeight();
                feedbackView.scale = cv.getScale();
            }
            feedbackView.addCutout(feedbackDrawer);
            restartFeedback();

            ArrayList<Pair<ScanViewPlugin, CutoutRect>> cutoutList = new ArrayList<>();
            for (ScanViewPlugin scanViewPlugin : viewPlugin.getActiveScanViewPlugin()) {
                cutoutList.add(new Pair<>(scanViewPlugin, scanViewPlugin.getCutoutRect()));
            }
            // Active plugins' cutouts are refreshed after the drawer is installed.
            updateCutouts(cutoutList);


            // The feedback view is added only if no AnylineFeedbackView child exists. The
            // watermark is then brought to the front so it stays above the feedback.
            boolean found = false;
            for (int i = 0; i < getContainerView().getChildCount(); i++) {
                if (getContainerView().getChildAt(i) instanceof AnylineFeedbackView) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                getContainerView().addView(feedbackView);

                WaterMarkView waterMarkView = getWaterMarkView();
                if (waterMarkView != null) {
                    waterMarkView.bringToFront();
                }
            }
        }
    }

    /**
     * Stops a running animation, restarts it, and replaces all drawers with a fresh one built from
     * the first active plugin's cutout config. It needs feedbackAnimator to be set whenever
     * feedbackView is.
     */
    private void restartFeedback() {
        if (feedbackView != null) {
            if (feedbackAnimator.getAnimator().isRunning()) {
                feedbackAnimator.stopAnimation();
            }
            feedbackView.clearCutouts();
            feedbackAnimator.startAnimation();
            feedbackView.addCutout(new FeedbackDrawer(feedbackView, feedbackAnimator, ViewPluginConfigExtensionKt.getCutoutConfigOrDefault(viewPlugin.getFirstActiveScanViewPlugin().scanViewPluginConfig)));
        }
    }

    /**
     * Animates from 0 to 2 over 2500 ms and invalidates the view on every frame below 2, so the
     * last frame at exactly 2 does not trigger a redraw. Being static, it keeps no reference to
     * the ScanView.
     */
    private static ValueAnimator createBlinkAnimator(final AnylineFeedbackView view) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 2f);
        valueAnimator.setDuration(2500L);
        valueAnimator.addUpdateListener(
                animation -> {
                    Float alpha = (Float) animation.getAnimatedValue();
                    if (Float.compare(alpha, 2f) < 0) {
                        view.invalidate();
                    }
                });
        return valueAnimator;
    }

    /**
     * Reflects the native barcode option of the last applied config.
     */
    public boolean isNativeBarcodeDetectionEnabled() {
        return nativeBarcodeEnabled;
    }

    /**
     * True once a plugin has been installed. It stays true after stop and after the view is
     * detached.
     */
    public boolean isInitialized() {
        return viewPlugin != null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
