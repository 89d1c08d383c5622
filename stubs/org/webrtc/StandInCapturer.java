// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

/** Stand-in only: what both capturers keep (started or not, and the size asked for). */
abstract class StandInCapturer implements VideoCapturer {
    private boolean capturing;
    private int width;
    private int height;

    @Override public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext,
            CapturerObserver capturerObserver) {
    }

    @Override public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        changeCaptureFormat(width, height, framerate);
    }

    @Override public synchronized void stopCapture() {
        capturing = false;
    }

    @Override public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
    }

    @Override public void dispose() {
        stopCapture();
    }

    public synchronized boolean isCapturing() {
        return capturing;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }
}
