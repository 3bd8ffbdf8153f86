package io.anyline2.view;

import static io.anyline2.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import com.google.zxing.BarcodeFormat;
import io.anyline2.viewplugin.ScanViewPlugin;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    final Activity activity = activity();
    final String page = "file:///android_asset/anyline/ui/index.html";

    <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; ; i++) if (i == group.getChildCount() || type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
    }

    Rect cutout(ScanView scanView) {
        return ((ScanViewPlugin) scanView.getScanViewPlugin()).getCutoutRect().rectOnVisibleView;
    }

    /** ANIMATED_RECT: the native view draws the mask, clears the plugin's cutout, strokes it white. */
    @Test
    public void animatedRectDrawsNativeMaskAndCutout() throws Exception {
        var scanView = scanView(activity, "{viewPluginConfig: {pluginConfig: {id: 'a', barcodeConfig: {}}, cutoutConfig: "
                + "{outerColor: '102030', outerAlpha: 0.4}, scanFeedbackConfig: {style: 'animated_rect'}}}");
        scanView.start();
        pressLicenseDialogButton();
        var view = child(scanView, AnylineFeedbackView.class);
        var drawn = new ArrayList<String>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            public void drawRect(float left, float top, float right, float bottom, Paint paint) { add(new RectF(left, top, right, bottom), paint); }
            public void drawRoundRect(RectF rect, float radiusX, float radiusY, Paint paint) { add(rect, paint); }
            void add(RectF rect, Paint paint) { drawn.add((paint.getXfermode() != null ? "clear" : Integer.toHexString(paint.getColor())) + paint.getStyle() + rect.toShortString()); }
        });
        String bounds = new RectF(cutout(scanView)).toShortString();
        assertEquals(List.of("66102030FILL" + new RectF(0, 0, view.getWidth(), view.getHeight()).toShortString(),
                "clearFILL" + bounds, "clearSTROKE" + bounds, "ffffffffSTROKE" + bounds), drawn.subList(0, 4));
    }

    /** RECT: scripts reach the page once loaded, then outlines; watermark and one license dialog show. */
    @Test
    public void webFeedbackWatermarkAndLicenseDialog() throws Exception {
        ScanView scanView = new ScanView(activity);
        activity.setContentView(scanView);
        scanView.init(new JSONObject(barcodeConfig("qr", "QR_CODE", "")));
        idle();
        var webView = child(scanView.getCameraView(), AnylineWebView.class);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:publish('setupCutouts'"));
        assertNotNull(child(child(scanView, WaterMarkView.class), ImageView.class).getDrawable());

        scanView.start();
        var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() & dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        pressLicenseDialogButton();
        String js = "";
        for (int i = 0; i < 20 && !js.contains("publish('updateFeedback', { 'qr'"); i++) {
            feed(scanView, frame("x", BarcodeFormat.QR_CODE, 255));
            js = shadowOf(webView).getLastLoadedUrl();
        }
        var matcher = java.util.regex.Pattern.compile("\\[([\\d.]+),([\\d.]+)]").matcher(js);
        float density = activity.getResources().getDisplayMetrics().density, points = 0;
        for (; matcher.find(); points++) assertTrue(js, cutout(scanView).contains((int) (density * Float.valueOf(matcher.group(1))), (int) (density * Float.valueOf(matcher.group(2)))));
        assertTrue(js, points > 3);
        scanView.stop();
        scanView.start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Several cutouts: the watermark shows whole, beside the flash button. */
    @Test
    public void watermarkBesideFlashButton() throws Exception {
        var scanView = scanView(activity, "{flashConfig: {alignment: 'top_left'}, viewPluginCompositeConfig: {id: 'c', viewPlugins: ["
                + barcodeConfig("a", "QR_CODE", "") + ", " + barcodeConfig("b", "QR_CODE", "") + "]}}");
        Rect watermark = new Rect(), button = new Rect();
        child(child(scanView, WaterMarkView.class), ImageView.class).getHitRect(watermark);
        child(scanView.getFlashView(), Button.class).getHitRect(button);
        assertFalse(watermark.isEmpty() || Rect.intersects(watermark, button));
    }
}
