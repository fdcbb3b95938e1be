/*
 * Stand-in for the device's GPU and H.264 encoder, for one recording at a time: eglSwapBuffers
 * queues the presentation time (8 bytes) into the codec, which copies it out. Contexts per thread.
 */
import android.media.MediaCodec;
import android.opengl.*;
import android.view.Surface;

import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

public final class DeviceStandIn {

    static volatile MediaCodec surfaceCodec;
    static volatile long time;
    static final ThreadLocal<EGLContext> current = ThreadLocal.withInitial(() -> EGL14.EGL_NO_CONTEXT);

    static void queue (MediaCodec codec, int size, int flags) {
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).putLong(time);
        codec.queueInputBuffer(index, 0, size, time / 1000, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject MediaCodec codec;

        @Implementation protected Surface createInputSurface () {
            surfaceCodec = codec;
            return new Surface();
        }

        @Implementation protected void signalEndOfInputStream () {
            queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation protected static boolean eglMakeCurrent (EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            current.set(context);
            return true;
        }

        @Implementation protected static EGLContext eglGetCurrentContext () {
            return current.get();
        }

        /**
         * Real eglSwapBuffers posts the surface's color buffer; this stub ignores both arguments
         * and instead queues into the codec an 8-byte input holding the last presentation time.
         */
        @Implementation protected static boolean eglSwapBuffers (EGLDisplay display, EGLSurface surface) {
            queue(surfaceCodec, 8, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class Ext {
        @Implementation protected static boolean eglPresentationTimeANDROID (EGLDisplay display, EGLSurface surface, long timestamp) {
            time = timestamp;
            return true;
        }
    }
}
