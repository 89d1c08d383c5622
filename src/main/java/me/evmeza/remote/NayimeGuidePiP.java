/*
 * Holds the latest guidance sent by the remote operator in one process-wide instance and shows a
 * guide overlay in picture-in-picture. NayimeRtc passes each "guide" message to onGuide, which
 * updates volatile fields that the getters expose to whatever draws the overlay, on any thread. A
 * shared frame counter, advanced by tickFrame, lets a tap record the frame it arrived on.
 * startGuide attaches the overlay to the activity's content view once and enters PiP; stopGuide
 * detaches it again.
 */
package me.evmeza.remote;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Operatörün kılavuz durumu (snapshot, hedef, ok, metin, tıklama) ve GuideOverlayView'i
 * resim-içinde-resim (PiP) olarak gösterme. Değerler operatörün "guide" mesajlarından gelir.
 */
public final class NayimeGuidePiP {

    private static final NayimeGuidePiP INSTANCE = new NayimeGuidePiP();

    public static NayimeGuidePiP getInstance() {
        return INSTANCE;
    }

    /**
     * Advanced only by tickFrame and read by peekFrame and onGuide; being atomic, a tick on one
     * thread and a read on another never see a torn or lost value.
     */
    private final AtomicLong frame = new AtomicLong();
    private volatile Bitmap snapshot;
    private volatile PointF pointer;
    private volatile String arrowDir;
    private volatile String guideText;
    private volatile PointF tapPoint;
    /**
     * Stays -1 until the first message with a "tap" key arrives.
     */
    private volatile long tapFrame = -1;
    /**
     * Null means no overlay is attached; it is created on the UI thread in startGuide and cleared
     * in stopGuide.
     */
    private GuideOverlayView view;

    private NayimeGuidePiP() {
    }

    public Bitmap getSnapshot() { return snapshot; }

    public PointF getPointer() { return pointer; }

    public String getArrowDir() { return arrowDir; }

    public String getGuideText() { return guideText; }

    public PointF getTapPoint() { return tapPoint; }

    public long getTapFrame() { return tapFrame; }

    public long peekFrame() { return frame.get(); }

    public long tickFrame() { return frame.incrementAndGet(); }

    /** Bir "guide" mesajı: snapshot (base64 görüntü), pointer {x, y}, dir, text, tap {x, y}. */
    void onGuide(JSONObject m) {
        // With the null fallback, a message without "snapshot" leaves the previous bitmap in
        // place.
        String snap = m.optString("snapshot", null);
        if (snap != null) {
            // "data:image/png;base64," ön eki varsa atılır.
            byte[] bytes = Base64.decode(snap.substring(snap.indexOf(',') + 1), Base64.DEFAULT);
            snapshot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // Only keys that are present change state; a present "pointer" that is not an object makes
        // optJSONObject return null, and point() then clears the pointer.
        if (m.has("pointer")) pointer = point(m.optJSONObject("pointer"));
        if (m.has("dir")) arrowDir = m.optString("dir", null);
        if (m.has("text")) guideText = m.optString("text", null);
        if (m.has("tap")) {
            tapPoint = point(m.optJSONObject("tap"));
            // Halka o anki kareden başlayarak büyür.
            tapFrame = frame.get();
        }
    }

    private static PointF point(JSONObject p) {
        // optDouble yields NaN for a missing x or y, so such a point carries NaN coordinates.
        return p == null ? null : new PointF((float) p.optDouble("x"), (float) p.optDouble("y"));
    }

    /** Kılavuz görünümünü içeriğin üstüne koyar ve PiP'e girer; PiP desteklenmiyorsa false. */
    public boolean startGuide(Activity activity) {
        // PiP needs API 26 (O) and a device that declares the picture-in-picture feature; the
        // method returns false before touching the UI otherwise.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        // Adding the view and entering PiP must run on the main thread; true is returned before
        // this runnable has run.
        activity.runOnUiThread(() -> {
            // A repeated call reuses the existing overlay, so the view is added to the content
            // root only once.
            if (view == null) {
                view = new GuideOverlayView(activity, null);
                ViewGroup root = activity.findViewById(android.R.id.content);
                root.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        });
        return true;
    }

    public void stopGuide(Context context) {
        // The field is copied and cleared first, so the posted removal targets this view even if
        // startGuide creates a new one before the runnable runs.
        GuideOverlayView v = view;
        if (v == null) return;
        view = null;
        v.post(() -> {
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        });
    }
}
