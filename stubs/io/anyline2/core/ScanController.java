// Stands in for the scan engine's native bindings, which can't be had.
// Barcode plugins decode with ZXing; OCR and ID plugins accept frames and recognise nothing.
package io.anyline2.core;

import com.google.zxing.BarcodeFormat;

import io.anyline.plugin.config.PluginConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Scans frames for one plugin config and reports through a PluginCallback. Frames are expected
 * one at a time.
 */
public class ScanController {

    public enum PluginType {OCR, ID, BARCODE}

    private final PluginConfig config;
    private final PluginCallback callback;
    private final PluginType pluginType;
    private final List<String> barcodeFormats;
    private volatile ROI roi;
    private volatile boolean cancelled;
    private volatile boolean deleted;
    private JSONObject reportingValues = new JSONObject();

    /**
     * @throws ArgumentException when the config has no barcode, OCR, universal ID or MRZ config, or
     *                           lists an unknown barcode format
     */
    public ScanController(PluginConfig config, PluginCallback callback) throws AnylineException {
        this.config = config;
        this.callback = callback;
        if (config.getBarcodeConfig() != null) {
            pluginType = PluginType.BARCODE;
            List<String> formats = config.getBarcodeConfig().getBarcodeFormats();
            for (String name : formats) {
                try {
                    BarcodeFormat.valueOf(name);
                } catch (IllegalArgumentException e) {
                    throw new ArgumentException("unknown barcode format: " + name);
                }
            }
            barcodeFormats = formats;
        } else if (config.getOcrConfig() != null) {
            pluginType = PluginType.OCR;
            barcodeFormats = Collections.emptyList();
        } else if (config.getUniversalIdConfig() != null || config.getMrzConfig() != null) {
            pluginType = PluginType.ID;
            barcodeFormats = Collections.emptyList();
        } else {
            throw new ArgumentException("plugin config " + config.getId() + " has no barcode, ocr, universal id or mrz config");
        }
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    /** @return the region of interest in frame coordinates; null scans the whole frame */
    public ROI getROI() {
        return roi;
    }

    public void setROI(ROI roi) {
        this.roi = roi;
    }

    /** Makes the frame being processed end without a result. */
    public void cancel() {
        cancelled = true;
    }

    /** Frees the controller; process then throws. */
    public void delete() {
        deleted = true;
        cancelled = true;
    }

    /**
     * Scans one frame inside the region of interest (clamped to the frame). Reports the mean
     * brightness through onInfo, then either onVisualFeedback and onResult, or onRunSkipped.
     *
     * @param wait the engine's flag for waiting until the frame is finished; the stand-in always
     *             processes on the calling thread
     */
    public void process(AnylineImage image, boolean wait) throws AnylineException {
        if (deleted) throw new PluginException("scan controller was deleted");
        cancelled = false;
        int w = image.getWidth(), h = image.getHeight();
        byte[] lum = image.getBuffer();
        if (w <= 0 || h <= 0 || lum == null || lum.length < w * h) {
            throw new ArgumentException("image buffer does not hold " + w + "x" + h + " luminance bytes");
        }
        ROI r = roi;
        int left = 0, top = 0, right = w, bottom = h;
        if (r != null && r.getWidth() > 0 && r.getHeight() > 0) {
            left = Math.max(0, r.getX());
            top = Math.max(0, r.getY());
            right = Math.min(w, r.getX() + r.getWidth());
            bottom = Math.min(h, r.getY() + r.getHeight());
        }
        try {
            if (right <= left || bottom <= top) {
                callback.onRunSkipped(reason("region of interest is outside the frame"));
                return;
            }
            int cw = right - left, ch = bottom - top;
            byte[] crop = new byte[cw * ch];
            long sum = 0;
            for (int y = 0; y < ch; y++) {
                System.arraycopy(lum, (top + y) * w + left, crop, y * cw, cw);
            }
            for (byte b : crop) sum += b & 0xFF;
            callback.onInfo(new JSONObject().put("brightness", (int) (sum / crop.length)).toString());
            if (cancelled) return;

            if (pluginType != PluginType.BARCODE) {
                callback.onRunSkipped(reason("nothing recognised"));
                return;
            }
            JSONArray barcodes = BarcodeDetector.detect(lum, w, h, new ROI(left, top, cw, ch), barcodeFormats);
            if (cancelled) return;
            if (barcodes.length() == 0) {
                callback.onRunSkipped(reason("no barcode found"));
                return;
            }
            JSONArray corners = barcodes.getJSONObject(0).getJSONArray("coordinates");
            JSONArray outline = new JSONArray();
            for (int i = 0; i < corners.length(); i++) {
                outline.put(corners.getInt(i) - (i % 2 == 0 ? left : top));
            }
            callback.onVisualFeedback(new JSONObject().put("outline", outline).toString());
            JSONObject result = new JSONObject()
                    .put("pluginID", config.getId())
                    .put("barcodeResult", new JSONObject().put("barcodes", barcodes));
            if (cancelled) return;
            callback.onResult(new AnylineImage(crop, cw, ch), result.toString());
        } catch (JSONException e) {
            throw new AnylineException("could not build the report: " + e.getMessage());
        }
    }

    /**
     * Keeps the device's reporting values (a JSON object) for the engine's reports; later keys
     * replace earlier ones.
     */
    public synchronized void addReportingValues(String json) throws PluginException, ArgumentException {
        if (deleted) throw new PluginException("scan controller was deleted");
        if (json == null) throw new ArgumentException("reporting values are null");
        try {
            JSONObject values = new JSONObject(json);
            for (java.util.Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                reportingValues.put(key, values.get(key));
            }
        } catch (JSONException e) {
            throw new ArgumentException("reporting values are not a JSON object: " + json);
        }
    }

    private static String reason(String text) throws JSONException {
        return new JSONObject().put("reason", text).toString();
    }
}
