package io.anyline2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Native overlay that draws its registered cutouts (mask, border and animated feedback) on top of
 * the camera preview.
 */
public class AnylineFeedbackView extends View {

    /**
     * Upright frame size and the view-per-frame pixel scale, set by ScanView before cutouts are
     * added; AnylineCutoutBase computes its rect from them.
     */
    int frameWidth;
    int frameHeight;
    float scale;

    private final List<AnylineCutoutBase> cutouts = new ArrayList<>();

    public AnylineFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cutouts punch holes with a CLEAR xfermode, which needs an offscreen layer to leave
        // the preview visible instead of black.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void addCutout(AnylineCutoutBase cutout) {
        cutouts.add(cutout);
        invalidate();
    }

    public void clearCutouts() {
        cutouts.clear();
        invalidate();
    }

    public List<AnylineCutoutBase> getCutoutList() {
        return cutouts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (AnylineCutoutBase cutout : cutouts) {
            cutout.draw(canvas);
        }
    }
}
