package io.anyline2.view;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;

import io.anyline.plugin.config.CutoutConfig;

/**
 * The cutout that ScanView registers for the ANIMATED_RECT style: the base mask and border, then a
 * stroke segment that runs around the cutout's rounded rect, driven by the animator's fraction.
 */
public class FeedbackDrawer extends AnylineCutoutBase {

    /** Part of the outline's length that the running segment covers. */
    private static final float SEGMENT_PART = 0.25f;

    private final FeedbackAnimator animator;
    private final Path segment = new Path();
    private PathMeasure outline;

    /**
     * @param animator may be null (ScanView builds a first drawer before its animator exists); the
     *                 drawer then draws only the mask and border
     */
    public FeedbackDrawer(AnylineFeedbackView view, FeedbackAnimator animator, CutoutConfig config) {
        super(view, config);
        this.animator = animator;
        if (cutoutRect != null) {
            Path path = new Path();
            path.addRoundRect(cutoutRect, cutoutCornerRadius, cutoutCornerRadius, Path.Direction.CW);
            outline = new PathMeasure(path, true);
        }
    }

    @Override
    protected void draw(Canvas canvas) {
        if (cutoutRect == null) {
            return;
        }
        super.draw(canvas);
        if (animator == null) {
            return;
        }
        float length = outline.getLength();
        float start = animator.getAnimator().getAnimatedFraction() * length;
        float end = start + length * SEGMENT_PART;
        segment.reset();
        outline.getSegment(start, Math.min(end, length), segment, true);
        if (end > length) {
            // The segment wraps past the path's start point.
            outline.getSegment(0, end - length, segment, true);
        }
        canvas.drawPath(segment, pathPaint);
    }
}
