package com.rallaria.pandora.srp.sdk;

/**
 * Callback of the native cutter (MMCodecSdk.SetCallback). Names and signatures are bound by JNI.
 */
public interface RecordCallback {
    void onVideoTime(long[][] time, long[][] ttime, VideoCutAudioInfo[] info);

    void onStatus(int status, int speed, VideoCutAudioInfo[] info);
}
