/*
 * End-to-end tests of the call session against the local session server. They cover startCall
 * asking for permissions, offering audio and keeping the screen on until endCall sends bye;
 * argument checks; the local camera preview; mic mute and speaker routing; camera switching;
 * sender and viewer roles with their tracks; relayed esims buttons; and back-press and background
 * handling during a call. Cameras are added to the shadow CameraManager only where a test needs
 * them. IncomingCallTest's answered connection supplies an active Telecom call where speaker
 * routing or lock-screen behaviour depends on one.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.Camera2Capturer;
import org.webrtc.VideoTrack;

public class SessionTest extends BridgeTestBase {

    /**
     * Two cameras: id "0" facing front and id "1" facing back; cameraOnSwitchesSideAndOff relies
     * on these ids.
     */
    static void addCameras() {
        CameraManager cm = (CameraManager) org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(Context.CAMERA_SERVICE);
        int[] facing = { CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK };
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing[i]);
            shadowOf(cm).addCamera(String.valueOf(i), c);
        }
    }

    /**
     * Reads the window's current attributes: the flag is set during the call and must be cleared
     * once it ends.
     */
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startCallAsksPermissionsThenRunsTheCallUntilEndCall() throws Exception {
        startServer();
        boot();
        String states = listen("rtcState");
        // post() rather than data(): the reply waits for the permission result, which is delivered
        // by hand below.
        String id = post("startCall", "{\"sessionCode\":\"S1\",\"apiBase\":\"" + apiBase + "\",\"record\":true}");
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // containsAll, so the request may ask for more than these two permissions.
        assertTrue(List.of(req.requestedPermissions).containsAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));
        // Denied: the call still starts, as the code says.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        settle();
        assertTrue(replies(id).get(0).getJSONObject("data").getBoolean("ok"));
        waitFor("offer", () -> ok(() -> typesFor("S1", "viewer").contains("offer")));
        // The first viewer message is the offer, and the record flag given to startCall travels in
        // it.
        JSONObject offer = messagesFor("S1", "viewer").get(0);
        assertTrue(offer.getBoolean("record"));
        assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("a=track:audio mic0 audio"));
        assertTrue(keepsScreenOn());

        // An answer with a bare "v=0" SDP is enough for the state to reach connected.
        operatorSends("S1", "{\"from\":\"viewer\",\"type\":\"answer\",\"sdp\":\"v=0\"}");
        waitFor("connected", () -> ok(() -> events(states, "state").contains("connected")));

        assertTrue(data("endCall", "{}").getBoolean("ok"));
        assertFalse(NayimeRtc.peek().isActive());
        waitFor("bye", () -> ok(() -> typesFor("S1", "viewer").contains("bye")));
        // The exact list shows that no state event is missing, repeated or added.
        assertEquals(List.of("connecting", "connected", "ended"), events(states, "state"));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void startCallWithoutSessionCodeIsRejected() throws Exception {
        boot();
        // startViewer without a sessionCode and startCall without an apiBase are both rejected
        // with success false, and neither leaves a camera track behind.
        assertFalse(call("startViewer", "{\"apiBase\":\"http://127.0.0.1:1\"}").getBoolean("success"));
        assertFalse(call("startCall", "{\"sessionCode\":\"S\"}").getBoolean("success"));
        assertNull(NayimeRtc.peek().getCameraTrack());
    }

    @Test
    public void localPreviewShowsTheCameraAndCloses() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addCameras();
        boot();
        assertTrue(data("startLocalOnly", "{}").getBoolean("ok"));
        data("showCameraPreview", "{}");
        FrameLayout preview = field(bridge.getPlugin("NayimeRtc").getInstance(), "cameraPreviewContainer");
        VideoTrack camera = NayimeRtc.peek().getCameraTrack();
        assertTrue(camera.enabled());
        assertEquals(List.of(preview.getChildAt(0)), camera.sinks());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Child 1 is the close control; clicking it hides the preview, and showCameraPreview can
        // bring it back.
        preview.getChildAt(1).performClick(); // ✕
        assertEquals(View.GONE, preview.getVisibility());
        data("showCameraPreview", "{}");
        assertEquals(View.VISIBLE, preview.getVisibility());
        data("hideCameraPreview", "{}");
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void micMuteAndSpeakerRoute() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        boot();
        data("startLocalOnly", "{}");
        data("setMicMuted", "{\"muted\":true}");
        // The mic track is kept; muting only flips enabled.
        assertFalse(((org.webrtc.AudioTrack) field(NayimeRtc.peek(), "micTrack")).enabled());
        data("setMicMuted", "{\"muted\":false}");
        assertTrue(((org.webrtc.AudioTrack) field(NayimeRtc.peek(), "micTrack")).enabled());

        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        data("setSpeaker", "{\"on\":true}");
        // With no Telecom call, the speaker route is set on AudioManager.
        assertTrue(am.isSpeakerphoneOn());
        // With an active Telecom call the route goes through the connection, not the AudioManager.
        IncomingCallTest.answeredConnection();
        data("setSpeaker", "{\"on\":false}");
        // AudioManager keeps its earlier on state, which shows the off request did not go to it.
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void cameraOnSwitchesSideAndOff() throws Exception {
        addCameras();
        boot();
        data("setCamera", "{\"on\":true}");
        Camera2Capturer capturer = field(NayimeRtc.peek(), "camera");
        // The default is camera "0", the front one added above; position back switches the same
        // capturer to "1".
        assertEquals("0", capturer.getCameraName());
        assertTrue(capturer.isCapturing());
        data("setCamera", "{\"on\":true,\"position\":\"back\"}");
        assertEquals("1", capturer.getCameraName());
        data("setCamera", "{\"on\":false}");
        assertFalse(capturer.isCapturing());
        // Turning the camera off stops capture and also disables the track.
        assertFalse(NayimeRtc.peek().getCameraTrack().enabled());
    }

    @Test
    public void senderOffersCameraAndViewerKeepsTheSendersTracks() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addCameras();
        startServer();
        boot();
        data("startSender", "{\"sessionCode\":\"S2\",\"apiBase\":\"" + apiBase + "\"}");
        waitFor("camera offer", () -> ok(() -> {
            List<JSONObject> m = messagesFor("S2", "viewer");
            // Polls the latest offer until its SDP lists the camera track.
            return m.get(m.size() - 1).getString("sdp").contains("a=track:video camera0 camera");
        }));

        data("startViewer", "{\"sessionCode\":\"S3\",\"apiBase\":\"" + apiBase + "\"}");
        // These SDP lines end in \r\n, unlike the \n-only offer in ScreenAndRemoteVideoTest, so
        // both line endings must parse.
        operatorSends("S3", "{\"from\":\"sender\",\"type\":\"offer\",\"sdp\":\"v=0\\r\\na=track:video s1 screen\\r\\na=track:video c1 camera\\r\\n\"}");
        waitFor("answer", () -> ok(() -> typesFor("S3", "sender").contains("answer")));
        // The viewer still answers with its own microphone track.
        assertTrue(messagesFor("S3", "sender").get(0).getString("sdp").contains("a=track:audio mic0 audio"));
        Map<String, VideoTrack> remote = field(NayimeRtc.peek(), "remoteTracks");
        // The ids come from the sender's SDP: s1 is stored under screen and c1 under camera.
        assertEquals("s1", remote.get("screen").id());
        assertEquals("c1", remote.get("camera").id());
    }

    @Test
    public void esimButtonsReachTheWebSide() throws Exception {
        bootInCall("S4");
        String esims = listen("rtcEsims");
        operatorSends("S4", "{\"from\":\"viewer\",\"type\":\"esims\",\"buttons\":[{\"label\":\"Turkcell\",\"url\":\"lpa:1$x$y\"}]}");
        // An esims message from the viewer side reaches the rtcEsims listener with its buttons
        // array intact.
        waitFor("rtcEsims", () -> ok(() -> !replies(esims).isEmpty()));
        assertEquals("Turkcell", replies(esims).get(0).getJSONObject("data").getJSONArray("buttons")
            .getJSONObject(0).getString("label"));
    }

    @Test
    public void activityDuringACall() throws Exception {
        bootInCall("S5");
        // During a call a back press leaves the activity open and shows a toast instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Görüşmeyi Bitir"));

        controller.pause().stop();
        // Moves main-looper time forward 700 ms so work posted with a delay after stop can run;
        // the operator must then receive background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor("background", () -> ok(() -> typesFor("S5", "viewer").contains("background")));

        IncomingCallTest.answeredConnection();
        controller.start().resume();
        // With an active Telecom connection, resuming turns on both show-when-locked and
        // turn-screen-on.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        data("endCall", "{}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Once the call has ended, the same back press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
