/*
 * Runs one WebRTC call per process and relays its signalling through a session server. begin
 * creates the peer connection and starts a polling thread that fetches queued messages from the
 * session URL and dispatches them to handle while holding the instance lock; outgoing messages are
 * POSTed on the single net executor in the order they were queued. Each session gets a new
 * generation number, and closeSession bumps it, which makes that session's polling thread exit at
 * its next check. Public methods synchronize on the instance, while WebRTC callbacks hand their
 * work to net before taking the lock. Listener receives connection states, eSIM button lists and
 * guide messages; guide messages also update NayimeGuidePiP.
 */
package me.evmeza.remote;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Görüşme motoru (süreç başına bir tane): WebRTC bağlantısı, yerel mikrofon/kamera/ekran izleri,
 * uzak izler ve oturum sunucusu ({apiBase}/rtc/{kod}) üzerinden karşı tarafla mesajlaşma.
 *
 * Teklif veren taraf (start, startSender) yeniden anlaşma gerektikçe yeni teklif gönderir;
 * cevaplayan taraf (startViewer) her teklifi cevaplar. Oturum sürerken sunucu arka planda yoklanır.
 */
public final class NayimeRtc {

    /**
     * Methods are called on whichever thread produced the event (a WebRTC thread, the polling
     * thread or the caller), not necessarily the main thread.
     */
    public interface Listener {
        void onState(String state);

        void onEsims(JSONArray buttons);

        void onGuide(JSONObject msg);
    }

    private static final String TAG = "NayimeRtc";
    /**
     * The pause after each poll, so one cycle takes at least 300 ms plus the request time.
     */
    private static final long POLL_MS = 300;
    /**
     * Used both when capture starts and when the format changes on rotation, so the rate stays the
     * same.
     */
    private static final int SCREEN_FPS = 15;

    private static NayimeRtc instance;

