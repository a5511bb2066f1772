/*
 * Wraps an Android MediaMuxer that writes one MPEG-4 file and coordinates it with at most one
 * video and one audio encoder. Encoders register through addEncoder, which sets trackCount. Each
 * encoder gets its track index from addTrack and then calls startMuxer. The muxer starts only when
 * every registered track has started, and it wakes threads waiting on this object. Samples are
 * written only after that start. stopMuxer counts the tracks back down. The last call stops the
 * muxer and reports the result through RecordService, moving the file out of a TMP directory for
 * video type 2.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MediaMuxerWrapper {
    public interface MuxerListener {

    }

    public MediaMuxer muxer;
    public int startedCount;
    public boolean muxerStarted;
    // if how many track has been set. Usually 2 = video track and audio track.
    public int trackCount;
    public MuxerListener listener;
    /**
     * Static, so each new wrapper overwrites the path for all instances; stopMuxer reads it back
     * as the output file.
     */
    public static String outputPath;

    public Encoder videoEncoder, audioEncoder;



    /**
     * Set when the muxer starts and toggled by pause and resume; volatile so reads outside the
     * monitor see the latest value.
     */
    public volatile boolean running;

    public MediaMuxerWrapper(String path, MuxerListener listener) throws IOException {
        outputPath = path;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        startedCount = 0;
        trackCount = 0;
        muxerStarted = false;
        this.listener = listener;
    }

    synchronized public void addEncoder(Encoder encoder) {
        // Encoders are sorted by type. A second encoder of the same kind, or an encoder of any
        // other type, throws IllegalArgumentException.
        if (encoder instanceof MediaVideoEncoderBase) {
            if (videoEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            videoEncoder = encoder;
        } else if (encoder instanceof AudioEncoder) {
            if (audioEncoder != null) {
                throw new IllegalArgumentException("Audio encoder already added.");
            }
            audioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }

        // Recomputed from the two slots rather than incremented: video only gives 1, and video
        // plus audio gives 2.
        trackCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    synchronized public int addTrack(MediaFormat format) {
        // Tracks must be added before startMuxer starts the muxer, because MediaMuxer accepts no
        // tracks after start.
        return muxer.addTrack(format);
    }

    /**
     * Counts one started track; the muxer starts when every track has started. Returns whether it
     * is started.
     */
    synchronized public boolean startMuxer() {
        startedCount++;
        // With trackCount 2, the first call sets startedCount to 1 and returns false. The second
        // sets it to 2, starts the muxer and returns true. With no encoders registered, trackCount
        // is 0 and the muxer never starts.
        if (trackCount > 0 && startedCount >= trackCount) {
            muxer.start();
            muxerStarted = true;
            running = true;
            // Wakes any thread waiting on this wrapper's monitor for the muxer to start.
            notifyAll();
        }
        return muxerStarted;
    }

    synchronized public void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive before every track has started are dropped, not buffered.
        if (muxerStarted) {
            muxer.writeSampleData(trackIndex, data, info);
        }
    }

    public void startEncoders() throws IOException {
        if (videoEncoder != null) {
            videoEncoder.start();
        }

        if (audioEncoder != null) {
            audioEncoder.start();
        }
    }

    public synchronized void resume(){
    // Does nothing before the muxer starts or while it is already running, so repeated calls
    // change nothing.
    if (!muxerStarted || running) {
        return;
    }
    running = true;
    if(videoEncoder!=null){
        videoEncoder.resume();
    }
    if(audioEncoder!=null){
        audioEncoder.resume();
    }
}
    public synchronized void pause(){
        if(!muxerStarted || !running ){
            return;
        }
        if(videoEncoder!=null){
            videoEncoder.pause();
        }
        if(audioEncoder!=null){
            audioEncoder.pause();
        }
        // Cleared only after both encoders are paused, the reverse of resume, which sets it first.
        running = false;

    }
    public void resetEncoders() {
        if (videoEncoder != null) {
            videoEncoder.reset();
        }
        if (audioEncoder != null) {
            audioEncoder.reset();
        }
    }
    /**
     * Releases audio before video and nulls both slots, so addEncoder accepts new encoders
     * afterwards.
     */
    public void release() {
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        audioEncoder = null;
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        videoEncoder = null;
    }
    synchronized public void stopMuxer() {

        LogUtil.v("PSR MediaMuxerWrapper", "stop:mStatredCount=" + startedCount);
        // Each call uses up one started track. The muxer stops only when the count reaches 0 and
        // at least one track was added. With two tracks, the first call only brings the count down
        // to 1. A muxer stopped before every track came never started, and is only released.
        if (--startedCount <= 0 && (trackCount > 0)) {
            if (muxer != null) {
                // MediaMuxer.stop throws on a muxer that never started, so stop is guarded while
                // release always runs.
                if (muxerStarted) muxer.stop();
                muxer.release();
            }
            muxerStarted = false;
            muxer = null;

            // A null listener casts without error and skips the reporting below. The owner fields
            // read later come from this handler.
            RecordService.RecordStopHandler handler = (RecordService.RecordStopHandler) this.listener;
            if (listener != null) {
                String toFile = outputPath;
                try {
                    LogUtil.i("PSR RecordService", "duration : "+RecordService.state+", Default duration : "+handler.owner.interval/1000);
                    // RecordService.state is compared with interval/1000; for example, an interval
                    // of 5000 needs a state of at least 5. Shorter recordings report status 1001
                    // and code -18.
                    if (RecordService.state >= handler.owner.interval / 1000) {
                        if (handler.owner.videoType == 2) {
                            String fromFile = toFile;
                            // Drops the TMP directory segment from the path, so a/TMP/x.mp4
                            // becomes a/x.mp4, then moves the file there.
                            toFile = toFile.replace("TMP" + File.separator, "");
                            LogUtil.i("PSR RecordService", "fromFile:" + fromFile + " <<< toFile:" + toFile);
                            File file = new File(fromFile);
                            File dstFile = new File(toFile);
                            // A failed move keeps the file in TMP and is reported as a failure.
                            if (!file.renameTo(dstFile)) throw new IOException("cannot move to " + toFile);
                            file.delete();
                        }
                        // Status 1000 carries the final path, and the listener gets event 2 and
                        // code 1000 with a JSON object holding type and dest.
                        RecordService.sendStatus(handler.owner, 1000, new Object[]{toFile});

                        JSONObject res = new JSONObject();
                        res.put("type", handler.owner.videoType);
                        res.put("dest", toFile);
                        OnRecordListener recordListener = RecordService.recordListener;
                        if (recordListener != null)
                            recordListener.onRecordEvent(2, 1000, res.toString());
                    } else {
                        RecordService.sendStatus(handler.owner, 1001, new Object[]{toFile});
                        OnRecordListener recordListener = RecordService.recordListener;
                        if (recordListener != null)
                            recordListener.onRecordEvent(2, -18, "duration less than " + handler.owner.interval + "ms");
                    }
                } catch (Exception e) {
                    // Any exception here, including a failed move or a JSON error, reports 1001
                    // with an empty path and code -911.
                    RecordService.sendStatus(handler.owner, 1001, new Object[]{""});
                    OnRecordListener recordListener = RecordService.recordListener;
                    if (recordListener != null)
                        recordListener.onRecordEvent(2, -911, "get output path error:" + e.getMessage());
                }
            }

            LogUtil.v("PSR MediaMuxerWrapper", "MediaMuxer stopped");
        }
    }
}
