package com.pelmeria.natcorder;

import com.pelmeria.natrender.RenderDispatch;

public final class NatCorder {

    // The engine's: onEncode lets it reuse a frame's texture, onVideo tells it the file is whole
    public interface Delegate {
        void onEncode (long textureHandle);
        void onVideo (String path);
    }

    public static final RenderDispatch dispatcher = new RenderDispatch();
    public static Delegate delegate;
}
