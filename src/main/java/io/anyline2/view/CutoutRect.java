package io.anyline2.view;

import android.content.Context;
import android.graphics.Rect;

import io.anyline.plugin.config.CutoutConfig;
import io.anyline2.sdk.extension.CutoutConfigExtensionKt;

/**
 * Where a cutout sits on the view and which part of the frame it covers. The camera preview is the
 * frame scaled by {@code scale} to fill the view, centered horizontally and placed vertically like
 * the cutout (top-aligned for TOP, bottom-aligned for BOTTOM, centered otherwise), as ScanView sets
 * the preview's crop gravity.
 */
public class CutoutRect {

    /** Distance in dp between the view edge and a TOP or BOTTOM aligned cutout. */
    private static final float EDGE_MARGIN_DP = 16f;

    public final CutoutConfig cutoutConfig;
    /** The cutout in view coordinates; null until computed. */
    public Rect rectOnVisibleView;
    /** The cutout in frame coordinates (the region of interest); null until computed. */
    public Rect rectOnSurface;

    private final float density;
    private int cropOffsetOnViewX;
    private int cropOffsetOnViewY;

    public CutoutRect(Context context, CutoutConfig cutoutConfig) {
        this.cutoutConfig = cutoutConfig;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public CutoutConfig getCutoutConfig() {
        return cutoutConfig;
    }

    /** View x of the crop's left edge minus rectOnVisibleView.left (non-zero when the crop was clamped). */
    public int getCutoutCropOffsetOnViewX() {
        return cropOffsetOnViewX;
    }

    /** View y of the crop's top edge minus rectOnVisibleView.top. */
    public int getCutoutCropOffsetOnViewY() {
        return cropOffsetOnViewY;
    }

    /**
     * Computes both rects. Does nothing while a size or the scale is still 0.
     *
     * @param scale view pixels per frame pixel
     */
    public void calcCutOutAndImageCropBounds(int frameWidth, int frameHeight, int viewWidth, int viewHeight, float scale) {
        if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0 || !(scale > 0)) {
            return;
        }
        // size in frame pixels, bounded by the part of the frame that the view shows
        float maxWidth = CutoutConfigExtensionKt.maxWidthPercent(cutoutConfig) * viewWidth / scale;
        float maxHeight = CutoutConfigExtensionKt.maxHeightPercent(cutoutConfig) * viewHeight / scale;
        float ratio = CutoutConfigExtensionKt.ratio(cutoutConfig);
        float width = CutoutConfigExtensionKt.cutoutWidth(cutoutConfig);
        if (width <= 0 || width > maxWidth) {
            width = maxWidth;
        }
        float height = width * ratio;
        if (height > maxHeight) {
            height = maxHeight;
            width = height / ratio;
        }

        float viewCutoutWidth = width * scale;
        float viewCutoutHeight = height * scale;
        float margin = EDGE_MARGIN_DP * density;
        CutoutConfig.Alignment alignment = CutoutConfigExtensionKt.alignment(cutoutConfig);
        float centerY;
        switch (alignment) {
            case TOP:
                centerY = margin + viewCutoutHeight / 2f;
                break;
            case TOP_HALF:
                centerY = viewHeight / 4f;
                break;
            case BOTTOM_HALF:
                centerY = viewHeight * 3f / 4f;
                break;
            case BOTTOM:
                centerY = viewHeight - margin - viewCutoutHeight / 2f;
                break;
            default:
                centerY = viewHeight / 2f;
        }
        float top = Math.max(0f, Math.min(centerY - viewCutoutHeight / 2f, viewHeight - viewCutoutHeight))
                + CutoutConfigExtensionKt.offsetY(cutoutConfig);
        float left = (viewWidth - viewCutoutWidth) / 2f + CutoutConfigExtensionKt.offsetX(cutoutConfig);
        Rect onView = new Rect(Math.round(left), Math.round(top),
                Math.round(left + viewCutoutWidth), Math.round(top + viewCutoutHeight));

        // the scaled preview's origin in view coordinates
        float previewLeft = (viewWidth - frameWidth * scale) / 2f;
        float previewTop;
        if (alignment == CutoutConfig.Alignment.TOP) {
            previewTop = 0f;
        } else if (alignment == CutoutConfig.Alignment.BOTTOM) {
            previewTop = viewHeight - frameHeight * scale;
        } else {
            previewTop = (viewHeight - frameHeight * scale) / 2f;
        }
        Rect onSurface = new Rect(
                clamp(Math.round((onView.left - previewLeft) / scale), frameWidth),
                clamp(Math.round((onView.top - previewTop) / scale), frameHeight),
                clamp(Math.round((onView.right - previewLeft) / scale), frameWidth),
                clamp(Math.round((onView.bottom - previewTop) / scale), frameHeight));

        rectOnVisibleView = onView;
        rectOnSurface = onSurface;
        cropOffsetOnViewX = Math.round(onSurface.left * scale + previewLeft) - onView.left;
        cropOffsetOnViewY = Math.round(onSurface.top * scale + previewTop) - onView.top;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
