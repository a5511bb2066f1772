/*
 * Wraps one AudioRecord on the microphone behind the AudioRecorder methods. The constructor fills
 * the format fields and creates the recorder, start and stop switch recording on and off, and
 * readFrame pulls PCM bytes. After release, reads return 0 and isRunning is false.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * Records the device microphone as 16-bit stereo PCM at 44100 Hz through AudioRecord. Without the
 * RECORD_AUDIO permission the AudioRecord does not initialise and isRunning() is false.
 */
public class InternalAudioRecorder extends AudioRecorder {
    public static final int READ_BYTES = 4096;

    public AudioRecord audioRecord;

    @SuppressLint("MissingPermission")
    public InternalAudioRecorder() {
        channelCount = 2;
        bitsPerSample = 16;
        channelMask = AudioFormat.CHANNEL_IN_STEREO;
        sampleRate = 44100;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer is twice the larger of the minimum and 4096 bytes: a minimum of 3584
            // gives 8192. The max also keeps a negative error value from getMinBufferSize out of
            // the size.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, READ_BYTES) * 2);
        } catch (Exception e) {
            LogUtil.e("PSR InternalAudioRecorder", "create AudioRecord failed", e);
            audioRecord = null;
        }
    }

    @Override
    public int getFrameCount() {
        return READ_BYTES;
    }

    @Override
    public boolean isRunning() {
        // True once the recorder is initialised, whether or not it is recording.
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    @Override
    public int readFrame(ByteBuffer buffer, int size) {
        if (audioRecord == null) {
            return 0;
        }
        int bytes = audioRecord.read(buffer, size);
        // Negative error codes from read come back as 0, the same as no data.
        return bytes > 0 ? bytes : 0;
    }

    @Override
    public void start() {
        // Checking the recording state makes repeated start or stop calls do nothing.
        if (isRunning() && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }
    }

    @Override
    public void stop() {
        if (isRunning() && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
    }

    @Override
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
