package io.anyline2.viewplugin;

import io.anyline2.camera.CameraView;
import io.anyline2.view.UIChangeListener;

import java.util.List;

/**
 * A ScanView's plugin: a single {@link ScanViewPlugin} or a {@link ViewPluginComposite} of several.
 */
public abstract class ViewPluginBase {

    /** Every scan view plugin that this plugin is made of. */
    public abstract List<ScanViewPlugin> children();

    /** The scan view plugins that scan (or scan next) in the current state. */
    public abstract List<ScanViewPlugin> getActiveScanViewPlugin();

    public ScanViewPlugin getFirstActiveScanViewPlugin() {
        List<ScanViewPlugin> active = getActiveScanViewPlugin();
        return active.isEmpty() ? null : active.get(0);
    }

    public abstract void setUIChangeListener(UIChangeListener listener);

    public abstract void start();

    public abstract void stop();

    /** Stops and releases the engine; the plugin can't be used afterwards. */
    public abstract void dispose();

    public abstract void unsubscribeFromImageProvider(CameraView cameraView);

    public abstract void unsubscribeFromNativeBarcodeProvider(CameraView cameraView);
}
