/*
 * Paints the dimmed overlay around one cutout. The constructor asks CutoutRect for the cutout's
 * bounds on the visible view and prepares four Paint objects; draw fills the canvas with the outer
 * color, clears the cutout area and strokes its border. If no visible-view rect is produced, the
 * constructor returns early, leaving cutoutRect null and the paints unconfigured.
 */
package io.anyline2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import at.nineyards.anyline.R;

import io.anyline.plugin.config.CutoutConfig;
import io.anyline2.sdk.extension.CutoutConfigExtensionKt;

public class AnylineCutoutBase {

    /**
     * Set up with the feedback stroke color and a CornerPathEffect of the cutout radius; draw in
     * this class does not use it.
     */
    protected final Paint pathPaint;

    protected float cutoutCornerRadius;

    RectF cutoutRect;

    private final Paint strokePaint;

    private final Paint outerPaint;

    private final Paint clearPaint;

    public AnylineCutoutBase(AnylineFeedbackView anylineFeedbackView, CutoutConfig config) {
        strokePaint = new Paint();
        pathPaint = new Paint();
        outerPaint = new Paint();
        clearPaint = new Paint();
        Context context = anylineFeedbackView.getContext();

        CutoutRect cutoutRect = new CutoutRect(context, config);
        // The rect is computed once, from the feedback view's frame size, current view size and
        // scale at construction time.
        cutoutRect.calcCutOutAndImageCropBounds(anylineFeedbackView.frameWidth, anylineFeedbackView.frameHeight, anylineFeedbackView.getWidth(), anylineFeedbackView.getHeight(), anylineFeedbackView.scale);
        Rect rect = cutoutRect.rectOnVisibleView;

        if (rect == null) {
            return;
        }

        this.cutoutRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        int cutoutStrokeWidth = CutoutConfigExtensionKt.strokeWidth(config);
        this.cutoutCornerRadius = CutoutConfigExtensionKt.getCornerRadiusInPix(config, context);

        this.strokePaint.setColor(context.getResources().getColor(R.color.white));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(cutoutStrokeWidth);

        this.pathPaint.setColor(CutoutConfigExtensionKt.getFeedbackStrokeColor(config));
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setStrokeWidth(cutoutStrokeWidth);
        this.pathPaint.setPathEffect(new CornerPathEffect(cutoutCornerRadius));

        // Color.parseColor needs the leading '#' and throws IllegalArgumentException for an
        // unparsable value.
        this.outerPaint.setColor(Color.parseColor("#" + CutoutConfigExtensionKt.outerColorWithAlpha(config)));
        this.clearPaint.setStrokeWidth(cutoutStrokeWidth);
        // The CLEAR mode erases every pixel it touches to transparent, which punches the cutout
        // hole through the outer fill.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    protected void draw(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.outerPaint);
        // The outer fill must come first; the clear fill and then the clear stroke erase the
        // interior and a border band of the stroke width, so the white stroke is drawn on
        // transparent pixels.
        clearPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(this.cutoutRect, this.cutoutCornerRadius, this.cutoutCornerRadius, this.clearPaint);
        clearPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(this.cutoutRect, this.cutoutCornerRadius, this.cutoutCornerRadius, this.clearPaint);
        canvas.drawRoundRect(this.cutoutRect, this.cutoutCornerRadius, this.cutoutCornerRadius, this.strokePaint);
    }

    public RectF getCutoutRect() {
        return cutoutRect;
    }
}
