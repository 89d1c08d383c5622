package me.evmeza.remote;

import android.Manifest;
import org.json.JSONObject;
import org.junit.Test;

/** README's start: the app under Robolectric, the session server stand-in beside it, one call from the web side. */
public class StartApp extends BridgeTestBase {
    @Test
    public void start() throws Exception {
        startServer();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        boot();
        String states = listen("rtcState");
        JSONObject reply = call("startCall", "{\"sessionCode\":\"DEMO1\",\"apiBase\":\"" + apiBase + "\"}");
        waitFor("the offer", () -> ok(() -> typesFor("DEMO1", "viewer").contains("offer")));
        System.out.println("startCall -> " + reply);
        System.out.println("rtcState events -> " + events(states, "state"));
        System.out.println("sent to the operator -> " + messagesFor("DEMO1", "viewer"));
    }
}
