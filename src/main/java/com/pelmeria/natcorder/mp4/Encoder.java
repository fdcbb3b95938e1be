/*
 * Moves a MediaCodec's encoded output into the recorder's muxer on a thread of its own, where run
 * loops until the stream ends. requestDrain sets the volatile end flag before triggering, so the
 * pass it wakes already sees it, and each pass hands on every buffer that is ready. On the last
 * pass a surface-fed codec is told its input is over and the loop blocks for the end-of-stream
 * buffer. Then the codec is stopped and released, and recorder.finish closes the file.
 */
package com.pelmeria.natcorder.mp4;

import android.media.MediaCodec;

import com.pelmeria.natrender.RenderTrigger;

public abstract class Encoder implements Runnable {

    protected MP4Recorder recorder;
    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
    // A surface-fed codec ends its input with signalEndOfInputStream
    private final boolean surfaceInput;
    private final RenderTrigger drainTrigger = new RenderTrigger();
    private volatile boolean endOfStream;

    protected Encoder (MP4Recorder recorder, boolean surfaceInput) {
        this.recorder = recorder;
        this.surfaceInput = surfaceInput;
    }

    protected void requestDrain (boolean endOfStream) {
        if (endOfStream) this.endOfStream = true;
        drainTrigger.trigger();
    }

    @Override
    public void run () {
        boolean end = false;
        while (!end) {
            drainTrigger.await();
            end = endOfStream;
            if (end && surfaceInput) encoder.signalEndOfInputStream();
            // Hand on all output that is ready, or at the end all of it
            while (true) {
                // Timeout 0 returns at once when nothing is ready; -1 waits, so the last pass
                // reaches the end buffer.
                int index = encoder.dequeueOutputBuffer(bufferInfo, end ? -1 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) trackIndex = recorder.addTrack(encoder.getOutputFormat());
                if (index < 0) continue;
                // Codec config is carried by the track's format
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0)
                    recorder.muxer.writeSampleData(trackIndex, encoder.getOutputBuffer(index), bufferInfo);
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
        encoder.stop();
        encoder.release();
        recorder.finish();
    }
}
