/*
 * Adapts the SDK's audio capture to the VideoSource interface. The getters hand back audio
 * settings: getWidth gives the channel count, getHeight the bits per sample, getBitrate the
 * channel mask and getTimestamp the sample rate. getFrameCount gives the byte size of one audio
 * frame, and readFrame pulls audio data from the SDK. isRunning refreshes these fields from the
 * SDK's audio config, so until it runs the getters report the defaults. start, stop and release
 * drive the SDK's recording, and stop and release make the same call.
 */
package com.rallaria.srp.recorder;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class AudioRecorder implements VideoSource
{

    /**
     * Defaults of 2 channels, 16 bits, stereo mask and 48000 Hz, restored by isRunning whenever
     * the SDK config holds a zero.
     */
    public int channelCount = 2;
    public int bitsPerSample = 16;
    public int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    public int sampleRate = 48000;

    @Override
    public int getWidth()
    {
        return channelCount;
    }

    @Override
    public int getHeight()
    {
        return bitsPerSample;
    }

    @Override
    public int getBitrate()
    {
        return channelMask;
    }

    @Override
    public int getFormat()
    {
        return 128000;
    }

    @Override
    public int getTimestamp()
    {
        return sampleRate;
    }

    @Override
    public int getFrameCount()
    {
        int size = 4096;
        int samples = MMCodecSdk.getInstance().GetAudioSamplesPerFrame();
        if (samples != 0){
            // Bytes per frame: 1024 samples at 16 bits and 2 channels give 1024 * 16 / 8 * 2 =
            // 4096. A zero sample count keeps the 4096 default.
            size = samples * bitsPerSample / 8 * channelCount;
        }
        return size;
    }

    @Override
    public boolean isRunning()
    {
        int[] audioConfig = MMCodecSdk.getInstance().GetAudioConfig();
        // The config is read as [channels, sample rate, bits]. A null array, or one of another
        // length, leaves every field unchanged.
        if (audioConfig != null && audioConfig.length == 3) {
            if (containsZero(audioConfig)) {
                channelCount = 2;
                bitsPerSample = 16;
                channelMask = AudioFormat.CHANNEL_IN_STEREO;
                sampleRate = 48000;
            } else {
                channelCount = audioConfig[0];
                // A channel count other than 1 or 2 is stored, but the previous mask stays.
                if (channelCount == 2) {
                    channelMask = AudioFormat.CHANNEL_IN_STEREO;
                } else if (channelCount == 1) {
                    channelMask = AudioFormat.CHANNEL_IN_MONO;
                }
                sampleRate = audioConfig[1];
                bitsPerSample = audioConfig[2];
            }
            LogUtil.i("PSR WwiseAudioRecorder", "init channel_count:" + channelCount + ", mask:" + channelMask + ",rate:" + sampleRate + ",bits:" + bitsPerSample);
        }
        // Returns true in every case, whether or not the config was applied.
        return true;
    }

    public final boolean containsZero(int[] values) {
        for (int i = 0; i <values.length; i++){
            if (values[i] == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int readFrame(ByteBuffer buffer, int size)
    {
        int bytes = MMCodecSdk.getInstance().ReadAudioData(buffer, size);
        // Zero or negative SDK results are reported as 0 bytes read.
        if (bytes > 0) {
            return bytes;
        }
        return 0;
    }

    @Override
    public void release()
    {
        MMCodecSdk.getInstance().StopRecord();
    }

    @Override
    public void start()
    {
        MMCodecSdk.getInstance().StartRecord();
    }

    @Override
    public void stop()
    {
        MMCodecSdk.getInstance().StopRecord();
    }
}
