package com.pelmeria.natrender;

// Called on a GLRenderContext's thread: onRender once for each trigger until it is stopped
public interface RenderContextDelegate {
    void onStart ();
    void onRender ();
    void onStop ();
}
