package com.pelmeria.natcorder;

public final class Frame {

    // textureID is VideoEncoder.ENCODER_EOS to end the recording; timestamp is in nanoseconds
    public final long textureID, timestamp, textureHandle;

    public Frame (long textureID, long timestamp, long textureHandle) {
        this.textureID = textureID;
        this.timestamp = timestamp;
        this.textureHandle = textureHandle;
    }
}
