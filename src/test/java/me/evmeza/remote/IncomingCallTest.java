/*
 * Tests of the incoming-call path. A messaging-service push asks Telecom, through the shadowed
 * TelecomManager and NayimeConnectionService, for an incoming call, and the call notification's
 * full-screen intent opens NayimeIncomingCallActivity, whose buttons answer or decline. An answer
 * reaches the web side as an rtcCallAnswered event when the bridge is up, or is kept for
 * consumePendingAnswer when it is not; endCallKit and a Telecom disconnect tear down calls and
 * sessions. The connection service's static ringingConn and activeConn carry the call between
 * these parts, and the base class clears them before every test.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

public class IncomingCallTest extends BridgeTestBase {
    private Application app;
    private TelecomManager tm;

    @Before
    public void telecom() throws Exception {
        // Cleared so no plugin instance left by an earlier test counts as active, since some tests
        // here never boot the bridge.
        setStatic(NayimeRtcPlugin.class, "activeInstance", null);
        app = RuntimeEnvironment.getApplication();
        tm = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        // Telecom requests from the app go to this service instance, which is how push() ends up
        // with a ringing connection.
        shadowOf(tm).setConnectionService(Robolectric.setupService(NayimeConnectionService.class));
        grant(Manifest.permission.RECORD_AUDIO);
    }

    /** Telecom's part: an incoming call that the connection service rang and the user answered. */
    static NayimeConnectionService.NayimeConnection answeredConnection() {
        NayimeConnectionService svc = Robolectric.setupService(NayimeConnectionService.class);
        // Builds the connection directly, without Telecom, from a fixed tel: address and empty
        // extras, then answers it so it becomes activeConn.
        Connection c = svc.onCreateIncomingConnection(null, new ConnectionRequest(null, Uri.parse("tel:1"), new Bundle()));
        c.onAnswer();
        return NayimeConnectionService.activeConn;
    }

    private void push(CallRequestMode mode) {
        // ALLOW_ALL makes the shadow accept the incoming-call request and ring a connection;
        // DENY_ALL makes it refuse, and the app then shows its own screen.
        shadowOf(tm).setCallRequestMode(mode);
        // The caller data travel as intent extras under the messaging event action that the
        // service is started with.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("session_code", "K1")
            .putExtra("code", "C1").putExtra("callerName", "Ayşe").putExtra("action", "support");
        // startCommand(0, 1) hands the intent over as a system start with start id 1.
        Robolectric.buildService(NayimeMessagingService.class, push).create().startCommand(0, 1);
    }

    /** The incoming screen, opened as the call notification's full-screen intent opens it. */
    private NayimeIncomingCallActivity incomingScreen() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification is taken to be the first one posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent i = shadowOf(n.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(NayimeIncomingCallActivity.class, i).setup().get();
    }

    private static void tap(NayimeIncomingCallActivity a, String label) {
        ViewGroup root = a.findViewById(android.R.id.content);
        // The screen is a single box under the content view whose children are all TextViews; any
        // other kind of child would fail the cast.
        ViewGroup box = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Every child whose text matches is clicked; a label that matches nothing clicks
            // nothing, with no error.
            if (((TextView) box.getChildAt(i)).getText().toString().equals(label)) box.getChildAt(i).performClick();
        }
    }

    @Test
    public void pushRingsAndAnswerReachesTheWebSide() throws Exception {
        boot();
        String answered = listen("rtcCallAnswered");
        push(CallRequestMode.ALLOW_ALL);
        NayimeConnectionService.NayimeConnection ringing = NayimeConnectionService.ringingConn;
        assertEquals(Connection.STATE_RINGING, ringing.getState());
        // The test plays Telecom's part here, and this callback must post the notification that
        // incomingScreen() reads.
        ringing.onShowIncomingCallUi();
        NayimeIncomingCallActivity screen = incomingScreen();
        TextView name = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Ayşe", name.getText().toString());
        // Cleared so that the service and activity checked after the tap are the ones the answer
        // started.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();

        tap(screen, "Cevapla");
        settle();
        // The same connection object moves from ringing to active, which shows the answer went
        // through the Telecom connection.
        assertSame(ringing, NayimeConnectionService.activeConn);
        assertTrue(screen.isFinishing());
        JSONObject d = replies(answered).get(0).getJSONObject("data");
        assertEquals("support|C1|K1|Ayşe", d.getString("action") + "|" + d.getString("code") + "|"
            + d.getString("session_code") + "|" + d.getString("callerName"));
        // The answer must have started the call service and brought MainActivity forward.
        assertEquals(NayimeCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answerWithoutBridgeIsKeptForConsumePendingAnswerOnce() throws Exception {
        push(CallRequestMode.DENY_ALL); // Telecom refuses: the screen is shown directly
        // Telecom refused, so no connection is ringing.
        assertNull(NayimeConnectionService.ringingConn);
        tap(incomingScreen(), "Cevapla");
        boot();
        // No bridge was up at answer time, so the answer is held and handed out once; the second
        // call finds it used up and returns an empty code with no action.
        assertEquals("C1", data("consumePendingAnswer", "{}").getString("code"));
        JSONObject again = data("consumePendingAnswer", "{}");
        assertEquals("", again.getString("code"));
        assertFalse(again.has("action"));
    }

    @Test
    public void declineRejectsTheRingingCall() throws Exception {
        push(CallRequestMode.ALLOW_ALL);
        NayimeConnectionService.NayimeConnection ringing = NayimeConnectionService.ringingConn;
        ringing.onShowIncomingCallUi();
        NayimeIncomingCallActivity screen = incomingScreen();
        tap(screen, "Reddet");
        assertEquals(Connection.STATE_DISCONNECTED, ringing.getState());
        assertNull(NayimeConnectionService.ringingConn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void endCallKitStopsTheRingingCallElseTheActiveOne() throws Exception {
        boot();
        NayimeConnectionService.NayimeConnection active = answeredConnection();
        push(CallRequestMode.ALLOW_ALL);
        assertEquals("a new call ends the active one", Connection.STATE_DISCONNECTED, active.getState());
        NayimeConnectionService.NayimeConnection ringing = NayimeConnectionService.ringingConn;
        // endCallKit ends the ringing connection while one exists; the second half shows it ends
        // the active one when nothing rings.
        data("endCallKit", "{}");
        assertEquals(Connection.STATE_DISCONNECTED, ringing.getState());
        assertNull(NayimeConnectionService.ringingConn);

        active = answeredConnection();
        data("endCallKit", "{}");
        assertEquals(Connection.STATE_DISCONNECTED, active.getState());
        assertNull(NayimeConnectionService.activeConn);
    }

    @Test
    public void telecomDisconnectEndsTheSession() throws Exception {
        NayimeConnectionService.NayimeConnection active = answeredConnection();
        bootInCall("K2");
        String ended = listen("rtcCallEnded");
        // The Telecom connection was answered before the session started. Disconnecting it must
        // end the session, fire rtcCallEnded exactly once and send bye to the operator.
        active.onDisconnect();
        settle();
        assertFalse(NayimeRtc.peek().isActive());
        assertEquals(1, replies(ended).size());
        waitFor("bye", () -> ok(() -> typesFor("K2", "viewer").contains("bye")));
    }
}
