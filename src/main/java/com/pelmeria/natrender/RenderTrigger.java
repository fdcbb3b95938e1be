package com.pelmeria.natrender;

import java.util.ArrayList;

/**
 * This class allows a GL consumer to await a signal (presumably from the render thread,
 * but does not have to be!), and then perform rendering actions on its own thread
 * It is quite like a semaphore, but it has self-clearing semantics, and can be chained for sync operations
 */
public final class RenderTrigger {

    private final Object fence = new Object();
    private final Object childFence = new Object();
    private final ArrayList<RenderTrigger> children = new ArrayList<>();
    /**
     * A trigger sent before await is not lost. Several triggers before one await collapse into a
     * single wake.
     */
    private volatile boolean triggered = false;

    public RenderTrigger () {}

    /**
     * The parent's trigger also triggers this one. There is no way to detach.
     */
    public RenderTrigger (RenderTrigger parentTrigger) {
        this();
        synchronized (parentTrigger.childFence) {
            parentTrigger.children.add(this);
        }
    }

    public void await () {
        // Wait
        synchronized (fence) {
            // The loop guards against spurious wakeups.
            while(!triggered) try {
                fence.wait();
            } catch (InterruptedException ex) {
                // On interrupt, the flag is restored and the pending trigger is still cleared.
                Thread.currentThread().interrupt();
                break;
            }
            triggered = false;
        }
    }

    public void trigger () {
        // Signal
        synchronized (fence) {
            triggered = true;
            fence.notifyAll();
        }
        // Signal children
        synchronized (childFence) {
            for (RenderTrigger child : children)
                child.trigger();
        }
    }
}
