// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
