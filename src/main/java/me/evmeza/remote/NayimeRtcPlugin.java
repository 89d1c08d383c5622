/*
 * Bridges a web layer to a native call engine from NayimeRtc.getInstance: plugin methods read JS
 * arguments, ask for microphone and camera permission where needed, drive the engine and resolve
 * most calls with a small ok object. Engine events come back through a listener installed in
 * load() and through static notify methods that reach the bridge via a static reference to the
 * latest loaded instance. An answered call is parked in static fields while no instance exists and
 * is read once by consumePendingAnswer. Screen sharing runs the system capture consent activity
 * and hands its result to a screen service. Overlay views for the local preview, remote video and
 * a remote camera inset are built lazily on the UI thread, reused later and released on destroy.
 */
package me.evmeza.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

// NayimeRtc + NayimeScreenService + kamera önizleme işlevlerini sunan Capacitor plugin'i.
@CapacitorPlugin(
    name = "NayimeRtc",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class NayimeRtcPlugin extends Plugin {

    // Built once by showCameraPreview and then only hidden or shown, never removed from the view
    // tree; a non-null value tells later calls to skip building.
    private FrameLayout cameraPreviewContainer;
    // Sink for the local camera track; handleOnDestroy removes it from the track before releasing
    // it.
    private SurfaceViewRenderer cameraPreview;
    // Compared by identity in permsCallback to tell a call start from a local-only start, since
    // both share that callback.
    private PluginCall pendingStartCall; // izin akışından sonra görüşmeyi başlatmak için

    // Uzak video gösterimi.
    private FrameLayout remoteVideoContainer;
    // Also kept in the engine through attachRemoteRenderer, so the engine can draw into it after
    // showRemoteVideo returns.
    private SurfaceViewRenderer remoteVideoRenderer;

    // Ekran paylaşımı onay akışındaki çağrı.
    private PluginCall pendingScreenShareCall;

    // Bridge yokken cevaplanan çağrı burada bekletilir (consumePendingAnswer ile okunur).
    static String pendingAnswerCode;
    // Holds the full event payload (action, code, session_code, callerName); cleared once it is
    // delivered or consumed.
    static JSObject pendingAnswer;

    // Ekran paylaşımı sistem onay diyaloğu açık mı? Açıkken arka plana geçiş kilit sanılmamalı.
    static volatile boolean screenConsentPending = false;

    // Static so the static notify methods and setKeepAwake can reach the live bridge; each of them
    // returns without effect while it is null.
    private static NayimeRtcPlugin activeInstance;

    @Override
    protected void handleOnDestroy() {
        // Aktivite yok olunca ölü bridge'e bildirim basılmasın diye statik örneği bırak.
        NayimeRtc rtc = NayimeRtc.getInstance(getContext());
        if (activeInstance == this) {
            // Cleared only when this instance is still the registered one, so destroying an older
            // plugin does not drop a newer one that already loaded. The rtc listener and remote
            // renderers go with it; the next load() and show calls set them again.
            activeInstance = null;
            rtc.listener = null;
            rtc.detachRemoteRenderer();
            rtc.detachRemoteCameraRenderer();
        }
        // Done before release so the camera track stops pushing frames into a renderer whose
        // surface is about to be freed.
        if (cameraPreview != null && rtc.getCameraTrack() != null) rtc.getCameraTrack().removeSink(cameraPreview);
        // Each of the three renderers may still be null if its show method never ran; those are
        // skipped.
        for (SurfaceViewRenderer r : new SurfaceViewRenderer[] { cameraPreview, remoteVideoRenderer, cameraPiPRenderer }) {
            if (r != null) r.release();
        }
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        // Set first so events fired while the rest of load() runs already find this instance.
        activeInstance = this;
        Context ctx = getContext().getApplicationContext();
        // Telefon hesabı (ConnectionService) kaydı.
        NayimePhoneAccount.ensureRegistered(ctx);
        NayimeRtc rtc = NayimeRtc.getInstance(ctx);
        // Replaces any listener left by an earlier instance; each callback turns an engine event
        // into a JS event on this bridge.
        rtc.listener = new NayimeRtc.Listener() {
            @Override
            public void onState(String state) {
                JSObject o = new JSObject();
                o.put("state", state);
                notifyListeners("rtcState", o);
            }

            @Override
            public void onEsims(JSONArray buttons) {
                JSObject o = new JSObject();
                try {
                    // The JSONArray goes through its string form to build a JSArray; if parsing
                    // fails the event is still sent, just without a buttons key.
                    o.put("buttons", new JSArray(buttons.toString()));
                } catch (JSONException e) { /* ignore */ }
                notifyListeners("rtcEsims", o);
            }

            @Override
            public void onGuide(JSONObject resp) {
                try {
                    // If the conversion throws, no rtcGuide event is sent at all.
                    notifyListeners("rtcGuide", JSObject.fromJSONObject(resp));
                } catch (JSONException e) { /* ignore */ }
            }
        };
        // FCM token'ını açıkça iste ve JS'e bildir.
        try {
            // The token arrives asynchronously; on success it goes through notifyVoipToken, which
            // drops it if no instance is registered by then.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null)
                    notifyVoipToken(task.getResult(), "production");
                else
                    Log.w("NayimeRtc", "FCM getToken başarısız: "
                            + (task.getException() != null ? task.getException().getMessage() : "null"));
            });
        } catch (Throwable t) {
            // Firebase kurulu değilse köprü yine çalışsın diye yut.
            Log.w("NayimeRtc", "FirebaseMessaging init yok (google-services.json?): " + t.getMessage());
        }
        Log.d("NayimeRtc", "plugin load() — kayıtlı");
    }

    // Yeni VoIP token'ını JS'e iletir.
    static void notifyVoipToken(String token, String env) {
        // Read once into a local so a concurrent handleOnDestroy clearing the field cannot cause a
        // null dereference between the check and the use.
        NayimeRtcPlugin p = activeInstance;
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("token", token == null ? "" : token);
        o.put("env", env == null ? "" : env);
        // The true flag keeps the event retained until a listener takes it, so a JS listener
        // registered after startup still gets the token.
        p.notifyListeners("rtcVoip", o, true);
    }

    // Yalnız kodla çağrılan kısa sürüm.
    static void notifyCallAnswered(String code) {
        // Passing null action and session code gives action "reconnect" and session_code "" with
        // this code.
        notifyCallAnswered(null, code, null, null);
    }

    // Cevaplanan çağrıyı JS'e bildirir; bridge yoksa bekletilir.
    //   callerName  → arayan adı
    //   action      → boşsa 'reconnect'; code boşsa session_code kullanılır.
    static void notifyCallAnswered(String action, String code, String sessionCode, String callerName) {
        // Example: action null, code "", sessionCode "AB12" gives code "AB12", action "reconnect",
        // session_code "AB12", callerName "".
        if (code == null || code.isEmpty()) code = sessionCode == null ? "" : sessionCode;
        JSObject d = new JSObject();
        d.put("action", action == null || action.isEmpty() ? "reconnect" : action);
        d.put("code", code);
        d.put("session_code", sessionCode == null ? "" : sessionCode);
        d.put("callerName", callerName == null ? "" : callerName);
        // Stored before the instance check so that, with no bridge, the answer survives for
        // consumePendingAnswer.
        pendingAnswerCode = code;
        pendingAnswer = d;
        NayimeRtcPlugin p = activeInstance;
        if (p == null) return;
        // Sent as a retained event; only after it has been handed to a live bridge are the parked
        // fields cleared, so it is not delivered twice.
        p.notifyListeners("rtcCallAnswered", d, true);
        pendingAnswerCode = null;
        pendingAnswer = null;
    }

    // Çağrı bittiğinde JS'e bildirir.
    static void notifyCallEnded() {
        NayimeRtcPlugin p = activeInstance;
        if (p == null) return;
        // Not retained and not parked: with no instance, or no listener yet, this event is lost.
        p.notifyListeners("rtcCallEnded", new JSObject());
    }

    // JS bekleyen cevaplanmış çağrıyı buradan okur; okununca temizlenir.
    @PluginMethod
    public void consumePendingAnswer(PluginCall call) {
        JSObject d = new JSObject();
        // With a parked payload all four keys are copied, each falling back to the same defaults
        // notifyCallAnswered uses.
        if (pendingAnswer != null) {
            d.put("action", pendingAnswer.getString("action", "reconnect"));
            d.put("code", pendingAnswer.getString("code", ""));
            d.put("session_code", pendingAnswer.getString("session_code", ""));
            d.put("callerName", pendingAnswer.getString("callerName", ""));
        } else {
            // Without a payload only the code is returned, "" when none is parked.
            String code = pendingAnswerCode;
            d.put("code", code == null ? "" : code);
        }
        // Cleared on every call, so a second call right after returns just an empty code.
        pendingAnswerCode = null;
        pendingAnswer = null;
        call.resolve(d);
    }

    // Çağrı ekranını ve ConnectionService'i kapat.
    @PluginMethod
    public void endCallKit(PluginCall call) {
        // ConnectionService calls are only touched on API 26 and above; below that the method does
        // nothing but report ok.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // A ringing connection is checked first, so an active call is not ended while
                // another one is still ringing.
                if (NayimeConnectionService.ringingConn != null) {
                    // Çalan çağrı varsa yalnız zili durdur.
                    NayimeConnectionService.endRingingOnly();
                } else {
                    NayimeConnectionService.endActive();
                }
            } catch (Throwable ignored) {}
        }
        // Resolves ok true even when the teardown threw, because those errors are swallowed.
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    // Ekranın açık kalmasını UI thread'inde aç/kapat.
    static void setKeepAwake(boolean on) {
        NayimeRtcPlugin p = activeInstance;
        if (p == null) return;
        Activity a = p.getActivity();
        if (a == null) return;
        // Window flags must be changed on the UI thread, and the caller may be on any thread.
        a.runOnUiThread(() -> {
            try {
                if (on) a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {}
        });
    }

    // --- Arama ---
    @PluginMethod
    public void startCall(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        // Only presence is checked; empty strings pass through to the engine.
        if (sessionCode == null || apiBase == null) {
            call.reject("sessionCode ve apiBase gerekli");
            return;
        }
        // Mikrofon+kamera iznini birlikte iste; sonra görüşme başlasın.
        pendingStartCall = call;
        if (getPermissionState("microphone") == PermissionState.GRANTED &&
            getPermissionState("camera") == PermissionState.GRANTED) {
            doStartCall(call);
        } else {
            // Both aliases are asked together so the user sees one permission flow.
            requestPermissionForAliases(new String[]{"microphone", "camera"}, call, "permsCallback");
        }
    }

    @PermissionCallback
    private void permsCallback(PluginCall call) {
        // The call starts whatever the user chose; a denied permission only leaves the engine
        // without that input.
        if (call == pendingStartCall) {
            // Görüşme izni: izin verilmese de başlatılır.
            doStartCall(call);
        } else if (call != null) {
            // Yerel yakalama izni.
            doStartLocalOnly(call);
        }
    }

    private void doStartCall(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        // Boolean.TRUE.equals treats a missing or null value as false.
        boolean record = Boolean.TRUE.equals(call.getBoolean("record", false));
        NayimeRtc.getInstance(getContext()).start(sessionCode, apiBase, record);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        // The screen service is stopped as well so a share does not outlive the call.
        NayimeRtc.getInstance(getContext()).stop();
        NayimeScreenService.stop(getContext());
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Yerel yakalama (bağlantısız) ---
    @PluginMethod
    public void startLocalOnly(PluginCall call) {
        // Mikrofon/kamera izni yoksa önce iste.
        if (getPermissionState("microphone") == PermissionState.GRANTED &&
            getPermissionState("camera") == PermissionState.GRANTED) {
            doStartLocalOnly(call);
        } else {
            // Uses the same callback as startCall; because this call differs from
            // pendingStartCall, it ends in doStartLocalOnly.
            requestPermissionForAliases(new String[]{"microphone", "camera"}, call, "permsCallback");
        }
    }

    private void doStartLocalOnly(PluginCall call) {
        NayimeRtc.getInstance(getContext()).startLocalOnly();
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void setMicMuted(PluginCall call) {
        // Missing or null "muted" means unmuted.
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        NayimeRtc.getInstance(getContext()).setMicMuted(muted);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // Hoparlör↔ahize.
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // Negating a FALSE check makes missing or null mean on; only an explicit false turns the
        // speaker off.
        boolean on = !Boolean.FALSE.equals(call.getBoolean("on", true));
        NayimeRtc.getInstance(getContext()).setSpeaker(on);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Ekran paylaşımı ---
    @PluginMethod
    public void startScreenShare(PluginCall call) {
        // Kept as a field, though the result callback gets the call from Capacitor directly.
        pendingScreenShareCall = call;
        // Sistem onay diyaloğu açılacak → arka plana geçiş kilit sanılmasın.
        screenConsentPending = true;
        // Needs the activity's service, so this path depends on an attached activity.
        MediaProjectionManager mpm = (MediaProjectionManager)
                getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+: varsayılan ekran için yakalama.
            try {
                // On API 34+ the config limits capture to the default display; if that throws, the
                // plain intent without a config is used.
                intent = mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
            } catch (Throwable t) {
                intent = mpm.createScreenCaptureIntent();
            }
        } else {
            intent = mpm.createScreenCaptureIntent();
        }
        // The system dialog result returns to screenShareResult together with this call.
        startActivityForResult(call, intent, "screenShareResult");
    }

    @ActivityCallback
    private void screenShareResult(PluginCall call, ActivityResult result) {
        // Onay diyaloğu döndü.
        screenConsentPending = false;
        // The flag is cleared before this check so a lost call cannot leave the lock logic
        // blocked.
        if (call == null) return;
        // Both RESULT_OK and a data intent are needed: the service cannot build a projection
        // without the grant stored in that intent.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            NayimeScreenService.start(getContext(), result.getResultCode(), result.getData());
            JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
        } else {
            // Kullanıcı onay vermedi: paylaşımı durdur ve başarısızlığı bildir.
            NayimeRtc.getInstance(getContext()).stopScreenShare();
            NayimeRtc.getInstance(getContext()).emitScreenStartFailed();
            JSObject o = new JSObject(); o.put("ok", false); call.resolve(o);
        }
    }

    @PluginMethod
    public void stopScreenShare(PluginCall call) {
        // Only the service is stopped here, unlike the denial path, which goes to the engine
        // directly.
        NayimeScreenService.stop(getContext());
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void setScreen(PluginCall call) {
        // Missing or null "on" means on, the same rule as setSpeaker.
        boolean on = !Boolean.FALSE.equals(call.getBoolean("on", true));
        NayimeRtc.getInstance(getContext()).setScreen(on);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // Kamerayı aç/kapat + front/back seç.
    @PluginMethod
    public void setCamera(PluginCall call) {
        // Missing "on" means off, and a missing position falls back to "front".
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        String position = call.getString("position", "front");
        NayimeRtc.getInstance(getContext()).setCameraOn(on, position);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Kamera önizlemesi (sürüklenebilir yerel kare) ---
    @PluginMethod
    public void showCameraPreview(PluginCall call) {
        Activity activity = getActivity();
        // All view work has to run on the UI thread; the JS call is resolved below before this
        // runnable has run.
        activity.runOnUiThread(() -> {
            ViewGroup root = activity.findViewById(android.R.id.content);
            // Built only once; later calls reattach the sink and show the existing container.
            if (cameraPreviewContainer == null) {
                FrameLayout container = new FrameLayout(activity);
                SurfaceViewRenderer renderer = new SurfaceViewRenderer(activity);
                NayimeRtc rtc = NayimeRtc.getInstance(getContext());
                // With no EGL context yet the renderer stays uninitialised and cannot draw until
                // rebuilt.
                if (rtc.getEglContext() != null) {
                    renderer.init(rtc.getEglContext(), null);
                }
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                // 30 dp üst şerit: kapat butonu için.
                int topGap = (int) (30 * activity.getResources().getDisplayMetrics().density);
                // A SurfaceView draws in its own window layer; putting it on top keeps it above
                // the WebView.
                renderer.setZOrderOnTop(true);
                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.topMargin = topGap;
                container.addView(renderer, rlp);
                // Sağ üst köşede kapat butonu.
                TextView close = new TextView(activity);
                close.setText("✕"); // ✕ — kapat
                close.setTextColor(Color.WHITE);
                close.setBackgroundColor(0x8C000000); // okunabilirlik için yarı saydam siyah
                close.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(topGap, topGap);
                lp.gravity = Gravity.TOP | Gravity.END;
                // The close button only hides the container; the track sink stays attached.
                close.setOnClickListener(v -> container.setVisibility(View.GONE));
                container.addView(close, lp);
                // Ekran genişliğinin %40'ı, yükseklik 1.42 oranlı + üst şerit.
                int screenW = activity.getResources().getDisplayMetrics().widthPixels;
                int screenH = activity.getResources().getDisplayMetrics().heightPixels;
                // Example with screenW 1080 and density 3: topGap 90, w 432, h (int)(432*1.42)=613
                // plus 90 = 703.
                int w = (int) (screenW * 0.40);
                int h = (int) (w * 1.42) + topGap;
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(w, h);
                // Same example: 1080 - 432 - 48 gives a left margin of 600, a 16 dp gap from the
                // right edge.
                clp.leftMargin = screenW - w - (int) (16 * activity.getResources().getDisplayMetrics().density);
                // Top edge sits at 42% of screen height, e.g. 1008 px on a 2400 px screen.
                clp.topMargin = (int) (screenH * 0.42);
                container.setLayoutParams(clp);
                container.setOnTouchListener(dragListener(container, root));
                root.addView(container, clp);
                cameraPreviewContainer = container;
                cameraPreview = renderer;
            }
            NayimeRtc rtc = NayimeRtc.getInstance(getContext());
            if (rtc.getCameraTrack() != null && cameraPreview != null) {
                // Run on every show, so the preview follows whatever camera track the engine
                // currently holds.
                rtc.getCameraTrack().addSink(cameraPreview);
            }
            cameraPreviewContainer.setVisibility(View.VISIBLE);
            // Raised above the other overlays added to the content view.
            cameraPreviewContainer.bringToFront();
        });
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void hideCameraPreview(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Hidden only; the renderer and its sink stay for the next show.
            if (cameraPreviewContainer != null) cameraPreviewContainer.setVisibility(View.GONE);
        });
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    private View.OnTouchListener dragListener(View view, ViewGroup root) {
        return new View.OnTouchListener() {
            float dX, dY;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the offset between the view corner and the finger so the view
                        // does not jump under the touch point.
                        dX = v.getX() - e.getRawX();
                        dY = v.getY() - e.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float nx = e.getRawX() + dX;
                        float ny = e.getRawY() + dY;
                        // Bounds use the root's current size, e.g. root 1080 wide and view 432
                        // wide allow x from 0 to 648.
                        float maxX = root.getWidth() - v.getWidth();
                        float maxY = root.getHeight() - v.getHeight();
                        nx = Math.max(0, Math.min(maxX, nx));
                        ny = Math.max(0, Math.min(maxY, ny));
                        v.setX(nx);
                        v.setY(ny);
                        return true;
                }
                // Other actions, such as finger up, are not consumed.
                return false;
            }
        };
    }

    // URL'i sistemin varsayılan uygulamasıyla aç.
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required when starting an activity from a context that may not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
        } catch (Exception e) {
            JSObject r = new JSObject(); r.put("ok", false); call.resolve(r);
        }
    }

    // --- Kılavuz çerçevesi (PiP) ---
    @PluginMethod
    public void startGuidePiP(PluginCall call) {
        // The guide's own success flag is passed straight to JS.
        boolean ok = NayimeGuidePiP.getInstance().startGuide(getActivity());
        JSObject r = new JSObject(); r.put("ok", ok); call.resolve(r);
    }

    @PluginMethod
    public void stopGuidePiP(PluginCall call) {
        NayimeGuidePiP.getInstance().stopGuide(getContext());
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    // Kalıcı kişisel ID.
    @PluginMethod
    public void getPersonalId(PluginCall call) {
        // The value comes from NayimePersonalId, read from this context on each call.
        JSObject r = new JSObject(); r.put("personalId", NayimePersonalId.get(getContext())); call.resolve(r);
    }

    // VoIP token; alınamazsa boş döner.
    @PluginMethod
    public void getVoipToken(PluginCall call) {
        try {
            // The call stays open until the token task finishes; a failed task yields token "" but
            // env "production".
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                JSObject r = new JSObject();
                r.put("token", (task.isSuccessful() && task.getResult() != null) ? task.getResult() : "");
                r.put("env", "production");
                call.resolve(r);
            });
        } catch (Throwable t) {
            // Reached only when Firebase itself throws, in which case both fields are empty.
            JSObject r = new JSObject(); r.put("token", ""); r.put("env", ""); call.resolve(r);
        }
    }

    // --- Gönderen / izleyen ---
    @PluginMethod
    public void startSender(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        if (sessionCode == null || apiBase == null) { call.reject("sessionCode ve apiBase gerekli"); return; }
        // Kamera+mikrofon; yoksa önce istenir.
        if (getPermissionState("microphone") == PermissionState.GRANTED &&
            getPermissionState("camera") == PermissionState.GRANTED) {
            doStartSender(call);
        } else {
            // A separate callback from permsCallback so a sender start is never mistaken for a
            // local-only start.
            requestPermissionForAliases(new String[]{"microphone", "camera"}, call, "senderPermsCallback");
        }
    }

    @PermissionCallback
    private void senderPermsCallback(PluginCall call) { doStartSender(call); }

    private void doStartSender(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        NayimeRtc.getInstance(getContext()).startSender(sessionCode, apiBase);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void startViewer(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        if (sessionCode == null || apiBase == null) { call.reject("sessionCode ve apiBase gerekli"); return; }
        // A viewer only needs the microphone; camera permission is not asked for.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAliases(new String[]{"microphone"}, call, "viewerPermsCallback");
            return;
        }
        doStartViewer(call);
    }

    @PermissionCallback
    private void viewerPermsCallback(PluginCall call) { doStartViewer(call); }

    private void doStartViewer(PluginCall call) {
        String sessionCode = call.getString("sessionCode");
        String apiBase = call.getString("apiBase");
        NayimeRtc.getInstance(getContext()).startViewer(sessionCode, apiBase);
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Uzak video ---
    // x/y/w/h (CSS px) verilirse o dikdörtgene oturur; framed=true ise yuvarlak köşeli çerçeve çizilir.
    // Verilmezse tam genişlik, durum çubuğunun altından bottomInset kadar yukarıya kadar.
    @PluginMethod
    public void showRemoteVideo(PluginCall call) {
        // Default inset is 210 CSS px, scaled by density below.
        double bottomInset = (call.getDouble("bottomInset") != null) ? call.getDouble("bottomInset") : 210;
        Double cx = call.getDouble("x"), cy = call.getDouble("y"), cw = call.getDouble("w"), ch = call.getDouble("h");
        // Missing or null framed means a plain black background.
        boolean framed = Boolean.TRUE.equals(call.getBoolean("framed", false));
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            ViewGroup root = activity.findViewById(android.R.id.content);
            float density = activity.getResources().getDisplayMetrics().density;
            // Built once; its renderer is attached to the engine as soon as it exists.
            if (remoteVideoContainer == null) {
                FrameLayout container = new FrameLayout(activity);
                container.setBackgroundColor(Color.BLACK);
                container.setClipChildren(true);
                SurfaceViewRenderer renderer = remoteVideoRenderer = new SurfaceViewRenderer(activity);
                NayimeRtc rtc = NayimeRtc.getInstance(getContext());
                if (rtc.getEglContext() != null) renderer.init(rtc.getEglContext(), null);
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                renderer.setZOrderOnTop(true);
                // Renderer konteyneri doldurur; konteyner boyutu aşağıda ayarlanır.
                container.addView(renderer, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                root.addView(container);
                remoteVideoContainer = container;
                rtc.attachRemoteRenderer(renderer);
            }
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams clp;
            // All four of x, y, w, h must be present; any missing one gives the full-width layout.
            if (cx != null && cy != null && cw != null && ch != null) {
                // CSS px → px; dikdörtgeni kök görünümün sınırlarına kırp.
                int W = (root.getWidth() > 0) ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
                int H = (root.getHeight() > 0) ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
                int l = (int) (cx * density), t = (int) (cy * density);
                // Width and height are cut to what fits from the left/top offset and never go
                // below 0; example density 2.75, x 10, w 200, root 1080: l 27, width min(550,
                // 1053) = 550.
                int cwPx = Math.max(0, Math.min((int) (cw * density), W - l));
                int chPx = Math.max(0, Math.min((int) (ch * density), H - t));
                clp = new FrameLayout.LayoutParams(cwPx, chPx);
                clp.leftMargin = l; clp.topMargin = t;
                if (framed) {
                    GradientDrawable fg = new GradientDrawable();
                    fg.setColor(Color.BLACK);
                    fg.setCornerRadius(24 * density);
                    // 2 dp stroke in the outline colour noted here; the container's own black
                    // stays inside it.
                    fg.setStroke((int) (2 * density), 0xD9FFFFFF); // rgba(255,255,255,.85)
                    remoteVideoContainer.setBackground(fg);
                    final float crPx = 24 * density;
                    // The outline matches the drawable's 24 dp corners so setClipToOutline rounds
                    // the video corners as well as the background.
                    remoteVideoContainer.setOutlineProvider(new ViewOutlineProvider() {
                        @Override public void getOutline(View v, Outline out) {
                            out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), crPx);
                        }
                    });
                    remoteVideoContainer.setClipToOutline(true);
                    int pad = (int) (4 * density);
                    // The 4 dp inset keeps the video off the 2 dp stroke so the border stays
                    // visible.
                    rlp.setMargins(pad, pad, pad, pad); // çerçeve için renderer'ı içeri çek
                } else {
                    // Resets framed styling left by an earlier call on this reused container.
                    remoteVideoContainer.setBackgroundColor(Color.BLACK);
                    remoteVideoContainer.setOutlineProvider(null);
                    remoteVideoContainer.setClipToOutline(false);
                }
            } else {
                // Tam genişlik: durum çubuğunun altından başlar, alttan bottomInset kadar boşluk bırakır.
                int W = (root.getWidth() > 0) ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
                int H = (root.getHeight() > 0) ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
                int bi = (int) (bottomInset * density);
                int statusBar = 0;
                try {
                    // Status bar height is looked up by the platform resource name; if it is
                    // missing or the lookup throws, 0 is used.
                    int sbId = activity.getResources().getIdentifier("status_bar_height","dimen","android");
                    if (sbId > 0) statusBar = activity.getResources().getDimensionPixelSize(sbId);
                } catch (Exception ignored) {}
                // Example: H 2200, density 2.75, default inset gives bi 577; with a 66 px status
                // bar the height is 2200 - 577 - 66 = 1557, starting at y 66.
                clp = new FrameLayout.LayoutParams(W, Math.max(0, H - bi - statusBar));
                clp.topMargin = statusBar;
                clp.leftMargin = 0;
                remoteVideoContainer.setBackgroundColor(Color.BLACK);
            }
            remoteVideoContainer.setLayoutParams(clp);
            if (remoteVideoRenderer != null) remoteVideoRenderer.setLayoutParams(rlp);
            remoteVideoContainer.setVisibility(View.VISIBLE);
            remoteVideoContainer.bringToFront();
            // Attached again each time, because hideRemoteVideo detaches the engine from this
            // renderer.
            NayimeRtc.getInstance(getContext()).attachRemoteRenderer(remoteVideoRenderer);
        });
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void hideRemoteVideo(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (remoteVideoContainer != null) remoteVideoContainer.setVisibility(View.GONE);
            if (cameraPiPContainer != null) cameraPiPContainer.setVisibility(View.GONE);
            // Both remote renderers are detached, yet the views are kept for reuse by the next
            // show.
            NayimeRtc.getInstance(getContext()).detachRemoteRenderer();
            NayimeRtc.getInstance(getContext()).detachRemoteCameraRenderer();
        });
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Uzak video seçimi: hangi izin (ekran/kamera) gösterileceğini seç ---
    @PluginMethod
    public void showRemoteTrack(PluginCall call) {
        String kind = call.getString("kind", "screen");
        // Runs on the UI thread because the engine may switch which track feeds the renderers; a
        // missing kind defaults to "screen".
        getActivity().runOnUiThread(() -> NayimeRtc.getInstance(getContext()).showRemoteTrack(kind));
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    // --- Uzak kamera PiP: uzak videonun sağ üst köşesinde küçük kamera penceresi ---
    private FrameLayout cameraPiPContainer;
    // Released in handleOnDestroy together with the other renderers.
    private SurfaceViewRenderer cameraPiPRenderer;
    @PluginMethod
    public void showRemoteCameraPiP(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            // Turning the inset off hides it and detaches its sink, but keeps the view.
            if (!on) {
                if (cameraPiPContainer != null) cameraPiPContainer.setVisibility(View.GONE);
                NayimeRtc.getInstance(getContext()).detachRemoteCameraRenderer();
                return;
            }
            // The inset is placed from the remote video's layout, so without that container it
            // silently does nothing while JS still gets ok.
            if (remoteVideoContainer == null) return;
            ViewGroup root = activity.findViewById(android.R.id.content);
            float density = activity.getResources().getDisplayMetrics().density;
            if (cameraPiPContainer == null) {
                FrameLayout container = new FrameLayout(activity);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.BLACK);
                bg.setCornerRadius(12 * density);
                bg.setStroke((int)(1.5 * density), Color.WHITE);
                container.setBackground(bg);
                SurfaceViewRenderer r = new SurfaceViewRenderer(activity);
                NayimeRtc rtc = NayimeRtc.getInstance(getContext());
                if (rtc.getEglContext() != null) r.init(rtc.getEglContext(), null);
                r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                r.setZOrderOnTop(true);
                int pad = (int) (2 * density);
                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.setMargins(pad, pad, pad, pad);
                container.addView(r, rlp);
                root.addView(container);
                cameraPiPContainer = container;
                cameraPiPRenderer = r;
                rtc.attachRemoteCameraRenderer(r);
            }
            // Uses the params last set by showRemoteVideo, which always have explicit pixel width
            // and height.
            FrameLayout.LayoutParams rfp = (FrameLayout.LayoutParams) remoteVideoContainer.getLayoutParams();
            // Example: remote 550x825 at 27,275 with density 2.75: w 187, h (int)(187*1.4)=261.
            int w = (int) (rfp.width * 0.34);
            int h = (int) (w * 1.4);                      // dikey oran
            // Height is capped 20 dp below the remote height with width rescaled to keep the 1.4
            // ratio, e.g. remote height 300: h 245, w 175; at least 1 px.
            if (rfp.height > 0 && h > rfp.height - (int)(20 * density)) { h = Math.max(1, rfp.height - (int)(20 * density)); w = (int)(h / 1.4); }
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(w, h);
            // Puts the inset 10 dp inside the remote's top-right corner: in the example left
            // 27+550-187-27 = 363, top 275+27 = 302.
            clp.leftMargin = rfp.leftMargin + rfp.width - w - (int)(10 * density);
            clp.topMargin = rfp.topMargin + (int)(10 * density);
            cameraPiPContainer.setLayoutParams(clp);
            cameraPiPContainer.setVisibility(View.VISIBLE);
            cameraPiPContainer.bringToFront();
            // Attached again each time since a hide or off call detaches this renderer from the
            // engine.
            NayimeRtc.getInstance(getContext()).attachRemoteCameraRenderer(cameraPiPRenderer);
        });
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }
}
