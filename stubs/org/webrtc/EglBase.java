// Stand-in for the WebRTC library (io.github.webrtc-sdk:android), whose native engine cannot load on
// this JVM: same signatures, only the members this app calls, plain Java behaviour.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            @Override public Context getEglBaseContext() {
                return context;
            }

            @Override public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
