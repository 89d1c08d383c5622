// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A description lists the connection's tracks, one line each: "a=track:KIND TRACK_ID STREAM_ID".
 * Setting a remote description hands the tracks new to it to the observer; the connection is
 * connected once it holds both descriptions; adding or removing a track asks for renegotiation.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { }

    public enum IceConnectionState { }

    public enum IceGatheringState { }

    public static class IceServer {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String TRACK = "a=track:";

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.get(0));
        senders.add(sender);
        observer.onRenegotiationNeeded();
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        boolean removed = senders.remove(sender);
        if (removed) observer.onRenegotiationNeeded();
        return removed;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (RtpSender s : senders) {
            sdp.append(TRACK).append(s.track().kind()).append(' ').append(s.track().id())
                .append(' ').append(s.streamId).append("\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        for (String line : sdp.description.split("\r?\n")) {
            if (!line.startsWith(TRACK)) continue;
            String[] f = line.substring(TRACK.length()).split(" ");
            if (f.length < 3) {
                sdpObserver.onSetFailure("bad track line: " + line);
                return;
            }
            if (!remoteTrackIds.add(f[1])) continue;
            MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(f[0]) ? new VideoTrack(f[1]) : new AudioTrack(f[1]);
            observer.onAddTrack(new RtpReceiver(track), new MediaStream[] { new MediaStream(f[2]) });
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    public void dispose() {
        senders.clear();
    }
}
