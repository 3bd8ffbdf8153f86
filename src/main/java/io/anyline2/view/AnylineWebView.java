package io.anyline2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.anyline.plugin.config.CutoutConfig;
import io.anyline.plugin.config.ScanFeedbackConfig;
import io.anyline.plugin.config.ViewPluginCompositeConfig;
import io.anyline2.model.ALPoint;
import io.anyline2.model.ALRect;
import io.anyline2.sdk.extension.ViewPluginConfigExtensionKt;
import io.anyline2.util.JSUtil;
import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ViewPluginBase;
import io.anyline2.viewplugin.ViewPluginComposite;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView that hosts the feedback page; cutouts and feedback shapes are drawn by publishing
 * JavaScript into it.
 */
public class AnylineWebView extends WebView {

    /**
     * These buffers are reused and cleared on every transform, so results must be copied out
     * before the next call.
     */
    private final ArrayList<ShapePoint> pointBuffer;
    private final ArrayList<ShapePoint> animatableShape;
    /**
     * The last shape sent to the page, kept by reference; the next shape is compared against it.
     */
    private List<PointF> lastShape;
    /**
     * Becomes true only after the UI page finishes loading; until then loadJavascript drops every
     * script.
     */
    private boolean pageLoaded;

    public AnylineWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AnylineWebView(Context context, final AnylineWebViewListener anylineWebViewListener) {
        super(context);
        pageLoaded = false;

        pointBuffer = new ArrayList<>();
        animatableShape = new ArrayList<>();
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the UI page's own URL marks the view as ready.
                if (url.equals("file:///android_asset/anyline/ui/index.html")) {
                    pageLoaded = true;
                    if (anylineWebViewListener != null) {
                        anylineWebViewListener.onReady();
                    }
                }
            }
        });

        // Load the UI page
        loadUrl("file:///android_asset/anyline/ui/index.html");

    }

    /**
     * Set up the web view ready to perform the scanning
     *
     * @param config the view plugin to set up
     */
    public void initConfig(ViewPluginBase config) {
        // Evaluate whether we are dealing with a compositePlugin or regular plugin

        if (config instanceof ViewPluginComposite) {
            // Get a reference of the composite
            ViewPluginComposite composite = (ViewPluginComposite) config;
            List<ScanViewPlugin> children = composite.children();

            List<Rect> crops = new ArrayList<>();
            List<CutoutConfig> cutoutConfigs = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            // ids, cutoutConfigs and crops are filled in child order, so index i refers to the
            // same child in every list. setupMask is published once per child.
            for (int i = 0; i<children.size(); i++){
                ids.add(children.get(i).id());
                cutoutConfigs.add(children.get(i).getCutoutRect().cutoutConfig);
                crops.add(children.get(i).getCutoutRect().rectOnVisibleView);
                this.loadJavascript(JSUtil.setupMask(children.get(i).getCutoutRect().cutoutConfig).toString());

            }

            List<ScanFeedbackConfig> visualFeedbackConfigs = new ArrayList<>();
            for(ScanViewPlugin child : children){
                visualFeedbackConfigs.add(ViewPluginConfigExtensionKt.getScanFeedbackConfigOrDefault(child.scanViewPluginConfig));
            }

            // Processing modes other than these three publish no cutouts.
            if (composite.getProcessingMode() == ViewPluginCompositeConfig.ProcessingMode.PARALLEL
                    || composite.getProcessingMode() == ViewPluginCompositeConfig.ProcessingMode.PARALLEL_FIRST_SCAN) {
                this.loadJavascript(JSUtil.setupParallelConfig(getContext(), ids, cutoutConfigs, visualFeedbackConfigs, crops).toString());
            } else if (composite.getProcessingMode() == ViewPluginCompositeConfig.ProcessingMode.SEQUENTIAL) {
                this.loadJavascript(JSUtil.setupSerialConfig(getContext(), ids, cutoutConfigs, visualFeedbackConfigs, crops).toString());
            }
        } else if (config instanceof ScanViewPlugin) {
            ScanViewPlugin plugin = (ScanViewPlugin) config;
            // Nothing is published unless the plugin has a cutout rect with bounds on the visible
            // view.
            if (plugin.getCutoutRect() != null && plugin.getCutoutRect().rectOnVisibleView != null) {
                loadJavascript(JSUtil.setupMask(plugin.getCutoutRect().getCutoutConfig()).toString());
                loadJavascript(JSUtil.setupConfig(getContext(), plugin.id(), plugin.getCutoutRect().getCutoutConfig(), ViewPluginConfigExtensionKt.getScanFeedbackConfigOrDefault(plugin.scanViewPluginConfig), plugin.getCutoutRect().rectOnVisibleView).toString());
            }
        }
    }

    public void updateCutouts(String id, boolean status) {
        this.loadJavascript(JSUtil.updateCutout(id, status).toString());
    }

    /**
     * Sets the delay and the inactive stroke color of the given cutout.
     *
     * @param time delay time; ignored when NaN or 0
     * @param id   id of the cutout to update
     */
    public void setScanDelayTime(double time, String id) {
        if (!Double.isNaN(time) && time != 0.0) {
            this.loadJavascript(JSUtil.setupDelayTime(time, id).toString());
        }
    }

    /**
     * Translates the given points into view coordinates: the crop offset is added, the points are scaled
     * and then moved by the cutout position and the given offset.
     *
     * @param animatableShape   list that receives the transformed points
     * @param pointsToTransform the points to transform
     * @param alRect            where the automated cropping on the image happened
     */

    protected void setAnimatableShapeRelativeToCutout(List<ShapePoint> animatableShape, List<PointF> pointsToTransform, ALRect alRect, int
            leftCutoutRect, int topCutoutRect, float scale, Rect cutoutRect, float scanViewPluginScale) {

        // The pipeline is: clear, copy, add the crop offset, scale, then translate. Offsets added
        // before scaling are scaled, later ones are not. For example, (50,20) with crop offset
        // (10,5) gives (60,25). A scale of 2 and plugin scale of 1.5 give (180,75). A cutout at
        // (100,200) plus offsets (4,6) gives (284,281).
        animatableShape.clear();

        for (int k = 0; k < pointsToTransform.size(); k++) {
            animatableShape.add(new ShapePoint(pointsToTransform.get(k)));
        }

        // during the initial cropping, some sides of the points has been cutoff, therefore the top and left
        // has to be added again to the image
        if (alRect != null) {
            for (int i = 0; i < animatableShape.size(); i++) {
                animatableShape.get(i).x += alRect.x;
                animatableShape.get(i).y += alRect.y;
            }
        }


        // point coordinates are scaled up
        for (int i = 0; i < animatableShape.size(); i++) {
            // The cast drops fractions after scaling; ShapePoint has already dropped them from the
            // input.
            animatableShape.get(i).x = (int) (animatableShape.get(i).x * scale * scanViewPluginScale);
            animatableShape.get(i).y = (int) (animatableShape.get(i).y * scale * scanViewPluginScale);
        }

        // now the top left corner of the cutout and the offset are added to each point to translate
        // the upscaled points into the view coord system
        if (cutoutRect != null) {
            for (int i = 0; i < animatableShape.size(); i++) {
                animatableShape.get(i).x += cutoutRect.left + leftCutoutRect;
                animatableShape.get(i).y += cutoutRect.top + topCutoutRect;
            }
        }


    }

    /**
     * Draws the feedback in the view according to the borders returned from the result
     * @param  pointsToTransform points of the shape
     * @param  alRect            where the automated cropping on the image happened
     * @param scale              scale factor applied to the points
     * @param labelId            id of the cutout
     */
    public void drawFeedback(List<PointF> pointsToTransform, ALRect alRect, float scale, float scanViewPluginScale, String labelId, int cutoutRectLeft, int cutoutRectTop, ScanFeedbackConfig.Style scanFeedbackStyle, Rect cutoutRect) {
        // Shapes with fewer than four points are ignored, and the checks below look only at the
        // first four points.
        if (pointsToTransform.size() < 4) {
            // not enough points for a shape
            return;
        }

        // all points at the origin: nothing to draw
        if (pointsToTransform.get(1).x == 0 &&
                pointsToTransform.get(0).x == 0 &&
                pointsToTransform.get(2).x == 0 &&
                pointsToTransform.get(3).x == 0 &&
                pointsToTransform.get(3).y == 0 &&
                pointsToTransform.get(0).y == 0 &&
                pointsToTransform.get(2).y == 0 &&
                pointsToTransform.get(1).y == 0) {
            return;
        }

        // this shape is only the cropping rect, which is drawn for the RECT and CONTOUR_RECT styles only
        if (pointsToTransform.get(1).x - pointsToTransform.get(0).x == 0 &&
                pointsToTransform.get(2).x - pointsToTransform.get(3).x == 0 &&
                pointsToTransform.get(3).y - pointsToTransform.get(0).y == 0 &&
                pointsToTransform.get(2).y - pointsToTransform.get(1).y == 0) {
            // With no style given, the cropping rect is drawn.
            if (scanFeedbackStyle != null) {
                if (scanFeedbackStyle != ScanFeedbackConfig.Style.RECT && scanFeedbackStyle != ScanFeedbackConfig.Style.CONTOUR_RECT) {
                    return;
                }
            }
        }


        updateShape(pointsToTransform, alRect, scale, labelId, cutoutRectLeft, cutoutRectTop, cutoutRect, scanViewPluginScale);
    }

    /**
     * Nothing happens when both shapes are null. A shape with the same point count as the last one
     * is skipped when no raw coordinate, measured before the transform, moved by more than 10.
     */
    public void updateShape(List<PointF> pointsToTransform, ALRect alRect, float scale, String labelId, int cutoutRectLeft, int cutoutRectTop, Rect cutoutRect, float scanViewPluginScale) {

        if (this.lastShape != null || pointsToTransform != null) {
            if (lastShape != null && pointsToTransform != null && lastShape.size() == pointsToTransform.size()) {
                // skip the update when no point moved by more than 10
                boolean changed = false;
                for (int i = 0; i < lastShape.size(); i++) {
                    if (Math.abs(lastShape.get(i).x - pointsToTransform.get(i).x) > 10 ||
                            Math.abs(lastShape.get(i).y - pointsToTransform.get(i).y) > 10) {
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    return;
                }
            }

            // Draw the points
            this.lastShape = pointsToTransform;

            // The transform runs twice: once into animatableShape here, and once into
            // pointBuffer for the page.
            setAnimatableShapeRelativeToCutout(this.animatableShape, pointsToTransform, alRect, cutoutRectLeft, cutoutRectTop,  scale, cutoutRect, scanViewPluginScale);

            loadJavascript(JSUtil.updateFeedbackShape(getViewRelativePointListFromCutoutRelativeShape(pointsToTransform, alRect, cutoutRectLeft, cutoutRectTop, scale, cutoutRect, scanViewPluginScale),getContext(), labelId).toString());
        }
    }

    /**
     * Returns a new list, so later calls that reuse pointBuffer do not change the result.
     */
    public List<PointF> getViewRelativePointListFromCutoutRelativeShape(List<PointF> pointsToTransform, ALRect alRect, int leftCutoutRect, int topCutoutRect, float scale, Rect cutoutRect, float scanViewPluginScale) {
        setAnimatableShapeRelativeToCutout(pointBuffer, pointsToTransform, alRect, leftCutoutRect, topCutoutRect, scale, cutoutRect, scanViewPluginScale);

        List<PointF> result = new ArrayList<>(pointBuffer.size());
        for (int i = 0; i < pointBuffer.size(); i++) {
            result.add(new PointF(pointBuffer.get(i).x, pointBuffer.get(i).y));
        }
        return result;
    }

    private final class ShapePoint extends ALPoint {
        ShapePoint(PointF pointF) {
            super((int) pointF.x, (int) pointF.y);
        }
    }

    interface AnylineWebViewListener {
        void onReady();
    }

    //Calculating scale according to webView and device size
    public int getScaleWebView(WebView webView) {
        Point size = new Point();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        double height = webView.getBottom() - webView.getTop();
        // Takes display width over view height, times 10, truncated: 1080 over 540 gives 20. A
        // height of zero gives Infinity, which the cast turns into Integer.MAX_VALUE.
        return (int)((size.x/height)*10);
    }

    /**
     * Scripts sent before the page has loaded are dropped, not queued.
     */
    protected void loadJavascript(String jsScript) {
        if (pageLoaded) {
            this.loadUrl("javascript:" + jsScript);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning false after super has handled the touch reports it as unconsumed, so it can
        // reach views behind this one. Once a DOWN event returns false, the rest of that gesture
        // is not delivered here.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The WebView is destroyed on detach and cannot load pages again if it is reattached.
        setWebChromeClient(null);
        clearHistory();
        destroy();
        super.onDetachedFromWindow();
    }
}
