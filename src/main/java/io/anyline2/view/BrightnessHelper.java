package io.anyline2.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.anyline2.util.LogUtil;

/**
 * Decides whether the scene is too dark or too bright, from the engine's brightness readings
 * (0..255) and, while monitoring, from the ambient light sensor (lux). A source switches to
 * TOO_DARK / TOO_BRIGHT after the set number of consecutive readings below / above its levels,
 * and back to OK on a reading between them. The engine's verdict wins when it is not OK, as it
 * measures the scanned region itself. The listener hears every change.
 */
public class BrightnessHelper {

    private static final String TAG = BrightnessHelper.class.getSimpleName();

    public enum BrightnessFeedback { TOO_BRIGHT, TOO_DARK, OK }

    public interface BrightnessListener {
        void onBrightnessFeedback(BrightnessFeedback feedback);
    }

    /** Levels, counts and the current verdict of one source. */
    private static final class Gauge {
        float low, high;
        int lowCount = 3, highCount = 3;
        int below, above;
        BrightnessFeedback feedback = BrightnessFeedback.OK;

        Gauge(float low, float high) {
            this.low = low;
            this.high = high;
        }

        void update(float value) {
            below = value < low ? below + 1 : 0;
            above = value > high ? above + 1 : 0;
            if (below >= Math.max(1, lowCount)) {
                feedback = BrightnessFeedback.TOO_DARK;
            } else if (above >= Math.max(1, highCount)) {
                feedback = BrightnessFeedback.TOO_BRIGHT;
            } else if (below == 0 && above == 0) {
                feedback = BrightnessFeedback.OK;
            }
        }

        void reset() {
            below = 0;
            above = 0;
            feedback = BrightnessFeedback.OK;
        }
    }

    private final BrightnessListener listener;
    private final Gauge engine = new Gauge(50, 200);
    private final Gauge ambientLight = new Gauge(10, 1000);
    private BrightnessFeedback feedback = BrightnessFeedback.OK;
    private SensorManager sensorManager;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            update(ambientLight, event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Readings are used as they come, whatever their accuracy.
        }
    };

    public BrightnessHelper(BrightnessListener listener) {
        this.listener = listener;
    }

    /** Feeds one engine brightness reading (mean luminance of the scanned region, 0..255). */
    public void updateBrightness(int brightness) {
        update(engine, brightness);
    }

    /** Engine levels (0..255) and ambient light levels (lux) for TOO_DARK / TOO_BRIGHT. */
    public synchronized void setLevelsForAutoFlash(int low, int high, int lowAL, int highAL) {
        engine.low = low;
        engine.high = high;
        ambientLight.low = lowAL;
        ambientLight.high = highAL;
    }

    /** Consecutive readings beyond the low / high engine and ambient light levels that count. */
    public synchronized void setCountsForAutoFlash(int lowC, int highC, int lowALC, int highALC) {
        engine.lowCount = lowC;
        engine.highCount = highC;
        ambientLight.lowCount = lowALC;
        ambientLight.highCount = highALC;
    }

    public synchronized BrightnessFeedback getBrightnessFeedback() {
        return feedback;
    }

    /** Listens to the light sensor, if the device has one, until {@link #stopMonitoring()}. */
    public void startMonitoring(Context context) {
        synchronized (this) {
            if (sensorManager != null) {
                return;
            }
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor light = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light == null) {
                LogUtil.e(TAG, "No light sensor: brightness comes from the frames only");
                return;
            }
            manager.registerListener(sensorListener, light, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager = manager;
        }
    }

    public void stopMonitoring() {
        synchronized (this) {
            if (sensorManager == null) {
                return;
            }
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
            ambientLight.reset();
        }
        update(null, 0);
    }

    /** Feeds a reading to the gauge (none: only re-evaluates) and tells the listener a change. */
    private void update(Gauge gauge, float value) {
        BrightnessFeedback changed;
        synchronized (this) {
            if (gauge != null) {
                gauge.update(value);
            }
            BrightnessFeedback now = engine.feedback != BrightnessFeedback.OK ? engine.feedback : ambientLight.feedback;
            changed = now != feedback ? now : null;
            feedback = now;
        }
        if (changed != null) {
            listener.onBrightnessFeedback(changed);
        }
    }
}
