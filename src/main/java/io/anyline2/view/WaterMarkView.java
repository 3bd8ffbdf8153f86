package io.anyline2.view;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.nineyards.anyline.R;

import io.anyline.plugin.config.FlashConfig;

/**
 * Full-size layer that shows the watermark image, either in a cutout's corner or at one side of
 * the view.
 */
public class WaterMarkView extends FrameLayout {

    /** Distance from the view's edges when placed by alignment, in dp. */
    private static final int EDGE_MARGIN_DP = 16;

    private final ImageView imageView;

    public WaterMarkView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.watermark);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Places the image inside the given rect's bottom-right corner (rect in this view's
     * coordinates).
     */
    public void alignToRect(RectF rect) {
        Drawable image = imageView.getDrawable();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(0, Math.round(rect.right) - image.getIntrinsicWidth());
        params.topMargin = Math.max(0, Math.round(rect.bottom) - image.getIntrinsicHeight());
        imageView.setLayoutParams(params);
    }

    /**
     * Places the image at the given side or corner of this view, beside the flash button there
     * (to its right when centered) so that the button does not hide it.
     */
    public void setAlignment(FlashConfig.Alignment alignment) {
        int vertical;
        int horizontal;
        switch (alignment) {
            case TOP_LEFT: vertical = Gravity.TOP; horizontal = Gravity.LEFT; break;
            case TOP: vertical = Gravity.TOP; horizontal = Gravity.CENTER_HORIZONTAL; break;
            case TOP_RIGHT: vertical = Gravity.TOP; horizontal = Gravity.RIGHT; break;
            case BOTTOM_LEFT: vertical = Gravity.BOTTOM; horizontal = Gravity.LEFT; break;
            case BOTTOM: vertical = Gravity.BOTTOM; horizontal = Gravity.CENTER_HORIZONTAL; break;
            default: vertical = Gravity.BOTTOM; horizontal = Gravity.RIGHT; break;
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, vertical | horizontal);
        float density = getResources().getDisplayMetrics().density;
        int margin = Math.round(EDGE_MARGIN_DP * density);
        params.setMargins(margin, margin, margin, margin);
        int button = Math.round(FlashView.BUTTON_SIZE_DP * density);
        if (horizontal == Gravity.LEFT) {
            params.leftMargin += button + margin;
        } else if (horizontal == Gravity.RIGHT) {
            params.rightMargin += button + margin;
        } else {
            params.leftMargin += (button + imageView.getDrawable().getIntrinsicWidth()) / 2 + margin;
        }
        imageView.setLayoutParams(params);
    }
}
