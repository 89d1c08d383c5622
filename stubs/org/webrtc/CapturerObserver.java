// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
