// Stands in for the scan engine's native bindings, which can't be had.
// Barcodes are decoded with ZXing (com.google.zxing:core).
package io.anyline2.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds barcodes in a luminance frame. The one ZXing helper, shared by the engine stand-in and the
 * native barcode detection.
 */
public final class BarcodeDetector {
    /** Half height of the box around a 1D code, as a share of its length. */
    private static final float LINEAR_HALF_HEIGHT = 0.15f;

    private BarcodeDetector() {
    }

    /**
     * Decodes every barcode inside the region of interest.
     *
     * @param lum         luminance, row-major, at least w*h bytes (an NV21 buffer qualifies)
     * @param roi         region to search in frame coordinates, already inside the frame; null for
     *                    the whole frame
     * @param formatNames ZXing BarcodeFormat names to look for; null or empty for all formats
     * @return [{"value", "format", "coordinates": [x1,y1,..,x4,y4]}] with the corners in frame
     * coordinates; empty when nothing was found
     * @throws IllegalArgumentException for an unknown format name or a region outside the frame
     */
    public static JSONArray detect(byte[] lum, int w, int h, ROI roi, Collection<String> formatNames) {
        int left = roi == null ? 0 : roi.getX();
        int top = roi == null ? 0 : roi.getY();
        int width = roi == null ? w : roi.getWidth();
        int height = roi == null ? h : roi.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(lum, w, h, left, top, width, height, false);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formatNames != null && !formatNames.isEmpty()) {
            List<BarcodeFormat> formats = new ArrayList<>();
            for (String name : formatNames) formats.add(BarcodeFormat.valueOf(name));
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }

        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }

        JSONArray barcodes = new JSONArray();
        try {
            for (Result result : results) {
                JSONArray coordinates = new JSONArray();
                for (float[] p : corners(result)) {
                    coordinates.put(Math.round(p[0]) + left).put(Math.round(p[1]) + top);
                }
                barcodes.put(new JSONObject()
                        .put("value", result.getText())
                        .put("format", result.getBarcodeFormat().name())
                        .put("coordinates", coordinates));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return barcodes;
    }

    /**
     * Four corner points (crop coordinates) from ZXing's result points: two end points of a 1D
     * code are widened into a box; three points (QR finder patterns: bottom left, top left, top
     * right; their centres, 3.5 modules inside the symbol's corners) are completed to a
     * parallelogram; otherwise the first four points are taken.
     */
    private static float[][] corners(Result result) {
        ResultPoint[] pts = result.getResultPoints();
        if (pts == null || pts.length == 0) return new float[0][];
        if (pts.length == 1) {
            float x = pts[0].getX(), y = pts[0].getY();
            return new float[][]{{x, y}, {x, y}, {x, y}, {x, y}};
        }
        if (pts.length == 2) {
            float x1 = pts[0].getX(), y1 = pts[0].getY(), x2 = pts[1].getX(), y2 = pts[1].getY();
            float dx = x2 - x1, dy = y2 - y1;
            // normal of the scan line, scaled to the box's half height
            float nx = -dy * LINEAR_HALF_HEIGHT, ny = dx * LINEAR_HALF_HEIGHT;
            return new float[][]{{x1 - nx, y1 - ny}, {x2 - nx, y2 - ny}, {x2 + nx, y2 + ny}, {x1 + nx, y1 + ny}};
        }
        if (pts.length == 3 || result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
            ResultPoint bl = pts[0], tl = pts[1], tr = pts[2];
            float brx = tr.getX() + bl.getX() - tl.getX(), bry = tr.getY() + bl.getY() - tl.getY();
            return new float[][]{{tl.getX(), tl.getY()}, {tr.getX(), tr.getY()}, {brx, bry}, {bl.getX(), bl.getY()}};
        }
        float[][] corners = new float[4][];
        for (int i = 0; i < 4; i++) corners[i] = new float[]{pts[i].getX(), pts[i].getY()};
        return corners;
    }
}
