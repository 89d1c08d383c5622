package me.evmeza.remote;

import android.Manifest;
import org.junit.Test;

/** README's start: the app under Robolectric, the session server stand-in beside it, one call from the web side. */
public class StartApp extends BridgeTestBase {
    @Test
    public void start() throws Exception {
        startServer();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        boot();
        String states = listen("rtcState");
        System.out.println("startCall -> " + call("startCall", "{\"sessionCode\":\"DEMO1\",\"apiBase\":\"" + apiBase + "\"}"));
        System.out.println("rtcState events -> " + events(states, "state"));
        System.out.println("sent to the operator -> " + typesFor("DEMO1", "viewer"));
    }
}
