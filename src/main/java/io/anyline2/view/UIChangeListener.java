package io.anyline2.view;

import android.util.Pair;

import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ar.uiFeedback.UIFeedbackOverlayViewElementEventContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks through which the view plugins tell their ScanView what to show. Plugins may call
 * them from any thread; the ScanView moves view work to its UI thread.
 */
public interface UIChangeListener {

    /** Adds (true) or removes (false) the overlays view over the camera preview. */
    void enableOverlaysView(boolean enable);

    /** The overlays view, or null while it was never enabled. */
    AnylineOverlayView getOverlaysView();

    /** The plugin has started and waits its configured start delay before scanning. */
    void delayScanTime(ScanViewPlugin plugin);

    /** The engine found an outline (flat x,y ints in crop coordinates) for the plugin. */
    void drawVisualFeedback(ScanViewPlugin plugin, ArrayList<Integer> outlineList);

    /** The cutouts of the given plugins changed. */
    void onCutoutChanged(List<Pair<ScanViewPlugin, CutoutRect>> cutoutList);

    /** A result arrived. */
    void onBlinkAnimation();

    /** Shows or hides the plugin's cutout. */
    void onCutoutVisibility(ScanViewPlugin plugin, boolean isVisible);

    /** Mean brightness (0..255) of the latest frame's region of interest. */
    void onBrightnessUpdate(int brightness);

    /** The plugin started: it needs frames from the camera. */
    void onScanViewPluginStart(ScanViewPlugin plugin);

    /** The plugin stopped: it needs no more frames. */
    void onScanViewPluginStop(ScanViewPlugin plugin);

    /** A user tapped one of the plugin's UI feedback elements. */
    void onUIFeedbackElementClicked(Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent> clickedElement);
}
