// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 * A description lists the connection's tracks, one line each: "a=track:KIND TRACK_ID STREAM_ID".
 * Setting a remote description hands the tracks new to it to the observer; the connection is
 * connected once it holds both descriptions; adding or removing a track asks for renegotiation.
 *
 * Threading as in the library: each method runs on the factory's signaling thread while its caller
 * waits (directly when already on it); onAddTrack is called during setRemoteDescription;
 * onRenegotiationNeeded, the SdpObserver results and onConnectionChange are posted to that thread.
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

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    // Runs the work on the signaling thread and waits for it, as the library's blocking calls do.
    private <T> T invoke(Supplier<T> work) {
        if (factory.onSignalingThread()) return work.get();
        Future<T> result = factory.signaling.submit(work::get);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return result.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void post(Runnable callback) {
        factory.signaling.execute(callback);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return invoke(() -> {
            RtpSender sender = new RtpSender(track, streamIds.get(0));
            senders.add(sender);
            post(observer::onRenegotiationNeeded);
            return sender;
        });
    }

    public boolean removeTrack(RtpSender sender) {
        return invoke(() -> {
            boolean removed = senders.remove(sender);
            if (removed) post(observer::onRenegotiationNeeded);
            return removed;
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        invoke(() -> {
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe());
            post(() -> sdpObserver.onCreateSuccess(offer));
            return null;
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        invoke(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                post(() -> sdpObserver.onCreateFailure("no remote offer to answer"));
                return null;
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, describe());
            post(() -> sdpObserver.onCreateSuccess(answer));
            return null;
        });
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
        invoke(() -> {
            localDescription = sdp;
            post(sdpObserver::onSetSuccess);
            connectIfReady();
            return null;
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        invoke(() -> {
            remoteDescription = sdp;
            for (String line : sdp.description.split("\r?\n")) {
                if (!line.startsWith(TRACK)) continue;
                String[] f = line.substring(TRACK.length()).split(" ");
                if (f.length < 3) {
                    post(() -> sdpObserver.onSetFailure("bad track line: " + line));
                    return null;
                }
                if (!remoteTrackIds.add(f[1])) continue;
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(f[0]) ? new VideoTrack(f[1]) : new AudioTrack(f[1]);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] { new MediaStream(f[2]) });
            }
            post(sdpObserver::onSetSuccess);
            connectIfReady();
            return null;
        });
    }

    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return invoke(() -> remoteDescription != null);
    }

    public void dispose() {
        invoke(() -> {
            senders.clear();
            return null;
        });
    }
}
