package me.evmeza.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Kılavuz ekranını çizen View: tam ekran plan + pulse halkalı hedef + ok + tap halkası + alt metin.
 *
 * Veri: NayimeGuidePiP singleton'ından (snapshot/pointer/tap/dir/text + frame sayacı).
 * Çizim modeli: snapshot ekrana sığdırılır ve ortalanır; pointer/tap koordinatları bu alana
 * göre 0..1 aralığında yorumlanır.
 * 100ms'de bir tick ile zamana bağlı efektler (halka/pulse) ilerletilip yeniden çiziliyor.
 */
public final class GuideOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    // ~10Hz ticker: zamana bağlı halka/pulse ilerlemesi.
    private final Runnable tick = new Runnable() {
        // Reschedules itself every 100 ms only while running is true. After detach, a tick already
        // in the queue returns without posting again.
        @Override public void run() {
            if (!running) return;
            // Each tick advances the shared frame counter. Pulse and tap-ring timing are counted
            // in these frames, about ten per second.
            NayimeGuidePiP.getInstance().tickFrame();
            invalidate();
            handler.postDelayed(this, 100);
        }
    };

    public GuideOverlayView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // running must be set before posting, or the first tick would return at once and the loop
        // would never start.
        running = true;
        handler.post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        handler.removeCallbacks(tick);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, which would make the fit scale below meaningless.
        if (w <= 0 || h <= 0) return;

        NayimeGuidePiP s = NayimeGuidePiP.getInstance();
        Bitmap snap = s.getSnapshot();
        PointF ptr = s.getPointer();
        String dir = s.getArrowDir();
        String text = s.getGuideText();
        PointF tap = s.getTapPoint();
        long tapFrame = s.getTapFrame();
        long frame = s.peekFrame();

        // Arka plan: koyu zemin.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(15, 18, 26));
        canvas.drawRect(0, 0, w, h, paint);

        // ---- Çizim modeli: fit + ortala ----
        RectF bounds = new RectF(0, 0, w, h);
        if (snap != null && snap.getWidth() > 0 && snap.getHeight() > 0) {
            float iw = snap.getWidth(), ih = snap.getHeight();
            // Fit-inside scale. A 1080x2400 snapshot in a 720x1280 view gives min(0.667, 0.533) =
            // 0.533, so it is drawn 576x1280 at x = 72.
            float scale = Math.min(w / iw, h / ih);
            float rw = iw * scale, rh = ih * scale;
            float rx = (w - rw) / 2f, ry = (h - rh) / 2f;
            bounds = new RectF(rx, ry, rx + rw, ry + rh);
            canvas.drawBitmap(snap, null, bounds, paint);
        } else {
            // Snapshot henüz yok: gradyan + karartma.
            paint.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{ Color.rgb(74, 161, 232), Color.rgb(140, 112, 209), Color.rgb(92, 199, 191) },
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            paint.setColor(Color.argb(56, 0, 0, 0));
            canvas.drawRect(0, 0, w, h, paint);
        }
        // The shader is cleared in both branches so the later fills use plain colours.
        paint.setShader(null);

        // ---- Üstte başlık şeridi ----
        paint.setColor(Color.argb(235, 74, 102, 199));
        canvas.drawRect(0, 0, w, 64, paint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("uzak.example · canlı yönlendirme", w / 2f, 42, textPaint);

        // ---- Henüz veri yoksa bekleme mesajı ----
        if (snap == null && ptr == null && (text == null || text.isEmpty())) {
            textPaint.setTextSize(34);
            textPaint.setFakeBoldText(false);
            textPaint.setColor(Color.argb(235, 255, 255, 255));
            canvas.drawText("Operatör birazdan", w / 2f, h / 2f - 10, textPaint);
            canvas.drawText("yönlendirecek…", w / 2f, h / 2f + 34, textPaint);
        }

        // ---- Nabız atan hedef halkası + ok (pointer) ----
        if (ptr != null) {
            // Pointer values are fractions of the snapshot area, not the view. Without a snapshot,
            // bounds is the whole view.
            float tx = bounds.left + ptr.x * bounds.width();
            float ty = bounds.top + ptr.y * bounds.height();
            // The radius swings between 12 and 40 px. At 0.22 rad per frame, one |sin| cycle is
            // about 14 frames, roughly 1.4 s at the 10 Hz tick.
            float pulse = 12 + 28 * (float) Math.abs(Math.sin(frame * 0.22));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(Color.argb(204, 255, 59, 48));
            canvas.drawCircle(tx, ty, pulse + 12, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 59, 48));
            canvas.drawCircle(tx, ty, 22, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(tx, ty, 8, paint);
            if (dir != null) drawArrow(canvas, tx, ty, dir);
        }

        // ---- Tıklama halkası (9 kare boyunca genişleyip solar) ----
        if (tap != null && tapFrame >= 0) {
            // A negative age, meaning the tap frame is ahead of the counter, draws nothing.
            long age = frame - tapFrame;
            if (age >= 0 && age < 9) {
                float tx = bounds.left + tap.x * bounds.width();
                float ty = bounds.top + tap.y * bounds.height();
                // Over 9 frames the ring grows from 20 to about 112 px as alpha falls to zero. For
                // example, age 3 gives radius 50.7 and alpha 170.
                float r1 = 20 + (age / 9f) * 92;
                float a = 1f - age / 9f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8);
                paint.setColor(Color.argb((int) (a * 255), 255, 235, 59));
                canvas.drawCircle(tx, ty, r1, paint);
            }
        }

        // ---- Alt bant: metin ----
        if (text != null && !text.isEmpty()) {
            // The banner spans 204 px of height, with 24 px side margins and the bottom 32 px left
            // free.
            Rect banner = new Rect(24, h - 236, w - 24, h - 32);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(158, 0, 0, 0));
            canvas.drawRoundRect(new RectF(banner), 28, 28, paint);
            textPaint.setTextSize(36);
            textPaint.setColor(Color.WHITE);
            drawWrappedCentered(canvas, text, banner, textPaint);
        }
    }

    /**
     * The arrow base sits 48 px from the target on the named side, and its tip points away from
     * it. The head is 52 px long and 72.8 px wide. Unknown directions return early, so the second
     * switch's default only ever sees "right".
     */
    private void drawArrow(Canvas c, float cx, float cy, String dir) {
        float cx0 = cx, cy0 = cy;
        switch (dir) {
            case "up":    cy0 = cy - 48; break;
            case "down":  cy0 = cy + 48; break;
            case "left":  cx0 = cx - 48; break;
            case "right": cx0 = cx + 48; break;
            default: return;
        }
        Path p = new Path();
        float s = 52, t = 36.4f;
        switch (dir) {
            case "up":    p.moveTo(cx0, cy0 - s); p.lineTo(cx0 - t, cy0); p.lineTo(cx0 + t, cy0); break;
            case "down":  p.moveTo(cx0, cy0 + s); p.lineTo(cx0 - t, cy0); p.lineTo(cx0 + t, cy0); break;
            case "left":  p.moveTo(cx0 - s, cy0); p.lineTo(cx0, cy0 - t); p.lineTo(cx0, cy0 + t); break;
            default:      p.moveTo(cx0 + s, cy0); p.lineTo(cx0, cy0 - t); p.lineTo(cx0, cy0 + t); break;
        }
        p.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(242, 255, 59, 48));
        c.drawPath(p, paint);
    }

    private void drawWrappedCentered(Canvas c, String text, Rect banner, Paint p) {
        p.setTextAlign(Paint.Align.CENTER);
        List<String> lines = new ArrayList<>();
        // Splits on runs of whitespace. Words are never broken.
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        float max = banner.width() - 32;
        for (String w : words) {
            String trial = line.length() == 0 ? w : line + " " + w;
            // A line is only broken when it already holds a word, so a word wider than max sits
            // alone on its own line instead of leaving an empty line.
            if (p.measureText(trial) > max && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(w);
            } else {
                line = new StringBuilder(trial);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        float lh = p.getTextSize() * 1.25f;
        float sum = Math.min(lines.size(), 4) * lh;
        // The 0.75 factor moves from the line top to its baseline. With size 36, lh is 45, and two
        // lines start 11.25 px above centerY.
        float start = banner.centerY() - sum / 2f + lh * 0.75f;
        // En fazla 4 satır çizilir.
        for (int i = 0; i < lines.size() && i < 4; i++) {
            c.drawText(lines.get(i), banner.centerX(), start + i * lh, p);
        }
    }
}
