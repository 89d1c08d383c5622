/*
 * Shared Robolectric harness that boots MainActivity with its Capacitor bridge and drives the
 * NayimeRtc plugin the way the web page does. post() hands a JSON message to the androidBridge
 * interface, and replies() reads the answers back out of the scripts kept by the recording WebView
 * shadow. Before each test resetProcessState clears those scripts and the static fields the app
 * keeps across activities, and after it endSession stops any RTC session and the local session
 * server. settle() and waitFor() drain the plugin thread and the main looper, so asynchronous work
 * is done before assertions run. operatorSends and messagesFor play the operator's side over HTTP
 * against SessionServer.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import sessionserver.SessionServer;

/** Boots MainActivity under Robolectric and talks to the NayimeRtc plugin as the web side does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeTestBase.NoServiceWorkers.class, BridgeTestBase.RecordingWebView.class })
public abstract class BridgeTestBase {

    /** Robolectric has no WebView provider; Capacitor asks for the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A do-nothing controller: the settings getter returns null and the client setter
            // ignores its argument, which is enough for Capacitor's setup call to return.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Keeps every script the bridge evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView instance and every test; resetProcessState
         * clears it, and every read or write locks on the list itself.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // This lock pairs with the one in replies(), which walks the list on the test thread
            // while scripts may still be added.
            synchronized (scripts) {
                scripts.add(script);
            }
            // Passing the call on keeps the shadow's own last-script record working too.
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected SessionServer server;
    protected String apiBase;
    // Counter behind the t1, t2, ... ids; it only grows, so ids are unique within a test, and it
    // restarts for each test because JUnit makes a new instance per test.
    private int callbackId;

    @Before
    public void resetProcessState() throws Exception {
        // A WebView package with a version name is set on the shadow before any activity boots.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        // These statics live on in the shared process, so each is reset here; otherwise a session,
        // a started count, an open incoming screen or a pending answer from an earlier test would
        // leak into the next one.
        setStatic(NayimeRtc.class, "instance", null);
        setStatic(NayimeAppState.class, "startedCount", 0);
        setStatic(NayimeIncomingCallActivity.class, "live", null);
        NayimeRtcPlugin.pendingAnswer = null;
        NayimeRtcPlugin.pendingAnswerCode = null;
        NayimeConnectionService.ringingConn = null;
        NayimeConnectionService.activeConn = null;
    }

    @After
    public void endSession() {
        // No RTC instance may exist, for example when a test never booted, so stop runs only when
        // peek finds one.
        NayimeRtc rtc = NayimeRtc.peek();
        if (rtc != null) rtc.stop(false);
        if (server != null) server.stop();
    }

    // getDeclaredField finds only fields declared in c itself, not inherited ones; setAccessible
    // lets the test write private statics.
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    protected MainActivity boot() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // bridge exists by the time it is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        assertNotNull("bridge", bridge);
        return activity;
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected void startServer() throws Exception {
        // Port 0 lets the server take any free port; apiBase is built from the port it actually
        // got, so it is read after construction.
        server = new SessionServer(0);
        apiBase = "http://127.0.0.1:" + server.port();
    }

    /** The session server up, microphone and camera granted, the app booted and in a support call. */
    protected void bootInCall(String sessionCode) throws Exception {
        startServer();
        // Granted before boot, so startCall finds both permissions already held instead of waiting
        // on a permission request.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        boot();
        data("startCall", "{\"sessionCode\":\"" + sessionCode + "\",\"apiBase\":\"" + apiBase + "\"}");
    }

    /** Runs what the bridge's plugin thread and the main looper have queued. */
    protected void settle() throws InterruptedException {
        // Three rounds let work that hops between threads finish, for example a plugin call that
        // posts to the main looper, which posts back to the plugin thread. Each round queues a
        // marker with bridge.execute, waits until the plugin thread runs it, then idles the main
        // looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            bridge.execute(latch::countDown);
            // The marker runs after everything queued before it, so reaching it means that earlier
            // plugin work is done; ten seconds bounds a stuck thread.
            assertTrue("plugin thread drained", latch.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of ten seconds. Each pass sleeps 50 ms so real background threads
        // such as HTTP signalling get time, then settles so queued Android work runs as well.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked first, so one that is already true returns at once with no
        // sleep or settle.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            settle();
        }
    }

    interface Check {
        boolean get() throws Exception;
    }

    /** A check for waitFor; an exception counts as not yet. */
    static boolean ok(Check check) {
        try {
            // Meant for waitFor lambdas, where an HTTP read or JSON access can throw before data
            // arrive, such as m.get(m.size() - 1) on an empty list; catching the exception turns
            // it into one more polling round.
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts a plugin call as the JS bridge does and returns the callback id. */
    protected String post(String method, String options) throws Exception {
        String id = "t" + (++callbackId);
        // The message has the shape Capacitor's web side sends. options is spliced in unquoted, so
        // it must be a JSON object literal, and settle() runs before returning so the reply has
        // been evaluated by the time the id is used.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NayimeRtc\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
        settle();
        return id;
    }

    /** A plugin call's reply: {success, data | error}. */
    protected JSONObject call(String method, String options) throws Exception {
        List<JSONObject> replies = replies(post(method, options));
        assertTrue(method + " answered", !replies.isEmpty());
        // The last reply is used because one callback id can get several; the assertion fails when
        // none arrived.
        return replies.get(replies.size() - 1);
    }

    protected JSONObject data(String method, String options) throws Exception {
        // A rejected call's reply has no data, so getJSONObject throws here; tests that expect
        // failure use call() and read success instead.
        return call(method, options).getJSONObject("data");
    }

    /** Subscribes to a plugin event; its deliveries are replies(id). */
    protected String listen(String event) throws Exception {
        // Every later event is delivered under this addListener callback id, so the id works as a
        // key for replies() and events().
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    protected List<JSONObject> replies(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) {
                // Only native-to-web deliveries count. The JSON is cut out between the first '('
                // and the last ')', so "window.Capacitor.fromNative({...})" yields "{...}".
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
                // optString gives "" for a missing callbackId, which never equals an id from
                // post(), so such scripts are skipped.
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            }
        }
        return out;
    }

    /** The data of each event delivered to a listen() subscription. */
    protected List<String> events(String callbackId, String key) throws Exception {
        List<String> out = new ArrayList<>();
        // optString gives "" for a missing key, so an event without that key still adds an entry
        // and keeps the list aligned with the deliveries.
        for (JSONObject o : replies(callbackId)) out.add(o.getJSONObject("data").optString(key));
        return out;
    }

    // --- the operator's side, through the session server ---

    protected void operatorSends(String code, String json) throws Exception {
        // Each operator message is one raw JSON POST to /rtc/<code>, and any status other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(apiBase + "/rtc/" + code).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() == 200);
    }

    /** Messages that the given side has been sent. */
    protected List<JSONObject> messagesFor(String code, String side) throws Exception {
        // The query names the side that receives the messages. The body is read whole, since the
        // \A delimiter matches only at the start of the input, and its messages array is copied
        // into a list.
        HttpURLConnection c = (HttpURLConnection) new URL(apiBase + "/rtc/" + code + "?for=" + side + "&after=0").openConnection();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            JSONArray a = new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("messages");
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        }
    }

    protected List<String> typesFor(String code, String side) throws Exception {
        List<String> out = new ArrayList<>();
        // Only each message's type is kept, for checks such as contains("offer").
        for (JSONObject m : messagesFor(code, side)) out.add(m.getString("type"));
        return out;
    }
}
