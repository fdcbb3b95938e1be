/*
 * Runs an EGL context of its own on a dedicated thread, drawing into a window Surface while
 * sharing a given context's objects. start stores the delegate and then starts the thread. The
 * thread builds the context and surface, calls onStart, and calls onRender each time the trigger
 * fires. When it leaves the loop it calls onStop and tears down. setPresentationTime and
 * swapBuffers use the display and surface that this thread sets, so they belong in the delegate's
 * callbacks.
 */
package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public final class GLRenderContext {

    private final Thread thread;
    private RenderContextDelegate delegate;
    private volatile boolean running = true;
    private EGLDisplay display;
    private EGLSurface eglSurface;

    public GLRenderContext (EGLContext shared, Surface surface, RenderTrigger trigger, boolean recordable) {
        thread = new Thread(() -> run(shared, surface, trigger, recordable));
    }

    public void start (RenderContextDelegate delegate) {
        this.delegate = delegate;
        thread.start();
    }

    public void stop () {
        // The loop checks this only after a wake, so a context blocked in await runs one more
        // onRender at the next trigger and only then stops.
        running = false;
    }

    public void setPresentationTime (long timestamp) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestamp);
    }

    public void swapBuffers () {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    private void run (EGLContext shared, Surface surface, RenderTrigger trigger, boolean recordable) {
        // The engine's display: not terminated
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // Recordable if asked, as a MediaCodec input surface needs; else the list ends there
        int[] attributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8, recordable ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1, EGL14.EGL_NONE };
        EGLConfig[] config = new EGLConfig[1];
        // Takes the first of the matching configs.
        EGL14.eglChooseConfig(display, attributes, 0, config, 0, 1, new int[1], 0);
        // Sharing the engine's context, to read its textures
        EGLContext context = EGL14.eglCreateContext(display, config[0], shared, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, config[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        delegate.onStart();
        while (running) {
            trigger.await();
            delegate.onRender();
        }
        delegate.onStop();
        // The context is unbound from this thread before its surface and context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
    }
}
