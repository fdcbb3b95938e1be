package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a method to invoke operations on the render thread
 * The dispatcher is initialized on a render context by calling `RenderDispatch.invoke`
 */
public final class RenderDispatch {

    /**
     * Stays EGL_NO_CONTEXT until invoke runs on a thread with a current context.
     */
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private final List<Runnable> delegateQueue = new ArrayList<>();
    private final Object queueFence = new Object();

    public void dispatch (Runnable delegate) {
        synchronized (queueFence) {
            delegateQueue.add(delegate);
        }
    }

    public EGLContext getContext () {
        return context;
    }

    public boolean hasContext () {
        return context != EGL14.EGL_NO_CONTEXT;
    }

    public void invalidateContext () {
        context = EGL14.EGL_NO_CONTEXT;
    }

    /**
     * Must be called on the render thread. With no current context, queued delegates are kept for
     * a later call.
     */
    public void invoke () {
        // Save context
        this.context = EGL14.eglGetCurrentContext();
        // Check context
        if (context == EGL14.EGL_NO_CONTEXT) {
            Log.e("Unity", "NatRender Error: RenderDispatch failed to invoke because there is no active context");
            return;
        }
        // Run all operations
        List<Runnable> delegates;
        synchronized (queueFence) {
            // Copy and clear under the lock, so delegates run unlocked. A delegate that dispatches
            // again is queued for the next invoke.
            delegates = new ArrayList<>(delegateQueue);
            delegateQueue.clear();
        }
        for (Runnable delegate : delegates)
            delegate.run();
    }
}
