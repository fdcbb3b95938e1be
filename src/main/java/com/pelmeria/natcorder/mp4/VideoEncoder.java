package com.pelmeria.natcorder.mp4;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pelmeria.natcorder.Frame;
import com.pelmeria.natcorder.NatCorder;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;
import com.pelmeria.natrender.RenderContextDelegate;
import com.pelmeria.natrender.RenderTrigger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Exposes the Android MediaCodec H264 encoder
 * The encoder is configured for "Surface Input" instead of the usual "ByteBuffer Input"
 */
public class VideoEncoder extends Encoder implements RenderContextDelegate, Runnable {

    /**
     * This is a special buffer ID that signals EOS to the video encoder
     */
    public static final long ENCODER_EOS = -1L;

    /**
     * MIME type for H.264
     */
    private static final String MIME_TYPE = "video/avc";

    /**
     * Pending frames
     */
    private ArrayList<Frame> frameQueue;
    private final Object frameFence = new Object();
    private final RenderTrigger frameTrigger = new RenderTrigger();

    /**
     * Rendering
     */
    private Surface surface;
    private GLBlitEncoder blitEncoder;
    private GLRenderContext videoRenderer;

    /**
     * Sets up an H.264 encoder fed through its input surface rather than byte buffers. If the
     * codec cannot be created, this returns early, so no surface exists and no render context is
     * dispatched.
     */
    public VideoEncoder(MP4Recorder recorder, int width, int height, int framerate, int bitrate, int keyframes) {
        super(recorder, true);
        this.frameQueue = new ArrayList<>();
        MediaFormat encodeFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface color format is needed because frames arrive by GL rendering into the input
        // surface.
        encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframes);
        Log.d("Unity", "NatCorder: Preparing video encoder with format: " + encodeFormat);
        // Create our codec
        try {
            this.encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder Error: Failed to create video encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        this.encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows the input surface to be created only after configure and before start.
        this.surface = this.encoder.createInputSurface();
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.encoder.start();
        this.trackIndex = -1;
        // Prepare OpenGL context
        // The GL context must be created on the render thread, so this runs on the next
        // RenderDispatch invoke. There, getContext returns the context that is current, which the
        // new context shares.
        NatCorder.dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                videoRenderer = new GLRenderContext(NatCorder.dispatcher.getContext(), surface, frameTrigger, true);
                videoRenderer.start(VideoEncoder.this);
            }
        });
    }

    /**
     * Can be called from any thread. A frame whose textureID is ENCODER_EOS stops the renderer
     * after all earlier queued frames.
     */
    public void encodeFrame (Frame frame) {
        // Append
        synchronized (this.frameFence) {
            this.frameQueue.add(frame);
        }
        // Signal
        this.frameTrigger.trigger();
    }

    @Override
    public void onStart() {
        // Create blit encoder
        blitEncoder = GLBlitEncoder.blitEncoder();
    }

    @Override
    public void onRender() {
        // Start encoding immediately after keyframe has been placed
        if (recorder.keyframePlaced(false)) {
            // Encode all pending frames
            while (true) {
                // Pop the leading frame, if any
                Frame frame;
                // The lock is held only for the pop, so producers never wait on GL work.
                synchronized (this.frameFence) {
                    if (this.frameQueue.size() == 0) return;
                    frame = this.frameQueue.get(0);
                    this.frameQueue.remove(0);
                }
                // Check EOS
                if (frame.textureID == VideoEncoder.ENCODER_EOS) {
                    // Any frames queued after EOS are left unencoded.
                    this.videoRenderer.stop();
                    return;
                }
                // Render frame
                this.blitEncoder.blit((int)frame.textureID);
                // The timestamp must be set before swapBuffers so it is attached to this frame.
                this.videoRenderer.setPresentationTime(frame.timestamp);
                this.videoRenderer.swapBuffers();
                // Notify delegate
                NatCorder.delegate.onEncode(frame.textureHandle);
                // Drain encoder
                requestDrain(false);
            }
        }
    }

    @Override
    public void onStop() {
        // The surface is released before the final drain.
        blitEncoder.release();
        surface.release();
        requestDrain(true);
    }
}
