package io.anyline2.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import at.nineyards.anyline.R;
import io.anyline.plugin.config.FlashConfig;
import io.anyline2.camera.CameraController;

/**
 * Full-size layer holding the flash button, placed at the flash config's alignment. A tap
 * switches the torch through the camera controller; in auto mode {@link #setFlashOnIfAuto}
 * switches it from the brightness feedback. The button's art and text color show the state.
 */
public class FlashView extends FrameLayout {

    /** Width and height of the button, in dp. */
    static final int BUTTON_SIZE_DP = 56;

    private final Button button;
    private CameraController cameraController;
    private boolean autoModeEnabled;

    public FlashView(Context context, FlashConfig flashConfig) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(BUTTON_SIZE_DP * density);
        int margin = Math.round(16 * density);

        button = new Button(context);
        button.setText("Flash");
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(v -> toggle());

        LayoutParams params = new LayoutParams(size, size, gravityOf(flashConfig.getAlignment()));
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
        showState(false);
    }

    private static int gravityOf(FlashConfig.Alignment alignment) {
        switch (alignment) {
            case TOP_LEFT: return Gravity.TOP | Gravity.START;
            case TOP: return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case TOP_RIGHT: return Gravity.TOP | Gravity.END;
            case BOTTOM_LEFT: return Gravity.BOTTOM | Gravity.START;
            case BOTTOM: return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            default: return Gravity.BOTTOM | Gravity.END;
        }
    }

    /** Sets the controller whose torch the button switches (called once the camera is open). */
    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
        post(() -> showState(cameraController.isTorchOn()));
    }

    public void setAutoModeEnabled(boolean enabled) {
        autoModeEnabled = enabled;
    }

    /** Switches the torch to on (or off) when auto mode is enabled; otherwise does nothing. */
    public void setFlashOnIfAuto(boolean on) {
        if (autoModeEnabled) {
            setTorch(on);
        }
    }

    private void toggle() {
        if (cameraController != null) {
            setTorch(!cameraController.isTorchOn());
        }
    }

    private void setTorch(boolean on) {
        if (cameraController == null) {
            return;
        }
        if (cameraController.isTorchOn() != on) {
            cameraController.setTorch(on);
        }
        showState(cameraController.isTorchOn());
    }

    private void showState(boolean on) {
        button.setBackgroundResource(on ? R.drawable.flash_on : R.drawable.flash_off);
        button.setTextColor(on ? Color.BLACK : Color.WHITE);
    }
}
