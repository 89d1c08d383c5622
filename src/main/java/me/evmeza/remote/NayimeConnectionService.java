package me.evmeza.remote;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Gelen çağrıları Telecom üzerinden self-managed bağlantı olarak sunan ConnectionService.
 * Telecom bağlantıyı kuramazsa gelen çağrı ekranı doğrudan gösterilir.
 */
public final class NayimeConnectionService extends ConnectionService {

  // ringingConn: çalan (henüz cevaplanmamış) çağrı; activeConn: cevaplanmış aktif görüşme.
  static NayimeConnection activeConn = null;
  /**
   * Both fields are static so MainActivity and other classes read them directly. At most one
   * ringing and one active connection are kept.
   */
  static NayimeConnection ringingConn = null;

  static void endActive() {
    // The field is cleared before disconnecting, so it never points at a destroyed connection even
    // if the disconnect throws.
    NayimeConnection c = activeConn;
    activeConn = null;
    if (c != null) {
      try {
        c.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
        c.destroy();
      } catch (Throwable ignored) {}
    }
  }

  /** Yalnızca çalan çağrıyı bırak; aktif görüşmeye dokunma. */
  static void endRingingOnly() {
    NayimeConnection c = ringingConn;
    ringingConn = null;
    if (c == null) return;
    try {
      c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
      c.destroy();
    } catch (Throwable ignored) {}
    // Runs only when a ringing connection existed.
    NayimeIncomingCallActivity.dismissStatic();
  }

  /** Çalan çağrıyı bırak + aktif görüşmeyi bitir. */
  static void endRingingOrActive() {
    NayimeConnection c = ringingConn;
    ringingConn = null;
    if (c != null) {
      try {
        c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        c.destroy();
      } catch (Throwable ignored) {}
    }
    // Dismissed even with no ringing connection, which covers the fallback path where the incoming
    // screen was shown without Telecom.
    NayimeIncomingCallActivity.dismissStatic();
    endActive();
  }

  /** Aktif görüşmede ses yolunu değiştir: hoparlör ya da (destekleniyorsa) Bluetooth,
   *  değilse kablolu kulaklık/ahize. Aktif görüşme yoksa veya hata olursa false döner. */
  static boolean setActiveAudioRoute(boolean toSpeaker) {
    final NayimeConnection c = activeConn;
    if (c == null) return false;
    try {
      int route;
      if (toSpeaker) {
        route = CallAudioState.ROUTE_SPEAKER;
      } else {
        CallAudioState st = c.getCallAudioState();
        // Off speaker, Bluetooth is preferred when the route mask offers it. With no audio state
        // yet, wired or earpiece is used.
        route = (st != null && (st.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0)
            ? CallAudioState.ROUTE_BLUETOOTH
            : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
      }
      c.setAudioRoute(route);
      return true;
    } catch (Throwable err) {
      return false;
    }
  }

  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
    // A new incoming call disconnects both the previous ringing call and the active call before
    // the new one rings.
    Bundle extras = request.getExtras();
    Bundle ic = extras != null ? extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) : null;
    String sessionCode = ic != null ? ic.getString("session_code") : null;
    String code = ic != null ? ic.getString("code") : null;
    // The default name applies only when the whole bundle is missing. A bundle without callerName
    // yields null.
    String callerName = ic != null ? ic.getString("callerName") : "uzak.example Destek";
    String action = ic != null ? ic.getString("action") : null;

    // Eski çalan çağrıyı temizle.
    NayimeConnection old = ringingConn;
    ringingConn = null;
    if (old != null) {
      try {
        old.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
        old.destroy();
      } catch (Throwable ignored) {}
    }
    // Yeni çağrı gelince varsa aktif görüşmeyi bitir.
    if (activeConn != null) endActive();

    NayimeConnection conn = new NayimeConnection(sessionCode, code, callerName, action);
    // Self-managed, so Telecom asks for the app's own screen through onShowIncomingCallUi.
    conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    conn.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
    // The tel: address carries the session code, or a fixed placeholder when none was given.
    conn.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL,
        sessionCode != null ? sessionCode : "nayime", null),
        TelecomManager.PRESENTATION_ALLOWED);
    conn.setRinging();
    ringingConn = conn;
    return conn;
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
    super.onCreateIncomingConnectionFailed(handle, request);
    // Telecom bağlantıyı kuramadı: gelen çağrı ekranını doğrudan göster.
    Bundle extras = request.getExtras();
    Bundle ic = extras != null ? extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) : null;
    if (ic != null) {
      NayimeIncomingCallActivity.showIncomingCallUi(this,
          ic.getString("session_code"), ic.getString("code"),
          ic.getString("callerName"), ic.getString("action"));
    }
  }

  // ============================================================
  // NayimeConnection: her gelen çağrı için Telecom bağlantısı.
  // ============================================================
  final class NayimeConnection extends Connection {
    /**
     * An inner, non-static class, so callbacks can use the enclosing service as a Context and read
     * its static call fields.
     */
    final String sessionCode;
    final String code;
    final String callerName;
    final String action;

    NayimeConnection(String sessionCode, String code, String callerName, String action) {
      this.sessionCode = sessionCode;
      this.code = code;
      this.callerName = callerName;
      this.action = action;
    }

    @Override
    public void onShowIncomingCallUi() {
      NayimeIncomingCallActivity.showIncomingCallUi(NayimeConnectionService.this,
          sessionCode, code, callerName, action);
    }

    @Override
    public void onAnswer() {
      // Marked active before it replaces activeConn, so an older active connection is disconnected
      // only after this one is live.
      setActive();
      // Çift oturumu önlemek için önceki aktif görüşmeyi bitir.
      if (activeConn != null && activeConn != this) {
        try {
          activeConn.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
          activeConn.destroy();
        } catch (Throwable ignored) {}
      }
      activeConn = this;
      // Sesi hoparlöre yönlendir.
      try { setAudioRoute(CallAudioState.ROUTE_SPEAKER); } catch (Throwable ignored) {}
      // Görüşme boyunca mikrofonu ayakta tutan ön-plan servisi.
      NayimeCallService.start(getApplicationContext());
      NayimeIncomingCallActivity.dismiss(NayimeConnectionService.this);
      NayimeRtcPlugin.notifyCallAnswered(action, code, sessionCode, callerName);
      NayimeIncomingCallActivity.bringAppToFront(NayimeConnectionService.this);
      // Artık çalan çağrı değil.
      if (ringingConn == this) ringingConn = null;
    }

    @Override
    public void onReject() {
      setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
      destroy();
      NayimeIncomingCallActivity.dismiss(NayimeConnectionService.this);
      // Clears ringingConn only if it still points here. A newer ringing call that replaced this one
      // is kept.
      if (ringingConn == this) ringingConn = null;
    }

    @Override
    public void onDisconnect() {
      setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
      destroy();
      NayimeIncomingCallActivity.dismiss(NayimeConnectionService.this);
      if (ringingConn == this) ringingConn = null;
      // Aktif görüşme buysa RTC oturumunu durdur ve web tarafına bildir.
      boolean wasActive = activeConn == this;
      // Only the active connection stops the RTC session and notifies the web side. Hanging up a
      // ringing call leaves the session untouched.
      if (wasActive) {
        activeConn = null;
        try {
          NayimeRtc r = NayimeRtc.peek();
          if (r != null) r.stop(false);
        } catch (Throwable ignored) {}
        NayimeRtcPlugin.notifyCallEnded();
      }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
      super.onCallAudioStateChanged(state);
    }
  }
}
