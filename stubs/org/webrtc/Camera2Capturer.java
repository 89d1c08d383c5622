// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

public class Camera2Capturer extends StandInCapturer implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private String cameraName;

    Camera2Capturer(Camera2Enumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override public boolean isScreencast() {
        return false;
    }

    @Override public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        this.cameraName = cameraName;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }

    /** Stand-in only: the camera now in use. */
    public synchronized String getCameraName() {
        return cameraName;
    }
}
