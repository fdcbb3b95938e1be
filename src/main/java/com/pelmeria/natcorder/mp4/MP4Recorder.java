package com.pelmeria.natcorder.mp4;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelmeria.natcorder.Frame;
import com.pelmeria.natcorder.NatCorder;

import java.io.IOException;

public class MP4Recorder {

    private final String path;
    final MediaMuxer muxer;
    private final VideoEncoder videoEncoder;

    public MP4Recorder (String path, int width, int height, int framerate, int bitrate, int keyframes) throws IOException {
        this.path = path;
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.videoEncoder = new VideoEncoder(this, width, height, framerate, bitrate, keyframes);
        new Thread(videoEncoder).start();
    }

    public void encodeFrame (Frame frame) {
        videoEncoder.encodeFrame(frame);
    }

    // Video is the only track, and its codec places the first keyframe with the first frame
    public boolean keyframePlaced (boolean audio) {
        return true;
    }

    // The only track, so adding it starts the muxer
    int addTrack (MediaFormat format) {
        int track = muxer.addTrack(format);
        muxer.start();
        return track;
    }

    void finish () {
        muxer.stop();
        muxer.release();
        NatCorder.delegate.onVideo(path);
    }
}
