// Plays the engine: its render thread commits frames and invokes the dispatcher
import android.opengl.*;

import com.pelmeria.natcorder.*;
import com.pelmeria.natcorder.mp4.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.*;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Binds a new GLES 2 context, with no surfaces, on the calling thread only; the render thread
     * needs it there, since JobsTest shows the dispatcher runs no work while no context is
     * current.
     */
    public static EGLContext makeContextCurrent () {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext context = EGL14.eglCreateContext(display, null, EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, context);
        return context;
    }

    // Records frames from a render thread; returns the path that onVideo names
    public static String record (String path, Consumer<Long> onEncode, Frame... frames) throws Exception {
        // The delegate is one static field, so only one recording can run at a time; record
        // returns only once onVideo completes this future.
        CompletableFuture<String> video = new CompletableFuture<>();
        NatCorder.delegate = new NatCorder.Delegate() {
            public void onEncode (long textureHandle) { onEncode.accept(textureHandle); }
            public void onVideo (String path) { video.complete(path); }
        };
        MP4Recorder recorder = new MP4Recorder(path, 1280, 720, 30, 5_000_000, 3);
        FutureTask<Void> renderThread = new FutureTask<>(() -> {
            makeContextCurrent();
            for (Frame frame : frames) {
                recorder.encodeFrame(frame);
                // Invoked once after each frame, on the thread whose context is current.
                NatCorder.dispatcher.invoke();
            }
            return null;
        });
        new Thread(renderThread).start();
        // get rethrows a render-thread failure, wrapped in ExecutionException, before the wait for
        // the video begins.
        renderThread.get();
        return video.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void main () throws Exception {
        // The count comes from the system property frames, 5 by default, plus one slot for the end
        // marker; frame i gets timestamp i × 33,333,333 ns, about 30 fps, e.g. 133,333,332 for i =
        // 4.
        Frame[] frames = new Frame[Integer.getInteger("frames", 5) + 1];
        for (int i = 0; i < frames.length; i++)
            frames[i] = new Frame(i + 1, i * 33_333_333L, 100 + i);
        frames[frames.length - 1] = new Frame(VideoEncoder.ENCODER_EOS, 0, 0);
        System.out.println("Recorded " + record("target/example.mp4", handle -> System.out.println("Encoded " + handle), frames));
    }
}
