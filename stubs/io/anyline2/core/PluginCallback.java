// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * Receives the engine's reports for each processed frame. Every payload is a JSON object string.
 */
public interface PluginCallback {
    void onError(String json);

    void onInfo(String json);

    void onRunSkipped(String json);

    void onVisualFeedback(String json);

    /**
     * @param image the frame's region of interest (luminance, ROI width x height)
     * @param json  the result, with the barcodes' corner points in frame coordinates
     */
    void onResult(AnylineImage image, String json);
}
