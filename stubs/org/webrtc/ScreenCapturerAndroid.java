// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends StandInCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override public synchronized void stopCapture() {
        boolean wasCapturing = isCapturing();
        super.stopCapture();
        // The projection stops with the capture, and the library reports that to the callback.
        if (wasCapturing) mediaProjectionCallback.onStop();
    }

    @Override public boolean isScreencast() {
        return true;
    }
}
