package io.anyline2.view;

import static io.anyline2.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.view.*;
import android.widget.ImageView;
import com.google.zxing.BarcodeFormat;
import io.anyline2.viewplugin.ScanViewPlugin;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    final Activity a = activity();
    final String page = "file:///android_asset/anyline/ui/index.html";

    <T> T child(ViewGroup g, Class<T> t) {
        for (int i = 0; ; i++) if (i == g.getChildCount() || t.isInstance(g.getChildAt(i))) return t.cast(g.getChildAt(i));
    }

    Rect cutout(ScanView sv) {
        return ((ScanViewPlugin) sv.getScanViewPlugin()).getCutoutRect().rectOnVisibleView;
    }

    /** ANIMATED_RECT: the native view draws the mask, clears the plugin's cutout, strokes it white. */
    @Test
    public void animatedRectDrawsNativeMaskAndCutout() throws Exception {
        ScanView sv = scanView(a, "{viewPluginConfig: {pluginConfig: {id: 'a', barcodeConfig: {}}, cutoutConfig: "
                + "{outerColor: '102030', outerAlpha: 0.4}, scanFeedbackConfig: {style: 'animated_rect'}}}");
        sv.start();
        pressLicenseDialogButton();
        AnylineFeedbackView v = child(sv, AnylineFeedbackView.class);
        var ops = new ArrayList<String>();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            public void drawRect(float l, float t, float r, float b, Paint p) { op(new RectF(l, t, r, b), p); }
            public void drawRoundRect(RectF r, float x, float y, Paint p) { op(r, p); }
            void op(RectF r, Paint p) { ops.add((p.getXfermode() != null ? "clear" : Integer.toHexString(p.getColor())) + p.getStyle() + r.toShortString()); }
        });
        String c = new RectF(cutout(sv)).toShortString();
        assertEquals(List.of("66102030FILL" + new RectF(0, 0, v.getWidth(), v.getHeight()).toShortString(),
                "clearFILL" + c, "clearSTROKE" + c, "ffffffffSTROKE" + c), ops.subList(0, 4));
    }

    /** RECT: scripts reach the page once loaded, then outlines; watermark and one licence dialog show. */
    @Test
    public void webFeedbackWatermarkAndLicenceDialog() throws Exception {
        ScanView sv = new ScanView(a);
        a.setContentView(sv);
        sv.init(new JSONObject(barcodeConfig("qr", "QR_CODE", "")));
        idle();
        AnylineWebView w = child(sv.getCameraView(), AnylineWebView.class);
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onPageFinished(w, page);
        idle();
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:publish('setupCutouts'"));
        assertNotNull(child(child(sv, WaterMarkView.class), ImageView.class).getDrawable());

        sv.start();
        var dl = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dl.getButton(-2).getVisibility() & dl.getButton(-3).getVisibility());
        pressLicenseDialogButton();
        String js = "";
        for (int i = 0; i < 20 && !js.contains("publish('updateFeedback', { 'qr'"); i++) {
            feed(sv, frame("x", BarcodeFormat.QR_CODE, 255));
            js = shadowOf(w).getLastLoadedUrl();
        }
        var m = java.util.regex.Pattern.compile("\\[([\\d.]+),([\\d.]+)]").matcher(js);
        float d = a.getResources().getDisplayMetrics().density, n = 0;
        for (; m.find(); n++) assertTrue(js, cutout(sv).contains((int) (d * Float.valueOf(m.group(1))), (int) (d * Float.valueOf(m.group(2)))));
        assertTrue(js, n > 3);
        sv.stop();
        sv.start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