    public static synchronized NayimeRtc getInstance(Context ctx) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        if (instance == null) instance = new NayimeRtc(ctx.getApplicationContext());
        return instance;
    }

    /**
     * Unlike getInstance, this returns null if no instance has been created yet.
     */
    public static synchronized NayimeRtc peek() {
        return instance;
    }

    /**
     * Volatile so that emitState and handle, running on other threads, read the latest listener
     * without taking the lock.
     */
    public volatile Listener listener;

    private final Context ctx;
    // Sunucuya giden mesajlar sırayla ve ana thread dışında gönderilir. WebRTC geri çağrıları kilidi
    // beklemez: kilitle yapacakları da sırayla bu thread'e verilir.
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    private EglBase egl;
    private PeerConnectionFactory factory;
    private PeerConnection pc;

    /**
     * Stays null until the first begin; send drops every message while it is null.
     */
    private String sessionUrl;
    /**
     * Either "sender" or "viewer"; sent as "from" on every message and used as the "for" filter
     * when polling.
     */
    private String side;
    private boolean offerer;
    private boolean record;
    /**
     * Makes sure the answering side adds its tracks only once, before its first answer.
     */
    private boolean localTracksAdded;
    /**
     * Volatile so isActive can read it without the lock.
     */
    private volatile boolean active;
    // Her oturum yeni bir nesil; eski yoklama thread'i nesli değişince durur.
    private int generation;

    private AudioSource micSource;
    private AudioTrack micTrack;

    private CameraVideoCapturer camera;
    private VideoSource cameraSource;
    private SurfaceTextureHelper cameraHelper;
    private VideoTrack cameraTrack;
    private String cameraPosition;
    /**
     * Shows whether startCapture is in effect, so capture is neither started nor stopped twice.
     */
    private boolean cameraCapturing;

    private ScreenCapturerAndroid screenCapturer;
    private VideoSource screenSource;
    private SurfaceTextureHelper screenHelper;
    private VideoTrack screenTrack;
    /**
     * Set only when the screen track was added to the peer connection; stopScreenShare needs it to
     * remove that track again.
     */
    private RtpSender screenSender;

    // Uzak video izleri, akış kimliğine göre ("screen", "camera").
    private final Map<String, VideoTrack> remoteTracks = new HashMap<>();
    /**
     * Which remote stream id the main renderer shows; the default is the shared screen.
     */
    private String remoteKind = "screen";
    private VideoSink remoteRenderer;
    private VideoSink remoteCameraRenderer;

    private NayimeRtc(Context ctx) {
        this.ctx = ctx;
    }

    public boolean isActive() {
        return active;
    }

    // --- Oturum ---

    /** Kullanıcının destek görüşmesi: mikrofon açık, kamera setCamera'ya kadar kapalı; teklif verir. */
    public synchronized void start(String sessionCode, String apiBase, boolean record) {
        begin(sessionCode, apiBase, "sender", true, record);
    }

    public synchronized void startSender(String sessionCode, String apiBase) {
        begin(sessionCode, apiBase, "sender", true, false);
        setCameraOn(true, "front");
    }

    public synchronized void startViewer(String sessionCode, String apiBase) {
        begin(sessionCode, apiBase, "viewer", false, false);
    }

    /**
     * Called with the lock held; an already active session is closed first, which also sends it a
     * "bye".
     */
    private void begin(String sessionCode, String apiBase, String side, boolean offerer, boolean record) {
        if (active) closeSession();
        ensureFactory();
        // UTF-8 is always supported, so the UnsupportedEncodingException branch is not expected; a
        // code such as "ab 12" becomes "ab+12" in the URL.
        try {
            sessionUrl = apiBase + "/rtc/" + URLEncoder.encode(sessionCode, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.side = side;
        this.offerer = offerer;
        this.record = record;
        active = true;
        emitState("connecting");
        pc = factory.createPeerConnection(new ArrayList<>(), observer);
        // Cevaplayan taraf kendi izlerini ilk teklifi aldıktan sonra ekler.
        localTracksAdded = false;
        if (offerer) addLocalTracks();
        NayimeRtcPlugin.setKeepAwake(true);
        // The polling thread gets this session's number; the increment in closeSession makes it
        // unequal, and the thread returns.
        final int gen = ++generation;
        new Thread(() -> poll(gen), "nayime-rtc-poll").start();
    }

    /**
     * The stream ids "audio", "camera" and "screen" are what the remote side's onAddTrack uses as
     * keys in remoteTracks.
     */
    private void addLocalTracks() {
        localTracksAdded = true;
        ensureMic();
        pc.addTrack(micTrack, Collections.singletonList("audio"));
        if (cameraTrack != null) pc.addTrack(cameraTrack, Collections.singletonList("camera"));
        if (screenTrack != null) screenSender = pc.addTrack(screenTrack, Collections.singletonList("screen"));
    }

    /** Oturum olmadan mikrofon ve kamera (önizleme için). */
    public synchronized void startLocalOnly() {
        ensureFactory();
        ensureMic();
        setCameraOn(true, "front");
    }

    public void stop() {
        stop(true);
    }

    /** Oturumu bitirir; endTelecom true ise Telecom'daki çalan/aktif çağrıyı da kapatır. */
    public synchronized void stop(boolean endTelecom) {
        // The session is torn down before the listener hears "ended", so callbacks for that state
        // see no active session.
        closeSession();
        NayimeRtcPlugin.setKeepAwake(false);
        NayimeCallService.stop(ctx);
        if (endTelecom) NayimeConnectionService.endRingingOrActive();
        emitState("ended");
    }

    private void closeSession() {
        // Bumped first so the polling thread stops handling messages; "bye" goes out while
        // sessionUrl is still set and only if a session was running.
        generation++;
        if (active) send(message("bye"));
        active = false;
        stopScreenShare();
        if (pc != null) pc.dispose();
        pc = null;
        // The capturer, helper, track and source were created together in setCameraOn and are
        // released together here.
        if (camera != null) {
            stopCapture(camera);
            camera.dispose();
            cameraHelper.dispose();
            cameraTrack.dispose();
            cameraSource.dispose();
        }
        camera = null;
        cameraTrack = null;
        cameraCapturing = false;
        if (micTrack != null) {
            micTrack.dispose();
            micSource.dispose();
        }
        micTrack = null;
        // Renderers are kept, so tracks from the next session are routed to the same views.
        remoteTracks.clear();
    }

    /** Uygulama arka plana geçti: oturum sürüyorsa karşı tarafa bildir. */
    public synchronized void onAppBackgrounded() {
        if (active) send(message("background"));
    }

    // --- Mikrofon, hoparlör, kamera ---

    public synchronized void setMicMuted(boolean muted) {
        // Muting disables the track; the audio source keeps running.
        if (micTrack != null) micTrack.setEnabled(!muted);
    }

    public void setSpeaker(boolean on) {
        // Telecom'da aktif görüşme varsa ses yolu onun üzerinden değişir.
        if (NayimeConnectionService.setActiveAudioRoute(on)) return;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setSpeakerphoneOn(on);
    }

    /** Kamerayı aç/kapat; açıkken başka yön istenirse o kameraya geçer ("front"/"back"). */
    public synchronized void setCameraOn(boolean on, String position) {
        // Turning off keeps the capturer and track, so turning on again only restarts capture on
        // the same camera.
        if (!on) {
            if (camera != null && cameraCapturing) stopCapture(camera);
            cameraCapturing = false;
            if (cameraTrack != null) cameraTrack.setEnabled(false);
            return;
        }
        ensureFactory();
        Camera2Enumerator enumerator = new Camera2Enumerator(ctx);
        String name = pickCamera(enumerator, position);
        // With no camera on the device, the call does nothing.
        if (name == null) return;
        if (camera == null) {
            camera = enumerator.createCapturer(name, null);
            cameraSource = factory.createVideoSource(false);
            cameraHelper = SurfaceTextureHelper.create("camera", egl.getEglBaseContext());
            camera.initialize(cameraHelper, ctx, cameraSource.getCapturerObserver());
            cameraTrack = factory.createVideoTrack("camera0", cameraSource);
            // Only the offering side adds it now, which triggers a new offer through
            // onRenegotiationNeeded; the answering side adds it in addLocalTracks.
            if (pc != null && offerer) pc.addTrack(cameraTrack, Collections.singletonList("camera"));
        } else if (!position.equals(cameraPosition)) {
            // An already open camera is switched in place, so the same track keeps sending.
            camera.switchCamera(null, name);
        }
        cameraPosition = position;
        // Capture is requested at 1280 by 720 at 30 fps.
        if (!cameraCapturing) camera.startCapture(1280, 720, 30);
        cameraCapturing = true;
        cameraTrack.setEnabled(true);
    }

    /**
     * Any position other than "back" searches for a front camera; if none matches, the first
     * device is used, e.g. "front" on a device with only a back camera.
     */
    private static String pickCamera(Camera2Enumerator enumerator, String position) {
        String[] names = enumerator.getDeviceNames();
        for (String n : names) {
            if ("back".equals(position) ? enumerator.isBackFacing(n) : enumerator.isFrontFacing(n)) return n;
        }
        return names.length > 0 ? names[0] : null;
    }

    public synchronized VideoTrack getCameraTrack() {
        return cameraTrack;
    }

    /**
     * Created on first use and shared by the factory, both capture helpers and the renderers that
     * use this context.
     */
    public synchronized EglBase.Context getEglContext() {
        if (egl == null) egl = EglBase.create();
        return egl.getEglBaseContext();
    }

    // --- Ekran paylaşımı ---

    /** MediaProjection onay verisinden ekran yakalayıcı; iz oturuma "screen" akışıyla eklenir. */
    public synchronized void attachScreenCapturer(Intent data) {
        // Any earlier capture is stopped first, so at most one screen capturer exists.
        stopScreenShare();
        ensureFactory();
        // When the system ends the projection, onStop releases the capture through the same method
        // used by callers.
        screenCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override public void onStop() {
                stopScreenShare();
            }
        });
        screenSource = factory.createVideoSource(true);
        screenHelper = SurfaceTextureHelper.create("screen", egl.getEglBaseContext());
        screenCapturer.initialize(screenHelper, ctx, screenSource.getCapturerObserver());
        DisplayMetrics m = displayMetrics();
        // getRealMetrics gives the full display size including system bars, so the whole screen is
        // captured.
        screenCapturer.startCapture(m.widthPixels, m.heightPixels, SCREEN_FPS);
        screenTrack = factory.createVideoTrack("screen0", screenSource);
        // As with the camera, the answering side adds this track in addLocalTracks after the first
        // offer.
        if (pc != null && offerer) screenSender = pc.addTrack(screenTrack, Collections.singletonList("screen"));
    }

    /** İki kez çağrılabilir; ikincisi bir şey yapmaz. */
    public synchronized void stopScreenShare() {
        ScreenCapturerAndroid capturer = screenCapturer;
        if (capturer == null) return;
        // Cleared before cleanup, so a re-entrant call (for example from the projection's onStop)
        // returns early.
        screenCapturer = null;
        stopCapture(capturer);
        capturer.dispose();
        if (screenSender != null && pc != null) pc.removeTrack(screenSender);
        screenSender = null;
        screenTrack.dispose();
        screenSource.dispose();
        screenHelper.dispose();
        screenTrack = null;
    }

    public synchronized void setScreen(boolean on) {
        if (screenTrack != null) screenTrack.setEnabled(on);
    }

    public void emitScreenStartFailed() {
        emitState("screen-start-failed");
    }

    /** Ekran dönünce paylaşılan görüntünün boyutu da döner. */
    public synchronized void onOrientationChanged() {
        // Without an active screen capture, rotation changes nothing.
        if (screenCapturer == null) return;
        DisplayMetrics m = displayMetrics();
        screenCapturer.changeCaptureFormat(m.widthPixels, m.heightPixels, SCREEN_FPS);
    }

    private DisplayMetrics displayMetrics() {
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        return m;
    }

    /**
     * An interrupt is not swallowed: the thread's interrupted flag is set again for the caller.
     */
    private static void stopCapture(VideoCapturer capturer) {
        try {
            capturer.stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Uzak video ---

    public synchronized void attachRemoteRenderer(SurfaceViewRenderer renderer) {
        // Each attach or detach keeps the other renderer and the chosen kind, then re-routes
        // everything.
        routeRemoteVideo(renderer, remoteCameraRenderer, remoteKind);
    }

    public synchronized void detachRemoteRenderer() {
        routeRemoteVideo(null, remoteCameraRenderer, remoteKind);
    }

    public synchronized void attachRemoteCameraRenderer(SurfaceViewRenderer renderer) {
        routeRemoteVideo(remoteRenderer, renderer, remoteKind);
    }

    public synchronized void detachRemoteCameraRenderer() {
        routeRemoteVideo(remoteRenderer, null, remoteKind);
    }

    /** Ana görüntüde gösterilecek uzak iz: "screen" ya da "camera". */
    public synchronized void showRemoteTrack(String kind) {
        routeRemoteVideo(remoteRenderer, remoteCameraRenderer, kind);
    }

    // Görüntüleyicileri tüm uzak izlerden çıkarır; ana görüntüyü seçilen ize, PiP'i uzak kameraya bağlar.
    private void routeRemoteVideo(VideoSink main, VideoSink pip, String kind) {
        // Old sinks are removed from every track before the new ones are stored, so no renderer
        // stays on a track it no longer shows; with kind "camera", the remote camera feeds both
        // the main view and the PiP view.
        for (VideoTrack t : remoteTracks.values()) {
            if (remoteRenderer != null) t.removeSink(remoteRenderer);
            if (remoteCameraRenderer != null) t.removeSink(remoteCameraRenderer);
        }
        remoteRenderer = main;
        remoteCameraRenderer = pip;
        remoteKind = kind;
        VideoTrack shown = remoteTracks.get(kind);
        if (shown != null && main != null) shown.addSink(main);
        VideoTrack camera = remoteTracks.get("camera");
        if (camera != null && pip != null) camera.addSink(pip);
    }

    // --- WebRTC ---

    private void ensureFactory() {
        // The factory is built only once per process; later calls return at once.
        if (factory != null) return;
        EglBase.Context eglContext = getEglContext();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx)
            .createInitializationOptions());
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory();
    }

    private void ensureMic() {
        // Requires the factory to exist; the track is reused until closeSession disposes it.
        if (micTrack != null) return;
        micSource = factory.createAudioSource(new MediaConstraints());
        micTrack = factory.createAudioTrack("mic0", micSource);
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        public void onSignalingChange(PeerConnection.SignalingState s) { }

        public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }

        public void onIceConnectionReceivingChange(boolean receiving) { }

        public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) { }

        public void onAddStream(MediaStream stream) { }

        public void onRemoveStream(MediaStream stream) { }

        public void onDataChannel(DataChannel channel) { }

        // States are reported in lower case, e.g. CONNECTED becomes "connected", alongside
        // "connecting" and "ended" from this class.
        public void onConnectionChange(PeerConnection.PeerConnectionState s) {
            emitState(s.name().toLowerCase(Locale.ROOT));
        }

        public void onIceCandidate(IceCandidate c) {
            // Each local candidate goes to the other side as its own "ice" message.
            JSONObject m = message("ice");
            try {
                m.put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex);
            } catch (JSONException ignored) { }
            send(m);
        }

        public void onRenegotiationNeeded() {
            net.execute(() -> {
                synchronized (NayimeRtc.this) {
                    // offerer and pc are checked again when the task runs, since the session may
                    // have ended in between.
                    if (offerer && pc != null) sendOffer(pc);
                }
            });
        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            MediaStreamTrack t = receiver.track();
            // Only video tracks that belong to a stream are kept, keyed by the first stream's id.
            if (!(t instanceof VideoTrack) || streams.length == 0) return;
            net.execute(() -> {
                synchronized (NayimeRtc.this) {
                    remoteTracks.put(streams[0].getId(), (VideoTrack) t);
                    routeRemoteVideo(remoteRenderer, remoteCameraRenderer, remoteKind);
                }
            });
        }
    };

    /**
     * Empty defaults let each use override only the step it needs, while failures are logged for
     * all of them.
     */
    private abstract static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) { }

        @Override public void onSetSuccess() { }

        @Override public void onCreateFailure(String error) {
            Log.w(TAG, "SDP oluşturulamadı: " + error);
        }

        @Override public void onSetFailure(String error) {
            Log.w(TAG, "SDP uygulanamadı: " + error);
        }
    }

    private void sendOffer(PeerConnection conn) {
        conn.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                // The offer is sent only after it becomes the local description, in
                // setLocalAndSend.
                setLocalAndSend(conn, offer);
            }
        }, new MediaConstraints());
    }

    // Teklif ya da cevap yerel tanım olunca karşı tarafa gider; "record" teklifle gider.
    private void setLocalAndSend(PeerConnection conn, SessionDescription d) {
        conn.setLocalDescription(new Sdp() {
            @Override public void onSetSuccess() {
                JSONObject m = message(d.type.canonicalForm());
                try {
                    m.put("sdp", d.description);
                    // Only offers carry the record flag; answers omit it.
                    if (d.type == SessionDescription.Type.OFFER) m.put("record", record);
                } catch (JSONException ignored) { }
                send(m);
            }
        }, d);
    }

    private void answer(PeerConnection conn, String sdp) {
        conn.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                // The lock is held only while adding tracks; the answer is created outside it, on
                // the net thread.
                net.execute(() -> {
                    synchronized (NayimeRtc.this) {
                        if (!localTracksAdded) addLocalTracks();
                    }
                    conn.createAnswer(new Sdp() {
                        @Override public void onCreateSuccess(SessionDescription answer) {
                            setLocalAndSend(conn, answer);
                        }
                    }, new MediaConstraints());
                });
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    // --- Oturum sunucusu ---

    private void handle(JSONObject m) {
        // Runs on the polling thread with the lock held; offers count only on the answering side
        // and answers only on the offering side.
        switch (m.optString("type")) {
            case "offer":
                if (!offerer) answer(pc, m.optString("sdp"));
                break;
            case "answer":
                if (offerer) {
                    pc.setRemoteDescription(new Sdp() { },
                        new SessionDescription(SessionDescription.Type.ANSWER, m.optString("sdp")));
                }
                break;
            case "ice":
                pc.addIceCandidate(new IceCandidate(m.optString("sdpMid"), m.optInt("sdpMLineIndex"),
                    m.optString("candidate")));
                break;
            case "bye":
                // stop bumps the generation, so the polling loop returns right after this message.
                stop(true);
                break;
            case "esims": {
                Listener l = listener;
                JSONArray buttons = m.optJSONArray("buttons");
                // A missing button list is reported as an empty array.
                if (l != null) l.onEsims(buttons != null ? buttons : new JSONArray());
                break;
            }
            case "guide": {
                NayimeGuidePiP.getInstance().onGuide(m);
                Listener l = listener;
                if (l != null) l.onGuide(m);
                break;
            }
            default:
                Log.d(TAG, "bilinmeyen mesaj: " + m.optString("type"));
        }
    }

    /**
     * URL and side are read once, so this thread always polls the session it was started for.
     */
    private void poll(int gen) {
        String url;
        String me;
        synchronized (this) {
            url = sessionUrl;
            me = side;
        }
        // Highest seq seen so far; after messages with seq 3 and 5, the next request asks for
        // after=5, and a message without seq leaves it unchanged.
        int after = 0;
        while (true) {
            synchronized (this) {
                if (gen != generation) return;
            }
            try {
                JSONArray msgs = http("GET", url + "?for=" + me + "&after=" + after, null).optJSONArray("messages");
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    JSONObject m = msgs.getJSONObject(i);
                    after = Math.max(after, m.optInt("seq", after));
                    synchronized (this) {
                        if (gen != generation) return;
                        handle(m);
                    }
                }
            } catch (IOException | JSONException e) {
                // Network or parsing errors are only logged; polling continues after the usual
                // pause.
                Log.w(TAG, "sunucu yoklanamadı: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends polling without touching the session.
                return;
            }
        }
    }

    private JSONObject message(String type) {
        JSONObject m = new JSONObject();
        try {
            m.put("from", side).put("type", type);
        } catch (JSONException ignored) { }
        return m;
    }

    private void send(JSONObject m) {
        // The URL is read when the message is queued, so a "bye" queued by closeSession still goes
        // to the session it belongs to.
        final String url = sessionUrl;
        if (url == null) return;
        net.execute(() -> {
            try {
                http("POST", url, m);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "mesaj gönderilemedi: " + e.getMessage());
            }
        });
    }

    /**
     * Each request gets 5-second connect and read timeouts; an HTTP error status makes
     * getInputStream throw IOException.
     */
    private static JSONObject http(String method, String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The \A delimiter reads the whole body as one token; an empty body gives an empty
                // JSON object.
                String text = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        } finally {
            c.disconnect();
        }
    }

    private void emitState(String state) {
        // The listener is read once, so a concurrent change cannot make it null between the check
        // and the call.
        Listener l = listener;
        if (l != null) l.onState(state);
    }
}
