/*
 * Builds JavaScript snippets as text, each calling a page-side publish function with an event name
 * ('setupMask', 'setupCutouts' or 'updateFeedback') and an object-literal payload. Most key-value
 * pairs come from PropertyFormatter.format, while colors, widths and animation styles are read
 * through the CutoutConfig and ScanFeedbackConfig extension helpers. buildCutoutJson assembles the
 * body of one cutout object; setupConfig wraps it once, and the parallel and serial variants wrap
 * it once per list index. Rect coordinates and feedback points are divided by the display density
 * before they are emitted.
 */
package io.anyline2.util;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import io.anyline.plugin.config.CutoutConfig;
import io.anyline.plugin.config.ScanFeedbackConfig;
import io.anyline2.sdk.extension.CutoutConfigExtensionKt;
import io.anyline2.sdk.extension.ScanFeedbackConfigExtensionKt;

import java.util.List;

public class JSUtil {
    /**
     * outerColor is quoted, so the page receives a string, while outerAlpha is emitted bare and
     * arrives as a number.
     */
    public static StringBuilder setupMask(CutoutConfig cutoutConfig) {
        return new StringBuilder()
                .append("publish('setupMask', {")
                .append("outerColor:'").append(CutoutConfigExtensionKt.outerColor(cutoutConfig)).append("',")
                .append("outerAlpha:").append(CutoutConfigExtensionKt.alphaFactor(cutoutConfig)).append("});");
    }

    /**
     * Sends only id and visible, so the page can toggle one cutout without getting its geometry
     * again.
     */
    public static StringBuilder updateCutout(String id, boolean visible) {
        return new StringBuilder()
                .append("publish('setupCutouts', [{")
                .append(PropertyFormatter.format(1, id, true, true))
                .append(PropertyFormatter.format(2, String.valueOf(visible), false, true))
                .append("},")
                .append("]);");
    }

