package io.anyline2.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.anyline.plugin.config.OverlayConfig;
import io.anyline2.model.ALPoint;
import io.anyline2.model.ALRect;
import io.anyline2.viewplugin.ar.BarcodeOverlayView;
import io.anyline2.viewplugin.ar.OverlayViewHolder;
import io.anyline2.viewplugin.ar.VisibleBarcode;

/**
 * Holds views placed over the camera preview (barcode overlays, UI feedback elements). Children
 * keep their wrap-content size, are laid out at 0,0 and are positioned through their x/y.
 */
public class AnylineOverlayView extends ViewGroup {

    private int frameWidth;
    private int frameHeight;
    private int marginLeft;
    private int marginTop;
    /** The scaled preview's bounds (left, top, right, bottom) in this view's coordinates. */
    private ALRect cameraViewRect;

    public AnylineOverlayView(Context context) {
        super(context);
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setCameraViewRect(ALRect cameraViewRect) {
        this.cameraViewRect = cameraViewRect;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * Places the holder's view over the barcode of the overlay: the barcode's corner points are
     * mapped from frame to view coordinates, and the view is put above (TOP_CENTER), on (CENTER)
     * or below (BOTTOM_CENTER) their bounding box, moved by the config's offsets. Does nothing
     * while the frame size or the preview's bounds are unknown.
     */
    public void placeOverlayView(BarcodeOverlayView barcodeOverlayView, OverlayViewHolder holder) {
        View view = holder.getView();
        VisibleBarcode barcode = barcodeOverlayView.getVisibleBarcode();
        ALRect preview = cameraViewRect;
        if (view == null || barcode == null || barcode.getCorners().isEmpty() || preview == null
                || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        float scaleX = (preview.right - preview.x) / (float) frameWidth;
        float scaleY = (preview.bottom - preview.y) / (float) frameHeight;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ALPoint point : barcode.getCorners()) {
            float x = point.x * scaleX + preview.x + marginLeft;
            float y = point.y * scaleY + preview.y + marginTop;
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }

        measureWrapContent(view, getWidth(), getHeight());
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        OverlayConfig config = holder.getOverlayConfig();
        OverlayConfig.Anchor anchor = config == null ? OverlayConfig.Anchor.CENTER : config.getAnchor();
        float y;
        switch (anchor) {
            case TOP_CENTER:
                y = top - height;
                break;
            case BOTTOM_CENTER:
                y = bottom;
                break;
            default:
                y = (top + bottom - height) / 2f;
        }
        view.setX((left + right - width) / 2f + (config == null ? 0 : config.getOffsetX()));
        view.setY(y + (config == null ? 0 : config.getOffsetY()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            measureWrapContent(getChildAt(i), getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /** Measures the view at its wrap-content size, at most maxWidth x maxHeight when these are known. */
    private static void measureWrapContent(View view, int maxWidth, int maxHeight) {
        view.measure(wrapSpec(maxWidth), wrapSpec(maxHeight));
    }

    private static int wrapSpec(int max) {
        return max > 0 ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
}
