/*
 * Tests of screen sharing and remote video display. startShare walks through the screen-capture
 * consent the plugin asks for. The screen test then creates NayimeScreenService from the started
 * intent, waits for an offer carrying the screen track, rotates the device, disables the track and
 * stops the share. The remote-video test feeds in a sender offer with screen and camera tracks,
 * then checks which renderer each VideoTrack feeds as showRemoteVideo, showRemoteTrack,
 * showRemoteCameraPiP and hideRemoteVideo change the layout.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoTrack;

public class ScreenAndRemoteVideoTest extends BridgeTestBase {

    private String startShare(int resultCode) throws Exception {
        // Cleared so the service started after consent is the next one read.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // post() rather than data(): the reply comes only after the consent result, so the id is
        // returned for the caller to read.
        String id = post("startScreenShare", "{}");
        assertTrue(NayimeRtcPlugin.screenConsentPending);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A granted result carries a data intent and a cancelled one carries none; in both cases
        // the pending flag must be cleared afterwards.
        shadowOf(activity).receiveResult(consent.intent, resultCode, resultCode == Activity.RESULT_OK ? new Intent("consent") : null);
        settle();
        assertFalse(NayimeRtcPlugin.screenConsentPending);
        return id;
    }

    @Test
    public void screenShareIsSentRotatesAndStops() throws Exception {
        bootInCall("V1");
        assertTrue(replies(startShare(Activity.RESULT_OK)).get(0).getJSONObject("data").getBoolean("ok"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created from the very intent the plugin started, and it must post a
        // foreground notification.
        ServiceController<NayimeScreenService> service = Robolectric.buildService(NayimeScreenService.class, started)
            .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        waitFor("screen offer", () -> ok(() -> {
            List<JSONObject> m = messagesFor("V1", "viewer");
            // Only the last viewer message, the latest offer, is checked; its SDP must list the
            // screen track.
            return m.get(m.size() - 1).getString("sdp").contains("a=track:video screen0 screen");
        }));

        ScreenCapturerAndroid capturer = field(NayimeRtc.peek(), "screenCapturer");
        int w = capturer.getWidth();
        int h = capturer.getHeight();
        // Picks the orientation opposite to the capture size, so the capturer must report swapped
        // dimensions afterwards, for example 720x1280 becoming 1280x720.
        RuntimeEnvironment.setQualifiers(w < h ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(List.of(h, w), List.of(capturer.getWidth(), capturer.getHeight()));

        data("setScreen", "{\"on\":false}");
        VideoTrack screen = field(NayimeRtc.peek(), "screenTrack");
        // setScreen off disables the track without ending the share.
        assertFalse(screen.enabled());

        data("stopScreenShare", "{}");
        assertEquals(NayimeScreenService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy(); // the system stops it
        // Destroying the service stops capturing.
        assertFalse(capturer.isCapturing());
        waitFor("offer without screen", () -> ok(() -> {
            List<JSONObject> m = messagesFor("V1", "viewer");
            // The renegotiated offer must not mention screen anywhere in its SDP.
            return !m.get(m.size() - 1).getString("sdp").contains("screen");
        }));
    }

    @Test
    public void deniedConsentAnswersFalseAndReportsFailure() throws Exception {
        boot();
        String states = listen("rtcState");
        assertFalse(replies(startShare(Activity.RESULT_CANCELED)).get(0).getJSONObject("data").getBoolean("ok"));
        // The reply's ok is false, and rtcState gets exactly one event, screen-start-failed.
        assertEquals(List.of("screen-start-failed"), events(states, "state"));
    }

    @Test
    public void remoteVideoFollowsTheChosenTrack() throws Exception {
        startServer();
        grant(Manifest.permission.RECORD_AUDIO);
        boot();
        data("startViewer", "{\"sessionCode\":\"V2\",\"apiBase\":\"" + apiBase + "\"}");
        // Each SDP track line maps a track id to a kind, and remoteTracks is keyed by that kind.
        operatorSends("V2", "{\"from\":\"sender\",\"type\":\"offer\",\"sdp\":\"a=track:video s1 screen\\na=track:video c1 camera\\n\"}");
        Map<String, VideoTrack> remote = field(NayimeRtc.peek(), "remoteTracks");
        // Both tracks must have arrived before the display checks begin.
        waitFor("remote tracks", () -> remote.size() == 2);
        VideoTrack screen = remote.get("screen");
        VideoTrack camera = remote.get("camera");
        Object plugin = bridge.getPlugin("NayimeRtc").getInstance();
        float density = activity.getResources().getDisplayMetrics().density;

        data("showRemoteVideo", "{\"bottomInset\":100}");
        FrameLayout box = field(plugin, "remoteVideoContainer");
        View renderer = field(plugin, "remoteVideoRenderer");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        int statusBar = lp.topMargin;
        // The bottom inset is in dp and is scaled by density; the box spans from the status bar,
        // its top margin, down to the inset. At density 1 the height is heightPixels - 100 -
        // statusBar.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - (int) (100 * density) - statusBar, lp.height);
        // With no track chosen yet, the full view shows the screen track.
        assertEquals(List.of(renderer), screen.sinks());

        data("showRemoteVideo", "{\"x\":10,\"y\":20,\"w\":100,\"h\":80,\"framed\":true}");
        lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        // x, y and w are also dp, each cast to int after scaling; framed turns on outline
        // clipping.
        assertEquals(List.of((int) (10 * density), (int) (20 * density), (int) (100 * density)), List.of(lp.leftMargin, lp.topMargin, lp.width));
        assertTrue(box.getClipToOutline());

        data("showRemoteTrack", "{\"kind\":\"camera\"}");
        assertEquals(List.of(renderer), camera.sinks());
        // The renderer moves rather than being shared: the camera gains it and the screen loses
        // it.
        assertTrue(screen.sinks().isEmpty());

        data("showRemoteTrack", "{\"kind\":\"screen\"}");
        data("showRemoteCameraPiP", "{\"on\":true}");
        FrameLayout pip = field(plugin, "cameraPiPContainer");
        assertEquals(View.VISIBLE, pip.getVisibility());
        // With the camera picture-in-picture on, the camera feeds the small container's first
        // child while the main renderer keeps the screen.
        assertEquals(List.of(pip.getChildAt(0)), camera.sinks());
        data("showRemoteCameraPiP", "{\"on\":false}");
        assertTrue(camera.sinks().isEmpty());

        data("showRemoteCameraPiP", "{\"on\":true}");
        data("hideRemoteVideo", "{}");
        // hideRemoteVideo hides both containers and detaches every sink.
        assertEquals(List.of(View.GONE, View.GONE), List.of(box.getVisibility(), pip.getVisibility()));
        assertTrue(screen.sinks().isEmpty() && camera.sinks().isEmpty());
    }
}