    public static StringBuilder setupDelayTime(double time, String id) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("publish('setupCutouts', [{").append(PropertyFormatter.format(1, id, true, true));
        // The delay and inactive stroke color are added only for a real, non-zero time; for
        // example, time 1.5 ends the object with delay:1.5, while time 0 leaves just id:'x',
        // before the closing brace.
        if (!Double.isNaN(time) && time != 0) {
            stringBuilder.append("inactiveStrokeColor:'99c4c4c4',")
                    .append("delay:").append(time);
        }
        stringBuilder.append("}]);");
        return stringBuilder;
    }

    /**
     * Returns the properties of one cutout without the enclosing braces, so callers must wrap it
     * in {...}. The order is id, visible, animation, a nested scanFeedback object (keys 8 to 16),
     * a nested rect (keys 17 to 20), then keys 4 to 7. The last entry of each nested object and of
     * the body passes appendComma=false.
     */
    private static String buildCutoutJson(Context context, String id, boolean visible, CutoutConfig cutoutConfig, ScanFeedbackConfig visualFeedbackConfig, Rect cutOutBounds) {
        // Bounds are divided by density and rounded; for example, bottom 900 at density 3.0 gives
        // 300, and 901 gives round(300.33) = 300.
        int bottom = Math.round(cutOutBounds.bottom / context.getResources().getDisplayMetrics().density);
        int top = Math.round(cutOutBounds.top / context.getResources().getDisplayMetrics().density);
        int left = Math.round(cutOutBounds.left / context.getResources().getDisplayMetrics().density);
        int right = Math.round(cutOutBounds.right / context.getResources().getDisplayMetrics().density);
        // In scanFeedback, timeout is fixed at 1000 and transitionDuration at '0.0s'. Stroke width
        // and corner radius come from the InPix helpers, unlike the rect values computed above.
        StringBuilder stringBuilder = new StringBuilder()
                .append(PropertyFormatter.format(1, id, true, true))
                .append(PropertyFormatter.format(2, String.valueOf(visible), false, true))

                .append(PropertyFormatter.format(3, CutoutConfigExtensionKt.animationStyle(cutoutConfig).value(), true, true))
                .append("scanFeedback:")
                .append("{").append(PropertyFormatter.format(8, ScanFeedbackConfigExtensionKt.getAnimationStyle(visualFeedbackConfig).value(), true, true))
                .append(PropertyFormatter.format(9, String.valueOf(1000), false, true))
                .append(PropertyFormatter.format(10, "0.0s", true, true))
                .append(PropertyFormatter.format(11, String.valueOf(ScanFeedbackConfigExtensionKt.getStrokeWidthInPix(visualFeedbackConfig, context)), false, true))
                .append(PropertyFormatter.format(12, String.valueOf(ScanFeedbackConfigExtensionKt.getCornerRadiusInPix(visualFeedbackConfig, context)), false, true))
                .append(PropertyFormatter.format(13, String.valueOf(ScanFeedbackConfigExtensionKt.animationDuration(visualFeedbackConfig)), false, true))
                .append(PropertyFormatter.format(14, ScanFeedbackConfigExtensionKt.fillColor(visualFeedbackConfig), true, true))
                .append(PropertyFormatter.format(15, ScanFeedbackConfigExtensionKt.strokeColor(visualFeedbackConfig), true, true))
                .append(PropertyFormatter.format(16, ScanFeedbackConfigExtensionKt.getScanFeedbackStyle(visualFeedbackConfig).value(), true, false))
                .append("},")
                .append("rect:")
                .append("{").append(PropertyFormatter.format(17, String.valueOf(bottom), false, true))
                .append(PropertyFormatter.format(18, String.valueOf(top), false, true))
                .append(PropertyFormatter.format(19, String.valueOf(left), false, true))
                .append(PropertyFormatter.format(20, String.valueOf(right), false, false))
                .append("},")

                // |------------------------------- [cutout] ------------------------------- |
                .append(PropertyFormatter.format(4, String.valueOf(CutoutConfigExtensionKt.getCornerRadiusInPix(cutoutConfig, context)), false, true))
                .append(PropertyFormatter.format(5, CutoutConfigExtensionKt.strokeColor(cutoutConfig), true, true))
                .append(PropertyFormatter.format(6, String.valueOf(CutoutConfigExtensionKt.getCutoutStrokeWidthInPix(cutoutConfig, context)), false, true))
                .append(PropertyFormatter.format(7, CutoutConfigExtensionKt.feedbackStrokeColor(cutoutConfig), true, false));

        return stringBuilder.toString();
    }

    public static StringBuilder setupConfig(Context context, String id, CutoutConfig cutoutConfig, ScanFeedbackConfig visualFeedbackConfig, Rect cutOutBounds) {
        return new StringBuilder()
                .append("publish('setupCutouts', [{")
                .append(buildCutoutJson(context, id, true, cutoutConfig, visualFeedbackConfig, cutOutBounds))
                .append("}]);");
    }

    /**
     * Every cutout is marked visible. The loop runs to cutoutConfigs.size() and reads all four
     * lists at the same index, so each list needs at least that many entries, or get throws
     * IndexOutOfBoundsException.
     */
    public static StringBuilder setupParallelConfig(Context context, List<String> ids, List<CutoutConfig> cutoutConfigs, List<ScanFeedbackConfig> visualFeedbackConfigs, List<Rect> cutOutBounds) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("publish('setupCutouts', [");

        for (int i = 0; i < cutoutConfigs.size(); i++) {
            // Start of cutout object
            stringBuilder.append("{");

            // ID of the cutout and cutoutStatus
            stringBuilder.append(buildCutoutJson(context, ids.get(i), true, cutoutConfigs.get(i), visualFeedbackConfigs.get(i), cutOutBounds.get(i)));
            // Only objects that are not last are closed here; the last one is closed by the '}]);'
            // after the loop, so two configs give [{...},{...}]);.
            if (i != cutoutConfigs.size() - 1) {
                // Finish this object and set object separator when it's not the last element
                stringBuilder.append("},");
            }
        }
        stringBuilder.append("}]);");
        return stringBuilder;
    }

    /**
     * Same layout as setupParallelConfig, except for the visible flag.
     */
    public static StringBuilder setupSerialConfig(Context context, List<String> ids, List<CutoutConfig> cutoutConfigs, List<ScanFeedbackConfig> visualFeedbackConfigs, List<Rect> cutOutBounds) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("publish('setupCutouts', [");

        for (int i = 0; i < cutoutConfigs.size(); i++) {
            // Start of cutout object
            stringBuilder.append("{");
            // Only index 0 is visible; three configs give true, false, false.
            boolean cutoutStatus = i == 0;
            // ID of the cutout and cutoutStatus
            stringBuilder.append(buildCutoutJson(context, ids.get(i), cutoutStatus, cutoutConfigs.get(i), visualFeedbackConfigs.get(i), cutOutBounds.get(i)));
            if (i != cutoutConfigs.size() - 1) {
                // Finish this object and set object separator when it's not the last element
                stringBuilder.append("},");
            }
        }
        stringBuilder.append("}]);");
        return stringBuilder;
    }

    /**
     * Makes the cutout visible, then publishes 'updateFeedback' keyed by the cutout id, with each
     * coordinate divided by density. Null or empty input returns an empty builder instead of a
     * script.
     */
    public static StringBuilder updateFeedbackShape(List<PointF> points, Context context, String id) {
        StringBuilder stringBuilder = new StringBuilder();
        if (points == null || points.isEmpty()) {
            return stringBuilder;
        }

        // More than four points count as a contour and are split into groups of up to four, each
        // emitted as one {points: [...]} entry. Four or fewer points go to the single-group branch
        // below.
        if (points.size() > 4) {
            // It's a contour
            stringBuilder.append("publish('setupCutouts', [{")
                    .append("id:'")
                    .append(id)
                    .append("',")
                    .append("visible:true}]);")
                    .append(" publish('updateFeedback', { ")
                    .append("'")
                    .append(id)
                    .append("':[");
            for (int i = 0; i < points.size(); ) {

                // A group opens at indices 0, 4, 8 and so on; six points give groups 0-3 and 4-5.
                if (i % 4 == 0) {
                    stringBuilder.append("{points: [");
                }
                stringBuilder.append("[")
                        .append(points.get(i).x / context.getResources().getDisplayMetrics().density)
                        .append(",")
                        .append(String.valueOf(points.get(i).y / context.getResources().getDisplayMetrics().density).concat("],"));
                // The increment happens before the test, so a group closes right after its fourth
                // point, and the last group after the last point.
                if (++i % 4 == 0 || i == points.size()) {
                    stringBuilder.append("]},");
                }
            }
            stringBuilder.append("]});");
            return stringBuilder;
        } else {

            // Four or fewer points form one group; unlike the contour branch, this one removes the
            // comma after the last pair.
            stringBuilder.append("publish('setupCutouts', [{")
                    .append("id:'")
                    .append(id)
                    .append("',")
                    .append("visible:true}]);")
                    .append(" publish('updateFeedback', { ")
                    .append("'")
                    .append(id)
                    .append("': [{ points: [");
            if (points.isEmpty()) {
                stringBuilder = null;
            } else {
                for (PointF point : points) {
                    stringBuilder.append("[")
                            .append(point.x / context.getResources().getDisplayMetrics().density)
                            .append(",")
                            .append(String.valueOf(point.y / context.getResources().getDisplayMetrics().density).concat("],"));
                }
                // Drops the comma left by the final pair, turning [1.0,2.0],[3.0,4.0], into
                // [1.0,2.0],[3.0,4.0].
                stringBuilder.setLength(stringBuilder.length() - 1);
                stringBuilder.append("]}]});");
            }
            return stringBuilder;
        }
    }

    /**
     * Resends only id, visible:true and the scanFeedback fill and stroke colors, so one cutout can
     * be recolored without its geometry.
     */
    public static StringBuilder updateDocumentColorsFeedback(ScanFeedbackConfig visualFeedbackConfig, String id) {
        return new StringBuilder()
                .append("publish('setupCutouts', [{")
                .append(PropertyFormatter.format(1, id, true, true))
                .append(PropertyFormatter.format(2, String.valueOf(true), false, true))
                .append("scanFeedback:")
                .append("{").append(PropertyFormatter.format(14, ScanFeedbackConfigExtensionKt.fillColor(visualFeedbackConfig), true, true))
                .append(PropertyFormatter.format(15, ScanFeedbackConfigExtensionKt.strokeColor(visualFeedbackConfig), true, true))
                .append("}},]);");

    }
}
