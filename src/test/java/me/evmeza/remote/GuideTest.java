/*
 * Tests of the operator's on-screen guidance. A guide message posted through the session server
 * must reach the web listener and fill NayimeGuidePiP's shared state, and GuideOverlayView then
 * draws from that state. The guide picture-in-picture mode must start only when the device reports
 * the feature, and stopping it must remove its overlay.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class GuideTest extends BridgeTestBase {

    @Test
    public void operatorGuideReachesWebSideAndOverlay() throws Exception {
        bootInCall("G1");
        String guide = listen("rtcGuide");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x80 PNG, sent below as a base64 data URL, gives the snapshot known dimensions
        // to check after decoding.
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        NayimeGuidePiP g = NayimeGuidePiP.getInstance();
        // The value returned here must later equal getTapFrame(), which ties the tap to the frame
        // current when the guide arrived.
        long frame = g.tickFrame();
        operatorSends("G1", "{\"from\":\"viewer\",\"type\":\"guide\",\"snapshot\":\"data:image/png;base64,"
            + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"pointer\":{\"x\":0.25,\"y\":0.5},"
            + "\"dir\":\"up\",\"text\":\"Ayarlar'a dokunun\",\"tap\":{\"x\":0.5,\"y\":0.75}}");
        waitFor("rtcGuide", () -> ok(() -> !replies(guide).isEmpty()));
        JSONObject d = replies(guide).get(0).getJSONObject("data");
        assertEquals("up", d.getString("dir"));
        assertEquals(List.of(40, 80), List.of(g.getSnapshot().getWidth(), g.getSnapshot().getHeight()));
        // Pointer and tap come through exactly as the fractions the operator sent, not converted
        // to pixels.
        assertEquals(List.of(0.25f, 0.5f, 0.5f, 0.75f), List.of(g.getPointer().x, g.getPointer().y, g.getTapPoint().x, g.getTapPoint().y));
        assertEquals("up|Ayarlar'a dokunun", g.getArrowDir() + "|" + g.getGuideText());
        assertEquals(frame, g.getTapFrame());

        // The 200x200 view fits the 40x80 snapshot as 100x200 at x 50: the pointer sits at (75, 100).
        GuideOverlayView view = new GuideOverlayView(activity, null);
        // The scale is min(200/40, 200/80) = 2.5, so the image is 100 wide and centred at x (200 -
        // 100) / 2 = 50; the pointer lands at x 50 + 0.25 * 100 = 75 and y 0.5 * 200 = 100.
        view.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Circle 0 is the first circle drawn, checked here as the pointer ring.
        ShadowCanvas.CirclePaintHistoryEvent ring = shadowOf(canvas).getDrawnCircle(0);
        assertEquals(List.of(75f, 100f), List.of(ring.centerX, ring.centerY));
    }

    @Test
    public void guidePiPStartsAndStops() throws Exception {
        boot();
        // The device reports no picture-in-picture feature until the package manager shadow is
        // told otherwise below, so the first start answers ok false.
        assertFalse("no PiP on this device", data("startGuidePiP", "{}").getBoolean("ok"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(data("startGuidePiP", "{}").getBoolean("ok"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay must be the last child added to the content view.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay instanceof GuideOverlayView);
        assertTrue(activity.isInPictureInPictureMode());
        assertTrue(data("stopGuidePiP", "{}").getBoolean("ok"));
        // A null parent shows that stopping removed this same view from the hierarchy.
        assertEquals(null, overlay.getParent());
    }
}
